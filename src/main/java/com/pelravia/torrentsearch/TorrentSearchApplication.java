/*
 * Turns off MoPub's location collection when the application object is built, and lazily creates
 * one shared Google Analytics tracker on first request.
 */
package com.pelravia.torrentsearch;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.mopub.common.MoPub;

public class TorrentSearchApplication extends Application {

  private Tracker mTracker;

  public TorrentSearchApplication() {
    // disable mopub's automatic location collection
    MoPub.setLocationAwareness(MoPub.LocationAwareness.DISABLED);
  }

  /**
   * Synchronized so that simultaneous first calls create only one tracker; every later call
   * returns that same instance.
   */
  synchronized public Tracker getDefaultTracker() {
    if (mTracker == null) {
      mTracker =
        GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0");
    }
    return mTracker;
  }
}
