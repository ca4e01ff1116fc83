/*
 * Hosts the search screen, swapping a welcome or error card, a results list and a details view
 * between fragment_container and, on wide layouts, a separate details_container. Search intents
 * arrive through onCreate or onNewIntent and build a fresh ResultsFragment, which reports taps
 * back through the CallingActivity callbacks. Those taps either open a details view or hand the
 * torrent's link to another app. The fields query, selection and detailsVisible carry this state
 * across recreation through onSaveInstanceState and onCreate.
 */
package com.pelravia.torrentsearch;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.pelravia.torrentsearch.settings.Settings;
import com.pelravia.torrentsearch.settings.SettingsActivity;

public class MainActivity extends AppCompatActivity implements ResultsFragment.CallingActivity, SortDialog.SortDialogListener {

	private String query;

	private SearchView searchView;
	/**
	 * True when the inflated layout contains details_container, meaning list and details are shown
	 * side by side.
	 */
	private boolean twoPane;
	private Settings settings;
	/**
	 * Result position whose details are showing, or -1 for none; onResultSelected compares against
	 * it so a second tap on the same row opens the torrent.
	 */
	private int selection = -1;
	/**
	 * In two-pane mode this turns true only when the expand animation ends; in single-pane mode it
	 * is set as soon as the details fragment is committed.
	 */
	private boolean detailsVisible;
	/**
	 * Makes onPrepareOptionsMenu expand the search field only once per activity instance.
	 */
	private boolean searchhandled = false;
	private MenuItem searchMenuItem;
	private DetailsFragment detailsFragment;
	/**
	 * Set after recreation so the first tap shows details even when its position equals the
	 * restored selection.
	 */
	private boolean restored;

	private ResultsFragment resultsFragment;


	@Override
	protected void onCreate(Bundle savedInstanceState){		 
		// The theme is applied before super.onCreate so the views inflated afterwards use it.
		Utils.onActivityCreateSetTheme(this);
		super.onCreate(savedInstanceState);

		settings = new Settings(this);
		boolean addCard = true;

		setContentView(R.layout.activity_main);

		View detailsContainer = findViewById(R.id.details_container);
		twoPane = detailsContainer != null;

		if(savedInstanceState != null) {
			//retrieving saved fragments and data
			restored = true;
			// The fragment manager restores the fragments itself, so no new card is added and the
			// references are looked up again by their tags.
			addCard = false;
			resultsFragment = (ResultsFragment) getSupportFragmentManager().findFragmentByTag("RESULTS");
			detailsFragment = (DetailsFragment) getSupportFragmentManager().findFragmentByTag("DETAILS");
			CardFragment cardFragment = (CardFragment) getSupportFragmentManager().findFragmentByTag("CARD");
			if( cardFragment != null)
				cardFragment.setCardText(getString(R.string.welcome));

			query = savedInstanceState.getString("query");
			setTitle(savedInstanceState.getString("title"));
			selection = savedInstanceState.getInt("selection");
			detailsVisible = savedInstanceState.getBoolean("detailsvisible");
			// The rebuilt layout starts with the details pane collapsed, so it is opened again.
			if (detailsVisible && twoPane)
				((LinearLayout.LayoutParams) detailsContainer.getLayoutParams()).weight = 1.0f;
		}

		if(addCard){
			CardFragment cardFragment = new CardFragment();
			cardFragment.setCardText(getString(R.string.welcome));

			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.fragment_container, cardFragment, "CARD");
			fragmentTransaction.commit();
		}


