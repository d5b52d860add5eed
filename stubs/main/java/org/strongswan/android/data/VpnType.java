/*
 * Stand-in for the VPN engine's connection type, which the first commit does not hold: only the
 * type the app builds its profiles with.
 */
package org.strongswan.android.data;

import java.util.EnumSet;

/**
 * Only one type is defined here; strongSwan's VpnType also has certificate types such as
 * IKEV2_CERT.
 */
public enum VpnType {
    /** IKEv2 with EAP: the user signs in with a user name and password. */
    IKEV2_EAP(EnumSet.of(VpnTypeFeature.USER_PASS));

    public enum VpnTypeFeature {
        /** The connection needs a user name and a password. */
        USER_PASS
    }

    private final EnumSet<VpnTypeFeature> features;

    VpnType(EnumSet<VpnTypeFeature> features) {
        this.features = features;
    }

    public boolean has(VpnTypeFeature feature) {
        return features.contains(feature);
    }
}
