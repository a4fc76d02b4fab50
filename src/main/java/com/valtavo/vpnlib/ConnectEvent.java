/*
 * An immutable event value; VpnManagerTest expects each disconnected event to carry the last
 * traffic strings that were broadcast, even when the broadcast that caused the disconnect carried
 * none.
 */
package com.valtavo.vpnlib;

/**
 * Posted on EventBus when the tunnel connects, or disconnects with the session's traffic.
 */
public class ConnectEvent {
    private final boolean connected;
    private final String downloadSession;
    private final String uploadSession;

    public ConnectEvent(boolean connected, String downloadSession, String uploadSession) {
        this.connected = connected;
        this.downloadSession = downloadSession;
        this.uploadSession = uploadSession;
    }

    public boolean isConnected() {
        return connected;
    }

    public String getDownloadSession() {
        return downloadSession;
    }

    public String getUploadSession() {
        return uploadSession;
    }
}