		// Only a fresh start handles the launch intent; after recreation the restored fragments
		// already hold the results.
		if(savedInstanceState == null) {
			Intent intent = getIntent();
			handleIntent(intent);
		}
	}	

	@Override
	protected void onResume(){
		super.onResume();
		//test of theme change
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if(prefs.getBoolean("themechanged", false)){
			// The flag is cleared before switching theme so later resumes do not switch again.
			prefs.edit().putBoolean("themechanged", false).apply();
			Utils.changeToTheme(this);
		}
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		// Each key written here is read back in onCreate.
		outState.putString("query", query);
		outState.putString("title", getTitle().toString());
		outState.putBoolean("detailsvisible", detailsVisible);
		outState.putInt("selection", selection);
	}


	@Override
	public void onBackPressed() {
		// With two panes, back collapses the details pane instead of leaving; in single-pane mode
		// the details fragment closes itself and the selection is reset.
		if(detailsVisible && twoPane) {
			removeDetailsFragment();
			selection = -1;
		}
		else if(detailsVisible) {
			detailsFragment.close();
			selection = -1;
			detailsVisible = false;
		}
		else
			super.onBackPressed();
	}

	/**
	 * In two-pane mode this collapses the pane and clears the list highlight; otherwise, including
	 * when no details fragment exists, it pops the back stack.
	 */
	private void removeDetailsFragment() {
		if(detailsFragment != null && twoPane) {
			resultsFragment.setSelection(-1);
			setDetailsPaneVisible(false);
			supportInvalidateOptionsMenu();
		}
		else
			getSupportFragmentManager().popBackStack();
	}


	@Override
	protected void onNewIntent (Intent intent){
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	@Override
	public void setQuery(CharSequence query){
		// The stored query is later put back into the search field when it expands.
		super.setTitle(query);
		this.query = query.toString();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

		searchMenuItem = menu.findItem(R.id.search);
		MenuItem sortItem = menu.findItem(R.id.action_sort);

		searchView = (SearchView) searchMenuItem.getActionView();
		
		// Binding this activity's searchable configuration makes a submitted query or picked
		// suggestion come back here as an ACTION_SEARCH intent.
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

		searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {

			@Override
			public boolean onSuggestionSelect(int position) {
				searchView.setIconified(true);
				searchView.clearFocus();
				searchMenuItem.collapseActionView();
				// Returning false keeps the SearchView's default handling, which launches the
				// suggestion's intent after the field collapses.
				return false;
			}

			@Override
			public boolean onSuggestionClick(int position) {
				searchView.setIconified(true);
				searchView.clearFocus();
				searchMenuItem.collapseActionView();
				return false;
			}
		});

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
					searchView.setIconified(true);
					searchView.clearFocus();
					searchMenuItem.collapseActionView();
					// Returning false lets the SearchView send the search intent itself.
					return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}

		});

		searchView.setOnQueryTextFocusChangeListener((arg0, hasFocus) -> {
			// Leaving the field without submitting collapses it back to the icon.
			if(!hasFocus){
				searchView.setIconified(true);
				searchView.clearFocus();		
				searchMenuItem.collapseActionView();
				
			}});


		searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener(){

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				searchView.onActionViewExpanded();
				// The last query is filled in without being submitted.
				searchView.setQuery(query, false);
				return true;
			}


		});

		try{

			ActionBar ab = getSupportActionBar();
			if(detailsFragment != null && detailsFragment.isVisible() ){
				if(ab != null)
					ab.setDisplayHomeAsUpEnabled(true);
			}
			else if(ab != null)
				ab.setDisplayHomeAsUpEnabled(false);

			// When no search has run yet, resultsFragment is null, so this throws; the catch below
			// then skips the rest, and the sort item is not made visible.
			if(resultsFragment.isVisible())
				sortItem.setVisible(true);

			// With the pane collapsed, the up arrow is hidden even if the details fragment is
			// still attached.
			if (twoPane && !detailsVisible && (ab != null))
				ab.setDisplayHomeAsUpEnabled(false);
		}catch (Exception ignored){}
		return true;	
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		// A launch intent whose "start" extra equals ACTION_SEARCH opens the search field instead
		// of running a search.
		String start = getIntent().getStringExtra("start");

        if (start != null && start.equals(Intent.ACTION_SEARCH) && !searchhandled) {
            searchMenuItem.expandActionView();
            searchhandled = true;
        }
        return true;
    }
	
	private void openSettings(boolean switchToProvider) {
		Intent intent = new Intent(this, SettingsActivity.class);
		// The flag travels to SettingsActivity as an extra; the provider menu item passes true,
		// plain settings false.
		intent.putExtra("switch_search_provider", switchToProvider);
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) 
		{
			case R.id.action_settings:
				openSettings(false);
				return true;
			case R.id.action_provider:
				openSettings(true);
				return true;
			case R.id.action_sort:
				resultsFragment.sort(this);
				return true;
			case android.R.id.home:
				// Home acts only while details are shown, and goes through the same path as the
				// back key.
				if (detailsFragment != null && detailsFragment.isVisible())
					onBackPressed();
				return true;

			default:
				return false;
		}
	}

	private void handleIntent(Intent intent) {

		String start = intent.getStringExtra("start");
		// Intents carrying a "start" extra are not searched here; onPrepareOptionsMenu handles
		// them.
		if(start == null){
			if (Intent.ACTION_SEARCH.equals(intent.getAction()))
				{
				query = intent.getStringExtra(SearchManager.QUERY);

				// Every search gets a new results fragment, and an open details pane is collapsed
				// first.
				resultsFragment = new ResultsFragment();
				resultsFragment.setTwoPane(twoPane);
				if (detailsVisible)
					setDetailsPaneVisible(false);

				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction(); 
				fragmentTransaction.replace(R.id.fragment_container, resultsFragment, "RESULTS");
				// While the welcome card is shown it is replaced without a back-stack entry, so
				// back then leaves the activity; earlier results or an error card are kept on the
				// back stack.
				if(getSupportFragmentManager().findFragmentByTag("CARD") == null)
					fragmentTransaction.addToBackStack(null).commit();
				else
					fragmentTransaction.commitAllowingStateLoss();

				// The callback is set after commit, which runs asynchronously, so the fragment is
				// not yet attached at this point.
				resultsFragment.mCallback = this;
				supportInvalidateOptionsMenu();
				try{
					if(resultsFragment.torrentArrayAdapter!= null)
						resultsFragment.torrentArrayAdapter.clear();
				}catch(Exception ignored){}
				SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
						SuggestionProvider.AUTHORITY, SuggestionProvider.MODE);
				suggestions.saveRecentQuery(query, null);

				// Empty queries are still saved as suggestions above but start no search.
				if(!TextUtils.isEmpty(query))
					try{
						resultsFragment.search(query);
					}catch(Exception ignored){}
			}

		}
	}

	/**
	 * Shows or hides the details pane with an expand animation.
	 * When showing, the results list scrolls the selected item into view once the animation ends.
	 * @param show true to show the details pane, false to hide it
	 */
	private void setDetailsPaneVisible(boolean show){

		// Stays null when the requested state already holds, so no animation runs.
		Animation ani = null;

		View detailsContainer = findViewById(R.id.details_container);

		if(show && !detailsVisible){
			ani = new ExpandAnimation(0.0f,1.0f, detailsContainer);
			ani.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					resultsFragment.makeSelectedItemVisible();
					detailsVisible = true;
					supportInvalidateOptionsMenu();
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});

		}
		else if(!show && detailsVisible){
			ani = new ExpandAnimation(1.0f,0.0f,detailsContainer);
			// Hiding clears the flag immediately, whereas showing waits for the animation to
			// finish.
			detailsVisible = false;
			supportInvalidateOptionsMenu();
		}
		// In single-pane layouts the container is null and nothing is animated.
		if(ani != null && detailsContainer != null){
			ani.setDuration(getResources().getInteger(R.integer.animDuration));
			try{
				detailsContainer.startAnimation(ani);
			}catch(Exception ignored){}

		}

	}

	@Override
	public void onResultSelected(Torrent torrent, int selectedPos, float yPos) {
		// With single-click download off, a first tap on row 3 (selection -1) shows details and a
		// second tap on row 3 opens the torrent; with it on, a tap always opens the torrent.
		if(!new Settings(this).getSingleClickDownload() && (selection != selectedPos || restored))
			showDetails(torrent, selectedPos, yPos);
		else
			openTorrent(torrent);
		
		selection = selectedPos;
		restored  = false;
	}

	@Override
	public void onResultLongSelected(Torrent torrent, int selectedPos, float yPos) {
		// A long press does the opposite of what a single tap does under the same setting.
		if(new Settings(this).getSingleClickDownload())
			showDetails(torrent, selectedPos, yPos);
		else
			openTorrent(torrent);
	}


	private void showDetails(Torrent torrent, int selection, float yPos){
			Bundle bundle = new Bundle();
			bundle.putString("url", torrent.getStrDetailsUrl());
			bundle.putBoolean("twoPane", twoPane);
			bundle.putString("torrentName", torrent.getStrName());
			bundle.putString("torrentSize", torrent.getStrSize());
			bundle.putString("torrentSeeders", torrent.getStrSeed());
			bundle.putString("torrentLeechers", torrent.getStrLeech());
			bundle.putString("torrentAge", torrent.getStrAge());
			bundle.putString("torrentUrl", torrent.getTorrentUrl());
			bundle.putString("magnetUrl", torrent.getMagnetUrl());
			bundle.putFloat("yPos", yPos);
			
			// Any attached details fragment is detached before a new one is created for this
			// torrent.
			if(detailsFragment != null && detailsFragment.isAdded())
				getSupportFragmentManager().beginTransaction().detach(detailsFragment).commit();
			
			detailsFragment = new DetailsFragment();
			detailsFragment.setArguments(bundle);

			// Two-pane mode places details beside the list, expands the pane and highlights the
			// row; single-pane mode replaces the list. Both add a back-stack entry.
			if(twoPane){
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.details_container, detailsFragment, "DETAILS");
				fragmentTransaction.addToBackStack(null).commit();
				setDetailsPaneVisible(true);
				resultsFragment.setSelection(selection);
			}
			else{
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.fragment_container, detailsFragment, "DETAILS");
				fragmentTransaction.addToBackStack(null).commit();
				detailsVisible = true;
			}
	}

	@Override
	public void onSortClick(DialogFragment dialog, int option) {
		resultsFragment.onSortClick(option);
	}

	@Override
	public void openTorrent(Torrent torrent) {
		// The preference picks which link to try first, and the other becomes the fallback.
		// Example: torrent files preferred, with both links present, the .torrent URL opens first
		// and a failure offers "Try Magnet".
		if (settings.useTorrentFiles()) {
			if (TextUtils.isEmpty(torrent.getTorrentUrl())) {
				// The label names the fallback link's kind; here the fallback torrent URL is
				// empty, so no retry button will appear.
				Toast.makeText(this, "No torrent file available, trying magnet link", Toast.LENGTH_LONG).show();
				openTorrent(torrent.getMagnetUrl(), torrent.getTorrentUrl(), "Torrent");
			}
			else {
				openTorrent(torrent.getTorrentUrl(), torrent.getMagnetUrl(), "Magnet");
			}
		}
		else {
			if (TextUtils.isEmpty(torrent.getMagnetUrl())) {
				Toast.makeText(this, "No magnet link available, trying torrent file", Toast.LENGTH_LONG).show();
				openTorrent(torrent.getTorrentUrl(), torrent.getMagnetUrl(), "Magnet");
			}
			else {
				openTorrent(torrent.getMagnetUrl(), torrent.getTorrentUrl(), "Torrent");
			}
		}
	}

	private void openTorrent(String url1, String url2, String link2Label){
		// url1 goes to any app that handles ACTION_VIEW; if none does, a dialog offers url2 when
		// it is non-empty.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url1));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.noactivity));
			if (!TextUtils.isEmpty(url2)) {
				// The retry passes an empty fallback, so a second failure shows only an OK button.
				builder.setPositiveButton("Try " + link2Label, (arg0, arg1) -> openTorrent(url2,"",""));
				builder.setNegativeButton(getString(android.R.string.ok), null);
			} else
				builder.setPositiveButton(getString(android.R.string.ok), null);
			builder.show();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//LG devices: consume the menu key press so its release opens the options menu
		if ((keyCode == KeyEvent.KEYCODE_MENU) && "LGE".equalsIgnoreCase(Build.BRAND))
			return true;
		else
			return super.onKeyDown(keyCode, event);
	}
	

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		//LG devices: open the options menu manually
		if ((keyCode == KeyEvent.KEYCODE_MENU) && "LGE".equalsIgnoreCase(Build.BRAND)) {
			openOptionsMenu();
			return true;
		}
		else
			return super.onKeyUp(keyCode, event);
	}

	@Override
	public void showError(String error) {
		// Errors replace the main content with a card on the back stack, so back returns to the
		// previous screen.
		CardFragment cardFragment = new CardFragment();
		cardFragment.setCardText(error);

		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.fragment_container, cardFragment, "CARD");

		fragmentTransaction.addToBackStack(null).commit();

	}

	@Override
	public Context getContext() {
		// The activity itself serves as the Context that ResultsFragment asks for.
		return this;
	}

}
