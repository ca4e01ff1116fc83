/*
 * Wraps the app's default SharedPreferences so callers read and write options by fixed keys, with
 * each read supplying a default when the key was never stored.
 */
package com.pelravia.torrentsearch.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Settings
{
    private final SharedPreferences sp;

    public Settings(Context context)
    {
        this.sp = PreferenceManager.getDefaultSharedPreferences(context);
    }

    // Generalized method that returns true if this is the first
    // time the app has run (or at least the first time this method
    // has been called with the passed constant.
    public boolean firstRun(String constantName)
    {
        // The flag is stored before true is returned, so later calls with the same name return
        // false; each name has its own key, so firstRun("intro") checks and sets firstrun_intro.
        if(!sp.getBoolean("firstrun_" + constantName, false))
        {
            sp.edit().putBoolean("firstrun_" + constantName, true).apply();
            return true;
        }
        return false;
    }

    public void setLastSearch(int lastSearch)
    {
        sp.edit().putInt("lastSearch", lastSearch).apply();
    }

    public int getLastSearch()
    {
        return sp.getInt("lastSearch", 0);
    }
    
    /**
     * Read by the Site constructor to set a site's starting proxy flag.
     */
    public boolean getProxy(){ return sp.getBoolean("useProxy", false);  }

    public void setLastSearchOrder(int lastSearchOrder)
    {
        sp.edit().putInt("lastSearchOrder", lastSearchOrder).apply();
    }

    public int getLastSearchOrder()
    {
        return sp.getInt("lastSearchOrder", 0);
    }

    public boolean getSingleClickDownload()
    {
        return sp.getBoolean("oneclickdownload", false);
    }

    public boolean getDetailsReadingMode()
    {
        return sp.getBoolean("detailsreadingmode", true);
    }

    public boolean useTorrentFiles()
    {
        // The key holds a string; with nothing stored the default makes this true, and any value
        // other than "torrent" returns false.
        return "torrent".equals(sp.getString("torrentormagnet", "torrent"));
    }

    public String getSearchProvider()
    {
        return sp.getString("searchprovider", "piratebay");
    }
}
