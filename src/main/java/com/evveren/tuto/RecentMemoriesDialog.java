/*
 * Dialog fragment showing one message with a dismiss button. newInstance stores the text in the
 * arguments under "info". onAttach keeps the activity, and onCreateDialog uses it to build a
 * themed, untitled dialog from the inflated layout and keep the text view. onActivityCreated then
 * sets that view's text from the arguments.
 */
package com.evveren.tuto;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.evveren.R;
import com.evveren.widgets.CapsuleButton;

public class RecentMemoriesDialog extends DialogFragment {

	/**
	 * Host activity saved in onAttach; onCreateDialog casts it back to Activity for its inflater.
	 */
	Context mContext;
	Dialog customDailog;
	TextView txtDemoText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
	}

	/**
	 * Use this rather than the constructor: onActivityCreated reads "info" from the arguments,
	 * which are otherwise null.
	 */
	public static RecentMemoriesDialog newInstance(String info) {
		RecentMemoriesDialog memoriesDialog = new RecentMemoriesDialog();
		Bundle bundle = new Bundle();
		bundle.putString("info", info);
		memoriesDialog.setArguments(bundle);
		return memoriesDialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		customDailog = new Dialog(mContext, R.style.Theme_Tuto_Dialog);

		LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
		// Null parent, because the view becomes the dialog's content below.
		View v = inflater.inflate(R.layout.dialog_recent, null);

		CapsuleButton btnDismiss = (CapsuleButton) v
				.findViewById(R.id.btnDismiss);
		txtDemoText = (TextView) v.findViewById(R.id.txtDemoText);

		btnDismiss.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// Must come before setContentView, as Android rejects window feature requests after
		// content is set.
		customDailog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		customDailog.setContentView(v);
		customDailog.show();

		return customDailog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateDialog, so the text view found there is already set.
		txtDemoText.setText(getArguments().getString("info"));
	}

}
