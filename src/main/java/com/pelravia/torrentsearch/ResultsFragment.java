/*
 * Shows search results for one torrent site in a list and loads them page by page. search() or
 * onSortClick() starts a TorrentSearchTask, which runs the site query off the main thread;
 * onPostExecute then passes the Site back to searchComplete() or searchFailed(). Scrolling near
 * the end starts the next page. The loading flag, page and searchTerms are shared by these paths,
 * so only one fetch is meant to run at a time. Taps on rows come in through
 * TorrentArrayAdapter.FragmentCallback and go out to the host activity through CallingActivity.
 */
package com.pelravia.torrentsearch;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelravia.torrentsearch.settings.Settings;
import com.pelravia.torrentsearch.sites.Site;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class ResultsFragment extends Fragment implements TorrentArrayAdapter.FragmentCallback {

    /**
     * Owns the result list; it is created in onCreate, so every method that uses it needs onCreate
     * to have run first.
     */
    TorrentArrayAdapter torrentArrayAdapter;
    /**
     * True while a fetch is in flight; scroll paging and sort() check it, and
     * TorrentSearchTask.onPostExecute resets it.
     */
    private boolean loading = false;
    /**
     * Site name used for the last search; onResume compares it with the current setting to detect
     * a provider change.
     */
    private String site;
    private Settings settings;
    private TextView textViewResults;
    private ProgressBar progressBar1;
    private ProgressBar progressBarLoadingMore;
    private String searchTerms = "";
    /**
     * Next page to request, starting at 1; each TorrentSearchTask copies it when built, and
     * searchComplete advances it only on success.
     */
    private int page;
    private boolean twoPane;
    private LinearLayoutManager mLayoutManager;
    /**
     * Holds only the task started by search(), so onSaveInstanceState can cancel only that first
     * fetch, not a scroll or sort fetch.
     */
    private TorrentSearchTask torrentSearchTask;

    CallingActivity mCallback;

    /**
     * Implemented by the host activity; onAttach casts the context to it and throws if the cast
     * fails.
     */
    interface CallingActivity {
        void onResultSelected(Torrent torrent, int position, float y);
        void onResultLongSelected(Torrent torrent, int position, float y);
        void setQuery(CharSequence query);
        void openTorrent(Torrent torrent);
        void showError(String message);
        Context getContext();
    }

    public ResultsFragment() {
        // Required empty public constructor
    }

    public void setTwoPane(boolean twoPane)
    {
        this.twoPane = twoPane;
        // In single-pane mode no row stays highlighted, so the selection is reset to -1 (none).
        if (!twoPane)
            setSelection(-1);
    }

    private int getCount()
    {
        return torrentArrayAdapter.getItemCount();
    }

    private int getTotalResults()
    {
        return torrentArrayAdapter.getTotalResults();
    }

    public void setSelection(int position)
    {
        // Exceptions are swallowed, so calling this before onCreate has built the adapter does
        // nothing.
        try
        {
            torrentArrayAdapter.setSelection(position);
        } catch (Exception e){}
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A retained instance skips onCreate on configuration changes, so the bundle branch below
        // runs only when the fragment is rebuilt from saved state.
        setRetainInstance(true);

        if (savedInstanceState != null)
        {
            searchTerms = savedInstanceState.getString("searchTerms");
            twoPane = savedInstanceState.getBoolean("twopane");
            page = savedInstanceState.getInt("page");
            ArrayList<Torrent> torrentList = savedInstanceState.getParcelableArrayList("torrents");
            // torrents are only saved when there were search terms
            torrentArrayAdapter = new TorrentArrayAdapter(getActivity(), torrentList != null ? torrentList : new ArrayList<Torrent>());
            torrentArrayAdapter.setTotalResults(savedInstanceState.getInt("totalResults"));
            site = savedInstanceState.getString("site");
        }
        else
        {
            torrentArrayAdapter = new TorrentArrayAdapter(getActivity());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("searchTerms", searchTerms);
        outState.putBoolean("twopane", twoPane);
        outState.putInt("page", page);
        // An empty search has no results worth saving, so the list, site, counts and the
        // initialSearch flag are stored only after a real search.
        if (!searchTerms.equals(""))
        {
            outState.putParcelableArrayList("torrents", torrentArrayAdapter.torrents);
            outState.putString("site", site);
            if (textViewResults != null)
                outState.putString("results", textViewResults.getText().toString());
            outState.putInt("totalResults", torrentArrayAdapter.getTotalResults());
            boolean initialSearch = false;
            if (torrentSearchTask != null)
            {
                if (torrentSearchTask.getStatus() == AsyncTask.Status.RUNNING)
                {
                    // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the flag
                    // records that the first search must be run again after restore.
                    torrentSearchTask.cancel(false);
                    initialSearch = true;
                }
            }
            outState.putBoolean("initialSearch", initialSearch);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_results, container, false);

        progressBar1 = rootView.findViewById(R.id.progressBar1);

        textViewResults = rootView.findViewById(R.id.textViewResults);

        progressBarLoadingMore = rootView.findViewById(R.id.progressBarLoadingMore);

        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView1);

        if (getActivity() != null) {
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(),DividerItemDecoration.VERTICAL);
            recyclerView.addItemDecoration(dividerItemDecoration);
        }

        recyclerView.setHasFixedSize(false);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setOnScrollListener(new recyclerOnScrollListener());

        recyclerView.setAdapter(torrentArrayAdapter);

        if (savedInstanceState != null)
            textViewResults.setText(savedInstanceState.getString("results"));
        // A first search that saving cancelled shows its spinner again, so onResume reruns it.
        if (savedInstanceState != null && savedInstanceState.getBoolean("initialSearch"))
            progressBar1.setVisibility(View.VISIBLE);

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // On a fresh instance site is still null, so this is true and search() runs; search()
        // ignores empty terms, so only the clear has an effect then.
        boolean currentSiteChanged = !settings.getSearchProvider().equals(site);
        site = settings.getSearchProvider();
        // A visible main spinner means a first search was cut off by saving state, so it is
        // started again.
        if (currentSiteChanged || progressBar1.getVisibility() == View.VISIBLE)
        {
            if (torrentArrayAdapter != null)
                torrentArrayAdapter.clear();
            search(searchTerms);
        }

        // Puts the current terms back into the activity's search box.
        if (mCallback != null)
            mCallback.setQuery(searchTerms);

    }

    private class recyclerOnScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState)
        {
            try {
                int lastVisibleItemPosition = mLayoutManager.findLastVisibleItemPosition();

                // Fetches the next page when the last visible row is within 20 of the end and more
                // results exist; for example, with 50 rows loaded, 200 total and row 30 visible,
                // 30 >= 30 and 50 < 200, so page 2 is requested.
                if ((lastVisibleItemPosition >= mLayoutManager.getItemCount() - 20) && mLayoutManager.getItemCount() < torrentArrayAdapter.getTotalResults()) {
                    if (!loading) {
                        progressBarLoadingMore.setVisibility(View.VISIBLE);
                        loading = true;
                        // This task is not stored in torrentSearchTask and uses the page value
                        // that searchComplete last advanced.
                        new TorrentSearchTask(site, ResultsFragment.this).execute(searchTerms);
                    }
                }
            } catch (Exception ignored){}
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        settings = new Settings(context);

        try {
            // The host activity receives result events
            mCallback = (CallingActivity) context;
            // The adapter's callback is static, so it always points at the most recently attached
            // fragment.
            TorrentArrayAdapter.mCallback = this;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString() + " must implement CallingActivity");
        }

    }

    public void search(String terms)
    {
        // Empty terms are ignored and leave the current list and page untouched.
        if (!terms.equals(""))
        {
            searchTerms = terms;
            textViewResults.setText("");
            page = 1;
            // Set as in onSortClick, so sorting and scroll paging wait until this fetch returns.
            loading = true;
            torrentArrayAdapter.clear();
            progressBar1.setVisibility(View.VISIBLE);
            torrentSearchTask = new TorrentSearchTask(site, this);
            torrentSearchTask.execute(terms);
        }

    }

    private static class TorrentSearchTask extends AsyncTask<String,Void,Site>
    {

        final WeakReference<ResultsFragment> resultsFragmentWeakReference;
        final Site search;
        private final int page;
        private Exception exception;
        final String siteName;

        TorrentSearchTask(String name, ResultsFragment resultsFragment)
        {
            this(name, resultsFragment, -1);
        }

        /**
         * A sort of -1 keeps the column from the last search; any other value replaces it. The
         * column and order are then saved, so later page fetches and searches keep the same sort.
         */
        TorrentSearchTask(String name, ResultsFragment resultsFragment, int sort)
        {
            search = Site.getInstance(name, resultsFragment.getActivity());
            search.setSortColumn(resultsFragment.settings.getLastSearch(), true);
            search.setSortOrder(resultsFragment.settings.getLastSearchOrder());
            siteName = search.getName();
            if (sort > -1)
                search.setSortColumn(sort, false);
            resultsFragment.settings.setLastSearch(search.getSortColumn());
            resultsFragment.settings.setLastSearchOrder(search.getSortOrder());

            resultsFragmentWeakReference = new WeakReference<>(resultsFragment);
            // The page is copied now, so later changes to the fragment's page do not affect this
            // fetch.
            page = resultsFragment.page;
        }


        @Override
        protected Site doInBackground(String... search_terms) {

            try {
                // Runs on a background thread; any failure is kept in exception and reported in
                // onPostExecute on the main thread.
                search.Search(search_terms[0], page);
            }
            catch (Exception e) {
                exception = e;
                return null;
            }
            return search;
        }

        @Override
        protected void onPostExecute(Site search) {
            // The fragment may have been collected while the fetch ran; in that case the result is
            // dropped.
            ResultsFragment resultsFragment = resultsFragmentWeakReference.get();

            if (resultsFragment != null) {
                resultsFragment.loading = false;

                // Timeouts get a fixed message; other failures pass their own message, which
                // searchFailed drops when it is null.
                if (exception instanceof SocketTimeoutException)
                    resultsFragment.searchFailed("Search timed out");
                else if (exception != null)
                    resultsFragment.searchFailed(exception.getMessage());
                else
                    resultsFragment.searchComplete(search);
            }
        }
    }

    private void searchFailed(String message)
    {
        // A failure without a message shows nothing; errors from the callback are ignored.
        if (message != null)
        {
            try {
                mCallback.showError(message);
            } catch (Exception ignored) {}
        }
    }

    private void searchComplete(Site search)
    {
        progressBar1.setVisibility(View.GONE);
        progressBarLoadingMore.setVisibility(View.GONE);

        // Results are added only while the fragment has an activity; otherwise page and totals
        // stay as they were.
        if (search != null && search.getTorrents() != null && getActivity() != null)
        {
            torrentArrayAdapter.addAll(search.getTorrents());
            page++;
            torrentArrayAdapter.setTotalResults(search.getTotalResults());
            setTextViewResults(search.proxy);

        }
    }

    private void setTextViewResults(boolean proxy)
    {
        String text;
        // With 50 of 200 loaded this gives "1-50 of 200 results"; once all 200 are loaded it gives
        // "200 results".
        if (getCount() < getTotalResults())
            text = "1-" + getCount() + " of " + getTotalResults() + " results";
        else
            text = getTotalResults() + " results";
        if (proxy)
            text = "*" + text + "*";
        textViewResults.setText(text);
    }

    public void sort(MainActivity activity)
    {
        // The sort dialog is refused while a fetch runs, so the list cannot be cleared under a
        // task that will append to it.
        if (!loading)
        {
            SortDialog sortDialog = new SortDialog();
            sortDialog.show(activity.getSupportFragmentManager(), "SortDialog");
        }
        else
            Toast.makeText(activity, "Please wait for current search to finish...", Toast.LENGTH_SHORT).show();
    }


    public void onSortClick(int column)
    {
        // Sets loading before clearing and restarting at page 1, so scrolling cannot add a page
        // until the sorted results arrive.
        loading = true;
        torrentArrayAdapter.clear();
        torrentArrayAdapter.notifyDataSetChanged();
        page = 1;
        progressBar1.setVisibility(View.VISIBLE);
        progressBarLoadingMore.setVisibility(View.GONE);
        textViewResults.setText("");

        new TorrentSearchTask(site, ResultsFragment.this, column).execute(searchTerms);
    }




    @Override
    public void onItemPress(int position) {

        try {
            // Ignores a position past the list, e.g. a tap on a row removed by a clear before the
            // event arrived.
            if (position < torrentArrayAdapter.getItemCount()) {
                // Shows the tap hint only when settings.firstRun reports true for this key.
                if (settings.firstRun("onItemClick"))
                    Toast.makeText(getActivity(), getString(R.string.taptodownload), Toast.LENGTH_SHORT).show();
                View view = mLayoutManager.findViewByPosition(position);
                // The row's vertical offset is passed on so the activity can place its UI near it;
                // rows not on screen give 0.
                float y = view != null ? view.getY() : 0;
                mCallback.onResultSelected(torrentArrayAdapter.getItem(position), position, y);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemLongPress(int position) {
        try
        {
            View view = mLayoutManager.findViewByPosition(position);
            float y = view != null ? view.getY() : 0;
            mCallback.onResultLongSelected(torrentArrayAdapter.getItem(position), position, y);
        }
        catch (Exception ignored){}
    }

    public void makeSelectedItemVisible() {
        View view = mLayoutManager.findViewByPosition(torrentArrayAdapter.getSelection());
        // Scrolls only when the selected row is not laid out or not shown, so a visible row does
        // not make the list jump.
        if (view == null || !view.isShown())
            mLayoutManager.scrollToPosition(torrentArrayAdapter.getSelection());
    }

}
