package net.dortarix.client.core;

import android.os.Build;
import android.os.Process;

/**
 * The fix for the weakly seeded OpenSSL PRNG of Android 4.1 to 4.3 (API 16 to 18): mix
 * device-specific bytes into OpenSSL's generator and seed it from /dev/urandom.
 */
public final class PRNGFixes {
    public static void apply() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2)
            return;
        try {
            Class<?> nativeCrypto = Class.forName("org.apache.harmony.xnet.provider.jsse.NativeCrypto");
            String seed = System.currentTimeMillis() + "/" + System.nanoTime() + "/" + Process.myPid()
                    + "/" + Process.myUid() + "/" + Build.FINGERPRINT;
            nativeCrypto.getMethod("RAND_seed", byte[].class).invoke(null, (Object) seed.getBytes("UTF-8"));
            int bytesRead = (Integer) nativeCrypto.getMethod("RAND_load_file", String.class, long.class)
                    .invoke(null, "/dev/urandom", 1024);
            if (bytesRead != 1024)
                throw new SecurityException("/dev/urandom gave " + bytesRead + " bytes");
        } catch (Exception e) {
            throw new SecurityException("Failed to seed OpenSSL PRNG", e);
        }
    }
}
