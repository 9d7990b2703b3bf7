/*
 * Shows the country list from CapsuleUtil.getCountry in a list view, returns the tapped entry to
 * the caller through setResult under the extra "c", and then finishes. The action bar's right
 * button reveals a search field. Every change to that field's text filters the list through the
 * adapter's filter.
 */
package com.evveren;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evveren.adapter.AutoCompleteAdapter;
import com.evveren.util.CapsuleUtil;
import com.evveren.widgets.CapsuleEditText;
import com.evveren.widgets.FontIcon;

import java.util.ArrayList;

/**
 * SelectLocationActivity.java
 * 
 * Shows a list of countries for user to select a location.
 * 
 */
public class SelectLocationActivity extends BaseActivity {

	ListView mListView;
	EditText textFieldSearch;
	AutoCompleteAdapter adapter;
	boolean isShowingSearch = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_location, true);

		mListView = (ListView) findViewById(R.id.listview);
		// The search watcher set up here reads the adapter field only when text changes. That is
		// why it works even though the adapter is assigned a few lines later.
		getCustomActionbar();

		textFieldSearch = (CapsuleEditText) findViewById(R.id.textFieldSearch);

		ArrayList<String> countryList = CapsuleUtil.getCountry();
		adapter = new AutoCompleteAdapter(SelectLocationActivity.this, R.layout.spinner_parent_text, countryList);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				Intent intent = new Intent();
				// Reads the item from the list's own adapter at the clicked position, rather than
				// indexing countryList, so the result matches whatever rows the adapter is
				// showing.
				intent.putExtra("c", (String) parent.getAdapter().getItem(position));
				// The caller receives RESULT_OK together with the country string; leaving the
				// screen any other way sets no result here.
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	/**
	 * getCustomActionbar()
	 * 
	 * Sets up the custom actionbar views of this activity.
	 */
	public void getCustomActionbar() {

		txtActionBarTitle = (TextView) findViewById(R.id.txtTttle);
		txtActionBarTitle.setText("Location");

		btnActionLeft = (FontIcon) findViewById(R.id.btnBack);
		btnActionLeft.setVisibility(View.INVISIBLE);

		btnActionRight = (FontIcon) findViewById(R.id.btnRight);

		textFieldSearch = (CapsuleEditText) findViewById(R.id.textFieldSearch);
		textFieldSearch.setHint("Select Country");
		textFieldSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each keystroke re-filters from the current text. Android's Filter runs
				// asynchronously, so the list updates shortly after typing.
				adapter.getFilter().filter(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		btnActionRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Opening the search hides the title and this button. Requesting focus before
				// showSoftInput lets the keyboard attach to the search field.
				textFieldSearch.setVisibility(View.VISIBLE);
				textFieldSearch.requestFocus();
				btnActionRight.setVisibility(View.INVISIBLE);
				txtActionBarTitle.setVisibility(View.INVISIBLE);
				isShowingSearch = !isShowingSearch;

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(textFieldSearch, InputMethodManager.SHOW_IMPLICIT);
			}
		});
	}
}
