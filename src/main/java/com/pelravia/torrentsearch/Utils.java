/*
 * Static helpers used across the app's screens: opening store pages, restarting an activity so a
 * new theme takes effect, and choosing the light or dark theme from the shared "darktheme"
 * preference. The theme setters must run before the activity builds its views, and changeToTheme
 * relies on them being called again when the activity starts over.
 */
package com.pelravia.torrentsearch;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class Utils {

	/**
	 * Key in an action Bundle that holds the action to take.
	 */
	public static final String uiaction = "ui_action";        // key in the action Bundle that indicates action to take

	public static final String search = "search";


	// constants
	static final String SEARCHCOMPLETE = "search complete";
	static final String SEARCHFAILED = "search failed";

	/**
	 * Opens this app's store page when search is false, or a publisher search when true; with no
	 * app to handle the link, a toast is shown instead of a crash.
	 */
	public static void gotoPlayStore(Context context, boolean search)
    {
        try
        {
            Intent intent;
            if (!search)
            {
                String packageName = context.getPackageName();
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            }
            else
            {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:ExamplePublisher"));
            }

            // NO_HISTORY keeps the store screen off the back stack once left.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            Toast.makeText(context, "Activity not found", Toast.LENGTH_SHORT).show();
        }
    }

    public static final String EXTRA_BUNDLE = "com.example.publicfoldersync.STATE";

    public static void changeToTheme(Activity activity, Bundle extras) {
        // Finishing and starting the same class again makes onCreate run afresh, so the newly
        // chosen theme is applied.
        activity.finish();

        // Passes the given extras under EXTRA_BUNDLE so the new instance can restore its state.
        activity.startActivity(new Intent(activity, activity.getClass()).putExtra(EXTRA_BUNDLE, extras));
    }

    static void changeToTheme(Activity activity) {
        activity.finish();

        activity.startActivity(new Intent(activity, activity.getClass()));
    }



    public static void onActivityCreateSetThemeDialog(Activity activity)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        // A missing preference means the light theme.
        boolean darktheme = settings.getBoolean("darktheme", false);
        if (darktheme)
            activity.setTheme(R.style.DarkDialog);
        else
            activity.setTheme(R.style.LightDialog);
    }


    public static void onActivityCreateSetTheme(Activity activity)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean darktheme = settings.getBoolean("darktheme", false);
        if (darktheme)
            activity.setTheme(R.style.DarkTheme);
        else
            activity.setTheme(R.style.LightTheme);
    }


    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
}
