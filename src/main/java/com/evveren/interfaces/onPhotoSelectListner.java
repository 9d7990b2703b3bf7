/*
 * Callback signalling photo selection finished, with a flag for whether editable.
 */
package com.evveren.interfaces;

public interface onPhotoSelectListner {
	
	public void onCompleteSelectPhoto(boolean isEditable);

}
