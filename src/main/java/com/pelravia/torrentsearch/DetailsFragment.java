/*
 * Shows the details of one torrent search result. The torrent's fields come from the fragment
 * arguments, and on a phone layout a header card slides in showing them. The details page is then
 * shown in a WebView: either the details URL is loaded directly, or, in reading mode, HTML is
 * fetched in the background through the Site for the configured search provider and rendered
 * locally. Reading mode, the arguments and a loaded flag survive recreation through the saved
 * instance state. The options menu toggles reading mode and shares links, tapping the header
 * passes the torrent to the host activity, and close() animates out before popping the back stack.
 */
package com.pelravia.torrentsearch;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelravia.torrentsearch.settings.Settings;
import com.pelravia.torrentsearch.sites.Site;

import java.lang.ref.WeakReference;

public class DetailsFragment extends Fragment implements View.OnClickListener {

    /**
     * Host activity cast in onAttach; the header click forwards the torrent to it.
     */
    private ResultsFragment.CallingActivity mCallback;
    private String site;
    private WebView webView1;
    private Torrent torrent;
    /**
     * Background fetch used in reading mode; kept so a newer request or leaving reading mode can
     * cancel it.
     */
    private getDetailsTask task;
    private ProgressBar progressBar1;
    /**
     * Current reading-mode state; it is updated only through loadWebView and restored from the
     * saved state.
     */
    private boolean readingMode;
    /**
     * True only when restored from a saved state, where it suppresses the entrance slide so the
     * header does not animate again after rotation.
     */
    private boolean loaded;
    private MenuItem readingModeMenuItem;
    /**
     * The bundle the torrent was built from; saved so a recreated fragment rebuilds the same
     * torrent.
     */
    private Bundle args;
    private CardView cardView1;
    /**
     * Vertical offset from which the header slides in, reused by close() to slide it back there.
     */
    private float yPos;
    private View torrentHeader;
    private ViewStub stubTorrent;

    public DetailsFragment() {
        super();
        // Without this flag the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
    }

