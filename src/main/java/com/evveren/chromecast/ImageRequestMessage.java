package com.evveren.chromecast;

import org.json.JSONObject;

/**
 * Asks the receiver to show one image: {"type":"image","url":...}.
 */
public class ImageRequestMessage implements CapsuleCastChannel.Message {
	private final String mUrl;

	public ImageRequestMessage(String url) {
		mUrl = url;
	}

	@Override
	public String toJson() {
		// quote escapes the URL, so quotes inside it cannot break the JSON.
		return "{\"type\":\"image\",\"url\":" + JSONObject.quote(mUrl) + "}";
	}
}
