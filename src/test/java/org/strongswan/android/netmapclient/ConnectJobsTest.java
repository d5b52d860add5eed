/*
 * Robolectric tests of connecting: which servers a user may connect to and with which account, the
 * VPN state and views after connecting and disconnecting, autoconnect, Double VPN chains,
 * notification actions and the password prompt. Each test starts the host with one account and
 * reads the starts of CharonVpnService that Host recorded to see what was connected. It then
 * checks Host.vpnState() and the views.
 */
package org.strongswan.android.netmapclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.strongswan.android.netmapclient.App.tap;
import static org.strongswan.android.netmapclient.App.tapServer;
import static org.strongswan.android.netmapclient.App.text;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.strongswan.android.R;
import org.strongswan.android.host.Host;
import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.VpnStateService.State;
import org.strongswan.android.netmapclient.activities.AuthActivity;
import org.strongswan.android.netmapclient.activities.MainActivity;
import org.strongswan.android.netmapclient.api.ProfileManager;
import org.strongswan.android.netmapclient.fragments.DoubleVpnFragment;
import org.strongswan.android.netmapclient.fragments.ServersFragment;
import org.strongswan.android.netmapclient.models.Server;
import org.strongswan.android.netmapclient.utils.PreferencesManager;

@RunWith(RobolectricTestRunner.class)
public class ConnectJobsTest {

    private static final String ANN = "ann@example.com";

    @Before
    public void setUp() throws Exception {
        Host.start();
        Host.api().addAccount(ANN, "secret");
    }

    /** The extras of each start of the VPN service, in order. */
    private static List<Intent> connections() {
        List<Intent> starts = new ArrayList<>();
        for (Intent intent : Host.startedServices) {
            if (intent.getComponent().getClassName().equals(CharonVpnService.class.getName()) && intent.getAction() == null) {
                starts.add(intent);
            }
        }
        return starts;
    }

    private static Intent lastConnection() {
        List<Intent> starts = connections();
        // Throws an index error when no connection was started, so it is called only where one is
        // expected.
        return starts.get(starts.size() - 1);
    }

    private static String rowImage(MainActivity main, int row) {
        RecyclerView list = main.findViewById(R.id.fragment_servers_list);
        // The connect button's drawable is judged by the resource it was made from: ic_locked
        // gives "locked", and anything else gives "open".
        return shadowOf(((ImageView) list.getChildAt(row).findViewById(R.id.connect_button)).getDrawable()).getCreatedFromResId() == R.drawable.ic_locked ? "locked" : "open";
    }

