/*
 * Binds a list of Capsule objects to list rows, each showing the capsule name with its photo count
 * and a cover image. getView reuses recycled rows through a Holder kept in the row's tag, then
 * either asks the shared ImageLoader to load the first cover photo's URL or shows a placeholder
 * drawable. The adapter keeps the caller's list by reference, so addCapsule changes that same list
 * and then refreshes the view.
 */
package com.evveren.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import com.evveren.R;
import com.evveren.cache.ImageLoader;
import com.evveren.cache.onCompleteImageLoading;
import com.evveren.model.Capsule;
import com.evveren.widgets.CapsuleTextView;
import com.evveren.widgets.SquareImageView;

import java.util.ArrayList;

public class UserCapsuleListAdapter extends ArrayAdapter<Capsule> {

    Context context;
    public ArrayList<Capsule> capsuleList;
    int layoutId;
    ImageLoader imageLoader;
    boolean showImage = false;

    private class Holder {
        public SquareImageView coverImageView;
        public CapsuleTextView txtCapsuleName;
        public CapsuleTextView txtCapsuleCode;
    }


    public UserCapsuleListAdapter(Context context, int resource, ArrayList<Capsule> capsuleList) {
        // Rows come from the layout that getView inflates itself, so the layout resource passed to
        // super does not shape the rows.
        super(context, android.R.layout.simple_list_item_1, capsuleList);

        this.context = context;
        this.capsuleList = capsuleList;
        this.layoutId = resource;

        // A single ImageLoader serves every row of this adapter.
        imageLoader = new ImageLoader(context);


    }


    /**
     * This reads the same list object that was handed to super, so the count matches what
     * ArrayAdapter holds.
     */
    public int getCount() {
        return capsuleList.size();
    }


    public Capsule getItem(int position) {
        return capsuleList.get(position);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // The views are looked up only when a row is first inflated; recycled rows reuse the
        // Holder from their tag.
        if (convertView == null) {
            convertView = (RelativeLayout) View.inflate(context, R.layout.my_capsule_list_item, null);
            holder = new Holder();
            holder.txtCapsuleName = (CapsuleTextView) convertView.findViewById(R.id.txtCapsuleName);
            holder.coverImageView = (SquareImageView) convertView.findViewById(R.id.coverImage);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        Capsule capsule = getItem(position);
        // For example, a capsule named "Trip" with 12 photos shows "Trip (12)".
        holder.txtCapsuleName.setText(capsule.capsuleName + " (" + capsule.totalNoOfPhotos + ")");
        // The placeholder is set in both fallback branches because a recycled row would otherwise
        // keep the previous capsule's cover.
        if (capsule.coverList.size() > 0) {
            Capsule.Photos photos = capsule.coverList.get(0);
            if (photos.photoUrl != null) {

                // The completion callback is empty, so nothing happens here once the image has
                // loaded.
                imageLoader.DisplayImage(photos.photoUrl, holder.coverImageView, new onCompleteImageLoading() {

                    @Override
                    public void onCompleteImageFetch() {

                    }
                });
            } else {
                holder.coverImageView.setImageResource(R.drawable.capsule_image_holder);
            }
        } else {
            holder.coverImageView.setImageResource(R.drawable.capsule_image_holder);
        }


        return convertView;
    }

    /**
     * Inserting at index 0 puts the newest capsule at the top, and notifyDataSetChanged makes the
     * list redraw with it.
     */
    public void addCapsule(Capsule capsule) {
        capsuleList.add(0, capsule);
        notifyDataSetChanged();
    }

}
