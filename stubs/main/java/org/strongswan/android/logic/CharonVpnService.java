/*
 * Stand-in for the VPN engine's VpnService, which the first commit does not hold. The engine's
 * IKEv2 daemon and tunnel can't be had here: a start with the profile extras reports CONNECTING,
 * looks the gateway up by name, then reports CONNECTED, or LOOKUP_FAILED and DISABLED. While a
 * connection stands it runs in the foreground with a notification. Each step goes to the log file
 * that LogActivity shows.
 */
package org.strongswan.android.logic;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

import org.strongswan.android.R;
import org.strongswan.android.netmapclient.activities.MainActivity;

public class CharonVpnService extends VpnService {

    public static final String DISCONNECT_ACTION = "org.strongswan.android.CharonVpnService.DISCONNECT";
    public static final String LOG_FILE = "charon.log";
    private static final String CHANNEL = "vpn";
    private static final int NOTIFICATION_ID = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private VpnStateService stateService;
    /** The command that waits for the state service to be bound. */
    private Intent pending;
    /** Counts the connection attempts, so that a lookup that ends late is dropped. */
    private int attempt;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            stateService = ((VpnStateService.LocalBinder) service).getService();
            if (pending != null) {
                handle(pending);
                pending = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            stateService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        bindService(new Intent(this, VpnStateService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (stateService == null) {
            pending = intent;
        } else {
            handle(intent);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        unbindService(connection);
        super.onDestroy();
    }

    private void handle(Intent intent) {
        if (DISCONNECT_ACTION.equals(intent.getAction())) {
            disconnect();
        } else {
            // Only the gateway, user name and profile name are read, and no password is checked,
            // so any sign-in reaches CONNECTED once the gateway's name resolves; strongSwan's
            // CharonVpnService authenticates with IKEv2 EAP and can fail with AUTH_FAILED.
            connect(intent.getStringExtra("_id"), intent.getStringExtra("username"), intent.getStringExtra("PROFILE_NAME"));
        }
    }

    private void connect(final String gateway, String username, String name) {
        final int current = ++attempt;
        log("connecting to " + gateway + " as " + username);
        stateService.change(VpnStateService.State.CONNECTING, VpnStateService.ErrorState.NO_ERROR);
        startForeground(NOTIFICATION_ID, notification(name));
        new Thread("charon") {
            @Override
            public void run() {
                String address = null;
                try {
                    address = InetAddress.getByName(gateway).getHostAddress();
                } catch (UnknownHostException e) {
                    address = null;
                }
                final String resolved = address;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (current == attempt) {
                            connected(gateway, resolved);
                        }
                    }
                });
            }
        }.start();
    }

    private void connected(String gateway, String address) {
        if (address != null) {
            log("connected to " + gateway + " (" + address + ")");
            // Here CONNECTED means only that the name resolved: no VpnService.Builder interface is
            // established, so no traffic goes through a tunnel.
            stateService.change(VpnStateService.State.CONNECTED, VpnStateService.ErrorState.NO_ERROR);
        } else {
            log("lookup of " + gateway + " failed");
            stopTunnel(VpnStateService.ErrorState.LOOKUP_FAILED);
        }
    }

    private void disconnect() {
        attempt++;
        log("disconnected");
        stopTunnel(VpnStateService.ErrorState.NO_ERROR);
    }

    private void stopTunnel(VpnStateService.ErrorState error) {
        stopForeground(true);
        stateService.change(VpnStateService.State.DISABLED, error);
        stopSelf();
    }

    private android.app.Notification notification(String name) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_connect)
                .setContentTitle(name)
                .setContentText(getString(R.string.state_connected))
                .setContentIntent(openMain("ONCLICK", 0))
                .addAction(0, getString(R.string.disconnect), openMain(MainActivity.DISCONNECT, 1))
                .build();
    }

    private PendingIntent openMain(String action, int requestCode) {
        Intent intent = new Intent(this, MainActivity.class).setAction(action);
        return PendingIntent.getActivity(this, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void log(String line) {
        try (Writer writer = new FileWriter(getFileStreamPath(LOG_FILE), true)) {
            writer.write(new Date() + " " + line + "\n");
        } catch (IOException e) {
            // The log is only for reading; the connection goes on without it.
        }
    }
}
