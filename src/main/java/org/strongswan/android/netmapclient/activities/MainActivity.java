/*
 * Hosts the signed-in screen of the VPN client. It binds to VpnStateService, listens for state
 * changes and mirrors them into a navigation drawer and into the single- and double-VPN fragments.
 * AsyncTask subclasses fetch account data, server lists and the public IP, and their onPostExecute
 * pushes the results into ProfileManager, PreferencesManager and the fragments. Any of those tasks
 * can trigger autoconnect, or a logout when the API returns code 401. To connect, the activity
 * builds a profile Bundle, asks for VPN consent through VpnService.prepare, and passes the Bundle
 * to CharonVpnService once consent is granted.
 */
package org.strongswan.android.netmapclient.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.strongswan.android.R;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnType;
import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.VpnStateService;
import org.strongswan.android.netmapclient.api.ProfileManager;
import org.strongswan.android.netmapclient.api.RetrofitHelper;
import org.strongswan.android.netmapclient.fragments.AccountFragment;
import org.strongswan.android.netmapclient.fragments.DoubleVpnFragment;
import org.strongswan.android.netmapclient.fragments.ServersFragment;
import org.strongswan.android.netmapclient.fragments.SubscriptionFragment;
import org.strongswan.android.netmapclient.models.APIException;
import org.strongswan.android.netmapclient.models.DoubleVpnModel;
import org.strongswan.android.netmapclient.models.IpInfo;
import org.strongswan.android.netmapclient.models.Server;
import org.strongswan.android.netmapclient.models.Subscription;
import org.strongswan.android.netmapclient.utils.PreferencesManager;

