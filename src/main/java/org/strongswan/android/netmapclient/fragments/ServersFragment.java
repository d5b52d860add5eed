/*
 * Shows the server list and a panel for the current connection, and turns a tapped or remembered
 * server into profile settings before asking the host activity to start the VPN. The host activity
 * must implement both listener interfaces and be a MainActivity, because onCreate and onCreateView
 * cast it. The host pushes data in through putServers, setIP, updateStatus and stopRefreshing, and
 * gets refresh and start/stop requests back through the listeners. A server chosen by a row tap or
 * by autoconnect goes through setServer. setServer writes the gateway, domain, name, code and
 * double-VPN flag into the ProfileManager singleton, then either starts the VPN for subscribers or
 * first fetches promo credentials.
 */
package org.strongswan.android.netmapclient.fragments;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.strongswan.android.R;
import org.strongswan.android.logic.VpnStateService;
import org.strongswan.android.netmapclient.activities.MainActivity;
import org.strongswan.android.netmapclient.api.ProfileManager;
import org.strongswan.android.netmapclient.api.RetrofitHelper;
import org.strongswan.android.netmapclient.models.APIException;
import org.strongswan.android.netmapclient.models.DoubleVpnModel;
import org.strongswan.android.netmapclient.models.Promo;
import org.strongswan.android.netmapclient.models.Server;
import org.strongswan.android.netmapclient.utils.PreferencesManager;

public class ServersFragment extends Fragment {

    private RecyclerView serverListView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RelativeLayout noConnContainer;
    private RelativeLayout connContainer;

    private ImageView disconnectButton;
    private ImageView countryFlag;
    private TextView connectionStatus;
    private TextView serverGateWay;
    private TextView serverName;
    private TextView connectionIp;
    private TextView chooseTitle;

    private ProfileManager profileManager;
    private ServerListAdapter adapter;
    /**
     * The adapter holds this same list object, so it is only changed in place with clear and
     * addAll; assigning a new list would leave the adapter showing the old one.
     */
    private List<Server> servers = new ArrayList<>();
    private DoubleVpnModel doubleVpnModel;

    /**
     * Stays empty until setIP is called; setIPTV prints it after the "your IP" label.
     */
    private String ip = "";

    /**
     * Set by the first pull-to-refresh and never cleared in this class, so once the user has
     * refreshed, autoconnect returns without doing anything for the rest of this fragment
     * instance's life.
     */
    private boolean afterRefresh;

    public interface OnRefreshLayoutPulled {
        void refreshServerList();
    }

    OnRefreshLayoutPulled refreshLayoutPulled;

    /**
     * Returns early while detached or before the view is inflated (serverName is null).
     * onCreateView calls it again with the activity's current state, so an update that arrives too
     * early is caught up there.
     */
    public void updateStatus(final VpnStateService.State status) {
        if(getActivity() == null) {
            return;
        }
        if(serverName == null) {
            return;
        }
        serverGateWay.setText(profileManager.getServerDomain());
        serverName.setText(profileManager.getServerName());

        // For a server code "de" this looks up "@drawable/de2x". getIdentifier returns 0 when no
        // such drawable exists, and the "eu" drawable is used in its place.
        String flagStrName = "@drawable/" + profileManager.getServerCode() + "2x";
        int drawableID = getResources().getIdentifier(flagStrName,"drawable", getActivity().getPackageName());
        if(drawableID == 0) {
            drawableID = getResources().getIdentifier("@drawable/eu", "drawable", getActivity().getPackageName());
        }
        countryFlag.setImageResource(drawableID);
        // DISABLED shows the not-connected container. The other three listed states show the
        // connected panel with the state name in parentheses. A state that is not listed leaves
        // both containers as they were.
        switch (status) {
            case DISABLED:
               noConnContainer.setVisibility(View.VISIBLE);
               connContainer.setVisibility(View.GONE);
                break;
            case CONNECTING:
                connectionStatus.setText("(" + getString(R.string.state_connecting) + ")");
                noConnContainer.setVisibility(View.GONE);
                connContainer.setVisibility(View.VISIBLE);
                break;
            case CONNECTED:
                connectionStatus.setText("(" + getString(R.string.state_connected) + ")");
                noConnContainer.setVisibility(View.GONE);
                connContainer.setVisibility(View.VISIBLE);
                break;
            case DISCONNECTING:
                connectionStatus.setText("(" + getString(R.string.state_disconnecting) + ")");
                noConnContainer.setVisibility(View.GONE);
                connContainer.setVisibility(View.VISIBLE);
                break;
        }
    }

