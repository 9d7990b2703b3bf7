package com.evveren.interfaces;

/**
 * Callback for a tap on an action item, given its view id.
 */
public interface onActionItemClickListner {

	public void OnItemClick(int menuItemId);
	
}
