/*
 * Collects a name, a country and a phone number in a full-screen dialog and hands the result to
 * AddFriendActivity as a selected CapsuleContact. onCreateDialog inflates the form and gives each
 * of the three fields a TextWatcher and a focus listener that recolor its icon and underline. It
 * also sets the add button to run validateTextField before the contact is built. onActivityCreated
 * runs after the views exist; it fills the country field's suggestions and presets the field from
 * the SIM's country. The dialog must be shown from an AddFriendActivity, because the add button
 * casts its host to that class.
 */
package com.evveren.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;

import com.evveren.AddFriendActivity;
import com.evveren.R;
import com.evveren.adapter.AutoCompleteAdapter;
import com.evveren.model.CapsuleContact;
import com.evveren.util.CapsuleUtil;
import com.evveren.util.Iso2Phone;
import com.evveren.widgets.CapsuleAutocomplete;
import com.evveren.widgets.CapsuleButton;
import com.evveren.widgets.CapsuleEditText;
import com.evveren.widgets.FontIcon;

import java.util.ArrayList;
import java.util.Locale;

public class NewContactDialog extends DialogFragment {

	/**
	 * Underline views under the country, name and phone fields. Each one's background, and the
	 * color of the matching FontIcon, follow the field's state: master color when focused or
	 * edited, the default color when unfocused, and red after a failed validation.
	 */
	View decoratorLocation;
	View decoretorName;
	View decoratorNumber;
	CapsuleAutocomplete textFieldLocation;
	CapsuleEditText textFieldFirstName;
	CapsuleEditText textFieldPhone;
	View view;
	FontIcon fontIconLocation, fontIconName, fontIconNumber;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A plain Dialog with no title bar, sized to fill the screen, holds the inflated form.
		Dialog dialog = new Dialog( getActivity() );
		dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
		dialog.getWindow().setLayout( LayoutParams.MATCH_PARENT,
		                LayoutParams.MATCH_PARENT );

		// Inflated with no parent view; the dialog's setContentView later becomes its only
		// container.
		view = getActivity().getLayoutInflater().inflate(
		                R.layout.dialog_new_contact, null);

		textFieldLocation = (CapsuleAutocomplete) view
		                .findViewById( R.id.textFieldLocation );

		textFieldFirstName = (CapsuleEditText) view
		                .findViewById( R.id.textFieldFirstName );
		textFieldPhone = (CapsuleEditText) view.findViewById( R.id.textFieldPhone );
		decoratorLocation = view.findViewById( R.id.decoretorcountry );
		decoretorName = view.findViewById( R.id.decoretorFirstName );
		decoratorNumber = view.findViewById( R.id.decoretorPhone );
		fontIconLocation = (FontIcon) view.findViewById( R.id.fontIconCountry );
		fontIconName = (FontIcon) view.findViewById( R.id.fontIconFirstName );
		fontIconNumber = (FontIcon) view.findViewById( R.id.fontIconPhone );

		// Typing in the field clears any error that validateTextField set and repaints its icon
		// and underline from red back to master color. The phone and country fields below repeat
		// this pattern.
		textFieldFirstName.addTextChangedListener( new TextWatcher() {

			@Override
			public void onTextChanged( CharSequence s, int start, int before,
			                int count ) {
				fontIconName.setTextColor( getResources().getColor(
				                R.color.master_color ) );
				textFieldFirstName.setError( null );
				decoretorName.setBackgroundColor( getResources().getColor(
				                R.color.master_color ) );
			}

			@Override
			public void beforeTextChanged( CharSequence s, int start,
			                int count, int after ) {

			}

			@Override
			public void afterTextChanged( Editable s ) {

			}

		} );

		// Gaining focus paints the name icon and underline in master color, and losing focus
		// paints them in the default color. This listener also fires when validateTextField calls
		// requestFocus.
		textFieldFirstName.setOnFocusChangeListener( new OnFocusChangeListener() {

			@Override
			public void onFocusChange( View v, boolean hasFocus ) {
				if( hasFocus ) {
					fontIconName.setTextColor( getResources().getColor(
					                R.color.master_color ) );
					decoretorName.setBackgroundColor( getResources().getColor(
					                R.color.master_color ) );
				} else {
					fontIconName.setTextColor( getResources().getColor(
					                R.color.default_font_icon_color ) );
					decoretorName.setBackgroundColor( getResources().getColor(
					                R.color.default_font_icon_color ) );
				}
			}
		} );

		textFieldPhone.addTextChangedListener( new TextWatcher() {

			@Override
			public void onTextChanged( CharSequence s, int start, int before,
			                int count ) {
				fontIconNumber.setTextColor( getResources().getColor(
				                R.color.master_color ) );
				textFieldPhone.setError( null );
				decoratorNumber.setBackgroundColor( getResources().getColor(
				                R.color.master_color ) );
			}

			@Override
			public void beforeTextChanged( CharSequence s, int start,
			                int count, int after ) {

			}

			@Override
			public void afterTextChanged( Editable s ) {

			}
		} );

		textFieldPhone.setOnFocusChangeListener( new OnFocusChangeListener() {

			@Override
			public void onFocusChange( View v, boolean hasFocus ) {
				if( hasFocus ) {
					fontIconNumber.setTextColor( getResources().getColor(
					                R.color.master_color ) );
					decoratorNumber.setBackgroundColor( getResources().getColor(
					                R.color.master_color ) );
				} else {
					fontIconNumber.setTextColor( getResources().getColor(
					                R.color.default_font_icon_color ) );
					decoratorNumber.setBackgroundColor( getResources().getColor(
					                R.color.default_font_icon_color ) );
				}

			}
		} );

