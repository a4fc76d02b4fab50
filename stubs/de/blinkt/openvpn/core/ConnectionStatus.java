/*
 * Stand-in for the OpenVPN for Android library's ConnectionStatus (README): the levels that
 * VpnStatus reports.
 */
package de.blinkt.openvpn.core;

/**
 * Three levels only; the library's enum has more, such as LEVEL_AUTH_FAILED.
 */
public enum ConnectionStatus {
    LEVEL_CONNECTED,
    LEVEL_NOTCONNECTED,
    LEVEL_WAITING_FOR_USER_INPUT
}
