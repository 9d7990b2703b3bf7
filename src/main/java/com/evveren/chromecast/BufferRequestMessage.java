package com.evveren.chromecast;

import org.json.JSONObject;

/**
 * Asks the receiver to preload the images around the shown one:
 * {"type":"buffer","prev":...,"next":...}; an empty url means there is no such image.
 */
public class BufferRequestMessage implements CapsuleCastChannel.Message {
	private final String mPrev;
	private final String mNext;

	public BufferRequestMessage(String prev, String next) {
		mPrev = prev;
		mNext = next;
	}

	@Override
	public String toJson() {
		// quote adds the surrounding quotes and escapes both URLs, so the text stays valid JSON.
		return "{\"type\":\"buffer\",\"prev\":" + JSONObject.quote(mPrev) + ",\"next\":" + JSONObject.quote(mNext) + "}";
	}
}
