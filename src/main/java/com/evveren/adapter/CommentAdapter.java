/*
 * Binds comments to rows showing the author, the text and a timestamp, striped by position.
 * getView reuses rows through Holder, sets a background by row parity, and shows "Me" as the
 * author for comments marked editable.
 */
package com.evveren.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evveren.R;
import com.evveren.cache.ImageLoader;
import com.evveren.model.Comment;
import com.evveren.widgets.RelativeTimeTextView;

import java.util.ArrayList;

public class CommentAdapter extends ArrayAdapter<Comment> {

   
	Context context;
	public ArrayList<Comment> commentList;
	ImageLoader imageLoader;
	
	public CommentAdapter(Context context, int textViewResourceId, ArrayList<Comment> objects) {
		// The passed resource id is not used; rows come from the comment_item layout inflated in
		// getView.
		super(context, android.R.layout.simple_list_item_1, objects);
		this.context = context;
		commentList = objects;
		imageLoader =new ImageLoader(context);
	}

	@Override
	public int getCount() {
		return commentList.size();
	}

	@Override
	public Comment getItem(int item) {
		return commentList.get(item);
	}

	private class Holder
	{	
		public RelativeTimeTextView txtTime;
		
		public TextView user;

		public TextView userComment;
	}

	@Override
	public View getView(int position, View v, ViewGroup vg) {
	
		Holder  holder;		

		if (v == null) {
			v = (RelativeLayout) View.inflate(context, R.layout.comment_item, null);
			holder = new Holder();
			holder.user=(TextView)v.findViewById(R.id.user);
			holder.userComment=(TextView)v.findViewById(R.id.userComment);
			holder.txtTime=(RelativeTimeTextView)v.findViewById(R.id.time);
			v.setTag(holder);
		} else {
			holder = (Holder) v.getTag();
		}
		
		// The background is reset on each bind because rows are recycled. Position 0 gets
		// listview_color_odd, position 1 gets listview_color_even, and the two alternate from
		// there.
		if(position % 2 == 0){
			v.setBackgroundResource(R.drawable.listview_color_odd);
		}else{
			v.setBackgroundResource(R.drawable.listview_color_even);
		}
		
		Comment comment = getItem(position);
		// Comments flagged isEditable show "Me" in place of the commentor's name.
		holder.user.setText((comment.isEditable)? "Me" :comment.commentor);
		holder.userComment.setText(comment.comment);
		holder.txtTime.setReferenceTime(comment.commentDate);
		
		return v;
	}


}
