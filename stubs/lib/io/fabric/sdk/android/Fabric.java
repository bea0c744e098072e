// Stand-in for Fabric (io.fabric.sdk.android, not served by any registry): starting a kit does
// nothing here; events go to the log through the Answers stand-in.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    public static void with(Context context, Crashlytics kit) {
    }
}
