// Stand-in for android.support.v7.media.MediaRouter of the support mediarouter-v7 library, which no
// registry serves: only the members the app calls. A Cast device is a device: this host has none,
// so discovery finds no route and a RouteInfo exists only where something gives one.
package android.support.v7.media;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Keeps the app's route callbacks and the selected route, and tells the callbacks whose selector
 * the route matches when the selection changes.
 */
public final class MediaRouter {
	/**
	 * Asks for discovery while the callback is registered.
	 */
	public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 1 << 2;

	private static MediaRouter sInstance;

	private final ArrayList<CallbackRecord> mCallbackRecords = new ArrayList<CallbackRecord>();
	private RouteInfo mSelectedRoute;

	private MediaRouter() {
	}

	/**
	 * The router is shared by the whole process.
	 */
	public static MediaRouter getInstance(Context context) {
		// The context is ignored; the library throws on a null one.
		if (sInstance == null) {
			sInstance = new MediaRouter();
		}
		return sInstance;
	}

	/**
	 * Registers the callback for routes matching the selector, or updates its selector when it is
	 * already registered. Discovery has no route provider on this host, so it reports no route.
	 */
	public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
		for (CallbackRecord record : mCallbackRecords) {
			if (record.mCallback == callback) {
				record.mSelector = selector;
				return;
			}
		}
		mCallbackRecords.add(new CallbackRecord(selector, callback));
	}

	public void removeCallback(Callback callback) {
		for (int i = 0; i < mCallbackRecords.size(); i++) {
			if (mCallbackRecords.get(i).mCallback == callback) {
				mCallbackRecords.remove(i);
				return;
			}
		}
	}

	/**
	 * Selects a route, as the user's pick in the route chooser does: the previous route is
	 * unselected first.
	 */
	public void selectRoute(RouteInfo route) {
		// Null is accepted here; the library's selectRoute throws IllegalArgumentException.
		if (route == mSelectedRoute) {
			return;
		}
		RouteInfo previous = mSelectedRoute;
		mSelectedRoute = route;
		// A copy, since a callback may add or remove callbacks.
		ArrayList<CallbackRecord> records = new ArrayList<CallbackRecord>(mCallbackRecords);
		if (previous != null) {
			for (CallbackRecord record : records) {
				if (record.mSelector.matches(previous)) {
					record.mCallback.onRouteUnselected(this, previous);
				}
			}
		}
		for (CallbackRecord record : records) {
			if (record.mSelector.matches(route)) {
				record.mCallback.onRouteSelected(this, route);
			}
		}
	}

	/**
	 * Told about changes of the selected route.
	 */
	public static abstract class Callback {
		/**
		 * Abstract here; the library's Callback has empty default bodies.
		 */
		public abstract void onRouteSelected(MediaRouter router, RouteInfo route);

		public abstract void onRouteUnselected(MediaRouter router, RouteInfo route);
	}

	/**
	 * A route to a device, given by whatever discovered the device.
	 */
	public static abstract class RouteInfo {
		public abstract boolean supportsControlCategory(String category);

		/**
		 * Hands a control request to the device behind the route.
		 */
		public abstract void sendControlRequest(Intent intent, ControlRequestCallback callback);
	}

	/**
	 * Receives a route's reply to a control request; the app waits for none and passes null.
	 */
	public static abstract class ControlRequestCallback {
	}

	private static final class CallbackRecord {
		final Callback mCallback;
		MediaRouteSelector mSelector;

		CallbackRecord(MediaRouteSelector selector, Callback callback) {
			mSelector = selector;
			mCallback = callback;
		}
	}
}
