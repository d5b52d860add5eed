/*
 * Robolectric tests of the account flows as a user meets them: launching with or without a saved
 * session, signing in, registering, restoring a password, the main screen's data, an expired
 * session and logging out. Each test begins with Host.start() and drives the screens through the
 * App helpers. It then checks the top activity, the latest toast, the saved preferences and the
 * number of requests Host.api() counted.
 */
package org.strongswan.android.netmapclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.strongswan.android.netmapclient.App.tap;
import static org.strongswan.android.netmapclient.App.text;
import static org.strongswan.android.netmapclient.App.type;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.util.concurrent.locks.LockSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.strongswan.android.R;
import org.strongswan.android.host.Host;
import org.strongswan.android.netmapclient.activities.AuthActivity;
import org.strongswan.android.netmapclient.activities.ForgetActivity;
import org.strongswan.android.netmapclient.activities.MainActivity;
import org.strongswan.android.netmapclient.activities.RegisterActivity;
import org.strongswan.android.netmapclient.utils.PreferencesManager;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void launchWithoutSavedSignInEndsOnSignInScreen() throws Exception {
        assertTrue(Host.launch() instanceof AuthActivity);
        assertTrue(Host.describe().contains(text(R.string.sign_in)));

        // Firestore answers only once the logo animation has ended.
        File late = new File(System.getProperty("java.io.tmpdir"), "firestore-late");
        // mkfifo fails when the path already exists, so a pipe left over from an earlier run is
        // removed first.
        late.delete();
        // A named pipe: a reader that opens it blocks until some writer opens it, so reading the
        // Firestore data waits for the thread below.
        new ProcessBuilder("mkfifo", late.getPath()).start().waitFor();
        System.setProperty("firestore.data", late.getPath());
        // SystemClock is the clock Robolectric advances for the app, so the thread writes only
        // once the app's time has moved 10,000 ms past this point.
        long answerAt = SystemClock.uptimeMillis() + 10_000;
        Thread answer = new Thread(() -> {
            while (SystemClock.uptimeMillis() < answerAt) {
                // The thread polls every 5 ms instead of sleeping for the whole span, because the
                // span is measured on the app's clock and not in real time.
                LockSupport.parkNanos(5_000_000);
            }
            try (Writer writer = new FileWriter(late)) {
                writer.write("{}");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // A daemon thread, so a run that never reaches the answer time does not keep the JVM
        // alive.
        answer.setDaemon(true);
        answer.start();
        Host.newProcess();
        // Even though the data arrives late, the launch in the new process must still end on the
        // sign-in screen.
        assertTrue(Host.launch() instanceof AuthActivity);
    }

    @Test
    public void launchSignsInWithSavedCredentialsUntilTheServerRefusesThem() throws Exception {
        // Signing in saves the email, the password and a token; the token is kept here to compare
        // with the one saved after the relaunch.
        App.signIn("ann@example.com");
        String ended = PreferencesManager.getToken();
        // With that token revoked, the relaunch has to sign in again from the saved email and
        // password, so it reaches the main screen with a new token.
        Host.api().revokeTokens("ann@example.com");
        Host.newProcess();
        assertTrue(Host.launch() instanceof MainActivity);
        String screen = Host.describe();
        // The screen text is the failure message, so a failed check prints what was shown; the
        // screen must list servers and show no session-expired text.
        assertTrue(screen, screen.contains("Germany") && !screen.contains(text(R.string.error_session_expired)));
        assertNotEquals(ended, PreferencesManager.getToken());

        // After Host.api().reset() the saved credentials no longer get through, and the launch
        // falls back to sign-in.
        Host.api().reset();
        Host.newProcess();
        assertTrue(Host.launch() instanceof AuthActivity);
    }

    @Test
    public void launchWithoutADomainUsesTheDefaultHostAndFallsBackToSignIn() throws Exception {
        App.signIn("ann@example.com");
        // A Firestore file holding only an empty JSON object, so no domain is given.
        File empty = File.createTempFile("firestore", ".json");
        empty.deleteOnExit();
        Files.write(empty.toPath(), "{}".getBytes());
        System.setProperty("firestore.data", empty.getPath());
        // The request count is taken before and after the launch, so the launch must reach sign-in
        // without sending any API request.
        int calls = Host.api().requests(null);
        Host.newProcess();
        assertTrue(Host.launch() instanceof AuthActivity);
        assertEquals(calls, Host.api().requests(null));

        // A path that does not exist; that launch must also end on sign-in.
        System.setProperty("firestore.data", empty.getPath() + ".missing");
        Host.newProcess();
        assertTrue(Host.launch() instanceof AuthActivity);
    }

    @Test
    public void signInRefusesBadInputWithoutCallingAndShowsTheServersMessage() {
        Host.api().addAccount("ann@example.com", "secret");
        Activity auth = Host.launch();
        // "ann@" fails the email pattern, so the toast is wrong_email.
        type(auth, R.id.activity_auth_username_et, "ann@");
        tap(auth, R.id.activity_auth_button);
        assertEquals(text(R.string.wrong_email), ShadowToast.getTextOfLatestToast());
        // A valid email with the password left empty gets wrong_password, and the zero count shows
        // neither attempt reached the API.
        type(auth, R.id.activity_auth_username_et, "ann@example.com");
        tap(auth, R.id.activity_auth_button);
        assertEquals(text(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Host.api().requests(null));

        // A wrong password does reach the API; its error text is toasted as it comes, and the
        // sign-in screen stays.
        type(auth, R.id.activity_auth_password_et, "wrong");
        tap(auth, R.id.activity_auth_button);
        assertEquals("Wrong email or password", ShadowToast.getTextOfLatestToast());
        assertTrue(Host.top() instanceof AuthActivity);
    }

    @Test
    public void signInWithEnterSavesTheSessionAndOpensMainScreen() {
        Host.api().addAccount("ann@example.com", "secret");
        Activity auth = Host.launch();
        TextView emailLabel = auth.findViewById(R.id.login_hint_et);
        // The email label starts INVISIBLE and turns VISIBLE once the field holds text.
        assertEquals(View.INVISIBLE, emailLabel.getVisibility());
        type(auth, R.id.activity_auth_username_et, "ann@example.com");
        assertEquals(View.VISIBLE, emailLabel.getVisibility());
        type(auth, R.id.activity_auth_password_et, "secret");
        // Enter in the password field signs in, and exactly one login request shows that one press
        // sends one request.
        App.enter(auth, R.id.activity_auth_password_et);

        assertEquals(1, Host.api().requests("login"));
        assertTrue(Host.top() instanceof MainActivity);
        // A successful sign-in saves the email, the password and a non-empty token.
        assertEquals("ann@example.com", PreferencesManager.getUsername());
        assertEquals("secret", PreferencesManager.getPassword());
        assertFalse(PreferencesManager.getToken().isEmpty());
    }

    @Test
    public void registerRefusesBadInputThenSignsInOrShowsTheServersMessage() {
        Host.api().addAccount("taken@example.com", "secret");
        Activity auth = Host.launch();
        tap(auth, R.id.activity_auth_register);
        Activity register = Host.top();
        assertTrue(register instanceof RegisterActivity);
        // With a valid email, passwords that differ are refused with different_pass.
        type(register, R.id.activity_register_username_et, "new@example.com");
        type(register, R.id.activity_register_password_et, "one");
        type(register, R.id.activity_register_password_repeat_et, "two");
        tap(register, R.id.activity_register_button);
        assertEquals(text(R.string.different_pass), ShadowToast.getTextOfLatestToast());
        // Empty matching passwords get wrong_password. With them still empty, a bad email gets
        // wrong_email, so the email is checked before the password's emptiness.
        type(register, R.id.activity_register_password_et, "");
        type(register, R.id.activity_register_password_repeat_et, "");
        tap(register, R.id.activity_register_button);
        assertEquals(text(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
        type(register, R.id.activity_register_username_et, "new@");
        tap(register, R.id.activity_register_button);
        assertEquals(text(R.string.wrong_email), ShadowToast.getTextOfLatestToast());
        // None of the three refused attempts called the API.
        assertEquals(0, Host.api().requests(null));

        // An email the API already knows is refused with the server's own message.
        type(register, R.id.activity_register_username_et, "taken@example.com");
        type(register, R.id.activity_register_password_et, "pw");
        type(register, R.id.activity_register_password_repeat_et, "pw");
        tap(register, R.id.activity_register_button);
        assertEquals("This email is already registered", ShadowToast.getTextOfLatestToast());

        // Enter in the repeat field sends the second register request, which succeeds and opens
        // the main screen with the new email saved.
        type(register, R.id.activity_register_username_et, "new@example.com");
        App.enter(register, R.id.activity_register_password_repeat_et);
        assertEquals(2, Host.api().requests("register"));
        assertTrue(Host.top() instanceof MainActivity);
        assertEquals("new@example.com", PreferencesManager.getUsername());
    }

    @Test
    public void restorePasswordReturnsToSignInWithCheckMailOrShowsTheServersMessage() {
        Host.api().addAccount("ann@example.com", "secret");
        tap(Host.launch(), R.id.activity_forget);
        Activity forget = Host.top();
        assertTrue(forget instanceof ForgetActivity);
        // "ann" is not an email, so the toast comes from ForgetActivity's own check and no task
        // runs.
        type(forget, R.id.activity_forget_username, "ann");
        tap(forget, R.id.activity_restore_button);
        assertEquals(text(R.string.wrong_email), ShadowToast.getTextOfLatestToast());
        // An unknown email does reach the API, and ForgetActivity toasts the server's message
        // while staying open.
        type(forget, R.id.activity_forget_username, "bob@example.com");
        tap(forget, R.id.activity_restore_button);
        assertEquals("No account with this email", ShadowToast.getTextOfLatestToast());

        // A known email finishes ForgetActivity and uncovers the sign-in screen, which is where
        // the check_mail_to_restore toast appears.
        type(forget, R.id.activity_forget_username, "ann@example.com");
        tap(forget, R.id.activity_restore_button);
        assertTrue(Host.top() instanceof AuthActivity);
        assertEquals(text(R.string.check_mail_to_restore), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mainScreenShowsServersIpAndBalance() {
        Host.api().addAccount("ann@example.com", "secret");
        // The balance of 12.5 set on the API must appear as the text "12.5" on the account screen.
        Host.api().setBalance("ann@example.com", 12.5);
        MainActivity main = App.signIn("ann@example.com");
        String screen = Host.describe();
        assertTrue(screen, screen.contains("Germany") && screen.contains("de.vpn.test") && screen.contains("France"));
        assertEquals("127.0.0.1", ((TextView) main.findViewById(R.id.drawer_conn_ip)).getText().toString());
        assertEquals("Netherlands", ((TextView) main.findViewById(R.id.drawer_conn_server)).getText().toString());

        tap(main, R.id.menu_account);
        assertEquals("12.5", ((TextView) main.findViewById(R.id.value_balance)).getText().toString());
    }

    @Test
    public void rejectedSessionLogsOutWithSessionExpired() throws Exception {
        MainActivity main = App.signIn("ann@example.com");
        // The token is revoked after sign-in, so the request made by the pull is refused. That
        // sends the user to sign-in with the session-expired text and an emptied token.
        Host.api().revokeTokens("ann@example.com");
        App.pull(main);
        assertTrue(Host.top() instanceof AuthActivity);
        assertTrue(Host.describe().contains(text(R.string.error_session_expired)));
        assertEquals("", PreferencesManager.getToken());
    }

    @Test
    public void logOutClearsSavedDataAndBackStaysOnSignIn() {
        MainActivity main = App.signIn("ann@example.com");
        // The exit item is passed straight to onOptionsItemSelected, since there is no menu on
        // screen to tap.
        main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_exit));
        Host.settle();
        assertTrue(Host.top() instanceof AuthActivity);
        assertTrue(PreferencesManager.isUserPrefsEmpty());
        assertEquals("", PreferencesManager.getToken());
        // Back from the sign-in screen does not return to the main screen.
        Host.back();
        assertTrue(Host.top() instanceof AuthActivity);

        int calls = Host.api().requests(null);
        // Opening the main screen directly without a session must end on sign-in with no
        // session-expired text, no new API request and no bound service left.
        Host.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertTrue(Host.top() instanceof AuthActivity);
        assertFalse(Host.describe().contains(text(R.string.error_session_expired)));
        assertEquals(calls, Host.api().requests(null));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }
}