    private boolean isReadingMode() {
        return readingMode;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("readingMode", readingMode);
        outState.putBundle("args", args);

        // The WebView exists only after onCreateView, so its state and the loaded flag are written
        // only while the fragment is added.
        if (isAdded()) {
            webView1.saveState(outState);
            outState.putBoolean("loaded", true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_details, container, false);
        progressBar1 = view.findViewById(R.id.progressBar1);
        webView1 = view.findViewById(R.id.webView1);
        cardView1 = view.findViewById(R.id.card_view);
        stubTorrent = view.findViewById(R.id.stub_torrent);

        // On a fresh start reading mode comes from the settings; on recreation the saved flag wins
        // so a user toggle is kept.
        Settings settings = new Settings(getActivity());
        if (savedInstanceState != null) {
            webView1.restoreState(savedInstanceState);
            readingMode = savedInstanceState.getBoolean("readingMode");
            loaded = savedInstanceState.getBoolean("loaded");
        } else {
            readingMode = settings.getDetailsReadingMode();
        }
        webView1.setWebViewClient(new WebViewClient());
        site = settings.getSearchProvider();
        if (savedInstanceState == null) {
            args = getArguments();
        } else {
            args = savedInstanceState.getBundle("args");
        }
        // Must run after the views are looked up, since it inflates the header stub and drives the
        // card, progress bar and WebView.
        loadDetails(args);
        if (getActivity() != null) {
            // The menu reads torrent, so it is rebuilt only after loadDetails has created it.
            getActivity().invalidateOptionsMenu();
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.torrent, menu);
        readingModeMenuItem = menu.findItem(R.id.action_readingmode);
        readingModeMenuItem.setChecked(isReadingMode());
        MenuItem shareTorrent = menu.findItem(R.id.share_torrent);
        MenuItem shareMagnet = menu.findItem(R.id.share_magnet);
        // TextUtils.isEmpty treats null and "" alike, so a share item is hidden when the result
        // has no such link.
        shareTorrent.setVisible(!TextUtils.isEmpty(torrent.getTorrentUrl()));
        shareMagnet.setVisible(!TextUtils.isEmpty(torrent.getMagnetUrl()));
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_readingmode:
                // The new state is the opposite of the checkbox; loadWebView copies it into the
                // field, which this local shadows.
                boolean readingMode = !readingModeMenuItem.isChecked();
                readingModeMenuItem.setChecked(readingMode);
                loadWebView(readingMode);
                return true;
            case R.id.share_url:
                share(torrent.getStrDetailsUrl());
                return true;
            case R.id.share_torrent:
                share(torrent.getTorrentUrl());
                return true;
            case R.id.share_magnet:
                share(torrent.getMagnetUrl());
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void share(String shareBody) {
        // Null or empty links are ignored, so no empty share is started.
        if (!TextUtils.isEmpty(shareBody)) {
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            sharingIntent.setType("text/plain");
            startActivity(sharingIntent);
        }
    }

    private void setTorrentDetails(Bundle bundle) {
        args = bundle;
        torrent = new Torrent();

        // A missing twoPane key reads as false, so the header is shown unless the caller asked for
        // the two-pane layout.
        boolean twoPane = bundle.getBoolean("twoPane");
        torrent.setStrName(bundle.getString("torrentName"));
        torrent.setStrSize(bundle.getString("torrentSize"));
        torrent.setStrSeed(bundle.getString("torrentSeeders"));
        torrent.setStrLeech(bundle.getString("torrentLeechers"));
        torrent.setStrAge(bundle.getString("torrentAge"));
        torrent.setTorrentUrl(bundle.getString("torrentUrl"));
        torrent.setMagnetUrl(bundle.getString("magnetUrl"));
        torrent.setStrDetailsUrl(bundle.getString("url"));

        if (!twoPane) {
            // A missing yPos reads as 0, which makes the slide-in start in place.
            yPos = bundle.getFloat("yPos");

            // A ViewStub can be inflated only once; later calls find no parent and throw, so this
            // path must run once per view.
            torrentHeader = stubTorrent.inflate();

            if (!loaded) {
                slideViewIn(torrentHeader, yPos);
            }
            torrentHeader.setOnClickListener(this);

            TextView textViewTorrentName = torrentHeader.findViewById(R.id.textViewTorrentName);
            TextView textViewSize = torrentHeader.findViewById(R.id.textViewSize);
            TextView textViewSeeders = torrentHeader.findViewById(R.id.textViewSeeders);
            TextView textViewLeechers = torrentHeader.findViewById(R.id.textViewLeechers);
            TextView textViewAge = torrentHeader.findViewById(R.id.textViewAge);

            textViewTorrentName.setText(torrent.getStrName());
            textViewSize.setText(torrent.getStrSize());
            textViewSeeders.setText(torrent.getStrSeed());
            textViewLeechers.setText(torrent.getStrLeech());
            textViewAge.setText(torrent.getStrAge());
        }
    }

    private void slideViewIn(View torrentHeader, float yPos) {
        int animDuration = getResources().getInteger(R.integer.animDuration);
        // Moves from yPos down to the laid-out position; with yPos 300 the header, card and
        // progress bar start 300 px lower and rise to place together.
        TranslateAnimation slide = new TranslateAnimation(0, 0, yPos, 0);
        slide.setDuration(animDuration);

        torrentHeader.startAnimation(slide);
        cardView1.startAnimation(slide);
        progressBar1.startAnimation(slide);
    }

    /**
     * Reverse of slideViewIn: the card fades out while it and the header slide down to yPos, and
     * the back stack is popped only when the slide ends.
     */
    public void close() {
        int animDuration = getResources().getInteger(R.integer.animDuration);
        // true makes both animations in the set share one interpolator, so fade and slide stay in
        // step.
        AnimationSet animSet = new AnimationSet(true);
        AlphaAnimation opacity = new AlphaAnimation(1.0f, 0.0f);
        opacity.setDuration(animDuration);
        TranslateAnimation slide = new TranslateAnimation(0, 0, 0, yPos);
        slide.setDuration(animDuration);
        slide.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                // Exceptions from popping the back stack are swallowed, so the closing animation
                // never crashes the app.
                try {
                    if (getActivity() != null) {
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        fm.popBackStack();
                        getActivity().invalidateOptionsMenu();
                    }
                } catch (Exception e) {
                }
            }
        });
        animSet.addAnimation(opacity);
        animSet.addAnimation(slide);

