/*
 * Implemented by objects that take a TransferListener to report transfer events to.
 */
package com.eltarel.hnSdk.io;

interface TransferListenerHolder {
    void setTransferListener(TransferListener transferListener);
}
