package com.evveren.chromecast;

import android.app.Activity;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

/**
 * Cast state shared by the photo viewers of the process: the router setup, the selected cast route
 * and the channel to its receiver.
 */
public class ChromecastState {
	private static ChromecastState sInstance;

	public MediaRouter mMediaRouter;
	public MediaRouteSelector mMediaRouteSelector;
	public MyMediaRouterCallback mMediaRouterCallback;
	public CapsuleCastChannel mCapsuleCastChannel;

	private Activity mCurrentActivity;
	private MediaRouter.RouteInfo mSelectedRoute;

	private ChromecastState() {
	}

	public static ChromecastState get() {
		if (sInstance == null) {
			sInstance = new ChromecastState();
		}
		return sInstance;
	}

	public Activity getCurrentActivity() {
		return mCurrentActivity;
	}

	public void setCurrentActivity(Activity activity) {
		mCurrentActivity = activity;
	}

	/**
	 * Sends the message to the selected cast device; with no device selected there is no one to
	 * show it, so it is dropped.
	 */
	public void sendMessage(CapsuleCastChannel.Message message) {
		// The callback sets and clears mSelectedRoute and mCapsuleCastChannel together, so a
		// non-null route means a channel exists.
		if (mSelectedRoute != null) {
			mCapsuleCastChannel.sendMessage(mSelectedRoute, message);
		}
	}

	/**
	 * Opens a channel to the cast device the user selects and drops it when the device is
	 * unselected.
	 */
	public class MyMediaRouterCallback extends MediaRouter.Callback {

		@Override
		public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
			mSelectedRoute = route;
			// A new channel is made for each selection, so nothing carries over from an earlier
			// device.
			mCapsuleCastChannel = new CapsuleCastChannel();
		}

		@Override
		public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
			// After this, messages are dropped until another device is selected.
			mSelectedRoute = null;
			mCapsuleCastChannel = null;
		}
	}
}
