/*
 * Stand-in for the VPN engine's state service, which the first commit does not hold. A bound
 * service that holds the connection's state and error state and tells every registered listener,
 * on the main thread, after each change. CharonVpnService reports to it.
 */
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class VpnStateService extends Service {

    public enum State {
        DISABLED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING
    }

    public enum ErrorState {
        NO_ERROR,
        /** The gateway's name did not resolve. */
        LOOKUP_FAILED
    }

    public interface VpnStateListener {
        void stateChanged();
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final List<VpnStateListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private State state = State.DISABLED;
    private ErrorState errorState = ErrorState.NO_ERROR;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void registerListener(VpnStateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(VpnStateListener listener) {
        listeners.remove(listener);
    }

    public State getState() {
        return state;
    }

    public ErrorState getErrorState() {
        return errorState;
    }

    /**
     * Ends the connection: DISCONNECTING now, DISABLED once the tunnel is closed. It also clears
     * an error, so a failed connection is reported once.
     */
    public void disconnect() {
        if (state == State.DISABLED && errorState == ErrorState.NO_ERROR) {
            return;
        }
        change(State.DISCONNECTING, ErrorState.NO_ERROR);
        startService(new Intent(this, CharonVpnService.class).setAction(CharonVpnService.DISCONNECT_ACTION));
    }

    void change(State newState, ErrorState newError) {
        state = newState;
        errorState = newError;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (VpnStateListener listener : new ArrayList<>(listeners)) {
                    listener.stateChanged();
                }
            }
        });
    }
}
