/*
 * Stand-in for the VPN engine's profile, which the first commit does not hold: it keeps what
 * ProfileManager sets, and hands back what MainActivity reads.
 */
package org.strongswan.android.data;

/**
 * Most setters here only store their value; strongSwan's VpnProfile also has getters for the IDs,
 * MTU, port, subnets and proposals.
 */
public class VpnProfile {

    /**
     * Only the disabled mode is defined here; strongSwan's enum also has SELECTED_APPS_EXCLUDE and
     * SELECTED_APPS_ONLY.
     */
    public enum SelectedAppsHandling {
        SELECTED_APPS_DISABLE
    }

    private String name;
    private String gateway;
    private VpnType vpnType;
    private String username;
    private String password;
    private String localId;
    private String remoteId;
    private String certificateAlias;
    private Integer mtu;
    private Integer port;
    private Integer natKeepAlive;
    private Integer flags;
    private String includedSubnets;
    private String excludedSubnets;
    private Integer splitTunneling;
    private SelectedAppsHandling selectedAppsHandling;
    private String ikeProposal;
    private String espProposal;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public VpnType getVpnType() {
        return vpnType;
    }

    public void setVpnType(VpnType vpnType) {
        this.vpnType = vpnType;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public void setCertificateAlias(String certificateAlias) {
        this.certificateAlias = certificateAlias;
    }

    public void setMTU(Integer mtu) {
        this.mtu = mtu;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public void setNATKeepAlive(Integer natKeepAlive) {
        this.natKeepAlive = natKeepAlive;
    }

    public void setFlags(Integer flags) {
        this.flags = flags;
    }

    public void setIncludedSubnets(String includedSubnets) {
        this.includedSubnets = includedSubnets;
    }

    public void setExcludedSubnets(String excludedSubnets) {
        this.excludedSubnets = excludedSubnets;
    }

    public void setSplitTunneling(Integer splitTunneling) {
        this.splitTunneling = splitTunneling;
    }

    public void setSelectedAppsHandling(SelectedAppsHandling selectedAppsHandling) {
        this.selectedAppsHandling = selectedAppsHandling;
    }

    public void setIkeProposal(String ikeProposal) {
        this.ikeProposal = ikeProposal;
    }

    public void setEspProposal(String espProposal) {
        this.espProposal = espProposal;
    }
}
