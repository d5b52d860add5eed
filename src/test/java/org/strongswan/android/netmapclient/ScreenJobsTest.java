package org.strongswan.android.netmapclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.strongswan.android.netmapclient.App.tap;
import static org.strongswan.android.netmapclient.App.tapServer;
import static org.strongswan.android.netmapclient.App.text;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.strongswan.android.R;
import org.strongswan.android.host.Host;
import org.strongswan.android.netmapclient.activities.MainActivity;
import org.strongswan.android.netmapclient.fragments.AccountFragment;
import org.strongswan.android.netmapclient.fragments.DoubleVpnFragment;
import org.strongswan.android.netmapclient.fragments.ServersFragment;
import org.strongswan.android.netmapclient.fragments.SubscriptionFragment;
import org.strongswan.android.netmapclient.utils.PreferencesManager;
import org.strongswan.android.ui.LogActivity;

@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {

    private static final String ANN = "ann@example.com";

    @Before
    public void setUp() throws Exception {
        Host.start();
        Host.api().addAccount(ANN, "secret");
    }

    /**
     * Reads the laid-out child at that index, which matches the adapter position only while the
     * list shows its first row at the top.
     */
    private static String row(RecyclerView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    /**
     * The latest shadowed dialog may already have been dismissed, so isShowing turns a closed
     * dialog into null; the autoconnect check uses that to prove a tap closed its dialog.
     */
    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void subscriptionsWithoutAnyShowTheNoSubscriptionPanel() {
        MainActivity main = App.signIn(ANN);
        tap(main, R.id.menu_subscription);
        assertEquals(View.VISIBLE, main.findViewById(R.id.nosubsc_container).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.subscription_cointaner).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.button_add_subsc).getVisibility());
    }

    @Test
    public void subscriptionsListTypesDatesPriceAndDaysAndOpenTheirDialogs() {
        // Grants are made before sign-in, so the app's first load sees them: a one-day single VPN
        // at price 10, then a five-day double VPN at 20, expected as rows 0 and 1 in that order.
        Host.api().grantSubscription(ANN, false, 1, 10);
        Host.api().grantSubscription(ANN, true, 5, 20);
        MainActivity main = App.signIn(ANN);
        tap(main, R.id.menu_subscription);
        assertEquals(View.VISIBLE, main.findViewById(R.id.subscription_cointaner).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_add_subsc).getVisibility());
        RecyclerView list = main.findViewById(R.id.subscriptionList);
        assertEquals(text(R.string.single_vpn), row(list, 0, R.id.subsc_title));
        assertEquals(LocalDate.now().toString(), row(list, 0, R.id.subsc_from));
        assertEquals(LocalDate.now().plusDays(1).toString(), row(list, 0, R.id.subsc_to));
        assertEquals("10.0$", row(list, 0, R.id.subsc_price_tv));
        // The singular form is checked on this row and the plural on the next.
        assertEquals("1 day left", row(list, 0, R.id.subsc_remaining));
        assertEquals(text(R.string.double_vpn_menu), row(list, 1, R.id.subsc_title));
        assertEquals("5 days left", row(list, 1, R.id.subsc_remaining));

        // Only the texts matter here, read through describe(), which lists a shown dialog after
        // the screen; dismissing it makes the buy dialog the one shownDialog finds next.
        list.getChildAt(1).performClick();
        Host.settle();
        assertTrue(Host.describe().contains(text(R.string.doublevpn_subsc)));
        shownDialog().dismiss();

        tap(main, R.id.button_add_subsc);
        AlertDialog buy = (AlertDialog) shownDialog();
        // The positive button sends a view intent for another app, which Host records in external
        // rather than opening; only its action and scheme are checked.
        buy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        Intent site = Host.external.get(Host.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https", site.getData().getScheme());
    }

    @Test
    public void addButtonIsHiddenAtThreeSubscriptions() {
        // Three grants reach the count at which the add button is expected to be gone.
        for (int i = 0; i < 3; i++) {
            Host.api().grantSubscription(ANN, false, 30, 10);
        }
        tap(App.signIn(ANN), R.id.menu_subscription);
        assertEquals(View.GONE, Host.top().findViewById(R.id.button_add_subsc).getVisibility());
    }

    @Test
    public void accountShowsEmailBalanceSwitchDialogsAndLog() {
        // The subscription makes the autoconnect switch enabled, as the next test shows by its
        // absence; balance 3 is expected back as 3.0.
        Host.api().grantSubscription(ANN, false, 30, 10);
        Host.api().setBalance(ANN, 3);
        MainActivity main = App.signIn(ANN);
        tapServer(main, "Germany");
        tap(main, R.id.menu_account);
        assertEquals(ANN, ((TextView) main.findViewById(R.id.email)).getText().toString());
        assertEquals("3.0", ((TextView) main.findViewById(R.id.value_balance)).getText().toString());
        SwitchCompat autoconnect = main.findViewById(R.id.autoconnect_switch);
        assertTrue(autoconnect.isEnabled());
        assertFalse(autoconnect.isChecked());
        // The setting is read back from PreferencesManager, so the test proves the click was saved
        // and not only drawn.
        autoconnect.performClick();
        assertTrue(PreferencesManager.getAutoconnectSetting());

        tap(main, R.id.autoconnect_title);
        assertTrue(Host.describe().contains(text(R.string.autoconnect_desc)));
        ((View) shownDialog().findViewById(R.id.dialog_description).getParent()).performClick();
        Host.settle();
        assertTrue(shownDialog() == null);
        tap(main, R.id.autostart_title);
        assertTrue(Host.describe().contains(text(R.string.autostart_desc)));
        // rotate rebuilds the activity, so main must be replaced and the autostart dialog must be
        // shown again by the new one; describe() as the message prints the screen on failure.
        main = (MainActivity) Host.rotate();
        assertTrue(Host.describe(), Host.describe().contains(text(R.string.autostart_desc)));
        shownDialog().findViewById(R.id.dialog_back).performClick();
        Host.settle();

        // The log screen is expected to name the signed-in email after "as ".
        tap(main, R.id.log_button);
        assertTrue(Host.top() instanceof LogActivity);
        assertTrue(Host.describe(), Host.describe().contains("as " + ANN));
    }

    @Test
    public void autoconnectSwitchIsDisabledWithoutSubscription() {
        MainActivity main = App.signIn(ANN);
        tap(main, R.id.menu_account);
        assertFalse(main.findViewById(R.id.autoconnect_switch).isEnabled());
    }

    @Test
    public void drawerMenuSwitchesScreensAndBackReturnsToTheSavedVpnScreen() {
        MainActivity main = App.signIn(ANN);
        DrawerLayout drawer = main.findViewById(R.id.main_drawer);
        // The home item opens the drawer; settle moves the drawer's scroll along, which is what
        // slides it open under Robolectric.
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Host.settle();
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // Back with the drawer open only closes the drawer.
        Host.back();
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        tap(main, R.id.menu_doublevpn);
        // Choosing Double VPN saves index 1 as the selected screen, which Back from another screen
        // returns to.
        assertEquals(1, PreferencesManager.getSelectedFragment());
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof DoubleVpnFragment);
        tap(main, R.id.menu_account);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof AccountFragment);
        Host.back();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof DoubleVpnFragment);

        // Choosing VPN replaces the saved screen, so Back from Subscription shows ServersFragment.
        tap(main, R.id.menu_vpn);
        tap(main, R.id.menu_subscription);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof SubscriptionFragment);
        Host.back();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof ServersFragment);
        // A second Back leaves the app; the app starts the home screen, which Host only records.
        Host.back();
        assertTrue(Host.external.get(Host.external.size() - 1).hasCategory(Intent.CATEGORY_HOME));
    }
}