public class MainActivity extends AppCompatActivity implements ServersFragment.OnVpnButtonClickedListener,
ServersFragment.OnRefreshLayoutPulled, VpnStateService.VpnStateListener {

    public static final String EXTRA_CRL_LIST = "CRL_LIST";
    private ProfileManager profileManager;
    /**
     * Intent actions handled in onServiceConnected: START_PROFILE starts ProfileManager's current
     * profile and DISCONNECT stops the tunnel.
     */
    public static final String START_PROFILE = "START_PROFILE";
    public static final String DISCONNECT = "DISCONNECT";
    /**
     * Null until the binding delivers the service, and null again after onServiceDisconnected.
     * Every use outside updateStatus checks for null first.
     */
    private VpnStateService mService;
    /**
     * Set once an error toast has been shown, so repeated stateChanged calls carrying the same
     * error show it only once. It is cleared when the state becomes CONNECTING, CONNECTED or
     * DISCONNECTING, but not on DISABLED.
     */
    private boolean wasErrorShown = false;
    private RetrofitHelper retrofitHelper;
    private static final String DIALOG_TAG = "Dialog";
    private static final int PREPARE_VPN_SERVICE = 0;
    /**
     * Holds the profile Bundle between prepareVpnService and onActivityResult, because the consent
     * screen returns only a result code.
     */
    private Bundle mProfileInfo;
    private DrawerLayout drawer;
    private RadioGroup menuGroup;
    private ServersFragment serversFragment;
    private DoubleVpnFragment doubleVpnFragment;
    private AccountFragment accountFragment;
    private SubscriptionFragment subscriptionFragment;
    private TextView connectionServerTV;
    private TextView connectionStatusTV;
    private TextView ipTV;
    private static final String TOKEN = "TOKEN";
    private static final String USERNAME = "USERNAME";
    private String token;
    private String username;
    private VpnProfile profile;
    /**
     * Keys read from the profile Bundle by startVpnProfile and ConfirmationDialog.
     */
    private static final String PROFILE_REQUIRES_PASSWORD = "REQUIRES_PASSWORD";
    private static final String PROFILE_FOREGROUND = "PROFILE_FOREGROUND";
    private static final String PROFILE_RECONNECT = "RECONNECT";
    private static final String PROFILE_DISCONNECT = "DISCONNECT";
    private static final String PROFILE_NAME = "PROFILE_NAME";
    /**
     * Stored through PreferencesManager.putSelectedFragment and read back by setFragmentByType,
     * which treats any value other than FRAGMENT_SINGLE as the double-VPN screen.
     */
    private static final int FRAGMENT_SINGLE = 0;
    private static final int FRAGMENT_DOUBLE = 1;
    /**
     * Language string sent with every API request. It comes from a string resource, so it can
     * differ per resource locale.
     */
    private String language;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes getVpnState report DISABLED, and turns the null-guarded
            // calls into no-ops until a new binding arrives.
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A finishing activity (no session) set up no screens, and onDestroy unbinds it.
            if (isFinishing())
                return;
            mService = ((VpnStateService.LocalBinder) service).getService();
            // Registration here covers the first binding. onStart registers only when mService is
            // already set, so no listener is added before the service exists.
            mService.registerListener(MainActivity.this);
            // Paints the current state immediately instead of waiting for the next stateChanged
            // call.
            updateStatus(true);
            // The launching intent's action is handled here rather than in onCreate, because
            // disconnect needs mService to be set.
            if (START_PROFILE.equals(getIntent().getAction()))
                startVpnProfile(profileManager.getProfile(), false);
            else if (DISCONNECT.equals(getIntent().getAction()))
                disconnect(false);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        profileManager = ProfileManager.getInstance();

        retrofitHelper = RetrofitHelper.getInstance();

        Intent service = new Intent(this, VpnStateService.class);
        // Binding is asynchronous. onServiceConnected arrives on the main thread after onCreate
        // has returned, so mService is still null for the rest of this method.
        bindService(service, mServiceConnection, Service.BIND_AUTO_CREATE);

        // A non-null state means the activity is being recreated. The static managers are
        // re-initialized from the stored credentials before anything below reads them.
        if (savedInstanceState != null){
            PreferencesManager.init(this);
            ProfileManager.getInstance().initProfile(PreferencesManager.getUsername(),
                    PreferencesManager.getPassword());
        }

        token = PreferencesManager.getToken();
        username = PreferencesManager.getUsername();

        // With an empty stored token the activity finishes and sends the user to StartActivity.
        // The return skips all UI setup, leaving the fragments and views unset.
        if (token.equals("")){
            finish();
            startLaunchActivity();
            return;
        }

        // These tasks queue on AsyncTask's default serial executor in the order subscriptions,
        // status, double VPN, then servers. Their onPostExecute runs on the main thread only after
        // onCreate returns, so the fragments created below already exist when the results arrive.
        updateAccountInfo();
        updateServers();
        
        language = getString(R.string.retrofit_language);

        serversFragment = ServersFragment.createInstance();
        doubleVpnFragment = DoubleVpnFragment.createInstance();
        accountFragment = AccountFragment.createInstance(username, token);
        subscriptionFragment = new SubscriptionFragment();

        connectionServerTV = (TextView) findViewById(R.id.drawer_conn_server);
        connectionStatusTV = (TextView) findViewById(R.id.drawer_conn_status);
        ipTV = (TextView) findViewById(R.id.drawer_conn_ip);

        final Toolbar mToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up button acts as the drawer toggle; onOptionsItemSelected opens the drawer for
        // android.R.id.home.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_secondary_24dp);

        menuGroup = (RadioGroup) findViewById(R.id.menu_group);

        drawer = (DrawerLayout) findViewById(R.id.main_drawer);

        // The single-VPN list is shown first. An ONCLICK launch below may replace it with the last
        // chosen VPN screen.
        setFragment(serversFragment);

        initDrawerMenu();

        String action = getIntent().getAction();

        if (action != null) {
            // ONCLICK launches drop RetrofitHelper's pooled connections and reopen whichever VPN
            // screen was chosen last.
            if (action.equals("ONCLICK")) {
                retrofitHelper.clearConnectionPool();
                setFragmentByType(PreferencesManager.getSelectedFragment());
            }
        }

        // The cached IP and country are shown until a GetIpTask refreshes them after the next
        // state update.
        setIpTV(PreferencesManager.getIp());
        setCountryTV(PreferencesManager.getCountry());

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On the first start the binding has not arrived yet, so registration is left to
        // onServiceConnected. Later starts register here and refresh the status without waiting
        // for a state change.
        if (mService != null) {
            mService.registerListener(this);
            updateStatus(false);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mService != null) {
            // Listener calls stop while the activity is not visible; onStart catches up on
            // whatever changed in the meantime.
            mService.unregisterListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onCreate always binds, so the binding is released even before the first connection and
        // after onServiceDisconnected.
        unbindService(mServiceConnection);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_exit:
                // A manual logout passes false, so AuthActivity receives no error extra.
                logOut(false);
                return true;
            case android.R.id.home:
                drawer.openDrawer(Gravity.START);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        int checkedItem = menuGroup.getCheckedRadioButtonId();
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else if (checkedItem == R.id.menu_account || checkedItem == R.id.menu_subscription) {
            setFragmentByType(PreferencesManager.getSelectedFragment());
        } else {
            // On a VPN screen, back sends the task to the home screen through hideApp, so this
            // activity is not finished here.
            hideApp();
        }
    }

    public void hideApp(){
        // A MAIN intent in the HOME category brings up the launcher, the same as pressing the home
        // button.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    @Override
    public void startOrStopVpn(boolean currentState) {
        // true means the user asked to connect with ProfileManager's current profile; false
        // disconnects through the bound service.
        if (currentState) {
            startVpnProfile(profileManager.getProfile(), true);
        } else{
            disconnect(true);
        }
    }

    @Override
    public void refreshServerList() {
        // Pull-to-refresh reloads the account data as well as the server list. GetServersTask
        // stops the refresh indicator whether it succeeds or fails.
        updateAccountInfo();
        updateServers();
    }

    public void updateServers(){
        GetServersTask serversTask = new GetServersTask();
        serversTask.execute();
    }

    public void updateAccountInfo(){
        GetSubscriptionsTask subsTask = new GetSubscriptionsTask();
        subsTask.execute();
        GetStatusTask statusTask = new GetStatusTask();
        statusTask.execute();
        GetDoubleVPNTask doubleVPNTask = new GetDoubleVPNTask();
        doubleVPNTask.execute();
    }

    /**
     * Flattens the profile into the Bundle later passed as CharonVpnService extras: the gateway
     * under "_id", the credentials, whether the VPN type needs user and password, and the display
     * name.
     */
    public void startVpnProfile(VpnProfile profile, boolean tryToReconnect) {
        Bundle profileInfo = new Bundle();
        profileInfo.putString("_id", profile.getGateway());
        profileInfo.putString("username", profile.getUsername());
        profileInfo.putString("password", profile.getPassword());
        profileInfo.putBoolean(PROFILE_REQUIRES_PASSWORD, profile.getVpnType().has(VpnType.VpnTypeFeature.USER_PASS));
        profileInfo.putString(PROFILE_NAME, profile.getName());

        startVpnProfile(profileInfo);
    }

    private void startVpnProfile(Bundle profileInfo) {
        // A password is asked for only when the VPN type has USER_PASS and none is stored. In that
        // case strongSwan's LoginDialog is shown with the whole Bundle as its arguments; otherwise
        // consent is requested directly.
        if (profileInfo.getBoolean(PROFILE_REQUIRES_PASSWORD) && profileInfo.getString("password") == null){
            org.strongswan.android.ui.MainActivity.LoginDialog loginDialog = new org.strongswan.android.ui.MainActivity.LoginDialog();
            loginDialog.setArguments(profileInfo);
            loginDialog.show(getSupportFragmentManager(), DIALOG_TAG);
        } else {
            prepareVpnService(profileInfo);
        }
    }

    protected void prepareVpnService(Bundle profileInfo) {
        Intent intent;
        try {
            // prepare returns an intent for the system consent screen when this app is not yet the
            // approved VPN app, and null when it already is.
            intent = VpnService.prepare(this);
        } catch (IllegalStateException ex) {
            VpnNotSupportedError.showWithMessage(this, R.string.vpn_not_supported_during_lockdown);
            return;
        } catch (NullPointerException ex) {
            VpnNotSupportedError.showWithMessage(this, R.string.vpn_not_supported);
            return;
        }
        // Stored before either branch, so onActivityResult has the Bundle whether the result comes
        // from the consent screen or from the direct call below.
        mProfileInfo = profileInfo;
        if (intent != null)
        {
            try
            {
                startActivityForResult(intent, PREPARE_VPN_SERVICE);
            }
            catch (ActivityNotFoundException ex)
            {
                VpnNotSupportedError.showWithMessage(this, R.string.vpn_not_supported);
            }
        }
        else
        {
            // Consent is already granted, so the result handler is called synchronously as if the
            // user had accepted.
            onActivityResult(PREPARE_VPN_SERVICE, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        switch (requestCode) {
            case PREPARE_VPN_SERVICE:
                // If consent is refused, any result code other than RESULT_OK, nothing is started.
                if (resultCode == RESULT_OK) {
                    if (mProfileInfo != null) {
                        // Starting CharonVpnService with the profile extras begins the connection
                        // attempt.
                        Intent intent = new Intent(this, CharonVpnService.class);
                        intent.putExtras(mProfileInfo);
                        startService(intent);
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, result);
                break;
        }
    }

    private void disconnect(boolean byButton) {
        // Before the binding arrives, or after the service disconnects, this does nothing.
        if (mService != null) {
            mService.disconnect();
        }
    }

    @Override
    public void stateChanged() {
        updateStatus(true);
    }

    public static class VpnNotSupportedError extends AppCompatDialogFragment {

        /**
         * Argument key for the message's string resource id. Keeping the id in the arguments
         * Bundle lets the dialog rebuild its message when the fragment is recreated.
         */
        static final String ERROR_MESSAGE_ID = "org.strongswan.android.VpnNotSupportedError.MessageId";

        public static void showWithMessage(AppCompatActivity activity, int messageId) {
            Bundle bundle = new Bundle();
            bundle.putInt(ERROR_MESSAGE_ID, messageId);
            VpnNotSupportedError dialog = new VpnNotSupportedError();
            dialog.setArguments(bundle);
            dialog.show(activity.getSupportFragmentManager(), DIALOG_TAG);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle bundle = getArguments();
            int messageId = bundle.getInt(ERROR_MESSAGE_ID);
            // The dialog cannot be cancelled by back or an outside touch, so the OK button is the
            // only way to close it.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.vpn_not_supported_title)
                    .setMessage(messageId)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            return builder.create();
        }
    }

    /**
     * The dialog is an inner, non-static class so its listeners can call the activity's
     * startVpnProfile and read mService. The lint suppression covers the fragment-class rule that
     * such a class breaks.
     */
    @SuppressLint("ValidFragment")
    public class ConfirmationDialog extends AppCompatDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Bundle profileInfo = getArguments();
            int title, button, message;
            int icon = android.R.drawable.ic_dialog_alert;

            // PROFILE_RECONNECT takes precedence over PROFILE_DISCONNECT. With neither set, the
            // dialog asks to connect and replace the active connection. Only the reconnect variant
            // uses the info icon.
            if (profileInfo.getBoolean(PROFILE_RECONNECT)) {
                icon = android.R.drawable.ic_dialog_info;
                title = R.string.vpn_connected;
                message = R.string.vpn_profile_connected;
                button = R.string.reconnect;
            } else if (profileInfo.getBoolean(PROFILE_DISCONNECT)) {
                title = R.string.disconnect_question;
                message = R.string.disconnect_active_connection;
                button = R.string.disconnect;
            } else {
                title = R.string.connect_profile_question;
                message = R.string.replaces_active_connection;
                button = R.string.connect;
            }

            DialogInterface.OnClickListener onConnect = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startVpnProfile(profileInfo);
                }
            };
            DialogInterface.OnClickListener onDisconnect = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mService != null) {
                        mService.disconnect();
                    }
                }
            };
            DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                    // Cancel also finishes the host activity, unless the Bundle marks the request
                    // as coming from the foreground UI.
                    if (!profileInfo.getBoolean(PROFILE_FOREGROUND)) {
                        getActivity().finish();
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setIcon(icon)
                .setTitle(String.format(getString(title), profileInfo.getString(PROFILE_NAME)))
                .setMessage(message);
            if (profileInfo.getBoolean(PROFILE_DISCONNECT)) {
                builder.setPositiveButton(button, onDisconnect);
            } else {
                builder.setPositiveButton(button, onConnect);
            }
            // Reconnect mode offers three actions: reconnect, disconnect and cancel. The other two
            // modes pair their positive action with cancel only.
            if (profileInfo.getBoolean(PROFILE_RECONNECT)) {
                builder.setNegativeButton(R.string.disconnect, onDisconnect);
                builder.setNeutralButton(android.R.string.cancel, onCancel);
            } else {
                builder.setNegativeButton(android.R.string.cancel, onCancel);
            }
            return builder.create();
        }
    }

    private void autoconnect(){
        // Runs after each successful double-VPN or server load, and after every subscription load
        // whether it succeeded or failed.
        serversFragment.autoconnect();
    }

    public void initDrawerMenu(){

        // Checked before the listener is attached, so this initial selection neither replaces the
        // fragment nor writes preferences.
        menuGroup.check(R.id.menu_vpn);

        menuGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.menu_vpn:
                        drawer.closeDrawer(Gravity.START);
                        // Only the two VPN screens are persisted, so back navigation and ONCLICK
                        // launches return to whichever one was chosen last.
                        PreferencesManager.putSelectedFragment(FRAGMENT_SINGLE);
                        setFragment(serversFragment);
                        break;
                    case R.id.menu_doublevpn:
                        drawer.closeDrawer(Gravity.START);
                        PreferencesManager.putSelectedFragment(FRAGMENT_DOUBLE);
                        setFragment(doubleVpnFragment);
                        break;
                    case R.id.menu_subscription:
                        drawer.closeDrawer(Gravity.START);
                        setFragment(subscriptionFragment);
                        break;
                    case R.id.menu_account:
                        drawer.closeDrawer(Gravity.START);
                        setFragment(accountFragment);
                        break;
                }
            }
        });

    }

    /**
     * Callers get DISABLED while the service is unbound, rather than a null dereference.
     */
    public VpnStateService.State getVpnState()
    {
        if (mService == null)
        {
            return VpnStateService.State.DISABLED;
        }
        return mService.getState();
    }

    /**
     * Reports NO_ERROR while the service is unbound.
     */
    public VpnStateService.ErrorState getErrorVpnState()
    {
        if (mService == null)
        {
            return VpnStateService.ErrorState.NO_ERROR;
        }
        return mService.getErrorState();
    }

    /**
     * Requires mService to be set; every caller in this class reaches it only after the binding
     * has delivered the service.
     */
    public void updateStatus(boolean byButton){
        VpnStateService.State state = mService.getState();
        VpnStateService.ErrorState error = mService.getErrorState();
        boolean failed = (error != VpnStateService.ErrorState.NO_ERROR);

        // Example: a connection fails and the service reports an error with state DISABLED. The
        // first call disconnects, shows a toast and re-enables the double-VPN connect button.
        // Later calls with the same error skip this block until the state next passes through
        // CONNECTING, CONNECTED or DISCONNECTING.
        if (failed && !wasErrorShown) {
            startOrStopVpn(false);
            String errorMessage = getString(R.string.vpn_error) + " (" + error.toString() + ")";
            Toast.makeText(mService, errorMessage, Toast.LENGTH_SHORT).show();
            doubleVpnFragment.enableButton(getString(R.string.connect_btn), true);
            wasErrorShown = true;
        }

        // Both fragments are updated on every call, whether or not there is an error.
        serversFragment.updateStatus(state);
        doubleVpnFragment.updateStatus(state, error);

        switch (state) {
            case DISABLED:
                connectionStatusTV.setText("VPN(" + getString(R.string.state_disabled) + ")");
                connectionServerTV.setText("");
                // After a disconnect the public IP is queried at once; after a connect the query
                // waits 500 ms, as handled in getIp.
                getIp(false);
                break;
            case CONNECTING:
                connectionStatusTV.setText("VPN(" + getString(R.string.state_connecting) + ")");
                wasErrorShown = false;
                break;
            case CONNECTED:
                connectionStatusTV.setText("VPN(" + getString(R.string.state_connected) + ")");
                wasErrorShown = false;
                getIp(true);
                break;
            case DISCONNECTING:
                connectionStatusTV.setText("VPN(" + getString(R.string.state_disconnecting) + ")");
                wasErrorShown = false;
                break;
        }
    }

    /**
     * Handler() is bound to the calling thread's looper, here the main thread, so the delayed
     * execute still runs on the main thread as AsyncTask requires.
     */
    private void getIp(boolean delayed){
        final GetIpTask getIpTask = new GetIpTask();
        if (delayed) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getIpTask.execute();
                }
            }, 500);
        } else {
            getIpTask.execute();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString(TOKEN, token);
        savedInstanceState.putString(USERNAME, username);
    }

    public void setFragment(Fragment fragment){
        // Uses the framework FragmentManager to match the android.app.Fragment screens, while the
        // dialogs go through getSupportFragmentManager.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.container, fragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Checking a radio button fires the drawer listener only when the checked id changes. That
     * listener also closes the drawer and stores the choice.
     */
    public void setFragmentByType(int type){
        if (type == FRAGMENT_SINGLE){
            setFragment(serversFragment);
            menuGroup.check(R.id.menu_vpn);
        } else {
            setFragment(doubleVpnFragment);
            menuGroup.check(R.id.menu_doublevpn);
        }
    }

    public void logOut(boolean error){
        // Local credentials and preferences are wiped before AuthActivity starts. CLEAR_TASK
        // removes this activity and the rest of the task.
        profileManager.clearProfile();
        PreferencesManager.clearData();
        Intent intent = new Intent(this, AuthActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // error is true only for a 401 from one of the tasks; it adds an "error" extra for
        // AuthActivity.
        if (error)
            intent.putExtra("error", "error");
        // Tears the tunnel down through the bound service; this does nothing while unbound.
        disconnect(false);
        startActivity(intent);
    }

    public void startLaunchActivity(){
        Intent intent = new Intent(this, StartActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    public void setIpTV(String text){
        ipTV.setText(text);
        // The IP is also passed to ServersFragment, so the drawer and the server list show the
        // same value.
        serversFragment.setIP(text);
    }

    public void setCountryTV(String text){
        connectionServerTV.setText(text);
    }

    // the model is fully qualified because AsyncTask.Status would shadow a simple name
    class GetStatusTask extends AsyncTask<Void, Void, org.strongswan.android.netmapclient.models.Status> {

        /**
         * Written on the background thread and read in onPostExecute. AsyncTask runs
         * doInBackground before onPostExecute, so the check there sees any stored exception.
         */
        private APIException e;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected org.strongswan.android.netmapclient.models.Status doInBackground(Void... params) {
            org.strongswan.android.netmapclient.models.Status status = null;
            try {
                status = retrofitHelper.getStatus(language, token);
            }
            catch (APIException exception){
                e = exception;
            }
            return status;
        }

        @Override
        protected void onPostExecute(org.strongswan.android.netmapclient.models.Status status) {
            super.onPostExecute(status);
            if (e == null) {
                profileManager.setStatus(status);
                accountFragment.updateStatus(status);
                serversFragment.notifyUpdate();
            } else {
                // Code "401" ends the session through logOut(true); any other API error only shows
                // a toast tagged with the request name.
                if (e.getCode().equals("401"))
                    logOut(true);
                else
                    Toast.makeText(MainActivity.this, getString(R.string.request_subsc) + " (getStatus)", Toast.LENGTH_SHORT).show();
            }
        }
    }

    class GetSubscriptionsTask extends AsyncTask<Void, Void, List<Subscription>> {

        private APIException e;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<Subscription> doInBackground(Void... params) {
            List<Subscription> subscriptions = null;
            try {
                subscriptions = retrofitHelper.getSubscription(language, token);
            }
            catch (APIException exception){
                e = exception;
            }
            return subscriptions;
        }

        @Override
        protected void onPostExecute(List<Subscription> subscriptions) {
            super.onPostExecute(subscriptions);
            if (e == null) {
                profileManager.setSubscriptions(subscriptions);
                subscriptionFragment.addSubscriptions(subscriptions);
                // A subscribed account turns on the auto-connect preference and enables the
                // account switcher; an unsubscribed account leaves both unchanged.
                if (profileManager.isSubscribed()) {
                    PreferencesManager.putAutoConnectionEnabledSetting(true);
                    accountFragment.enableSwitcher();
                }
            } else {
                // Same 401 handling as in GetStatusTask.
                if (e.getCode().equals("401"))
                    logOut(true);
                else
                    Toast.makeText(MainActivity.this, getString(R.string.request_subsc) + " (getSubscriptions)", Toast.LENGTH_SHORT).show();
            }
            // These refreshes and the autoconnect call run after success and failure alike.
            serversFragment.notifyUpdate();
            doubleVpnFragment.notifyUpdate();
            subscriptionFragment.updateSubscriptions();
            autoconnect();
            // Example: a failed request leaves subscriptions null, and an empty list counts the
            // same. In either case the tunnel is disconnected unless a promo connection is active.
            if (subscriptions == null || subscriptions.size() == 0)
                if (!PreferencesManager.isPromoConnection())
                    disconnect(true);
        }
    }

    class GetDoubleVPNTask extends AsyncTask<Void, Void, DoubleVpnModel> {

        private APIException e;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected DoubleVpnModel doInBackground(Void... params) {
            DoubleVpnModel model = null;
            try {
                model = retrofitHelper.getDoubleVpn(language, token);
            }
            catch (APIException exception){
                e = exception;
            }
            return model;
        }

        @Override
        protected void onPostExecute(DoubleVpnModel model) {
            super.onPostExecute(model);
            if (e == null) {
                // On success the model goes to the double-VPN screen, and autoconnect is tried
                // again now that this data has arrived.
                doubleVpnFragment.setDoubleVpnSynch(model);
                autoconnect();
            } else {
                if (e.getCode().equals("401"))
                    logOut(true);
                else
                    Toast.makeText(MainActivity.this, getString(R.string.request_subsc) + " (getDoubleVPN)", Toast.LENGTH_SHORT).show();
            }
        }
    }

    class GetServersTask extends AsyncTask<Void, Void, List<Server>> {

        private APIException e;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<Server> doInBackground(Void... params) {
            List<Server> servers = null;
            try {
                servers = retrofitHelper.getServers(language, token);
            }
            catch (APIException exception){
                e = exception;
            }
            return servers;
        }

        @Override
        protected void onPostExecute(List<Server> servers) {
            super.onPostExecute(servers);
            // The refresh indicator stops before the branch, so it also stops on failure.
            serversFragment.stopRefreshing();
            if (e == null) {
                // Both screens receive the same list, and autoconnect is tried once the servers
                // are in.
                serversFragment.putServers(servers);
                doubleVpnFragment.putServers(servers);
                autoconnect();
            } else {
                if (e.getCode().equals("401"))
                    logOut(true);
                else
                    Toast.makeText(MainActivity.this, getString(R.string.request_subsc) + " (getServers)", Toast.LENGTH_SHORT).show();
            }
        }
    }

    class GetIpTask extends AsyncTask<Void, Void, IpInfo> {

        private APIException e;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected IpInfo doInBackground(Void... params) {
            IpInfo info = null;
            try {
                info = retrofitHelper.getIpAddress(language, token);
            }
            catch (APIException exception){
                e = exception;
            }
            return info;
        }

        @Override
        protected void onPostExecute(IpInfo info) {
            super.onPostExecute(info);
            if (e == null) {
                // On success the drawer, ServersFragment and the cached preferences all get the
                // new IP and country, so the next onCreate starts from these values.
                setIpTV(info.getIp());
                setCountryTV(info.getCountry());
                PreferencesManager.putIP(info.getIp());
                PreferencesManager.putCountry(info.getCountry());
            } else {
                // Same 401 handling as in the other tasks; other errors leave the previously shown
                // IP and country in place.
                if (e.getCode().equals("401"))
                    logOut(true);
                else
                    Toast.makeText(MainActivity.this, getString(R.string.request_subsc) + " (getIP)", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
