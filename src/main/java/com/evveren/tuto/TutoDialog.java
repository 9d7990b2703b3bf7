/*
 * Dialog fragment showing a message and an icon text with a dismiss button. newInstance puts both
 * strings in the arguments under "info" and "icon". onAttach keeps the activity, and
 * onCreateDialog inflates the layout into a themed, untitled dialog and keeps both text views.
 * onActivityCreated then fills them from the arguments.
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
import com.evveren.widgets.FontIcon;

public class TutoDialog extends DialogFragment {

	Context mContext;
	Dialog customDailog;
	TextView txtDemoText ;
	/**
	 * Receives the "icon" string as its text, not an image resource.
	 */
	FontIcon fontIcontitle;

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
	 * Both strings go into the arguments so they survive fragment re-creation.
	 */
	public static TutoDialog newInstance(String info,String icon) {
		TutoDialog memoriesDialog = new TutoDialog();
		Bundle bundle = new Bundle();
		bundle.putString("info", info);
		bundle.putString("icon", icon);
		memoriesDialog.setArguments(bundle);
		return memoriesDialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		customDailog = new Dialog(mContext, R.style.Theme_Tuto_Dialog);

		LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
		View v = inflater.inflate(R.layout.dialog_rest, null);

		CapsuleButton btnDismiss = (CapsuleButton) v.findViewById(R.id.btnDismiss);
		txtDemoText = (TextView) v.findViewById(R.id.txtDemoText);
		fontIcontitle = (FontIcon) v.findViewById(R.id.fontIcontitle);
		

		btnDismiss.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closes the dialog and removes this fragment.
				dismiss();
			}
		});

		// Requested before setContentView, since window features cannot be changed once content is
		// set.
		customDailog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		customDailog.setContentView(v);
		customDailog.show();

		return customDailog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Null unless built through newInstance; the text views were assigned in onCreateDialog,
		// which runs earlier.
		Bundle mBundle = getArguments();
		txtDemoText.setText(mBundle.getString("info"));
		fontIcontitle.setText(mBundle.getString("icon"));
	}

}