    @Test
    public void withoutSubscriptionOnlyPromoServersConnectWithThePromoAccount() throws Exception {
        MainActivity main = App.signIn(ANN);
        RecyclerView list = main.findViewById(R.id.fragment_servers_list);
        // Promo servers sort first, so row 0 is Netherlands, marked with the free image and open,
        // while row 1 is locked.
        assertEquals("Netherlands", ((TextView) list.getChildAt(0).findViewById(R.id.server_list_servername)).getText().toString());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.free_img).getVisibility());
        assertEquals("open", rowImage(main, 0));
        assertEquals("locked", rowImage(main, 1));

        // Tapping a locked server starts nothing. The promo server connects with the promo
        // account's username and password, and one of its gateway hosts is the _id.
        tapServer(main, "Germany");
        assertTrue(connections().isEmpty());
        tapServer(main, "Netherlands");
        assertEquals("promo@vpn.test", lastConnection().getStringExtra("username"));
        assertEquals("promo-pass", lastConnection().getStringExtra("password"));
        assertEquals("nl1.vpn.test", lastConnection().getStringExtra("_id"));
        assertEquals(State.CONNECTED, Host.vpnState().getState());

        // Tapping the row again sends a request that is still pending when the user logs out, and
        // the test must still end on sign-in.
        View row = list.getChildAt(0);
        App.logOutDuringRequest(main, row::performClick);
        assertTrue(Host.top() instanceof AuthActivity);
    }

    @Test
    public void subscriberConnectsThroughAHostAndDisconnects() throws Exception {
        Host.api().grantSubscription(ANN, false, 30, 10);
        MainActivity main = App.signIn(ANN);
        int ipCalls = Host.api().requests("ip/");
        tapServer(main, "Germany");
        // The gateway is one of the server's hosts, so either de1 or de2 is accepted.
        assertTrue(lastConnection().getStringExtra("_id").matches("de[12]\\.vpn\\.test"));
        assertEquals(ANN, lastConnection().getStringExtra("username"));
        assertEquals(State.CONNECTED, Host.vpnState().getState());
        assertEquals(View.VISIBLE, main.findViewById(R.id.connected_container).getVisibility());
        assertEquals("(" + text(R.string.state_connected) + ")", ((TextView) main.findViewById(R.id.server_status)).getText().toString());
        assertEquals("VPN(" + text(R.string.state_connected) + ")", ((TextView) main.findViewById(R.id.drawer_conn_status)).getText().toString());
        assertEquals(text(R.string.your_ip) + " 127.0.0.1", ((TextView) main.findViewById(R.id.server_ip)).getText().toString());
        // Connecting fetches the address once more and disconnecting once again, as the counts
        // ipCalls + 1 and ipCalls + 2 check.
        assertEquals(ipCalls + 1, Host.api().requests("ip/"));

        tap(main, R.id.disconnect_button_inc);
        assertEquals(State.DISABLED, Host.vpnState().getState());
        assertEquals(View.VISIBLE, main.findViewById(R.id.noconnection_container).getVisibility());
        assertEquals(ipCalls + 2, Host.api().requests("ip/"));

        // A pull refreshes the list with exactly one servers request.
        int serverCalls = Host.api().requests("servers");
        App.pull(main);
        assertEquals(serverCalls + 1, Host.api().requests("servers"));

        // A row tapped once the list is refreshed, before the next layout, starts nothing.
        int starts = connections().size();
        // The holder of the row at layout position 1, taken before a second refresh starts.
        RecyclerView.ViewHolder row = ((RecyclerView) main.findViewById(R.id.fragment_servers_list)).findViewHolderForLayoutPosition(1);
        App.startPull(main);
        // Steps the main looper one task at a time until the refresh has replaced the list and
        // this holder has no position left. While the looper is idle, the test sleeps so the
        // background request can post its result.
        while (row.getAdapterPosition() != RecyclerView.NO_POSITION) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        // Clicking the detached row must start no connection, as the unchanged count checks.
        row.itemView.performClick();
        Host.settle();
        assertEquals(starts, connections().size());
    }

    @Test
    public void doubleOnlySubscriberConnectsAsDouble() {
        Host.api().grantSubscription(ANN, true, 30, 20);
        tapServer(App.signIn(ANN), "United States");
        // With only a Double VPN subscription, the username gets the /double suffix.
        assertEquals(ANN + "/double", lastConnection().getStringExtra("username"));
    }

    @Test
    public void autoconnectReconnectsToTheLastServerUnlessRefreshedByHand() throws Exception {
        Host.api().grantSubscription(ANN, false, 30, 10);
        MainActivity main = App.signIn(ANN);
        tapServer(main, "United States");
        tap(main, R.id.menu_account);
        // Autoconnect is switched on after connecting to United States, so the main screen
        // launched in a new process reconnects to a us host.
        main.findViewById(R.id.autoconnect_switch).performClick();
        Host.newProcess();
        main = (MainActivity) Host.launch();
        assertTrue(lastConnection().getStringExtra("_id").startsWith("us"));
        assertEquals(State.CONNECTED, Host.vpnState().getState());

        tap(main, R.id.disconnect_button_inc);
        int starts = connections().size();
        // A pull by hand after disconnecting does not reconnect, and the state stays DISABLED.
        App.pull(main);
        assertEquals(starts, connections().size());
        assertEquals(State.DISABLED, Host.vpnState().getState());
    }

    @Test
    public void doubleVpnSetsUpTheChosenChainThenConnects() {
        Host.api().grantSubscription(ANN, true, 30, 20);
        MainActivity main = App.signIn(ANN);
        tap(main, R.id.menu_doublevpn);
        Spinner entry = main.findViewById(R.id.spinner_entry);
        Spinner exit = main.findViewById(R.id.spinner_exit);
        // The defaults are entry de and exit nl, with four servers to pick from as exit.
        assertEquals("de", ((Server) entry.getSelectedItem()).getCode());
        assertEquals("nl", ((Server) exit.getSelectedItem()).getCode());
        assertEquals(4, exit.getCount());

        // Exit position 2 sets the chain with ids 1 and 3 on the API. The connection then goes to
        // an entry host as the /double user, and the button turns to Disconnect.
        exit.setSelection(2);
        tap(main, R.id.setup_chain_button);
        assertEquals("1", Host.api().chain(ANN)[0]);
        assertEquals("3", Host.api().chain(ANN)[1]);
        assertTrue(lastConnection().getStringExtra("_id").startsWith("de"));
        assertEquals(ANN + "/double", lastConnection().getStringExtra("username"));
        assertEquals(text(R.string.disconnect), ((Button) main.findViewById(R.id.setup_chain_button)).getText().toString());

        // This second tap disconnects.
        tap(main, R.id.setup_chain_button);
        // Disconnected, the notification reopens Double VPN and Connect is tapped before the
        // servers arrive.
        Activity again = Host.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction("ONCLICK"));
        // Clicked without settling, before the servers have loaded: the screen stays on top, and
        // the chain request count remains one.
        again.findViewById(R.id.setup_chain_button).performClick();
        Host.settle();
        assertEquals(again, Host.top());
        assertEquals(1, Host.api().requests("double/1/3"));
    }

    @Test
    public void doubleVpnButtonIsDisabledWithoutDoubleAndRefusedChainReenablesIt() throws Exception {
        Host.api().grantSubscription(ANN, false, 30, 10);
        tap(App.signIn(ANN), R.id.menu_doublevpn);
        // Without a Double VPN subscription the chain button is disabled.
        assertFalse(Host.top().findViewById(R.id.setup_chain_button).isEnabled());

        // The host starts over so that a second account, bob, signs in with a Double VPN
        // subscription.
        Host.start();
        Host.api().addAccount("bob@example.com", "secret");
        Host.api().grantSubscription("bob@example.com", true, 30, 20);
        MainActivity main = App.signIn("bob@example.com");
        tap(main, R.id.menu_doublevpn);
        Button button = main.findViewById(R.id.setup_chain_button);
        assertTrue(button.isEnabled());
        // The subscription ends after the button was enabled, so the chain request is refused with
        // the server's message. The button then comes back enabled with the Connect text.
        Host.api().endSubscriptions("bob@example.com");
        tap(main, R.id.setup_chain_button);
        assertEquals("A Double VPN subscription is needed", ShadowToast.getTextOfLatestToast());
        assertTrue(button.isEnabled());
        assertEquals(text(R.string.connect_btn), button.getText().toString());

        // A chain request still pending at logout must leave the app on the sign-in screen.
        App.logOutDuringRequest(main, button::performClick);
        assertTrue(Host.top() instanceof AuthActivity);
    }

    @Test
    public void unresolvedGatewayToastsOnceAndDisconnects() {
        Host.api().grantSubscription(ANN, true, 30, 20);
        MainActivity main = App.signIn(ANN);
        tap(main, R.id.menu_doublevpn);
        ((Spinner) main.findViewById(R.id.spinner_entry)).setSelection(3);
        int ipCalls = Host.api().requests("ip/");
        tap(main, R.id.setup_chain_button);

        assertEquals("fr1.vpn.test", lastConnection().getStringExtra("_id"));
        assertEquals(State.DISABLED, Host.vpnState().getState());
        // Exactly one toast, the VPN error with LOOKUP_FAILED. The state is DISABLED, the button
        // is reset, and the address is fetched again.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(text(R.string.vpn_error) + " (LOOKUP_FAILED)", ShadowToast.getTextOfLatestToast());
        Button button = main.findViewById(R.id.setup_chain_button);
        assertTrue(button.isEnabled());
        assertEquals(text(R.string.connect_btn), button.getText().toString());
        assertTrue(Host.api().requests("ip/") > ipCalls);
    }

    @Test
    public void notificationActionsAndStartProfile() {
        Host.api().grantSubscription(ANN, false, 30, 10);
        MainActivity main = App.signIn(ANN);
        tap(main, R.id.menu_doublevpn);
        tap(main, R.id.menu_vpn);
        tapServer(main, "Germany");
        String gateway = lastConnection().getStringExtra("_id");
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification posted, which comes from the Germany connection.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);

        // The notification's first action disconnects.
        Host.launch(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        assertEquals(State.DISABLED, Host.vpnState().getState());

        // START_PROFILE reconnects to the same gateway as before.
        Host.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction(MainActivity.START_PROFILE));
        assertEquals(gateway, lastConnection().getStringExtra("_id"));
        assertEquals(State.CONNECTED, Host.vpnState().getState());

        // With fragment index 1 saved, the content intent restores Double VPN with its default
        // spinners and its menu button checked. Tapping the VPN item then brings back the servers
        // list.
        PreferencesManager.putSelectedFragment(1);
        MainActivity restored = (MainActivity) Host.launch(shadowOf(notification.contentIntent).getSavedIntent());
        assertTrue(restored.getFragmentManager().findFragmentById(R.id.container) instanceof DoubleVpnFragment);
        assertEquals("de", ((Server) ((Spinner) restored.findViewById(R.id.spinner_entry)).getSelectedItem()).getCode());
        assertEquals("nl", ((Server) ((Spinner) restored.findViewById(R.id.spinner_exit)).getSelectedItem()).getCode());
        assertEquals(R.id.menu_doublevpn, ((RadioGroup) restored.findViewById(R.id.menu_group)).getCheckedRadioButtonId());
        tap(restored, R.id.menu_vpn);
        assertTrue(restored.getFragmentManager().findFragmentById(R.id.container) instanceof ServersFragment);
    }

    @Test
    public void missingPasswordIsAskedForThenConnects() {
        Host.api().grantSubscription(ANN, false, 30, 10);
        MainActivity main = App.signIn(ANN);
        // With the saved password cleared, the tap asks for one instead of connecting.
        ProfileManager.getInstance().setPassword(null);
        tapServer(main, "Germany");
        assertTrue(connections().isEmpty());

        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(prompt.getWindow().getDecorView()).setText("typed");
        // The positive button connects with the typed password.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals("typed", lastConnection().getStringExtra("password"));
        assertEquals(State.CONNECTED, Host.vpnState().getState());
    }

    /**
     * Depth-first search of the view tree that returns the first EditText in child order, or null
     * when there is none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
