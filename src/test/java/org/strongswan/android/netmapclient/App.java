/*
 * Helpers that act as a user on the app's screens and wait for the result. Each action that can
 * start work calls Host.settle() before returning, so a test can assert right after it. signIn is
 * built from type and tap. logOutDuringRequest holds the monitor of Host.api() from a second
 * thread, so that a request is still pending when the user logs out. pull and startPull call the
 * swipe layout's refresh listener by reflection.
 */
package org.strongswan.android.netmapclient;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.strongswan.android.R;
import org.strongswan.android.host.Host;
import org.strongswan.android.netmapclient.activities.MainActivity;

/** What a user does on the screens: typing, tapping, and signing in from the launcher. */
final class App {

    private App() {
    }

    /**
     * Sets the text without settling: text watchers run inside setText, and nothing is sent until
     * a tap or Enter.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Host.settle();
    }

    /** The Enter key pressed and let go in that field. */
    static void enter(Activity activity, int id) {
        View field = activity.findViewById(id);
        // Both halves of a press are sent, as with a real key, so a listener that acts only on
        // ACTION_DOWN runs once.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        Host.settle();
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** A new user of the API stand-in signs in from the launcher and reaches the main screen. */
    static MainActivity signIn(String email) {
        Host.api().addAccount(email, "secret");
        Activity auth = Host.launch();
        type(auth, R.id.activity_auth_username_et, email);
        type(auth, R.id.activity_auth_password_et, "secret");
        tap(auth, R.id.activity_auth_button);
        // Host.describe() is the failure message, so a sign-in that stops short prints the screen
        // it stopped on.
        assertTrue(Host.describe(), Host.top() instanceof MainActivity);
        return (MainActivity) Host.top();
    }

    /** Taps the row of the server list that shows that name. */
    static void tapServer(Activity main, String name) {
        RecyclerView list = main.findViewById(R.id.fragment_servers_list);
        // Only rows that are laid out are children of the RecyclerView, so a server scrolled out
        // of view is not found and the call fails.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.server_list_servername)).getText().toString().equals(name)) {
                row.performClick();
                Host.settle();
                return;
            }
        }
        throw new AssertionError("No server " + name + " in\n" + Host.describe());
    }

    /**
     * The tap sends a request, and the user logs out of the main screen before the API stand-in
     * answers it.
     */
    static void logOutDuringRequest(MainActivity main, Runnable tap) throws Exception {
        // The latch makes the tap wait until the holder thread owns the Host.api() monitor, so the
        // request is sure to block behind it.
        CountDownLatch holding = new CountDownLatch(1);
        Thread server = new Thread(() -> {
            synchronized (Host.api()) {
                holding.countDown();
                // The monitor is held until logging out destroys main; the request is then let
                // through and gets its answer after the logout.
                while (!main.isDestroyed()) {
                    LockSupport.parkNanos(5_000_000);
                }
            }
        });
        // A daemon thread, so a test that fails before logging out leaves no thread keeping the
        // JVM alive.
        server.setDaemon(true);
        server.start();
        holding.await();
        tap.run();
        // Waits until the request is blocked, so the logout below happens while the request is
        // pending and not before it is sent.
        while (!requestWaiting()) {
            Thread.sleep(5);
        }
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_exit));
        Host.settle();
    }

    private static boolean requestWaiting() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            StackTraceElement[] stack = thread.getValue();
            // A BLOCKED thread whose top frame is a method named answer is waiting for a monitor
            // there, and that is taken as the request held up behind the lock.
            if (thread.getKey().getState() == Thread.State.BLOCKED && stack.length > 0 && stack[0].getMethodName().equals("answer")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pulls the server list down to refresh it. Robolectric does not run the spinner animation at
     * whose end the layout calls its refresh listener, so the listener the app set is called here.
     */
    static void pull(Activity main) throws Exception {
        // Settles after calling the listener; startPull does not, and leaves the queued work for
        // the caller to step through.
        startPull(main);
        Host.settle();
    }

    static void startPull(Activity main) throws Exception {
        // mListener is the private field where SwipeRefreshLayout keeps the listener the app set,
        // and setAccessible lets the test read it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.swipe_to_refresh))).onRefresh();
    }
}
