/*
 * Binds notifications to rows that show the message, a timestamp, an icon picked from the message
 * text, and a background marking read or unread. getView reuses rows through Holder and logs each
 * message at verbose level every time a row is bound, including when scrolling recycles one.
 */
package com.evveren.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evveren.R;
import com.evveren.cache.ImageLoader;
import com.evveren.model.Notification;
import com.evveren.widgets.CapsuleTextView;
import com.evveren.widgets.FontIcon;
import com.evveren.widgets.RelativeTimeTextView;

import java.util.ArrayList;

/** Adapter used for Notification List. */
public class NotificationAdapter  extends ArrayAdapter<Notification> {

	Context context;
	public ArrayList<Notification> notificationList;
	ImageLoader imageLoader;
	public NotificationAdapter(Context context, int textViewResourceId,	ArrayList<Notification> list) {
		// The passed resource id is not used; rows come from the notification_item layout inflated
		// in getView.
		super(context, android.R.layout.simple_list_item_1, list);
		this.context = context;
		this.notificationList = list;
		this.imageLoader=new ImageLoader(context);
	}

	@Override
	public int getCount() {
		return notificationList.size();
	}

	@Override
	public Notification getItem(int item) {
		return notificationList.get(item);
	}

	private class Holder
	{
		public FontIcon fontIcon;
		public TextView  message;
		public RelativeTimeTextView  txtTime;	

	}

	@Override
	public View getView(int index, View v, ViewGroup vg) {
		Holder viewHolder;

		if (v == null) 
		{
			v = (RelativeLayout) View.inflate(context, R.layout.notification_item, null);
			viewHolder = new Holder();
			viewHolder.message = (CapsuleTextView) v.findViewById(R.id.txtNotificationMesage);
			viewHolder.txtTime = (RelativeTimeTextView) v.findViewById(R.id.time);
			viewHolder.fontIcon = (FontIcon) v.findViewById(R.id.fontIcon);
			v.setTag(viewHolder);
		} 
		else 
		{
			viewHolder = (Holder) v.getTag();
		}

		Notification notifier = getItem(index);
		Log.v("Notification MessaGE",notifier.message);
		viewHolder.message.setText(notifier.message);
		viewHolder.txtTime.setReferenceTime(notifier.date);
		// The icon is chosen by a plain substring test. Any message containing "shared a capsule"
		// gets the capsule icon, and every other message gets the smile icon. message must be
		// non-null here.
		if(notifier.message.contains("shared a capsule")){
			viewHolder.fontIcon.setText(context.getResources().getString(R.string.font_icon_capsule));
		}else{
			viewHolder.fontIcon.setText(context.getResources().getString(R.string.font_icon_smile));
		}

		// Both branches set a background, so a recycled row never keeps the previous
		// notification's read state. Read rows are white, and unread rows use
		// listview_alter_color.
		if(notifier.isRead){
			v.setBackgroundResource(R.color.white);    
		}else{
			v.setBackgroundResource(R.color.listview_alter_color);    
		}


		return v;
	}




}
