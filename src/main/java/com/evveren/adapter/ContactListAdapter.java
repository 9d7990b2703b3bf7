/*
 * Lists contacts by name and phone number, highlights those whose isSelected flag is set, and
 * filters them by a typed prefix. originalList is a shallow copy made at construction and is the
 * source for every filter pass. Results are written back into capsuleList, which is also the
 * ArrayAdapter's backing list, so getCount, getItem and getSelectedContact all see the filtered
 * view. Because the copy is shallow, both lists hold the same contact objects, so selection flags
 * survive filtering.
 */
package com.evveren.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;

import com.evveren.R;
import com.evveren.cache.ImageLoader;
import com.evveren.model.CapsuleContact;
import com.evveren.widgets.CapsuleTextView;
import com.evveren.widgets.FontIcon;

import java.util.ArrayList;

/** Adapter used in Friend List and Contact List. */
 public class ContactListAdapter extends ArrayAdapter<CapsuleContact> implements Filterable
{
    ImageLoader imageLoader;
    boolean showImage = false;
    Context context;
    int layoutId;
    public ArrayList<CapsuleContact> capsuleList;
    private ArrayList<CapsuleContact> mSuggestionsList;
    private ArrayList<CapsuleContact> originalList;

    public ContactListAdapter(Context context, int textViewResourceId, ArrayList<CapsuleContact> list)
    {
	super(context, android.R.layout.simple_list_item_1, list);
	this.context = context;
	this.capsuleList = list;
	this.layoutId  =textViewResourceId;
	mSuggestionsList = new ArrayList<CapsuleContact>();
	// The copy is taken once, here. Contacts added later through addNewContact are not part of it,
	// so they drop out whenever a filter result is published.
	originalList = (ArrayList<CapsuleContact>) capsuleList.clone();
	this.imageLoader=new ImageLoader(context);
    }

    @Override
    public int getCount()
    {
	return capsuleList.size();
    }
    @Override
    public long getItemId(int position)
    {
         // Ids are list positions, so they shift whenever filtering changes the list.
         return position;
    }
    @Override
    public CapsuleContact  getItem(int item)
    {
	return capsuleList.get(item);
    }
    private class Holder
    { 
        public CapsuleTextView txtCapsuleName;
        public CapsuleTextView txtPhoneNumber;       
        public FontIcon fontIconCapsule;
    }
    @Override
    public View getView(int index, View v, ViewGroup vg)
    {
	Holder viewHolder;
	if (v == null) 
	{
            v = (RelativeLayout) View.inflate(context, R.layout.friend_list_item, null);
            viewHolder = new Holder();
            viewHolder.txtCapsuleName = (CapsuleTextView) v.findViewById(R.id.txtName);
            viewHolder.txtPhoneNumber = (CapsuleTextView) v.findViewById(R.id.txtPhoneNumber);
            viewHolder.fontIconCapsule = (FontIcon) v.findViewById(R.id.fontIconCapsule);
            v.setTag(viewHolder);
	} 
	else 
	{
	    viewHolder = (Holder) v.getTag();
	}
	CapsuleContact capsule = getItem(index);
	viewHolder.txtCapsuleName.setText(capsule.name);
	viewHolder.txtPhoneNumber.setText(capsule.phoneNumber);
	// Both branches set the row and icon colours, because a recycled row would otherwise keep the
	// previous contact's highlight.
	if(capsule.isSelected)
	{
	    v.setBackgroundColor(context.getResources().getColor(R.color.capsule_select_color));
	    viewHolder.fontIconCapsule.setTextColor(context.getResources().getColor(R.color.master_color));
	}
	    else
	    {
		v.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
		viewHolder.fontIconCapsule.setTextColor(Color.parseColor("#606060"));
	    }
	return v;
    }

    /**
     * Returns the list of selected contacts.
     * 
     * @return list of selected contacts.
     */
    public ArrayList<CapsuleContact> getSelectedContact()
    {
	ArrayList<CapsuleContact>  selectedList = new ArrayList<CapsuleContact>();
	// Only contacts currently in capsuleList are counted, so a selected contact hidden by the
	// active filter is not returned.
	for(CapsuleContact capsuleContact : capsuleList)
	{
	    if(capsuleContact.isSelected)
		selectedList.add(capsuleContact);
	}
	return selectedList;
    }


    @Override
    public Filter getFilter()
    {
	return new Filter()
	{
	    @Override
	    protected void publishResults(CharSequence contraint, FilterResults results)
	    {
		ArrayList<CapsuleContact> filteredList = (ArrayList<CapsuleContact>) results.values;
		// Any result with matches replaces the list contents. A result with no matches empties the
		// list instead, so no stale rows from an earlier pass stay visible.
		if(results != null && results.count > 0)
		{
		    clear();
		    for (CapsuleContact c : filteredList)
		    {
			add(c); 
		    }
		}else{
		    capsuleList.clear();   
		}
		notifyDataSetChanged();	
	    }
	    @Override
	    @SuppressLint("DefaultLocale")
	    protected FilterResults performFiltering(CharSequence constraint) 
	    {
		FilterResults filterResults = new FilterResults();
		// A null or blank constraint returns a fresh copy of every original contact, which
		// restores the full list.
		if(constraint != null && constraint.toString().trim().length() > 0)
		{
		    // Each pass fills a list of its own, so a later pass never changes results still
		    // being published.
		    mSuggestionsList = new ArrayList<CapsuleContact>();
		    boolean isFiltered = false;
		    for (CapsuleContact c : originalList)
		    {
	
			 // The constraint and each field are trimmed and lower-cased before a prefix test, and
			 // a match on either field is enough. So " 98" matches the phone "9876…" and "jo"
			 // matches the name "John". Both name and phoneNumber must be non-null.
			 if(c.phoneNumber.trim().toLowerCase().startsWith(constraint.toString().trim().toLowerCase())
				 || c.name.trim().toLowerCase().startsWith(constraint.toString().trim().toLowerCase()) )
			 {
			    mSuggestionsList.add(c); 
			    isFiltered = true;
			 }
		    }
		    if(!isFiltered){
			mSuggestionsList.clear();
		    }
		    filterResults.values = mSuggestionsList;
		    filterResults.count = mSuggestionsList.size();
		}else{
		    filterResults.values = originalList.clone();
		    filterResults.count = ((ArrayList<CapsuleContact>) originalList.clone()).size();
		}   
	    return filterResults;
	}  
	};  
    }

    /**
     * Add New Contact to List.
     * 
     * @param capsuleContact New Contact.
     */
    public void addNewContact(CapsuleContact capsuleContact){
    	// Inserting at index 0 puts the new contact at the top of the visible list.
    	capsuleList.add(0, capsuleContact);
    	notifyDataSetChanged();
    }  
}
