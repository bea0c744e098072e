/*
 * Defines the controls a VPN management backend offers: reconnect, pause with a reason, resume,
 * stop with an optional replacement, and network-change notice, plus a callback asking whether the
 * connection should be running.
 */
package net.dortarix.client.core;

public interface OpenVPNManagement
{
    public static int mBytecountInterval=2;
    enum  pauseReason
    {
        noNetwork,
        userPause,
        screenOff
    }

    void             reconnect();
    void             pause(pauseReason reason);
    void             resume();
    boolean          stopVPN(boolean replaceConnection);
    void             networkChange(boolean samenetwork);
    void             setPauseCallback(PausedStateCallback callback);

    public static interface PausedStateCallback 
    {
        public boolean shouldBeRunning();
    }
}
