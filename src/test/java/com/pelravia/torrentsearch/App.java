package com.pelravia.torrentsearch;

import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import stubsites.SiteServer;

/** The app as a user runs it: launched through its manifest, with the stand-in sites answering. */
class App {

    final ActivityController<MainActivity> controller;

    App(Intent extras) throws Exception {
        SiteServer.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launcher.putExtras(extras)).setup();
        idle();
    }

    MainActivity activity() {
        return controller.get();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** What Android's search framework sends when the search field submits a query. */
    void search(String query) {
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        waitFor(() -> cardText() != null || !caption().isEmpty());
    }

    /** Sends the query and waits only until its fetch has started. */
    void submit(String query) {
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        waitFor(() -> activity().findViewById(R.id.progressBar1) != null && activity().findViewById(R.id.progressBar1).isShown());
    }

    /** Keeps the fetches, which AsyncTask runs one at a time, from running until release. */
    static CountDownLatch holdFetches() {
        CountDownLatch held = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException ignored) {
            }
        });
        return held;
    }

    /** Lets the held fetches run and waits until they have finished. */
    static void release(CountDownLatch held) throws Exception {
        held.countDown();
        FutureTask<Void> after = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        do {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the screen did not settle");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        } while (!done.getAsBoolean());
        idle();
    }

    /** The visible card's text, or null. */
    String cardText() {
        TextView card = activity().findViewById(R.id.textViewCard);
        return card == null || !card.isShown() ? null : card.getText().toString();
    }

    String caption() {
        TextView caption = activity().findViewById(R.id.textViewResults);
        return caption == null || !caption.isShown() ? "" : caption.getText().toString();
    }

    RecyclerView list() {
        return activity().findViewById(R.id.recyclerView1);
    }

    /** The magnet link of the loaded row at that position. */
    String magnet(int position) {
        return ((TorrentArrayAdapter) list().getAdapter()).getItem(position).getMagnetUrl();
    }

    /** A tap on the shown row at that position. */
    void tap(int position) {
        list().getLayoutManager().findViewByPosition(position).performClick();
        idle();
    }

    /** The activity that the app started last, or null. */
    static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The shown row's name, size, seeders, leechers and age. */
    static String row(View view) {
        return text(view, R.id.textViewTorrentName) + " | " + text(view, R.id.textViewSize) + " | "
                + text(view, R.id.textViewSeeders) + " | " + text(view, R.id.textViewLeechers) + " | "
                + text(view, R.id.textViewAge);
    }

    /** The shown rows, top down. */
    List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++)
            rows.add(row(list().getChildAt(i)));
        return rows;
    }

    /** The action bar's menu. */
    Menu menu() {
        idle();
        return ((Toolbar) activity().findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    void click(int menuItem) {
        menu().performIdentifierAction(menuItem, 0);
        idle();
    }
}
