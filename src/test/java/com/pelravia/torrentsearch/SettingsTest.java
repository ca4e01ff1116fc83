/*
 * Robolectric tests of the settings screen opened from MainActivity's menu: the keys it edits as
 * Settings reads them, switching provider and rerunning the current query, and the dark theme
 * restarting MainActivity. The helper clicks a menu item, takes the started intent and builds
 * SettingsActivity from it after pausing MainActivity, so a test can later resume MainActivity as
 * a user coming back from settings would.
 */
package com.pelravia.torrentsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceScreen;

import com.pelravia.torrentsearch.settings.Settings;
import com.pelravia.torrentsearch.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Opens the settings screen from that menu item of the app. */
    private static SettingsActivity open(App app, int menuItem) {
        app.click(menuItem);
        Intent intent = App.started();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        app.controller.pause();
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    @Test
    public void theScreenEditsTheKeysThatSettingsReads() throws Exception {
        PreferenceScreen screen = open(new App(new Intent()), R.id.action_settings).getPreferenceScreen();
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < screen.getPreferenceCount(); i++)
            keys.add(screen.getPreference(i).getKey());
        // The screen's order is fixed here, so a position taken from this list and passed to
        // onItemClick selects a preference by its key.
        assertEquals(List.of("searchprovider", "useProxy", "darktheme", "oneclickdownload", "detailsreadingmode",
                "torrentormagnet"), keys);

        Settings settings = new Settings(RuntimeEnvironment.getApplication());
        // detailsreadingmode starts true and one click on its item turns it off; torrentormagnet
        // opens a list dialog whose item 1 makes useTorrentFiles false.
        assertTrue(settings.getDetailsReadingMode());
        screen.onItemClick(null, null, keys.indexOf("detailsreadingmode"), 0);
        assertFalse(settings.getDetailsReadingMode());
        screen.onItemClick(null, null, keys.indexOf("torrentormagnet"), 0);
        App.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        App.idle();
        assertFalse(settings.useTorrentFiles());
    }

    @Test
    public void switchingTheProviderRerunsTheQueryOnTheNewSite() throws Exception {
        App app = new App(new Intent());
        app.search("linux");
        open(app, R.id.action_provider);
        // The provider list is already open after open() with this menu item, so its item 1 is
        // chosen, which stores kickass.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        App.idle();
        assertEquals("kickass", new Settings(RuntimeEnvironment.getApplication()).getSearchProvider());

        // On resume MainActivity reruns the "linux" query on kickass, whose result count is 25.
        app.controller.resume();
        App.waitFor(() -> app.caption().equals("25 results"));
        assertEquals("linux", app.activity().getTitle().toString());
    }

    @Test
    public void theDarkThemeRestartsTheAppInIt() throws Exception {
        App app = new App(new Intent());
        SettingsActivity settings = open(app, R.id.action_settings);
        // Position 2 is darktheme; toggling it makes SettingsActivity set themechanged, so
        // resuming MainActivity finishes it and starts a new one in DarkTheme.
        settings.getPreferenceScreen().onItemClick(null, null, 2, 0);
        app.controller.resume();
        assertTrue(app.activity().isFinishing());
        Intent restart = App.started();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(R.style.DarkTheme, Robolectric.buildActivity(MainActivity.class, restart).setup().get().getThemeResId());
    }
}
