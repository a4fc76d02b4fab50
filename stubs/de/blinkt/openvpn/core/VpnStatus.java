/*
 * Stand-in for the OpenVPN for Android library's VpnStatus (README): the last state, its
 * listeners, and a log of errors.
 */
package de.blinkt.openvpn.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {
    public interface StateListener {
        void updateState(String state, String msg, int resId, ConnectionStatus level);
    }

    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<Integer> errorLog = new CopyOnWriteArrayList<>();
    private static ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

    public static void updateStateString(String state, String msg, int resId, ConnectionStatus level) {
        lastLevel = level;
        for (StateListener listener : stateListeners)
            listener.updateState(state, msg, resId, level);
    }

    public static void logError(int resId) {
        errorLog.add(resId);
    }

    public static boolean isVPNActive() {
        return lastLevel == ConnectionStatus.LEVEL_CONNECTED;
    }

    /**
     * Unlike the library, this stub neither sends the last state to a new listener nor skips
     * duplicates.
     */
    public static void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }
}
