/*
 * Shows the signed-in account screen: the email passed in at creation, the balance from the
 * current profile status, an auto-connect switch bound to a stored preference, and controls that
 * open the log screen or full-screen help dialogs. createInstance packs email and token into the
 * fragment arguments, and onCreateView reads them back, so the fragment has to be built through
 * it. onCreate fetches the shared profile manager that onCreateView later uses. enableSwitcher and
 * updateStatus are public and null-guarded, so the host can call them whether or not the views
 * exist yet.
 */
package org.strongswan.android.netmapclient.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.strongswan.android.R;
import org.strongswan.android.netmapclient.api.ProfileManager;
import org.strongswan.android.netmapclient.api.RetrofitHelper;
import org.strongswan.android.netmapclient.models.Status;
import org.strongswan.android.netmapclient.utils.PreferencesManager;
import org.strongswan.android.ui.LogActivity;

public class AccountFragment extends Fragment {
    private static final String STATUS = "STATUS";
    private static final String SUBSCRIPTION_DOUBLE_VPN = "DOUBLE";
    private static final String SUBSCRIPTION_VPN = "VPN";
    private static final String EMAIL = "EMAIL";
    private static final String TOKEN = "TOKEN";


    private TextView emailTV;
    private TextView balanceTV;

    private String email;
    private String token;

    private Button logButton;
    private TextView autostartTV;
    private TextView autoconnectTV;
    private SwitchCompat autoconnectSwitch;
    private SwitchCompat autostartSwitch;

    private ProfileManager profileManager;

    private RetrofitHelper retrofitHelper;

    /**
     * Arguments survive the system recreating the fragment, unlike constructor parameters;
     * onCreateView reads both values from this bundle.
     */
    public static AccountFragment createInstance(String email, String token){
        AccountFragment fragment = new AccountFragment();
        Bundle args = new Bundle();


        args.putString(TOKEN, token);
        args.putString(EMAIL, email);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        profileManager = ProfileManager.getInstance();
        retrofitHelper = RetrofitHelper.getInstance();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_account, container, false);

        emailTV = (TextView) view.findViewById(R.id.email);
        balanceTV = (TextView) view.findViewById(R.id.value_balance);

        Bundle bundle = getArguments();

        token = bundle.getString(TOKEN);
        email = bundle.getString(EMAIL);

        emailTV.setText(email);

        autostartTV = (TextView) view.findViewById(R.id.autostart_title);
        autoconnectTV = (TextView) view.findViewById(R.id.autoconnect_title);
        autoconnectSwitch = (SwitchCompat) view.findViewById(R.id.autoconnect_switch);
        autostartSwitch = (SwitchCompat) view.findViewById(R.id.autostart_switch);
        logButton = (Button) view.findViewById(R.id.log_button);


        logButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), LogActivity.class));
            }
        });

        // The stored value is applied before the listener below is attached, so restoring it does
        // not write the preference back.
        autoconnectSwitch.setChecked(PreferencesManager.getAutoconnectSetting());


        autoconnectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferencesManager.putAutoconnectSetting(isChecked);
            }
        });
        // Tapping either title opens the same full-screen InfoDialog with that setting's name and
        // description; both dialogs use the tag "Dialog".
        autostartTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InfoDialog dialog = InfoDialog.newInstance(getResources().getString(R.string.autostart), getResources().getString(R.string.autostart_desc));
                dialog.show(getFragmentManager(), "Dialog");
            }
        });

        autoconnectTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InfoDialog dialog = InfoDialog.newInstance(getResources().getString(R.string.autoconnect), getResources().getString(R.string.autoconnect_desc));
                dialog.show(getFragmentManager(), "Dialog");
            }
        });

        // Both run once the views exist, so the screen starts with the current switch availability
        // and balance; the host may call them again later.
        enableSwitcher();
        updateStatus(profileManager.getStatus());
        return view;

    }

    /**
     * Whether the auto-connect switch can be toggled depends on a separate stored flag; before
     * onCreateView has run the switch is null and the call does nothing.
     */
    public void enableSwitcher() {
        if(autoconnectSwitch == null)
            return;

        autoconnectSwitch.setEnabled(PreferencesManager.getAutoConnectionEnabledSetting());


    }

    /**
     * A null status leaves the previous text in place. The balance is printed with
     * Double.toString, so 10 shows as "10.0" and 12.5 as "12.5".
     */
    public void updateStatus(Status status) {
        if (balanceTV == null)
            return;

        if (status != null)
            balanceTV.setText(Double.toString(status.getBalance()));

    }
}
