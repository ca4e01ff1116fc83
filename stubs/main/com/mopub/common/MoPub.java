// Stand-in for the MoPub ad SDK (com.mopub:mopub-sdk), which no registry here serves. It shows
// no ads and collects no location, so the app's setting needs nothing more.
package com.mopub.common;

public class MoPub {

    public enum LocationAwareness { DISABLED }

    public static void setLocationAwareness(LocationAwareness awareness) {
    }
}
