// Stand-in for Google Analytics' Tracker (com.google.android.gms:play-services-analytics), which
// no registry here serves. The app only holds one; it sends nothing.
package com.google.android.gms.analytics;

public class Tracker {
}
