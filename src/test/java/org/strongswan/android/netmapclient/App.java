package org.strongswan.android.netmapclient;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;
import org.strongswan.android.R;
import org.strongswan.android.host.Host;
import org.strongswan.android.netmapclient.activities.MainActivity;

/** What a user does on the screens: typing, tapping, and signing in from the launcher. */
final class App {

    private App() {
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Host.settle();
    }

    static String text(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** A new user of the API stand-in signs in from the launcher and reaches the main screen. */
    static MainActivity signIn(String email) {
        Host.api().addAccount(email, "secret");
        Activity auth = Host.launch();
        type(auth, R.id.activity_auth_username_et, email);
        type(auth, R.id.activity_auth_password_et, "secret");
        tap(auth, R.id.activity_auth_button);
        assertTrue(Host.describe(), Host.top() instanceof MainActivity);
        return (MainActivity) Host.top();
    }
}
