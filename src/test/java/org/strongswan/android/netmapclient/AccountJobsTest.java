package org.strongswan.android.netmapclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.strongswan.android.R;
import org.strongswan.android.host.Host;
import org.strongswan.android.netmapclient.activities.AuthActivity;
import org.strongswan.android.netmapclient.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void signInOpensMainScreen() {
        Host.api().addAccount("ann@example.com", "secret");
        Activity auth = Host.launch();
        assertTrue(auth instanceof AuthActivity);
        ((EditText) auth.findViewById(R.id.activity_auth_username_et)).setText("ann@example.com");
        ((EditText) auth.findViewById(R.id.activity_auth_password_et)).setText("secret");
        auth.findViewById(R.id.activity_auth_button).performClick();
        Host.settle();
        System.out.println(Host.describe() + " toast " + ShadowToast.getTextOfLatestToast());
        assertTrue(Host.top() instanceof MainActivity);
    }
}
