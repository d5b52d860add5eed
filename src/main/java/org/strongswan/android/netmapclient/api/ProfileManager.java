/*
 * Keeps the signed-in user's credentials, chosen server, status and subscription list in one
 * shared instance, and builds an IKEv2 EAP VPN profile from them. Callers fill it through
 * initProfile and the setters. getProfile then reads whatever the fields hold at that moment. The
 * subscription checks scan the stored list by each entry's double flag. clearProfile resets
 * credentials, server address, subscriptions and status together.
 */
package org.strongswan.android.netmapclient.api;

import java.util.List;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnType;
import org.strongswan.android.netmapclient.models.Status;
import org.strongswan.android.netmapclient.models.Subscription;

public class ProfileManager {

    /**
     * Created on the first getInstance call and then reused for the rest of the process.
     */
    private static ProfileManager instance;
    private String serverAddress;
    private String username;
    private String password;
    private Status status;
    private List<Subscription> subscriptions;
    /**
     * Set separately from the subscriptions list; the is*Subscribed checks read only the list,
     * never this field or doubleVpn.
     */
    private Subscription singleVpn;
    private Subscription doubleVpn;
    private String serverName;
    private String serverDomain;
    private String serverCode;
    /**
     * Picks the username form getProfile uses; clearProfile does not reset it.
     */
    private boolean isDoubleVpn;

    public static ProfileManager getInstance() {
        if (instance == null) {
            instance = new ProfileManager();
        }

        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private ProfileManager() {

    }

    /**
     * Only the credentials change here; server, status and subscription fields keep their values.
     */
    public void initProfile(String username, String password) {
        this.password = password;
        this.username = username;
    }

    /**
     * Builds a new profile on each call, so later field changes do not reach profiles already
     * returned. serverAddress serves as name, gateway and remote id, and is null until setGateway
     * or setServerAddress runs.
     */
    public VpnProfile getProfile() {
        VpnProfile profile = new VpnProfile();
        profile.setName(serverAddress);

        profile.setGateway(serverAddress);
        profile.setVpnType(VpnType.IKEV2_EAP);
        // Double mode adds a suffix to both the local id and the EAP username, for example "user1"
        // becomes "user1/double"; otherwise both are the plain username.
        if(isDoubleVpn) {
            profile.setLocalId(username + "/double");
            profile.setUsername(username + "/double");
        } else {
            profile.setUsername(username);
            profile.setLocalId(username);
        }
        profile.setPassword(password);
        profile.setRemoteId(serverAddress);
        profile.setCertificateAlias(null);
        // The optional settings are set to null, flags to 0 and app selection is disabled, so only
        // credentials and server address come from this manager.
        profile.setMTU(null);
        profile.setPort(null);
        profile.setNATKeepAlive(null);
        profile.setFlags(0);
        profile.setIncludedSubnets(null);
        profile.setExcludedSubnets(null);
        profile.setSplitTunneling(null);
        profile.setSelectedAppsHandling(VpnProfile.SelectedAppsHandling.SELECTED_APPS_DISABLE);
        profile.setIkeProposal(null);
        profile.setEspProposal(null);

        return profile;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * getGateway/getServerAddress and setGateway/setServerAddress read and write the same
     * serverAddress field.
     */
    public String getGateway() {
        return serverAddress;
    }

    public void setGateway(String gateway) {
        this.serverAddress = gateway;
    }

    /**
     * True as soon as one entry is not double; a null or empty list gives false.
     */
    public boolean isSingleVpnSubscribed() {
        if (subscriptions == null) {
            return false;
        }
        if (subscriptions.size() == 0) {
            return false;
        }

        for (Subscription subscription : subscriptions) {
            if (!subscription.isDouble()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same scan as isSingleVpnSubscribed with the test reversed: true on the first double entry.
     */
    public boolean isDoubleVpnSubscribed() {
        if (subscriptions == null) {
            return false;
        }
        if (subscriptions.size() == 0) {
            return false;
        }

        for (Subscription subscription : subscriptions) {
            if (subscription.isDouble()) {
                return true;
            }
        }

        return false;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public Subscription getSingleVpnSubscription() {
        return singleVpn;
    }

    public Subscription getDoubleVpnSubscription() {
        return doubleVpn;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public void setSingleVpnSubscription(Subscription singleVpn) {
        this.singleVpn = singleVpn;
    }

    public void setDoubleVpnSubscription(Subscription doubleVpn) {
        this.doubleVpn = doubleVpn;
    }

    /**
     * True for any non-empty list, whatever mix of single and double entries it holds.
     */
    public boolean isSubscribed() {
        if (subscriptions == null) {
            return false;
        }
        if (subscriptions.size() == 0) {
            return false;
        }

        return true;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * serverName, serverDomain, serverCode and isDoubleVpn survive this reset, so a later
     * getProfile still adds "/double" if the flag was left on.
     */
    public void clearProfile() {
        subscriptions = null;
        password = null;
        username = null;
        serverAddress = null;
        singleVpn = null;
        doubleVpn = null;
        status = null;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getServerDomain() {
        return serverDomain;
    }

    public void setServerDomain(String serverDomain) {
        this.serverDomain = serverDomain;
    }

    public boolean isDoubleVpn() {
        return isDoubleVpn;
    }

    public void setDoubleVpn(boolean doubleVpn) {
        isDoubleVpn = doubleVpn;
    }

    public List<Subscription> getSubscriptions() {
        return subscriptions;
    }

    public void setSubscriptions(List<Subscription> subscriptions) {
        this.subscriptions = subscriptions;
    }

    /**
     * A null list counts as zero entries rather than throwing.
     */
    public int subscriptionCount() {
        if (subscriptions == null) {
            return 0;
        }
        return subscriptions.size();
    }

    public String getServerCode() {
        return serverCode;
    }

    public void setServerCode(String serverCode) {
        this.serverCode = serverCode;
    }
}
