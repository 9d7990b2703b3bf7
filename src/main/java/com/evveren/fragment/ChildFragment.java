/*
 * Shows the photos of one MediaStore bucket in a grid inside GalleryPhotoActivity, newest taken
 * first, and sends the checked ones on to SendToActivity. The arguments must carry "id" and
 * "name": onActivityCreated reads them, sets the host's title and binds the paths from
 * queryPhotoByBucket to a ChildAlbumAdapter. That adapter's selection callback shows or hides the
 * OK button. onActionbarMenuItemClick maps back to leaving and the right button to getCaptions,
 * which sets the caption sent along with the photos. onAttach must run first, since the later
 * steps use the context it stores.
 */
package com.evveren.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.evveren.GalleryPhotoActivity;
import com.evveren.R;
import com.evveren.SendToActivity;
import com.evveren.adapter.ChildAlbumAdapter;
import com.evveren.app.CapsuleApplication;
import com.evveren.interfaces.onPhotoSelectListner;
import com.evveren.util.IntentUtils;
import com.evveren.widgets.CapsuleButton;
import com.evveren.widgets.CapsuleEditText;
import com.evveren.widgets.CapsuleTextView;
import com.evveren.widgets.FontIcon;

import java.util.ArrayList;

public class ChildFragment extends ParentFragment {
	GridView gridView;
	ChildAlbumAdapter childAlbumAdapter;
	ArrayList<String> list;
	Context context;
	LinearLayout btnOk;
	CapsuleEditText textFieldPhone;
	Dialog customDialogPhoneEnty;
	/**
	 * Caption sent with the checked photos; it stays empty until the caption dialog is saved.
	 */
	String captions = "";

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
	}

	@Override
	public void onAttach( Activity activity ) {
		super.onAttach( activity );
		// Kept for onActivityCreated, which casts it to GalleryPhotoActivity, and for launching
		// SendToActivity from the OK button.
		context = activity;
		mCapsuleApplication = (CapsuleApplication) activity.getApplication();
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View view = inflater.inflate( R.layout.fragment_child, null );
		gridView = (GridView) view.findViewById( R.id.capsuleListView );
		btnOk = (LinearLayout) view.findViewById( R.id.btnOK );
		btnOk.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick( View v ) {
				Intent intent = new Intent( getActivity(), SendToActivity.class );
				Bundle bundle = new Bundle();
				// The checked paths and the current caption go out together in one bundle under
				// the "bundle" extra, and the adapter's refresh runs after the launch call.
				bundle.putStringArrayList( "checkedList", childAlbumAdapter.getCheckedItems() );
				bundle.putString( "captions", captions );
				intent.putExtra( "bundle", bundle );
				IntentUtils.startPreviewActivity( context, intent );
				childAlbumAdapter.refresh();
			}
		} );
		return view;
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
		super.onActivityCreated( savedInstanceState );
		Bundle bundle = getArguments();

		// Arguments are required here; a missing bundle makes this line throw.
		String id = bundle.getString( "id" );
		( (GalleryPhotoActivity) context ).txtActionBarTitle.setText( bundle.getString( "name" ) );

		list = queryPhotoByBucket( context, id );
		// The adapter's callback controls the OK button: true shows it, and false removes it from
		// the layout.
		childAlbumAdapter = new ChildAlbumAdapter( context, R.layout.child_album_list_item, list, new onPhotoSelectListner() {

			@Override
			public void onCompleteSelectPhoto( boolean enableSendTobutton ) {
				btnOk.setVisibility( enableSendTobutton ? View.VISIBLE : View.GONE );
			}
		} );
		gridView.setAdapter( childAlbumAdapter );
	}

	/**
	 * 
	 * @param context
	 *            from which you're requesting data
	 * @param bucketId
	 *            is the id that is associated with a bucket to list all pictures
	 *            within that bucket
	 * @return file paths of all the photos in the specified bucket, newest first
	 */
	public static ArrayList<String> queryPhotoByBucket( Context context, String bucketId ) {
		// Returns one DATA path for each image whose BUCKET_ID equals the argument, sorted by
		// DATE_TAKEN descending. The list is empty when the cursor is null or has no rows. The id
		// is bound as a selection argument, and a null bucketId becomes the text "null" through
		// String.valueOf.
		ArrayList<String> list = new ArrayList<String>();
		Cursor c = null;
		Uri u = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

		String[] projection = { MediaStore.Images.ImageColumns.DATA,
		                MediaStore.Images.ImageColumns.DATE_TAKEN,
		                MediaStore.Images.ImageColumns.DATE_ADDED,
		                MediaStore.Images.ImageColumns._ID };
		String selection = MediaStore.Images.ImageColumns.BUCKET_ID + " = ?";
		String[] selectionArgs = { String.valueOf( bucketId ) };

		if( u != null )
			c = context.getContentResolver().query( u, projection, selection, selectionArgs, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC" );

		if( c != null && c.moveToFirst() ) {
			do {
				String path = c.getString( c.getColumnIndex( MediaStore.Images.ImageColumns.DATA ) );
				list.add( path );
			} while( c.moveToNext() );
		}
		// The cursor is closed on both the empty path and the filled path before the list is
		// returned.
		if( c != null )
			c.close();
		return list;
	}

	@Override
	public void onActionbarMenuItemClick( int id ) {
		// Back pops the fragment back stack, or finishes the activity when nothing is stacked.
		if( id == R.id.btnBack ) {
			if( getActivity().getSupportFragmentManager().getBackStackEntryCount() == 0 ) {
				getActivity().finish();
			} else {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		} else if( id == R.id.btnRight ) {
			getCaptions();
		}
	}

	/**
	 * Builds a new caption dialog on every call by reusing the phone-verification layout: the
	 * message is hidden, the hint, icon and button text change, and input becomes
	 * sentence-capitalized text. SAVE copies the text as typed, untrimmed and possibly empty, into
	 * captions and then dismisses the dialog. Closing the dialog any other way leaves captions
	 * unchanged.
	 */
	public void getCaptions() {
		customDialogPhoneEnty = new Dialog( getActivity() );
		View contentView = getActivity().getLayoutInflater().inflate( R.layout.dialog_verify_phone, null );
		customDialogPhoneEnty.requestWindowFeature( Window.FEATURE_NO_TITLE );
		customDialogPhoneEnty.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;
		customDialogPhoneEnty.setContentView( contentView );
		textFieldPhone = (CapsuleEditText) contentView.findViewById( R.id.textFieldPhone );
		final CapsuleTextView enterNumberText = (CapsuleTextView) contentView.findViewById( R.id.txtMeassage );
		enterNumberText.setVisibility( View.GONE );
		textFieldPhone.setHint( "Add Caption" );
		FontIcon fontIconPhone = (FontIcon) contentView.findViewById( R.id.fontIconPhone );
		fontIconPhone.setText( getResources().getString( R.string.font_icon_caption ) );
		final View decoretorPhone = contentView.findViewById( R.id.decoretorPhone );
		CapsuleButton btnVerifyPhone = (CapsuleButton) contentView.findViewById( R.id.btnVerifyPhone );
		btnVerifyPhone.setText( "SAVE" );
		textFieldPhone.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES );
		textFieldPhone.addTextChangedListener( new TextWatcher() {

			@Override
			public void onTextChanged( CharSequence s, int start, int before, int count ) {
				// Typing resets the caption icon and underline to master color and clears any
				// error.
				fontIconPhone.setTextColor( getActivity().getResources().getColor( R.color.master_color ) );
				decoretorPhone.setBackgroundColor( getActivity().getResources().getColor( R.color.master_color ) );
				textFieldPhone.setError( null );

			}

			@Override
			public void beforeTextChanged( CharSequence s, int start, int count, int after ) {

			}

			@Override
			public void afterTextChanged( Editable s ) {

			}
		} );
		btnVerifyPhone.setOnClickListener( new OnClickListener() {

			@Override
			public void onClick( View v ) {
				captions = textFieldPhone.getText().toString();
				customDialogPhoneEnty.dismiss();

			}
		} );

		customDialogPhoneEnty.show();
	}
}
