package com.evveren.interfaces;

/**
 * Callback for a tap on an action item, given its position.
 */
public interface onActionItemClickListner {

	public void OnItemClick(int Position);
	
}
