/*
 * Binds Torrent objects to list rows and tracks one highlighted row and the site's total result
 * count. ResultsFragment fills it through addAll, clears it for new searches and sets the
 * selection. Row taps go through the static FragmentCallback, which ResultsFragment assigns in
 * onAttach.
 */
package com.pelravia.torrentsearch;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

class TorrentArrayAdapter extends RecyclerView.Adapter<TorrentArrayAdapter.ViewHolder>{

	/**
	 * The list passed to the constructor is kept as is, not copied, so ResultsFragment's saved and
	 * restored list is the adapter's list.
	 */
	final ArrayList<Torrent> torrents;
	/**
	 * Position of the highlighted row, or -1 for none.
	 */
	private int selection = -1;
	private final Context context;
	/**
	 * Total results the site reports, which can be more than the rows loaded; ResultsFragment
	 * compares the two to decide whether to page.
	 */
	private int totalResults;

	interface FragmentCallback{
		 void onItemPress(int position);
		 void onItemLongPress(int position);
		 }

	 /**
	  * Static, so every adapter and ViewHolder sends taps to the last fragment set here.
	  */
	 static FragmentCallback mCallback;

	static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
		final TextView textViewTorrentName;
		final TextView textViewSize;
		final TextView textViewSeeders;
		final TextView textViewLeechers;
		final TextView textViewAge;
		final LinearLayout linearLayout;

		ViewHolder(View view) {
			super(view);
			textViewTorrentName =  view.findViewById(R.id.textViewTorrentName);
			textViewSize = view.findViewById(R.id.textViewSize);
			textViewSeeders =  view.findViewById(R.id.textViewSeeders);
			textViewLeechers =  view.findViewById(R.id.textViewLeechers);
			textViewAge = view.findViewById(R.id.textViewAge);
			linearLayout = view.findViewById(R.id.linearLayout);

			view.setOnClickListener(this);
			view.setOnLongClickListener(this);

		}

		@Override
		public void onClick(View v) {
			// Sends the adapter position of this row, not its Torrent, so the fragment looks the
			// item up again.
			mCallback.onItemPress(getPosition());
		}

		@Override
		public boolean onLongClick(View v) {
			mCallback.onItemLongPress(getPosition());
			// Returning true consumes the long press, so no click follows it.
			return true;

		}
	}
	
	TorrentArrayAdapter(Context context, ArrayList<Torrent> objects) {
		this.context = context;
		torrents = objects;
	}

	TorrentArrayAdapter(Context context)
	{
		this.context = context;
		torrents = new ArrayList<>();
	}

	int getTotalResults()
	{
		return totalResults;
	}

	void setTotalResults(int totalResults)
	{
		this.totalResults = totalResults;
	}

	Torrent getItem(int position)
	{
		return torrents.get(position);
	}

	/**
	 * Resets the selection too, since an old index would highlight the wrong row in a new list;
	 * the view is not notified here.
	 */
	void clear(){
		selection = -1;
		if (torrents != null)
			torrents.clear();
	}
	
	void addAll(ArrayList<Torrent> newtorrents)
	{
		torrents.addAll(newtorrents);
		// Redraws all rows, so the appended results and any selection change show at once.
		notifyDataSetChanged();
	}
	
	int getSelection()
	{
		return selection;
	}
	
	void setSelection(int selection)
	{
		Log.d("TorrentArrayAdapter", "Selection = " + selection);
		this.selection = selection;
		notifyDataSetChanged();
	}



	@Override
	public int getItemCount() {
		return torrents.size();
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {

		final String name = torrents.get(position).getStrName();
		final String seeders = torrents.get(position).getStrSeed();
		final String leechers = torrents.get(position).getStrLeech();
		final String size = torrents.get(position).getStrSize();
		final String age = torrents.get(position).getStrAge();

		holder.textViewTorrentName.setText(name);
		holder.textViewSize.setText(size);
		holder.textViewSeeders.setText(seeders);
		holder.textViewLeechers.setText(leechers);
		holder.textViewAge.setText(age);

		// Views are recycled, so both branches set the activated state and background to undo
		// whatever the previous row left.
		if (position == selection)
		{
			holder.linearLayout.setActivated(true);
			int[] attribute = new int[] { android.R.attr.activatedBackgroundIndicator };
			// Resolves the theme attribute to a drawable id; 0 if the theme does not define it.
			TypedArray array = context.obtainStyledAttributes(attribute);
			int id = array.getResourceId(0, 0);
			array.recycle();
			holder.linearLayout.setBackgroundResource(id);
		}
		else
		{
			holder.linearLayout.setActivated(false);
			int[] attribute = new int[] { android.R.attr.selectableItemBackground };
			TypedArray array = context.obtainStyledAttributes(attribute);
			int id = array.getResourceId(0, 0);
			array.recycle();
			holder.linearLayout.setBackgroundResource(id);
		}
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.torrent_item, parent, false);
		return new ViewHolder(view);

	}


}
