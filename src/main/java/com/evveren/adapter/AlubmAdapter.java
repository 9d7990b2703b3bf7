/*
 * Binds a list of Album entries to rows that show each album's name and cover. getView reuses a
 * recycled row through its Holder tag, sets the name, and then either asks the ImageLoader to show
 * the thumbnail file or falls back to a placeholder drawable. getCount and getItem read AlbumList
 * directly, and AlbumList is the same list handed to the ArrayAdapter superclass.
 */
package com.evveren.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evveren.R;
import com.evveren.cache.ImageLoader;
import com.evveren.model.Album;

import java.io.File;
import java.util.ArrayList;

/** Adapter for my capsule list.  */
public class AlubmAdapter extends ArrayAdapter<Album>
{
    ImageLoader imageLoader;
    Context context;
    public ArrayList<Album> AlbumList;

    public AlubmAdapter(Context context, int textViewResourceId,
			ArrayList<Album> list) {
	// The textViewResourceId argument is not used here, and the built-in layout passed instead
	// never appears, because getView inflates its own row layout.
	super(context, android.R.layout.simple_list_item_1, list);
	this.context = context;
	this.AlbumList = list;
	imageLoader =new ImageLoader(context);
    }

    @Override
    public int getCount() {
	return AlbumList.size();
    }

    @Override
    public Album getItem(int item) {
	return AlbumList.get(item);
    }

    private class Holder
    {   
    	public ImageView coverImage;
        public TextView txtAlbumName;

    }

    @Override
    public View getView(int index, View v, ViewGroup vg) {
	Holder viewHolder;

	if (v == null) 
	{
		v = (RelativeLayout) View.inflate(context, R.layout.my_capsule_list_item, null);
		viewHolder = new Holder();
		viewHolder.coverImage = (ImageView) v.findViewById(R.id.coverImage);
		viewHolder.txtAlbumName = (TextView) v.findViewById(R.id.txtCapsuleName);
		v.setTag(viewHolder);
	} 
	else 
	{
	    viewHolder = (Holder) v.getTag();
	}

	Album capsule = getItem(index);
	viewHolder.txtAlbumName.setText(capsule.albumName);
	// A null thumbnail path means there is no local image. The placeholder has to be set
	// explicitly, because otherwise a recycled row would keep the cover of the album it showed
	// before.
	if(capsule.thumbnail != null){
		imageLoader.DisplayImage(new File(capsule.thumbnail), viewHolder.coverImage);
	}else{
		viewHolder.coverImage.setImageResource(R.drawable.capsule_image_holder);
	}
	

	return v;
    }

}