		textFieldLocation.addTextChangedListener( new TextWatcher() {

			@Override
			public void onTextChanged( CharSequence s, int start, int before,
			                int count ) {
				fontIconLocation.setTextColor( getResources().getColor(
				                R.color.master_color ) );
				textFieldLocation.setError( null );
				decoratorLocation.setBackgroundColor( getResources().getColor(
				                R.color.master_color ) );
			}

			@Override
			public void beforeTextChanged( CharSequence s, int start,
			                int count, int after ) {

			}

			@Override
			public void afterTextChanged( Editable s ) {

			}

		} );

		textFieldLocation.setOnFocusChangeListener( new OnFocusChangeListener() {

			@Override
			public void onFocusChange( View v, boolean hasFocus ) {
				if( hasFocus ) {
					fontIconLocation.setTextColor( getResources().getColor(
					                R.color.master_color ) );
					decoratorLocation.setBackgroundColor( getResources()
					                .getColor( R.color.master_color ) );
				} else {
					fontIconLocation.setTextColor( getResources().getColor(
					                R.color.default_font_icon_color ) );
					decoratorLocation.setBackgroundColor( getResources()
					                .getColor(
					                                R.color.default_font_icon_color ) );
				}
			}
		} );

		dialog.setContentView( view );

		CapsuleButton btnAddNewContact = (CapsuleButton) view
		                .findViewById( R.id.btnAddNewContact );

		btnAddNewContact.setOnClickListener( new OnClickListener() {

			@Override
			public void onClick( View v ) {

				// A failed check does nothing more here, since validateTextField has already
				// marked the first empty field.
				if( validateTextField() ) {
					CapsuleContact capsuleContact = new CapsuleContact();
					capsuleContact.name = textFieldFirstName.getText()
					                .toString();
					// The stored number joins two strings with no separator. The first is what
					// Iso2Phone.getPhone returns for the code that CapsuleUtil derives from the
					// country text; the second is the typed number. For example, a returned "+1"
					// and a typed "5550100" give "+15550100".
					capsuleContact.phoneNumber = Iso2Phone
					                .getPhone( CapsuleUtil
					                                .getCountryCode( textFieldLocation
					                                                .getText()
					                                                .toString() ) )
					                + textFieldPhone.getText().toString();
					// The contact goes back already marked selected, and the host receives it
					// before the dialog is dismissed.
					capsuleContact.isSelected = true;
					( (AddFriendActivity) getActivity() )
					                .onDissmissNewContactDialog(
					                                capsuleContact );
					getDialog().dismiss();
				}
			}
		} );
		return dialog;
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
		super.onActivityCreated( savedInstanceState );
		// Runs after onCreateDialog, so textFieldLocation already exists here; its suggestions
		// come from CapsuleUtil.getCountry.
		ArrayList<String> countryList = CapsuleUtil.getCountry();
		TelephonyManager tm = (TelephonyManager) getActivity()
		                .getSystemService(
		                                Context.TELEPHONY_SERVICE );
		String countryCode = tm.getSimCountryIso();
		textFieldLocation.setAdapter( new AutoCompleteAdapter(
		                getActivity(),
		                android.R.layout.simple_dropdown_item_1line,
		                countryList ) );
		// The SIM's ISO country code is turned into a country display name in the default locale.
		// This setText fires the location TextWatcher, so the country icon and underline start in
		// master color.
		textFieldLocation.setText( new Locale( "", countryCode ).getDisplayCountry() );
	}

	/**
	 * Checks the name, country and phone fields in that order and flags only the first one whose
	 * trimmed text is empty, so whitespace alone counts as empty. For example, a blank name and a
	 * blank phone mark only the name. Red is applied after requestFocus because focusing fires the
	 * focus listener, which would otherwise leave master color. Returns true only when all three
	 * fields hold text.
	 */
	private boolean validateTextField() {
		boolean result = false;
		if( textFieldFirstName.getText().toString().trim().length() == 0 ) {
			textFieldFirstName.setError( "Empty Field" );
			textFieldFirstName.requestFocus();
			fontIconName.setTextColor(
			                getResources().getColor( R.color.red_color ) );
			textFieldFirstName.requestFocus();
			decoretorName.setBackgroundColor( getResources().getColor(
			                R.color.red_color ) );
		} else if( textFieldLocation.getText().toString().trim()
		                .length() == 0 ) {
			textFieldLocation.setError( "Add country" );
			textFieldLocation.requestFocus();
			fontIconLocation.setTextColor( getResources().getColor(
			                R.color.red_color ) );
			decoratorLocation.setBackgroundColor( getResources().getColor(
			                R.color.red_color ) );
		} else if( textFieldPhone.getText().toString().trim().length() == 0 ) {
			textFieldPhone.setError( "Empty Field" );
			textFieldPhone.requestFocus();
			fontIconNumber.setTextColor( getResources().getColor(
			                R.color.red_color ) );
			decoratorNumber.setBackgroundColor( getResources().getColor(
			                R.color.red_color ) );
		} else {
			result = true;
		}
		return result;
	}
}
