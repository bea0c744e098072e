/*
 * Declares native calls to close a descriptor, read interface configuration, report the native API
 * and RSA-sign bytes with an int key argument; the static block loads opvpnutil, and jbcrypto only
 * on Jelly Bean, before any call.
 */
package net.dortarix.client.core;

import android.os.Build;

import java.security.InvalidKeyException;

public class NativeUtils {
    static native void jniclose(int fdint);

    public static native String[] getIfconfig() throws IllegalArgumentException;

    public static native String getNativeAPI();

    public static native byte[] rsasign(byte[] input, int pkey) throws InvalidKeyException;

    static {
        System.loadLibrary("opvpnutil");
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN)
                System.loadLibrary("jbcrypto");
    }
}
