/*
 * Lets the user pick an entry server and an exit server for a chained VPN connection, and asks the
 * backend to set up that chain before the tunnel starts. The host supplies the server list through
 * putServers and the saved chain through setDoubleVpnSynch; both adapters and this fragment share
 * one list, so one notifyUpdate refreshes both spinners. A tap on the button either calls
 * setServers, or passes the tap to the host activity. setServers stores the entry server's details
 * in the profile manager and preferences and then runs SetDoubleVpnTask off the main thread.
 * updateStatus maps the VPN state to the button's label and enabled state, and the task's result
 * either starts the VPN or restores the button.
 */
package org.strongswan.android.netmapclient.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.strongswan.android.R;
import org.strongswan.android.logic.VpnStateService;
import org.strongswan.android.netmapclient.activities.MainActivity;
import org.strongswan.android.netmapclient.api.ProfileManager;
import org.strongswan.android.netmapclient.api.RetrofitHelper;
import org.strongswan.android.netmapclient.models.APIException;
import org.strongswan.android.netmapclient.models.DoubleVpnModel;
import org.strongswan.android.netmapclient.models.Server;
import org.strongswan.android.netmapclient.utils.PreferencesManager;

public class DoubleVpnFragment extends Fragment {


    /**
     * Set in onAttach from the host activity, which must implement this interface or the cast
     * throws ClassCastException.
     */
    ServersFragment.OnVpnButtonClickedListener vpnButtonListener;
    private Spinner entrySpinner;
    private Spinner exitSpinner;
    private Button setUpChainButton;
    /**
     * One list instance is shared by both adapters; putServers refills it in place rather than
     * replacing it, so the adapters keep seeing the current contents.
     */
    private List<Server> servers = new ArrayList<>();
    private CountryAdapter entryAdapter;
    private CountryAdapter exitAdapter;
    private DoubleVpnModel doubleVpnModel;
    private ProfileManager profileManager;
    private RetrofitHelper retrofitHelper;
    private Server entryServer;
    private Server exitServer;
    /**
     * When set, attaching to an activity reruns the setup request for the stored entry and exit
     * servers, then clears the flag so the request runs once.
     */
    private boolean isAuto;

    public DoubleVpnFragment() {
        isAuto = false;
        retrofitHelper = RetrofitHelper.getInstance();
    }

