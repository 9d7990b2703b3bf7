/*
 * Supplies prefix-matched suggestions from a fixed list of strings for an auto-complete field. The
 * constructor keeps the live list mData, which is also the ArrayAdapter's backing list, plus a
 * shallow snapshot in mDataAll. The filter always matches against the snapshot and publishes by
 * clearing and refilling the live list through ArrayAdapter's clear and add. As a result, getCount
 * and getItem follow the latest non-empty result.
 */
package com.evveren.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.evveren.R;

import java.util.ArrayList;

public class AutoCompleteAdapter  extends ArrayAdapter<String> implements Filterable{

	private ArrayList<String> mData;
	private ArrayList<String>  mDataAll;
	private ArrayList<String> mSuggestionsList;

	public AutoCompleteAdapter(Context context, int textViewResourceId, ArrayList<String> data) {
		super(context, R.layout.spinner_parent_text,data);
		mData = data;
		// The snapshot is taken before any filtering, so later clear and add calls on mData never
		// shrink the pool that suggestions are drawn from.
		mDataAll = (ArrayList<String>) data.clone();
		mSuggestionsList = new ArrayList<String>();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public String getItem(int index) {
		return mData.get(index);
	}

	@Override
	public Filter getFilter() {
		Filter myFilter = new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				FilterResults filterResults = new FilterResults();
				if(constraint != null) {
					// Each pass fills a list of its own, so a later pass never changes results
					// still being published.
					mSuggestionsList = new ArrayList<String>();

					for (String code : mDataAll) {
						// Matching is a case-insensitive prefix test. With the constraint "ab",
						// "Abc" matches and "cab" does not. A null constraint skips this block and
						// returns empty results with count 0.
						if(code.toLowerCase().startsWith(constraint.toString().toLowerCase()))
							mSuggestionsList.add(code);
					}

					// Now assign the values and count to the FilterResults object
					filterResults.values = mSuggestionsList;
					filterResults.count = mSuggestionsList.size();
				}
				return filterResults;
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence contraint, FilterResults results) {
				ArrayList<String> filteredList = (ArrayList<String>) results.values;
				// When nothing matches, the current list is left as it was rather than emptied, so
				// the previous suggestions stay on screen.
				if(results != null && results.count > 0) {
					clear();
					for (String c : filteredList) {
						add(c);
					}
					notifyDataSetChanged();
				}   
			}
		};  
		return myFilter;
	}

	@Override
	public View getView (int position, View convertView, ViewGroup parent) {
		// A new row is inflated for every position; convertView is never reused here.
		View view = LayoutInflater.from(getContext()).inflate(R.layout.spinner_parent_text, parent, false);
		TextView txt = (TextView) view.findViewById(R.id.txtSpinnerRow);   

		String code = getItem(position);
		txt.setText(code);

		return view;
	}
}
