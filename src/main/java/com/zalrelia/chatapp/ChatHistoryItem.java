/*
 * Mutable holder for one chat history record, filled through setters. The history list shows its
 * name, message and date, and uses its device address both to match connected peers and to pick
 * rows for deletion.
 */
package com.zalrelia.chatapp;

/*
*  information about chat history message
*/
public class ChatHistoryItem {
    private String deviceAddress;
    private String message;
    private String deviceName;
    private String dateAndTime;
    private String inputOutput;
    /**
     * Boxed, so it stays null until a value is set.
     */
    private Integer messageId;

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDateAndTime() {
        return dateAndTime;
    }

    public void setDateAndTime(String dateAndTime) {
        this.dateAndTime = dateAndTime;
    }

    public String getInputOutput() {
        return inputOutput;
    }

    public void setInputOutput(String inputOutput) {
        this.inputOutput = inputOutput;
    }

    public Integer getMessageId() {
        return messageId;
    }

    public void setMessageId(Integer messageId) {
        this.messageId = messageId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceName() {
        return deviceName;
    }



}
