/*
 * Callback interface with one no-argument method signalling that verification finished.
 */
package com.evveren.interfaces;

public interface onCompleteVerificationListener {
	
	public void onCompleteVerification();

}
