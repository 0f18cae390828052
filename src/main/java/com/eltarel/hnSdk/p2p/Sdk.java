/*
 * Holds the process-wide SDK state: it lazily creates one instance, checks the API key, then
 * starts and binds HnService so callers receive its P2pCommands through OnReady. The commands
 * exist only between onServiceConnected and either stop or a service disconnect, and
 * getP2pCommands returns null outside that window. stop undoes both the start and the bind.
 */
package com.eltarel.hnSdk.p2p;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.eltarel.apikey.ApiKeyService;
import com.eltarel.hnSdk.HnSdk;
import com.eltarel.hnSdk.OnReady;
import com.eltarel.hnSdk.P2pCommands;

/**
 * The one HnSdkInterface behind HnSdk. init checks the API key before it starts anything.
 */
public class Sdk implements HnSdk.HnSdkInterface {
    private static Sdk instance;
    private Context context;
    private ServiceConnection connection;
    private P2pCommands p2pCommands;

    public static Sdk getInstance() {
        if (instance == null) {
            instance = new Sdk();
        }
        return instance;
    }

    /**
     * A refused key goes to onInvalidApiKeyEntered and starts nothing.
     */
    @Override
    public void init(Context context, String apikey, OnReady onReady) {
        if (!ApiKeyService.isValid(context, apikey)) {
            onReady.onInvalidApiKeyEntered(apikey);
            return;
        }
        startService(context, onReady);
    }

    /**
     * What runs behind the key check: starts and binds HnService, keeps it as the P2pCommands and
     * hands it to onConnectionReady.
     */
    void startService(Context context, final OnReady onReady) {
        // The application context is kept so that the binding and later stop calls do not depend
        // on the caller's context.
        this.context = context.getApplicationContext();
        Intent intent = new Intent(this.context, HnService.class);
        // The service is started as well as bound, so it keeps running if only the binding ends;
        // stop therefore calls both unbindService and stopService.
        this.context.startService(intent);
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                p2pCommands = ((HnService.LocalBinder) binder).getService();
                // onConnectionReady runs on the main thread once the binding completes, not during
                // init.
                onReady.onConnectionReady(p2pCommands);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                p2pCommands = null;
            }
        };
        this.context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public P2pCommands getP2pCommands() {
        return p2pCommands;
    }

    @Override
    public void stop() {
        // Without a live connection only p2pCommands is cleared, so a second stop does nothing
        // further.
        if (connection != null) {
            context.unbindService(connection);
            context.stopService(new Intent(context, HnService.class));
            connection = null;
        }
        p2pCommands = null;
    }
}
