/*
 * Shows a list of image paths that the user can tick to select. The checked state lives in a
 * SparseBooleanArray keyed by position, kept apart from the views. Each bind restores the tick
 * from that array and installs a click handler that flips the flag and tells the
 * onPhotoSelectListner whether anything is now selected. getCheckedItems turns the flags back into
 * paths in list order, and refresh drops every flag and reports an empty selection.
 */
package com.evveren.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evveren.R;
import com.evveren.cache.ImageLoader;
import com.evveren.interfaces.onPhotoSelectListner;
import com.evveren.widgets.FontIcon;

import java.io.File;
import java.util.ArrayList;

/** Adapter for child album list.  */
public class ChildAlbumAdapter extends ArrayAdapter<String> 
{

    ImageLoader imageLoader;
    Context context;
    public ArrayList<String> AlbumList;
    onPhotoSelectListner  listner;
    /**
     * Positions that were never touched read as false, so an empty array means nothing is
     * selected.
     */
    SparseBooleanArray mSparseBooleanArray;
    public ChildAlbumAdapter(Context context, int textViewResourceId,
			ArrayList<String> list,onPhotoSelectListner listner) {
	super(context, android.R.layout.simple_list_item_1, list);
	this.context = context;
	this.AlbumList = list;
	this.listner = listner;
	mSparseBooleanArray = new  SparseBooleanArray();
	imageLoader =new ImageLoader(context);
    }

    @Override
    public int getCount() {
	return AlbumList.size();
    }

    @Override
    public String getItem(int item) {
	return AlbumList.get(item);
    }

    
    @Override
    public View getView(final int position, View v, ViewGroup vg) {
    final Holder viewHolder;
    	if (v == null) 
		{
			v = (RelativeLayout) View.inflate(context, R.layout.child_album_list_item, null);
			viewHolder = new Holder();
			viewHolder.coverImage = (ImageView) v.findViewById(R.id.coverImage);
			viewHolder.btnCheck = (FontIcon) v.findViewById(R.id.btnCheck);
			v.setTag(viewHolder);
		} 
		else 
		{
		    viewHolder = (Holder) v.getTag();
		}

		String imagePath = getItem(position);
		if(imagePath != null){
			imageLoader.DisplayImage(new File(imagePath), viewHolder.coverImage);
		}else{
			viewHolder.coverImage.setImageResource(R.drawable.capsule_image_holder);
		}
		// The tick icon carries the row's position as its tag; the click handler reads that tag
		// back to know which flag to flip.
		viewHolder.btnCheck.setTag(position);
		
		// Visibility must be set on every bind, because a recycled row may still show the tick
		// from another position.
		if(mSparseBooleanArray.get(position))
		{
			viewHolder.btnCheck.setVisibility(View.VISIBLE);
		}else{
			viewHolder.btnCheck.setVisibility(View.GONE);
		}
		
		
		// Setting a fresh listener replaces any earlier one on a recycled row, so a click always
		// acts on the position just bound.
		v.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// The stored flag is the inverse of what is currently shown, so a hidden (GONE)
				// tick stores true. Tapping position 3 once stores true and shows the tick;
				// tapping it again stores false and hides it.
				mSparseBooleanArray.put((Integer)viewHolder.btnCheck.getTag(), viewHolder.btnCheck.getVisibility() == View.GONE);
				if(mSparseBooleanArray.get(position))
				{
					viewHolder.btnCheck.setVisibility(View.VISIBLE);
				}else{
					viewHolder.btnCheck.setVisibility(View.GONE);
				}
				
				// The listener hears true while at least one item is checked. For example, it
				// hears false again after the only ticked item is unticked.
				if(getCheckedItems().size() > 0)
				  listner.onCompleteSelectPhoto(true);
				else
				  listner.onCompleteSelectPhoto(false);
			}
		});
		return v;
    }
    
    private class Holder
    {   
    	public ImageView coverImage;
        public FontIcon btnCheck;
    }
    
    
    public ArrayList<String> getCheckedItems() {
    	ArrayList<String> mTempArry = new ArrayList<String>();

    	// Only positions below the current list size are checked, so flags left beyond it are
    	// ignored.
    	for(int i=0;i<AlbumList.size();i++) {
    		if(mSparseBooleanArray.get(i)) {
    			mTempArry.add(AlbumList.get(i));
    		}
    	}

    	return mTempArry;
    }
    
    
    public void refresh(){
    	// Replacing the array clears every flag at once. The notify call then redraws all rows
    	// with their ticks hidden.
    	mSparseBooleanArray =new SparseBooleanArray();
    	
    	listner.onCompleteSelectPhoto(false);
    	notifyDataSetChanged();
    }
}
