package de.blinkt.openvpn;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * An OpenVPN profile as the API server hands it out: a name and the config text.
 */
public class VpnProfile implements java.io.Serializable {
    private final String mName;
    private final String mConfig;

    public VpnProfile(String name, String configText) {
        mName = name;
        mConfig = configText;
    }

    /** Writes the config to the app's cache folder (private to the app) for the daemon. */
    public File writeConfigFile(Context context) throws IOException {
        File file = new File(context.getCacheDir(), mName + ".conf");
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(mConfig.getBytes("UTF-8"));
        } finally {
            out.close();
        }
        return file;
    }
}
