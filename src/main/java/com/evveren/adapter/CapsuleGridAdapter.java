/*
 * Fills a grid of recent photos, where each cell shows the image, the uploader, a like count and a
 * like or unlike icon. The superclass is built without a list, so all sizing and lookup go through
 * the overridden getCount and getItem on mCapsulesList. update swaps that list and triggers a
 * redraw. getView reuses cells through the static ViewHolder and sets every field on each bind.
 */
package com.evveren.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.evveren.R;
import com.evveren.cache.ImageLoader;
import com.evveren.cache.onCompleteImageLoading;
import com.evveren.model.RecentPhotos;
import com.evveren.widgets.CapsuleTextView;
import com.evveren.widgets.FontIcon;
import com.evveren.widgets.ScaleImageView;

import java.util.ArrayList;

/** Adapter for Recent Photos*/
public class CapsuleGridAdapter extends ArrayAdapter<RecentPhotos> {

	private final LayoutInflater mLayoutInflater;
	
	public ArrayList<RecentPhotos> mCapsulesList;
	
	ImageLoader imageLoader; 
	
	Context context;

	public CapsuleGridAdapter(Context context, int textViewResourceId,ArrayList<RecentPhotos> mData)
	{
		// No items are passed to ArrayAdapter here, so its own list stays empty; that is why
		// getCount and getItem must read mCapsulesList instead.
		super(context, textViewResourceId);
		mLayoutInflater = LayoutInflater.from(context);
		mCapsulesList = mData;
		imageLoader=new ImageLoader(context);
		this.context = context;
	}

	@Override
	public int getCount() {
		return mCapsulesList.size();
	}
	
	@Override
	public RecentPhotos getItem(int position) {
		return mCapsulesList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Item ids are just positions, so the same id can refer to a different photo after update
		// replaces the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;

		if (convertView == null)
		{
			// if it's not recycled, initialize some attributes
			convertView = mLayoutInflater.inflate(R.layout.grid_item, parent, false);
			holder = new ViewHolder();
			holder.imageView = (ScaleImageView) convertView.findViewById(R.id.imageView);
			holder.txtUploadBy = (CapsuleTextView) convertView.findViewById(R.id.txtUploadBy);
			holder.txtCount = (CapsuleTextView) convertView.findViewById(R.id.txtCount);
			holder.fontIconLike  = (FontIcon) convertView.findViewById(R.id.fontIconLike);
			convertView.setTag(holder);
		} 
		else 
		{
			holder = (ViewHolder) convertView.getTag();
		}
		RecentPhotos recentCapsule = getItem(position);
		// The placeholder is set before the loader is called, so a recycled cell starts from the
		// placeholder instead of the previous row's photo.
		holder.imageView.setImageResource(R.drawable.capsule_image_holder);
		if(recentCapsule.imageUrl != null){
			imageLoader.DisplayImage(recentCapsule.imageUrl, holder.imageView,new onCompleteImageLoading() {
				@Override
				public void onCompleteImageFetch() {
					
				}
			});
		}else{
			// A photo without a URL gets the error drawable rather than the placeholder.
			holder.imageView.setImageResource(R.drawable.error_img);
		}
		// A blank uploader name falls back to the owner number. For example, uploadedBy "  " trims
		// to empty, so the cell shows ownerNumber as text. uploadedBy must not be null, since trim
		// is called on it.
		holder.txtUploadBy.setText(recentCapsule.uploadedBy.trim().isEmpty() ? ("" + recentCapsule.ownerNumber)	: 	recentCapsule.uploadedBy);
		holder.txtCount.setText(""+recentCapsule.numOfLikes);
		holder.fontIconLike.setText((recentCapsule.isLiked ? context.getString(R.string.font_icon_like) : context.getString(R.string.font_icon_dislike)));
		return convertView;
	}
	

	static class ViewHolder {
		ScaleImageView imageView;
		CapsuleTextView txtUploadBy;
		CapsuleTextView txtCount;
		FontIcon fontIconLike;
	}


	/**
	 * The given list is stored by reference. Changes made to it afterwards show up only after
	 * another notifyDataSetChanged.
	 */
	public void update(ArrayList<RecentPhotos> mData) {
		this.mCapsulesList = mData;
		notifyDataSetChanged();
	}
}
