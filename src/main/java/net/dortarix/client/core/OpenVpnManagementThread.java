package net.dortarix.client.core;

import de.blinkt.openvpn.VpnProfile;

import net.dortarix.client.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Runs one OpenVPN daemon and drives it through its management interface on loopback
 * (OpenVPN's management-notes). One thread reads the management socket (run), a second one the
 * daemon's output; the second reports the daemon's end.
 */
class OpenVpnManagementThread implements Runnable, OpenVPNManagement {
    private final OpenVPNService mService;
    private final Process mProcess;
    private final int mPort;
    private Socket mSocket;
    private OutputStream mOut;
    /**
     * Set once the management log is on; after that, drainOutput stops copying the daemon's output
     * so lines are not logged twice.
     */
    private volatile boolean mLogOn;
    private volatile boolean mEnded;
    private volatile boolean mStopped;
    /**
     * A replaced instance reports no states, so only the new daemon's state reaches listeners.
     */
    private volatile boolean mReplaced;
    private volatile boolean mPaused;
    private volatile PausedStateCallback mPauseCallback;

    OpenVpnManagementThread(OpenVPNService service, VpnProfile profile) throws IOException {
        mService = service;
        File config = profile.writeConfigFile(service);
        // Binding port 0 lets the system pick a free port, which is closed right away so the
        // daemon can bind it.
        ServerSocket probe = new ServerSocket(0);
        mPort = probe.getLocalPort();
        probe.close();
        mProcess = new ProcessBuilder(service.getApplicationInfo().nativeLibraryDir + "/" + OpenVPNService.DAEMON,
                "--suppress-timestamps", "--config", config.getPath(), "--management", "127.0.0.1", String.valueOf(mPort), "--management-hold")
                .redirectErrorStream(true).start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                drainOutput();
            }
        }).start();
        new Thread(this).start();
    }

    // The daemon's output goes to the log until the management's own log is on.
    private void drainOutput() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(mProcess.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                if (!mLogOn)
                    VpnStatus.logInfo(line);
            }
            // Waits for the exit so exitValue below can be read.
            mProcess.waitFor();
        } catch (IOException | InterruptedException e) {
            VpnStatus.logException(e);
        }
        mEnded = true;
        VpnStatus.logError(R.string.vpn_daemon_exited, mProcess.exitValue());
        // Lets the service forget this instance unless a newer one has already taken its place.
        mService.daemonEnded(this);
        if (!mReplaced)
            VpnStatus.updateStateString("NOPROCESS", "");
    }

    @Override
    public void run() {
        try {
            // the daemon needs a moment before its management port accepts
            for (int tries = 0; mSocket == null; tries++) {
                try {
                    mSocket = new Socket("127.0.0.1", mPort);
                } catch (IOException e) {
                    if (tries == 100 || mEnded)
                        throw e;
                    Thread.sleep(100);
                }
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), "UTF-8"));
            // Locked so that stopVPN cannot run between setting mOut and checking mStopped. A stop
            // issued earlier is sent here; one issued later is sent by stopVPN itself through
            // mOut.
            synchronized (this) {
                mOut = mSocket.getOutputStream();
                send("state on");
                send("bytecount " + mBytecountInterval);
                send("log on");
                mLogOn = true;
                if (mStopped)
                    send("signal SIGTERM");
            }
            String line;
            while ((line = in.readLine()) != null)
                processLine(line);
        } catch (IOException | InterruptedException e) {
            // Errors after a stop or after the daemon ended are expected. Any other failure kills
            // the daemon, and drainOutput then reports its exit.
            if (!mStopped && !mEnded) {
                VpnStatus.logException(e);
                mProcess.destroy();
            }
        } finally {
            closeSocket();
        }
    }

    private void processLine(String line) {
        if (line.startsWith(">STATE:")) {
            // A state event is timestamp,state,message,...; the -1 limit keeps empty fields, so
            // parts[1] and parts[2] exist even when the message is empty.
            String[] parts = line.substring(7).split(",", -1);
            if (!mReplaced)
                VpnStatus.updateStateString(parts[1], parts[2]);
        } else if (line.startsWith(">LOG:")) {
            // A log event is timestamp,flags,text; the limit 3 keeps commas inside the text.
            VpnStatus.logInfo(line.substring(5).split(",", 3)[2]);
        } else if (line.startsWith(">HOLD:")) {
            // Releases the daemon only while no stop or pause is pending and the pause callback,
            // if any, agrees; otherwise it stays held.
            if (!mStopped && !mPaused && (mPauseCallback == null || mPauseCallback.shouldBeRunning()))
                send("hold release");
        } else if (line.startsWith(">PASSWORD:Verification Failed")) {
            // substring(10) drops the ">PASSWORD:" prefix and passes the rest as the state
            // message.
            VpnStatus.updateStateString("AUTH_FAILED", line.substring(10));
        } else if (line.startsWith(">FATAL:")) {
            VpnStatus.logInfo(line.substring(7));
        }
    }

    /**
     * Commands sent before the management connects, or after the socket closed, are dropped
     * silently.
     */
    private synchronized void send(String command) {
        if (mOut != null) {
            try {
                mOut.write((command + "\n").getBytes("UTF-8"));
                mOut.flush();
            } catch (IOException e) {
                VpnStatus.logException(e);
            }
        }
    }

    private synchronized void closeSocket() {
        try {
            if (mSocket != null)
                mSocket.close();
        } catch (IOException e) {
            // already closed
        }
        // Clearing mOut turns later sends into no-ops.
        mOut = null;
    }

    @Override
    public void reconnect() {
        send("signal SIGUSR1");
    }

    // A held daemon waits for resume: the hold flag makes the restart stop before it connects.
    @Override
    public void pause(pauseReason reason) {
        // mPaused is set first so that processLine does not release the >HOLD event this restart
        // raises.
        mPaused = true;
        send("hold on");
        send("signal SIGUSR1");
    }

    @Override
    public void resume() {
        mPaused = false;
        send("hold release");
    }

    @Override
    public synchronized boolean stopVPN(boolean replaceConnection) {
        mStopped = true;
        mReplaced = replaceConnection;
        // before the management is connected, run() sends the signal once it is
        send("signal SIGTERM");
        return true;
    }

    @Override
    public void networkChange(boolean samenetwork) {
        // On the same network the tunnel is kept; on a different one, SIGUSR1 restarts the
        // connection.
        if (!samenetwork)
            reconnect();
    }

    @Override
    public void setPauseCallback(PausedStateCallback callback) {
        mPauseCallback = callback;
    }
}
