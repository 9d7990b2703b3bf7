package com.evveren;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * The README's start command: launches FirstScreenActivity with the backend stand-in running,
 * follows the activities it starts and prints the screen it ends on. Run it alone with
 * -Dtest=Start; -Dcapsule.tutorial=off starts with the tutorial flag off.
 */
public class Start extends Harness {

	@Test
	public void start() throws Exception {
		// Applied before the first activity starts, so every screen in the chain already sees the
		// flag off.
		if ("off".equals(System.getProperty("capsule.tutorial"))) {
			app().setCameraTutorial(false);
		}
		Activity shown = start(FirstScreenActivity.class, null);
		Intent next;
		// Follows each started activity until one starts no other; that last one is the screen
		// printed.
		while ((next = nextStarted(shown)) != null) {
			shown = start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
		}
		System.out.println("Backend stand-in: " + backend.baseUrl());
		System.out.println("Screen: " + shown.getClass().getName());
		print(shown.getWindow().getDecorView());
	}

	private static void print(View view) {
		// A hidden view's whole subtree is skipped.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