    public interface OnVpnButtonClickedListener {
        void startOrStopVpn(boolean start);
    }
    OnVpnButtonClickedListener vpnButtonListener;

    public static ServersFragment createInstance() {
        return new ServersFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built once per fragment from the shared servers list, so it outlives a rebuilt view and
        // already holds any servers put in before the view existed.
        adapter = new ServerListAdapter(servers, R.layout.list_servers_layout);
        profileManager = ProfileManager.getInstance();

        // These casts throw ClassCastException when the fragment is created if the host activity
        // does not implement both interfaces.
        vpnButtonListener = (OnVpnButtonClickedListener) getActivity();
        refreshLayoutPulled = (OnRefreshLayoutPulled) getActivity();

    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_servers, container, false);

        serverListView = (RecyclerView) view.findViewById(R.id.fragment_servers_list);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());

        serverListView.setLayoutManager(manager);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_to_refresh);

        noConnContainer = (RelativeLayout) view.findViewById(R.id.noconnection_container);
        connContainer = (RelativeLayout) view.findViewById(R.id.connected_container);

        disconnectButton = (ImageView) view.findViewById(R.id.disconnect_button_inc);

        countryFlag = (ImageView) view.findViewById(R.id.country_flag);
        connectionStatus = (TextView) view.findViewById(R.id.server_status);
        serverGateWay = (TextView) view.findViewById(R.id.server_list_code);
        serverName = (TextView) view.findViewById(R.id.server_list_servername);
        connectionIp = (TextView) view.findViewById(R.id.server_ip);


        disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button only ever asks to stop; starting goes through setServer.
                vpnButtonListener.startOrStopVpn(false);
            }
        });


        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Recording the refresh here is what later makes autoconnect return early.
                afterRefresh = true;
                refreshLayoutPulled.refreshServerList();
            }
        });
        serverListView.setAdapter(adapter);

        // The spinner keeps turning until stopRefreshing is called.
        if(adapter.isEmpty()) {
            swipeRefreshLayout.setRefreshing(true);
        }
        notifyUpdate();
        setIPTV();


        // This cast requires the host to be MainActivity. The panel is filled from the activity's
        // current VPN state because earlier updateStatus calls returned before the views existed.
        VpnStateService.State vpnState = ((MainActivity) getActivity()).getVpnState();
        updateStatus(vpnState);


        return view;
    }


    /**
     * Does nothing before onCreateView has set up the refresh layout.
     */
    public void stopRefreshing() {
        if(swipeRefreshLayout == null) {
            return;
        }
        adapter.notifyDataSetChanged();
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Non-subscribers see the list in Server's natural ordering; subscribers keep the order passed
     * in. Collections.sort works in place, so the caller's list is reordered as well.
     */
    public void putServers(List<Server> servers) {
        if(!profileManager.isSubscribed()) {
            Collections.sort(servers);
        }
        this.servers.clear();
        this.servers.addAll(servers);
        notifyUpdate();
    }

    public void notifyUpdate() {
        // adapter is null until onCreate has run.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Picks one of the server's hosts at random as the gateway; an empty hosts array makes nextInt
     * throw IllegalArgumentException. With fromDisconnect true, double VPN is only ever switched on
     * here, so a flag set earlier by autoconnect is kept.
     */
    public void setServer(Server server, boolean fromDisconnect) {

        int hostsNum = server.getHosts().length;
        Random random = new Random();
        // With three hosts, nextInt(3) gives 0, 1 or 2, so repeated connects to one server may use
        // different gateways.
        int position = random.nextInt(hostsNum);
        // On a user tap, double VPN is turned on only for a user with a double subscription and no
        // single subscription; every other user is forced to single.
        if (!fromDisconnect) {
            if (profileManager.isDoubleVpnSubscribed() && !profileManager.isSingleVpnSubscribed()) {
                profileManager.setDoubleVpn(true);
            }
            else {
                profileManager.setDoubleVpn(false);
            }
        }

        else {
            if (profileManager.isDoubleVpnSubscribed() && !profileManager.isSingleVpnSubscribed()) {
                profileManager.setDoubleVpn(true);
            }
        }
        profileManager.setGateway(server.getHosts()[position]);
        profileManager.setServerDomain(server.getHost());
        profileManager.setServerName(server.getName());
        profileManager.setServerCode(server.getCode());
        // The server code and a "single" type are stored so that autoconnect picks the same server
        // later. "single" is written even when double VPN was just set.
        PreferencesManager.putSelectedServer(server.getCode());
        PreferencesManager.putLastConnectionType("single");
        // Subscribers start at once. Other users have double VPN turned off and get a promo
        // account fetched first; GetPromoTask starts the VPN when that fetch succeeds.
        if(profileManager.isSubscribed()) {

            vpnButtonListener.startOrStopVpn(true);
        }
        else {
            profileManager.setDoubleVpn(false);
            new GetPromoTask().execute();
        }

    }

    /**
     * Binds each Server to a row, and sends a row tap through setServer with fromDisconnect false.
     */
    class ServerListAdapter extends RecyclerView.Adapter<ServerListAdapter.ViewHolder> {

        private int layout;
        private List<Server> serverList;

        public ServerListAdapter(List<Server> serverList, int layout) {
            this.serverList = serverList;
            this.layout = layout;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(layout, parent, false);

            return new ViewHolder(view);
        }

        public Server getItem(int position) {
            return serverList.get(position);
        }

        public boolean isEmpty() {
            return serverList.isEmpty();
        }

        @Override
        public void onBindViewHolder(ServerListAdapter.ViewHolder holder, int position) {
            Server server = getItem(position);

            holder.name.setText(server.getName());
            holder.code.setText(server.getHost());

            String name = "@drawable/" + server.getCode() + "2x";
            int drawableID = getResources().getIdentifier(name,"drawable", getActivity().getPackageName());
            if(drawableID == 0) {
                drawableID = getResources().getIdentifier("@drawable/eu", "drawable", getActivity().getPackageName());
            }
            holder.flag.setImageResource(drawableID);
            // Non-subscribers get a lock icon. For a promo server it is then replaced by the
            // connect icon, and the free badge is shown.
            if(!profileManager.isSubscribed()) {
                holder.access.setImageResource(R.drawable.ic_locked);
            }

            if(server.isPromo()) {
                holder.isFree.setVisibility(View.VISIBLE);
                holder.access.setImageResource(R.drawable.ic_connect);
            }
            else {
                holder.isFree.setVisibility(View.GONE);
            }

        }

        @Override
        public int getItemCount() {
            return serverList.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            TextView name;
            TextView code;
            ImageView flag;
            ImageView isFree;
            ImageView access;

            public ViewHolder(View itemView) {
                super(itemView);

                name = (TextView) itemView.findViewById(R.id.server_list_servername);
                code = (TextView) itemView.findViewById(R.id.server_list_code);
                flag = (ImageView) itemView.findViewById(R.id.country_flag);
                isFree = (ImageView) itemView.findViewById(R.id.free_img);
                access = (ImageView) itemView.findViewById(R.id.connect_button);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d("VpnNotification", "=====================START================");
                        int position = getAdapterPosition();
                        // A row tapped between a refresh and the next layout has no position yet.
                        if (position == RecyclerView.NO_POSITION)
                            return;
                        Server server = getItem(position);

                            // A tap does something only for a single or double subscriber, or on a
                            // promo server; any other tap is ignored with no feedback. The promo
                            // flag is stored after setServer has already started the VPN or the
                            // promo fetch.
                            if (profileManager.isSingleVpnSubscribed() || profileManager.isDoubleVpnSubscribed() || server.isPromo()) {
                                setServer(server, false);
                                PreferencesManager.setPromoConnection(server.isPromo());
                            }
                    }
                });
            }
        }


    }

    /**
     * Finds the server among those loaded so far. An unknown code, or a list that has not arrived
     * yet, makes this return without changing anything.
     */
    public void setServer(String code, boolean fromDisconnect) {
        Server server = getServerByCode(code);
        if(server == null) {
            return;
        }
        setServer(server, fromDisconnect);
    }


    /**
     * Asks the API to chain two servers, entry then exit, by id. With fewer than two servers it
     * returns false, which onPostExecute reports with the error toast. An APIException makes it
     * return null and keeps the exception for onPostExecute.
     */
    class SetDoubleVpnTask extends AsyncTask<Server, Void, Boolean> {

        /**
         * Written on the background thread and read in onPostExecute, which AsyncTask runs after
         * doInBackground has finished.
         */
        private APIException e;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected void onPostExecute(Boolean doubleVPN) {
            super.onPostExecute(doubleVPN);
            // When e is null, doInBackground returned true or false rather than null, so unboxing
            // doVPN cannot fail here.
            if(e == null) {
                if(doubleVPN) {
                    vpnButtonListener.startOrStopVpn(true);
                }
                else {
                    Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
            }
            if(e != null) {
                // An error code "401" logs the user out through MainActivity; any other code shows
                // the API's message.
                if(e.getCode().equals("401")) {
                    ((MainActivity)getActivity()).logOut(true);
                }
                else {
                    Toast.makeText(getActivity(), e.getErrorMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }


        @Override
        protected Boolean doInBackground(Server... server) {

            try  {
                if(server.length > 1) {
                    return RetrofitHelper.getInstance().setupChain(getString(R.string.retrofit_language), PreferencesManager.getToken(), server[0].getId(), server[1].getId());
                }

            } catch (APIException e) {
                this.e = e;
                return null;
            }
            return false;
        }
    }

    /**
     * Linear search that returns the first server whose code matches, or null when none does.
     */
    public Server getServerByCode(String code) {
        for(Server server : servers) {
            if(server.getCode().equals(code)) {
                return server;
            }
        }
        return null;
    }

    /**
     * The value is stored even if the view does not exist yet, so setIPTV can show it once
     * onCreateView runs.
     */
    public void setIP(String ip) {
        this.ip = ip;
        setIPTV();
    }

    /**
     * Does nothing while detached or before the IP text view exists, and a null ip leaves the
     * previous text in place.
     */
    public void setIPTV() {
        if(ip == null) {
            return;
        }
        if(getActivity() == null) {
            return;
        }
        if(connectionIp != null) {
            connectionIp.setText(getString(R.string.your_ip) + " " + ip);
        }

    }

    /**
     * On success, stores the promo credentials in the profile and starts the VPN. The promo toast
     * shows whatever the outcome, while the screen is in its activity.
     */
    class GetPromoTask extends AsyncTask<Void, Void, Promo> {

        /**
         * Set in doInBackground when the API call throws; onPostExecute reads it to choose between
         * starting the VPN and showing an error.
         */
        private APIException e;
        @Override
        protected Promo doInBackground(Void... voids) {
            try {
                return RetrofitHelper.getInstance().getPromo(getString(R.string.retrofit_language), PreferencesManager.getToken());
            } catch (APIException e) {
                this.e = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Promo promo) {
            if(getActivity() != null)
                Toast.makeText(getActivity(), R.string.promo, Toast.LENGTH_LONG).show();
            if(e == null) {
                // The promo username and password go into the profile before the start request, so
                // the VPN connects with the promo account.
                profileManager.initProfile(promo.getUsername(), promo.getPassword());
                vpnButtonListener.startOrStopVpn(true);
            }
            else if(getActivity() != null) {

                Toast.makeText(getActivity(), "ERROR", Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Reconnects to the stored server only when all of these hold: the setting is on, the user is
     * subscribed, servers are loaded, and no manual refresh has happened. synchronized keeps two
     * autoconnect calls on this fragment from running at once. Example: the last type is "single"
     * and the user has only a double subscription. Here double VPN is set to false, then
     * setServer(code, true) turns it back on.
     */
    public synchronized void autoconnect() {
        if(!PreferencesManager.getAutoconnectSetting()) {
            return;
        }
        if(!profileManager.isSubscribed()) {
            return;
        }
        if(servers == null) {
            return;
        }
        if(afterRefresh) {
            return;

        }
        if(servers.size() == 0) {
            return;
        }
        // Any stored type other than "single" is treated as double VPN.
        if(PreferencesManager.getLastConnectionType().equals("single")) {
            profileManager.setDoubleVpn(false);
        }
        else {
            profileManager.setDoubleVpn(true);
        }

        setServer(PreferencesManager.getSelectedServer(), true);
    }
}
