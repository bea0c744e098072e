// Stand-in for Crashlytics (crash reporting kit of Fabric, not served by any registry): a kit
// object that Fabric.with accepts; it reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
