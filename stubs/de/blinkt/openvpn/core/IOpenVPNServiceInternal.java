/*
 * Stand-in for the OpenVPN for Android library's IOpenVPNServiceInternal (README): the in-process
 * binder through which the app stops the service.
 */
package de.blinkt.openvpn.core;

import android.os.Binder;
import android.os.RemoteException;

public interface IOpenVPNServiceInternal {
    void stopVPN(boolean replaceConnection) throws RemoteException;

    abstract class Stub extends Binder implements IOpenVPNServiceInternal {
    }
}
