/*
 * Stand-in for the OpenVPN for Android library's VpnProfile, which no registry serves (README):
 * what ConfigParser found in a config, and the id that the launch hands to OpenVPNService.
 */
package de.blinkt.openvpn;

import java.util.UUID;

public class VpnProfile {
    public final UUID mUuid = UUID.randomUUID();
    public String mName;
    public String mServerName;
    public String mServerPort;
    public String mProto;

    public String getUUIDString() {
        return mUuid.toString();
    }
}