        cardView1.startAnimation(animSet);
        torrentHeader.startAnimation(slide);
    }

    private void loadDetails(Bundle bundle) {
        setTorrentDetails(bundle);
        loadWebView(readingMode);
    }

    /**
     * In reading mode the card fades out and a new fetch starts; otherwise the page is loaded
     * straight from the details URL in the WebView.
     */
    private void loadWebView(boolean readingModeEnabled) {
        this.readingMode = readingModeEnabled;
        if (readingMode) {
            progressBar1.setVisibility(View.VISIBLE);

            AlphaAnimation opacity = new AlphaAnimation(1.0f, 0.0f);
            // Falls back to 500 ms when the fragment has no activity to read the resource from.
            opacity.setDuration(getActivity() != null ? getActivity().getResources().getInteger(R.integer.animDuration) : 500);
            opacity.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The alpha is set here because an AlphaAnimation does not keep its end value.
                    // Without this, the card would pop back into view until the fetch finishes. It
                    // is not set once reading mode was turned off, which shows the card again.
                    if (readingMode)
                        cardView1.setAlpha(0.0f);
                }
            });
            cardView1.startAnimation(opacity);
            // Only one fetch runs at a time; an unfinished one is cancelled so its result is
            // dropped in onPostExecute.
            if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
                task.cancel(true);
            }
            task = new getDetailsTask(this);
            task.execute(torrent.getStrDetailsUrl());
        } else {
            // A running reading-mode fetch is cancelled so its late result cannot replace the page.
            if (task != null)
                task.cancel(true);
            // Clearing first keeps the old reading-mode HTML from showing while the live page
            // loads.
            webView1.loadUrl("about:blank");
            cardView1.setAlpha(1.0f);
            progressBar1.setVisibility(View.GONE);
            webView1.loadUrl(torrent.getStrDetailsUrl());
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            mCallback = (ResultsFragment.CallingActivity) context;
        } catch (ClassCastException e) {
            // Rethrown with a message that names the host, so a host lacking the interface fails
            // on attach.
            throw new ClassCastException(context.toString() + " must implement CallingActivity");
        }
    }

    private String noDetails() {
        // The %s in the link is filled with the details URL, giving a fallback page whose link
        // opens the full site.
        String source = "<html><head><title></title></head><body><p>" + getString(R.string.nodetails) + "</p><p><a href=\"%s\">" + getString(R.string.linktext) + "</a></p></body></html>";

        return String.format(source, torrent.getStrDetailsUrl());
    }

    @Override
    public void onClick(View v) {
        mCallback.openTorrent(torrent);
    }

    /**
     * Static with a weak reference so the running fetch does not keep a destroyed fragment alive.
     */
    private static class getDetailsTask extends AsyncTask<String, Void, String> {
        final WeakReference<DetailsFragment> detailsFragmentWeakReference;
        final Site search;

        getDetailsTask(DetailsFragment context) {
            detailsFragmentWeakReference = new WeakReference<>(context);
            // The Site is resolved on the UI thread from the provider name read in onCreateView;
            // it may be null.
            search = Site.getInstance(context.site, context.getActivity());
        }

        @Override
        protected String doInBackground(String... uri) {
            // Without a Site the result stays empty, which onPostExecute turns into the fallback
            // page.
            String details = "";

            if (search != null) {
                details = search.getDetails(uri[0]);
            }
            return details;
        }

        @Override
        protected void onPostExecute(String details) {
            final DetailsFragment detailsFragment = detailsFragmentWeakReference.get();

            // The result is dropped if the fragment is gone, detached, or the task was cancelled
            // by a later toggle.
            if (detailsFragment != null && !isCancelled() && detailsFragment.isAdded()) {
                if (details.equals("")) {
                    details = detailsFragment.noDetails();
                }
                detailsFragment.webView1.loadUrl("about:blank");
                // The site domain is the base URL, so relative links and images in the fetched
                // HTML resolve against the site.
                detailsFragment.webView1.loadDataWithBaseURL(search.getDomain(), details, "text/html", "UTF-8", null);
                AlphaAnimation opacity = new AlphaAnimation(0.0f, 1.0f);
                opacity.setDuration(detailsFragment.getActivity() == null ? 500 : detailsFragment.getActivity().getResources().getInteger(R.integer.animDuration));
                opacity.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // loadWebView left the card's alpha at 0; restoring it to 1 here lets the
                        // fade-in control visibility instead of staying invisible.
                        detailsFragment.cardView1.setAlpha(1.0f);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                });
                detailsFragment.cardView1.startAnimation(opacity);
                // The spinner shown in loadWebView is hidden once the content is in place.
                detailsFragment.progressBar1.setVisibility(View.GONE);
            }
        }
    }
}
