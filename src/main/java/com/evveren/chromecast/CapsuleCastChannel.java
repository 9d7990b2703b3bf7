package com.evveren.chromecast;

import android.content.Intent;
import android.support.v7.media.MediaRouter;

/**
 * Message channel to the Capsule receiver on a cast device: each message goes to the selected route
 * as JSON text, in the order it was sent.
 */
public class CapsuleCastChannel {
	/**
	 * Action of the control request that carries a message.
	 */
	public static final String ACTION_MESSAGE = "com.evveren.chromecast.MESSAGE";
	/**
	 * String extra holding the message's JSON text.
	 */
	public static final String EXTRA_MESSAGE = "message";

	/**
	 * A message the receiver understands, written as JSON text.
	 */
	public interface Message {
		String toJson();
	}

	public void sendMessage(MediaRouter.RouteInfo route, Message message) {
		Intent request = new Intent(ACTION_MESSAGE);
		// The whole message travels as one string extra.
		request.putExtra(EXTRA_MESSAGE, message.toJson());
		// With a null callback, the route's answer or error to the request is never received here.
		route.sendControlRequest(request, null);
	}
}