    public static DoubleVpnFragment createInstance() {
        return new DoubleVpnFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        entryAdapter = new CountryAdapter(getActivity(), servers);
        exitAdapter = new CountryAdapter(getActivity(), servers);
        profileManager = ProfileManager.getInstance();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        vpnButtonListener = (ServersFragment.OnVpnButtonClickedListener) getActivity();
        if (isAuto) {
            isAuto = false;
            new SetDoubleVpnTask().execute(entryServer, exitServer);
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_doublevpn, container, false);
        entrySpinner = (Spinner) view.findViewById(R.id.spinner_entry);
        exitSpinner = (Spinner) view.findViewById(R.id.spinner_exit);
        setUpChainButton = (Button) view.findViewById(R.id.setup_chain_button);

        setUpChainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new chain is set up only when the VPN is fully disabled and the account is
                // subscribed; in every other case the tap goes to the host's startOrStopVpn with
                // false.
                if (((MainActivity) getActivity()).getVpnState() == VpnStateService.State.DISABLED && ProfileManager.getInstance().isSubscribed()) {
                    setServers();
                } else {
                    vpnButtonListener.startOrStopVpn(false);
                }
            }
        });


        entrySpinner.setAdapter(entryAdapter);
        exitSpinner.setAdapter(exitAdapter);

        entrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each selection is saved as the server's code right away, so the choice is kept
                // even if the chain is never set up.
                PreferencesManager.putEntryServer(servers.get(position).getCode());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        exitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                PreferencesManager.putExitServer(servers.get(position).getCode());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Runs after the spinners exist, because setDoubleVpnSpinners returns early without them;
        // a model and list that arrived before the view are applied here.
        setDoubleVpnSpinners();
        updateStatus(((MainActivity) getActivity()).getVpnState(), ((MainActivity) getActivity()).getErrorVpnState());
        notifyUpdate();

        return view;
    }

    /**
     * The null checks cover calls made before onCreate has built the adapters; putServers still
     * updates the list itself in that case.
     */
    public void notifyUpdate() {
        if (entryAdapter != null)
            entryAdapter.notifyDataSetChanged();
        if (exitAdapter != null)
            exitAdapter.notifyDataSetChanged();
    }

    /**
     * The list is refilled in place, and the saved chain is reapplied because the spinner indexes
     * depend on the new order.
     */
    public void putServers(List<Server> servers) {
        this.servers.clear();
        this.servers.addAll(servers);

        notifyUpdate();
        setDoubleVpnSpinners();

    }

    /**
     * Checks run in order. Without a double-VPN subscription the button stays disabled whatever
     * the state; any error shows an enabled Connect; otherwise the label follows the state, and
     * the transitional states disable the button. A state not listed in the switch leaves the
     * button unchanged. The method returns at once when detached, because resources need an
     * activity.
     */
    public void updateStatus(VpnStateService.State state, VpnStateService.ErrorState error) {
        if (getActivity() == null)
            return;
        if (!profileManager.isDoubleVpnSubscribed()) {
            enableButton(getResources().getString(R.string.connect_btn), false);
            return;
        }

        if (error != VpnStateService.ErrorState.NO_ERROR) {
            enableButton(getString(R.string.connect_btn), true);
            return;
        }

        switch (state) {
            case DISABLED:
                enableButton(getResources().getString(R.string.connect_btn), true);
                break;

            case CONNECTING:
                enableButton(getResources().getString(R.string.state_connecting), false);
                break;
            case CONNECTED:
                enableButton(getResources().getString(R.string.disconnect), true);
                break;
            case DISCONNECTING:
                enableButton(getResources().getString(R.string.state_disconnecting), false);
                break;
        }
    }

    /**
     * The button is disabled first so a second tap cannot send another request. This needs at
     * least one entry host: an empty hosts array makes nextInt(0) throw.
     */
    public void setServers() {

        enableButton(getResources().getString(R.string.state_connecting), false);


        entryServer = (Server) entrySpinner.getSelectedItem();
        exitServer = (Server) exitSpinner.getSelectedItem();
        // Before a server list has arrived nothing is selected, and the button comes back.
        if (entryServer == null || exitServer == null) {
            enableButton(getResources().getString(R.string.connect_btn), true);
            return;
        }

        Random random = new Random();
        // Picks one of the entry server's hosts at random as the gateway; with three hosts,
        // nextInt(3) yields 0, 1 or 2.
        int entryRand = random.nextInt(entryServer.getHosts().length);

        // Only the entry server feeds the profile; the exit server reaches the backend solely
        // through the chain request below.
        profileManager.setDoubleVpn(true);
        profileManager.setGateway(entryServer.getHosts()[entryRand ]);
        profileManager.setServerDomain(entryServer.getHost());
        profileManager.setServerName(entryServer.getName());
        PreferencesManager.putSelectedServer(entryServer.getCode());
        PreferencesManager.putLastConnectionType("double");
        PreferencesManager.setPromoConnection(entryServer.isPromo());


        // The chain request runs off the main thread, and the VPN is started only from the task's
        // onPostExecute once the backend accepts it.
        new SetDoubleVpnTask().execute(entryServer, exitServer);


    }


    /**
     * Clickable, enabled and focusable are switched together with the background colour, so the
     * button looks the way it acts; before onCreateView the button is null and nothing happens.
     */
    public void enableButton(String text, boolean enable) {
        if (setUpChainButton == null)
            return;

        setUpChainButton.setText(text);
        setUpChainButton.setClickable(enable);
        setUpChainButton.setEnabled(enable);
        setUpChainButton.setFocusable(enable);

        if (enable)
            setUpChainButton.setBackgroundColor(getResources().getColor(R.color.ThemeSecondary));

        else
            setUpChainButton.setBackgroundColor(getResources().getColor(R.color.ThemeSecondaryDisabled));


    }

    /**
     * Saves the chain as the last selection, then selects it in the spinners if the list and the
     * views are already in place; otherwise a later putServers or onCreateView applies it.
     */
    public void setDoubleVpnSynch(DoubleVpnModel data) {
        doubleVpnModel = data;

        PreferencesManager.putExitServer(doubleVpnModel.getTo());
        PreferencesManager.putEntryServer(doubleVpnModel.getFrom());

        setDoubleVpnSpinners();
    }

    public void setDoubleVpnSpinners() {

        if (doubleVpnModel == null)
            return;

        if (servers == null)
            return;

        int entry = getServerIndex(doubleVpnModel.getFrom());
        int exit = getServerIndex(doubleVpnModel.getTo());

        if (entrySpinner == null)
            return;

        entrySpinner.setSelection(entry);
        exitSpinner.setSelection(exit);

    }



    /**
     * Linear search by code. An unknown code or an empty list yields 0, so the first server is
     * selected. With servers coded de, nl and us, "nl" gives 1 and "xx" gives 0.
     */
    public int getServerIndex(String code) {
        int counter = 0;
        for (Server s : servers) {
            if (s.getCode().equals(code))
                return counter;
            counter++;
        }

        return 0;
    }

    /**
     * Spinner adapter that shows each server's name next to a flag drawable looked up by the
     * server's code.
     */
    class CountryAdapter extends BaseAdapter {

        private List<Server> servers;
        private LayoutInflater inflater;


        public CountryAdapter(@NonNull Context context, @NonNull List<Server> servers) {
            this.servers = servers;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return servers.size();
        }

        @Nullable
        @Override
        public Server getItem(int position) {
            return servers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

            ViewHolder holder;

            // A recycled row keeps its ViewHolder in the tag, which is set at the end of this
            // method, so the child lookups run only when a row is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_spinner_flag, parent, false);

                holder.country = (TextView) convertView.findViewById(R.id.country_spinner_item);
                holder.flag = (ImageView) convertView.findViewById(R.id.flag_spinner_item);


            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            holder.country.setText(getItem(position).getName());

            String flagString = getItem(position).getCode();

            // "do" is a Java keyword and cannot name a drawable resource, so that flag is looked
            // up as "_do".
            if (flagString.equals("do")) {
                flagString = "_" + flagString;
            }

            flagString = "@drawable/" + flagString;


            int resID = getResources().getIdentifier(flagString, "drawable", getActivity().getPackageName());

            // getIdentifier returns 0 when no resource matches, so a code without a flag falls
            // back to the eu drawable.
            if(resID == 0) {
                flagString = "@drawable/eu";
                resID = getResources().getIdentifier(flagString, "drawable", getActivity().getPackageName());
            }

            holder.flag.setImageResource(resID);

            convertView.setTag(holder);
            return convertView;
        }

        class ViewHolder {
            TextView country;
            ImageView flag;
        }
    }

    /**
     * Sends the entry and exit server ids to the backend on a worker thread; params[0] is the
     * entry server and params[1] the exit server.
     */
    class SetDoubleVpnTask extends AsyncTask<Server, Void, Boolean> {
        private APIException e;

        public SetDoubleVpnTask() {
            super();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Server... params) {
            try {

                // With fewer than two servers no request is made and false is returned. An
                // APIException is kept in e and null is returned, so onPostExecute checks e before
                // it reads the result.
                if (params.length > 1) {
                    return retrofitHelper.setupChain(getString(R.string.retrofit_language), PreferencesManager.getToken(), params[0].getId(), params[1].getId());

                }

            } catch (APIException e) {
                this.e = e;
                return null;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Once the screen has left its activity, resources and toasts are out of reach.
            if (e == null)
                if (aBoolean) {
                    vpnButtonListener.startOrStopVpn(true);

                } else if (getActivity() != null) {
                    enableButton(getResources().getString(R.string.connect_btn), true);
                    Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                }

            if (e != null && getActivity() != null) {
                // Both failure paths re-enable the Connect button.
                enableButton(getResources().getString(R.string.connect_btn), true);
                // A 401 code ends the session through the activity's logOut; any other error shows
                // the server's message.
                if (e.getCode().equals("401")) {
                    ((MainActivity) getActivity()).logOut(true);

                } else {

                    Toast.makeText(getActivity(), e.getErrorMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


}
