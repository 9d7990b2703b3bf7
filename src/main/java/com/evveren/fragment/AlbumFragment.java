/*
 * Shows the device's image buckets as albums in a grid and opens GalleryPhotoActivity for a tapped
 * album. getAlbum reads one row per bucket from MediaStore, newest bucket first, and moves buckets
 * whose name contains "Camera" to the front. onActivityCreated binds that list to an AlubmAdapter
 * and passes the tapped album's id and name on in a bundle. setUserVisibleHint shows the gallery
 * tutorial the first time the page becomes visible while the application flag allows it.
 */
package com.evveren.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.evveren.GalleryPhotoActivity;
import com.evveren.R;
import com.evveren.UserProfileActivity;
import com.evveren.adapter.AlubmAdapter;
import com.evveren.model.Album;
import com.evveren.tuto.TutoDialog;
import com.evveren.util.IntentUtils;
import com.evveren.widgets.FontIcon;

import java.util.ArrayList;

public class AlbumFragment extends ParentFragment {
	GridView gridView;
	FontIcon btnActionRight;
	FontIcon btnActionLeft;
	public TextView txtActionBarTitle;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View view = inflater.inflate( R.layout.fragment_album, container, false );
		gridView = (GridView) view.findViewById( R.id.capsuleListView );
		txtActionBarTitle = (TextView) view.findViewById( R.id.txtTttle );
		txtActionBarTitle.setText( "My Gallery" );
		btnActionLeft = (FontIcon) view.findViewById( R.id.btnBack );
		btnActionRight = (FontIcon) view.findViewById( R.id.btnRight );
		btnActionRight.setText( R.string.font_icon_settings );
		// Both action-bar buttons start hidden; once made visible, the right one opens
		// UserProfileActivity.
		btnActionLeft.setVisibility( View.INVISIBLE );
		btnActionRight.setVisibility( View.INVISIBLE );
		btnActionLeft.setOnClickListener( new OnClickListener() {

			@Override
			public void onClick( View v ) {
			}
		} );
		btnActionRight.setOnClickListener( new OnClickListener() {

			@Override
			public void onClick( View v ) {
				Intent intent = new Intent( getActivity(), UserProfileActivity.class );
				startActivity( intent );
			}
		} );
		return view;
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
		super.onActivityCreated( savedInstanceState );
		ArrayList<Album> list = getAlbum();
		AlubmAdapter alubmAdapter = new AlubmAdapter( getActivity(), R.layout.my_capsule_list_item, list );
		gridView.setAdapter( alubmAdapter );
		gridView.setOnItemClickListener( new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick( AdapterView<?> parenView, View view, int pos, long id ) {
				Album album = (Album) parenView.getAdapter().getItem( pos );
				ChildFragment childFragment = new ChildFragment();
				// The bundle carries the bucket id and display name under "id" and "name", the
				// keys ChildFragment reads from its arguments.
				Bundle bundle = new Bundle();
				bundle.putString( "id", album.albumId );
				bundle.putString( "name", album.albumName );
				childFragment.setArguments( bundle );
				Intent intent = new Intent( getActivity(), GalleryPhotoActivity.class );
				intent.putExtra( "params", bundle );
				IntentUtils.startPreviewActivity( getActivity(), intent );

			}
		} );
	}

	public ArrayList<Album> getAlbum() {
		ArrayList<Album> albumList = new ArrayList<Album>();

		String[] PROJECTION_BUCKET = { MediaStore.Images.ImageColumns.BUCKET_ID,
		                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
		                MediaStore.Images.ImageColumns.MINI_THUMB_MAGIC,
		                MediaStore.Images.Media.DATA };

		// Selection trick that turns the query into one row per bucket
		final String BUCKET_GROUP_BY = "1) GROUP BY 1,(2";
		// The selection string is placed inside the WHERE clause's parentheses, so it closes the
		// first one and yields WHERE (1) GROUP BY 1,(2). That groups on the first two projected
		// columns, bucket id and display name. Ordering the groups by their latest datetaken puts
		// the album with the newest photo first.
		final String BUCKET_ORDER_BY = "MAX(datetaken) DESC";

		final Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

		Cursor cur = getActivity().getContentResolver().query(
		                images,
		                PROJECTION_BUCKET,
		                BUCKET_GROUP_BY,
		                null,
		                BUCKET_ORDER_BY );
		// A null cursor gives no albums; the cursor is closed once read.
		if( cur != null && cur.moveToFirst() ) {
			do {
				Album album = new Album();
				album.albumName = cur.getString( cur.getColumnIndex( MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME ) );
				album.albumId = cur.getString( cur.getColumnIndex( MediaStore.Images.ImageColumns.BUCKET_ID ) );
				// The grouped row's DATA value gives one image path from the bucket, which is used
				// as the album thumbnail.
				album.thumbnail = cur.getString( cur.getColumnIndex( MediaStore.Images.Media.DATA ) );
				Log.v( "test", album.albumName );
				// The match is case-sensitive, and each match is inserted at index 0, so several
				// matches end up in reverse order. For example, buckets in the order Camera,
				// Screenshots, OldCamera give OldCamera, Camera, Screenshots.
				if( album.albumName.contains( "Camera" ) ) {
					Log.v( "test0", album.albumName );
					albumList.add( 0, album );
				} else {
					albumList.add( album );
				}
			} while( cur.moveToNext() );
		}
		if( cur != null ) {
			cur.close();
		}
		return albumList;
	}

	@Override
	public void setUserVisibleHint( boolean isVisibleToUser ) {
		super.setUserVisibleHint( isVisibleToUser );
		// The tutorial shows once, in the fragment's child manager, because the flag is turned off
		// right after the dialog is shown.
		if( isVisibleToUser ) {
			if( mCapsuleApplication.shouldShowGalleryTuto() ) {
				TutoDialog memoriesDialog = TutoDialog.newInstance( getString( R.string.tuto_gallery ), "6" );
				memoriesDialog.show( getChildFragmentManager(), "recent_tuto" );
				mCapsuleApplication.setGalleryTutorial( false );
			}
		}
	}
}
