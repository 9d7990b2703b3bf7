package com.evveren;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.evveren.util.IntentUtils;
import com.evveren.widgets.CapsuleButton;

/**
 * Start screen for a user who is not logged in: leads to logging in or registering. It stays
 * below them, so Back returns here; both clear the task once the user is in.
 */
public class SplashActivity extends BaseActivity implements View.OnClickListener {
	CapsuleButton btnLogin, btnRegister;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash, true);
		btnLogin = (CapsuleButton) findViewById(R.id.btnLogin);
		btnRegister = (CapsuleButton) findViewById(R.id.btnRegister);
		// One listener serves both buttons; onClick tells them apart by view id.
		btnLogin.setOnClickListener(this);
		btnRegister.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// This screen is not finished, so it stays below login or register and Back returns to it.
		if (v.getId() == R.id.btnLogin) {
			IntentUtils.startPreviewActivity(this, new Intent(this, LoginActivity.class));
		} else if (v.getId() == R.id.btnRegister) {
			IntentUtils.startPreviewActivity(this, new Intent(this, RegisterActivity.class));
		}
	}
}
