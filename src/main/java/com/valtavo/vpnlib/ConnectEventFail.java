package com.valtavo.vpnlib;

/**
 * Posted on EventBus when a start is not connected within its timeout.
 */
public class ConnectEventFail {
}
