/*
 * Abstract source of connected and not-connected icon IDs plus an activity class.
 */
package com.valtavo.vpnlib;

public abstract class VpnNotifyConfig {
    public abstract int getConnectedIcon();
    public abstract int getNotConnectedIcon();
    public abstract Class getActivity();
}
