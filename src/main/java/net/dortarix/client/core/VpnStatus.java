/*
 * Holds the app-wide VPN state and log as static members. updateStateString records the latest
 * daemon or app state, maps it to a ConnectionStatus level and tells every registered listener; a
 * new listener is first given the current state. Log entries go into a buffer of at most 1000
 * items. Once initLogCache has named a file, each entry is also appended there as one URL-encoded
 * line, which initLogCache reads back and trims on the next start.
 */
package net.dortarix.client.core;

import android.util.Log;

import net.dortarix.client.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The VPN's state (the daemon's management states and the app's own) and the app's log.
 */
public class VpnStatus {
    private static final int MAXLOGENTRIES = 1000;
    private static final String LOGFILE = "vpnlog.txt";

    /**
     * Guarded by the class lock; readers get a copy through getlogbuffer.
     */
    private static final LinkedList<LogItem> logbuffer = new LinkedList<>();
    /**
     * Copy-on-write lets listeners be called while others add or remove themselves.
     */
    private static final CopyOnWriteArrayList<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static File logFile;
    private static String mLaststate = "NOPROCESS";
    private static String mLaststatemsg = "";
    private static ConnectionStatus mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

    public enum ConnectionStatus {
        LEVEL_CONNECTED(R.string.state_connected),
        LEVEL_NOTCONNECTED(R.string.state_notconnected),
        LEVEL_SETLOCATION(R.string.state_setlocation),
        LEVEL_CONNECTING_NO_SERVER_REPLY_YET(R.string.state_connecting),
        LEVEL_CONNECTING_SERVER_REPLIED(R.string.state_server_replied),
        LEVEL_WAITING_FOR_USER_INPUT(R.string.state_waiting),
        LEVEL_AUTH_FAILED(R.string.state_auth_failed),
        UNKNOWN_LEVEL(R.string.state_unknown);

        /**
         * The string shown for the level, passed to listeners as localizedResId.
         */
        private final int mResId;

        ConnectionStatus(int resId) {
            mResId = resId;
        }
    }

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);
    }

    /**
     * Maps state names to levels; NOPROCESS is also the state before any daemon has run, and any
     * name not listed becomes UNKNOWN_LEVEL.
     */
    private static ConnectionStatus getLevel(String state) {
        switch (state) {
            case "CONNECTING":
            case "WAIT":
            case "RESOLVE":
            case "TCP_CONNECT":
            case "RECONNECTING":
                return ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET;
            case "AUTH":
            case "GET_CONFIG":
            case "ASSIGN_IP":
            case "ADD_ROUTES":
                return ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED;
            case "AUTH_PENDING":
                return ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT;
            case "AUTH_FAILED":
                return ConnectionStatus.LEVEL_AUTH_FAILED;
            case "CONNECTED":
                return ConnectionStatus.LEVEL_CONNECTED;
            case "VPN_SETLOCATIONS":
                return ConnectionStatus.LEVEL_SETLOCATION;
            case "EXITING":
            case "NOPROCESS":
            case "DISCONNECTED":
                return ConnectionStatus.LEVEL_NOTCONNECTED;
            default:
                return ConnectionStatus.UNKNOWN_LEVEL;
        }
    }

    public static synchronized void updateStateString(String state, String message) {
        mLaststate = state;
        mLaststatemsg = message;
        mLastLevel = getLevel(state);
        // Listeners run on the calling thread while the class lock is held, in the order they
        // registered.
        for (StateListener listener : stateListeners)
            listener.updateState(state, message, mLastLevel.mResId, mLastLevel);
    }

    public static synchronized ConnectionStatus getLastLevel() {
        return mLastLevel;
    }

    public static synchronized void addStateListener(StateListener listener) {
        // Adding the same listener twice neither duplicates it nor repeats the initial update.
        if (stateListeners.addIfAbsent(listener))
            listener.updateState(mLaststate, mLaststatemsg, mLastLevel.mResId, mLastLevel);
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void logError(int resId, Object... args) {
        // The text is formatted from resId and args only when the entry is shown.
        addLogItem(new LogItem(System.currentTimeMillis(), resId, args, null));
    }

    public static void logDebug(String message) {
        logInfo(message);
    }

    public static void logInfo(String message) {
        addLogItem(new LogItem(System.currentTimeMillis(), 0, null, message));
    }

    public static void logException(Exception e) {
        logInfo(Log.getStackTraceString(e));
    }

    public static synchronized LogItem[] getlogbuffer() {
        // Returns a snapshot, so callers may iterate while new entries arrive.
        return logbuffer.toArray(new LogItem[0]);
    }

    /** Reads the log kept in cacheDir back into the buffer; new items are appended to it. */
    public static synchronized void initLogCache(File cacheDir) {
        // Set before reading, so later log calls append to the same file.
        logFile = new File(cacheDir, LOGFILE);
        logbuffer.clear();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(logFile));
            String line;
            while ((line = reader.readLine()) != null) {
                try {
                    // bufferItem drops the oldest entries, so a file of 1500 lines leaves the last
                    // 1000 in memory.
                    bufferItem(fromLine(line));
                } catch (RuntimeException e) {
                    // a line cut short by a crash
                }
            }
            reader.close();
            // rewrite the file with what the buffer kept, so that it stays bounded
            Writer writer = new FileWriter(logFile);
            for (LogItem item : logbuffer)
                writer.write(toLine(item));
            writer.close();
        } catch (IOException e) {
            // no log yet
        }
    }

    private static synchronized void addLogItem(LogItem item) {
        bufferItem(item);
        // Before initLogCache runs, entries are kept in memory only.
        if (logFile != null) {
            try {
                // Opened in append mode for each entry, so every entry reaches the file as soon as
                // it is logged.
                Writer writer = new FileWriter(logFile, true);
                writer.write(toLine(item));
                writer.close();
            } catch (IOException e) {
                // the log stays in memory
            }
        }
    }

    private static void bufferItem(LogItem item) {
        logbuffer.addLast(item);
        // Removing one entry per addition keeps the size at 1000 at most.
        if (logbuffer.size() > MAXLOGENTRIES)
            logbuffer.removeFirst();
    }

    // One line per item: time, resource id, then the text or the arguments, each URL-encoded.
    private static String toLine(LogItem item) throws IOException {
        StringBuilder line = new StringBuilder().append(item.mLogtime).append(' ').append(item.mResId);
        // Resource entries store their arguments and plain entries their single message;
        // String.valueOf turns a null into the text "null".
        Object[] fields = item.mResId != 0 ? item.mArgs : new Object[]{item.mMessage};
        for (Object field : fields)
            line.append(' ').append(URLEncoder.encode(String.valueOf(field), "UTF-8"));
        return line.append('\n').toString();
    }

    private static LogItem fromLine(String line) throws IOException {
        String[] parts = line.split(" ", -1);
        // A line with fewer than two parts gives a negative size here, and a bad number or escape
        // also throws; these are all runtime exceptions, which initLogCache skips.
        Object[] fields = new Object[parts.length - 2];
        for (int i = 0; i < fields.length; i++)
            fields[i] = URLDecoder.decode(parts[i + 2], "UTF-8");
        int resId = Integer.parseInt(parts[1]);
        // For plain entries the message is the first field. Resource arguments come back as
        // strings, whatever their original type.
        return new LogItem(Long.parseLong(parts[0]), resId, fields, resId != 0 ? null : (String) fields[0]);
    }
}
