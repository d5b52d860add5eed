/*
 * Stand-in for the VPN engine's main screen, which the first commit does not hold: the app uses
 * only its password prompt.
 */
package org.strongswan.android.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.InputType;
import android.widget.EditText;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnType;

/**
 * This is a plain class that holds only LoginDialog, while strongSwan's MainActivity is an
 * activity in its own right.
 */
public class MainActivity {

    /**
     * Asks for the password of the profile in its arguments (the extras that the app hands to
     * CharonVpnService); OK connects with it through the host activity, Cancel closes.
     */
    public static class LoginDialog extends AppCompatDialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Bundle profileInfo = getArguments();
            final EditText password = new EditText(getActivity());
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            password.setHint(org.strongswan.android.R.string.password);
            return new AlertDialog.Builder(getActivity())
                    .setTitle(profileInfo.getString("PROFILE_NAME"))
                    .setMessage(profileInfo.getString("username"))
                    .setView(password)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            VpnProfile profile = new VpnProfile();
                            profile.setName(profileInfo.getString("PROFILE_NAME"));
                            profile.setGateway(profileInfo.getString("_id"));
                            profile.setUsername(profileInfo.getString("username"));
                            profile.setPassword(password.getText().toString());
                            profile.setVpnType(VpnType.IKEV2_EAP);
                            ((org.strongswan.android.netmapclient.activities.MainActivity) getActivity()).startVpnProfile(profile, false);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }
    }
}
