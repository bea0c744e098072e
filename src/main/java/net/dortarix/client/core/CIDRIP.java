/*
 * Holds an IPv4 address with its prefix length, printed as a.b.c.d/len. getInt turns dotted text
 * into an unsigned 32-bit value held in a long, which the mask constructor and normalise work on.
 */
package net.dortarix.client.core;

import java.util.Locale;

class CIDRIP {
    int len;
    String mIp;

    public CIDRIP(String ip, String mask) {
        mIp = ip;

        long netmask = getInt(mask);
        netmask = netmask + 0x100000000L;

        int lenzeros = 0;
        while ((netmask & 0x01) == 0) {
            lenzeros++;
            netmask = netmask >> 1;

        }

        // We have the right zeros, all other bits must be 1
        if (netmask != (0x1ffffffffL >> lenzeros)) {
            len = 32;
        } else {
            len = 32 - lenzeros;
        }
    }


    public CIDRIP(String address, int prefix_length) {
        len = prefix_length;
        mIp = address;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "%s/%d", mIp, len);
    }

    public boolean normalise() {
        long ip = getInt(mIp);
        long mask = 0xFFFFFFFFL << (32 - len);
        long newip = ip & mask;
        if (newip != ip) {
            mIp = String.format("%d.%d.%d.%d", (newip & ~0xffffffL) >> 24, (newip & 0xff0000L) >> 16, (newip & 0xff00L) >> 8, newip & 0xffL);
            return true;
        }
        return false;
    }

    static long getInt(String ipaddr) {
        long ip = 0;
        String[] ipt = ipaddr.split("\\.");

        // The first octet is shifted as a long, so values of 128 and up stay positive.
        ip += Long.parseLong(ipt[0]) << 24;
        ip += Integer.parseInt(ipt[1]) << 16;
        ip += Integer.parseInt(ipt[2]) << 8;
        ip += Integer.parseInt(ipt[3]);
        return ip;
    }

    public long getInt() {
        return getInt(mIp);

    }

}
