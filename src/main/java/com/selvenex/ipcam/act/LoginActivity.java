/*
 * Each of the three buttons calls login(type). Login posts the user and password to the platform
 * address in CC.config. On a serial it stores it under "PhoneSerial" and opens VideoListActivity
 * with the button's type.
 */
package com.selvenex.ipcam.act;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.selvenex.ipcam.R;
import com.selvenex.ipcam.Util;
import com.selvenex.ipcam.act.util.CC;
import com.selvenex.ipcam.act.util.ServiceForAccount;

/**
 * The start: logs in to the platform, keeps the phone serial and opens the camera list of the
 * tapped button's type (0 alarm log, 1 live video, 2 alarm setting).
 */
public class LoginActivity extends Activity {
	private EditText userText;
	private EditText pwdText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_login);

		userText = (EditText) findViewById(R.id.et_user);
		pwdText = (EditText) findViewById(R.id.et_pwd);
		findViewById(R.id.btn_alarm_list).setOnClickListener(listener);
		findViewById(R.id.btn_video).setOnClickListener(listener);
		findViewById(R.id.btn_alarm_set).setOnClickListener(listener);
	}

	/**
	 * A field initialiser, so the listener exists by the time onCreate attaches it to the buttons.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_alarm_list:
				login(0);
				break;
			case R.id.btn_video:
				login(1);
				break;
			case R.id.btn_alarm_set:
				login(2);
				break;
			}
		}
	};

	private void login(int type) {
		// Builds host:port followed by the app path, for example "<host>:80/ipcam" for the shared
		// config, with no scheme.
		String ip_port = CC.config.getIp() + ":" + CC.config.getPort() + CC.config.getApp();
		String serial = Util.login(ip_port, userText.getText().toString(), pwdText.getText().toString());
		// A null serial means the login failed: a toast is shown, nothing is stored and the screen
		// stays.
		if (serial == null) {
			Toast.makeText(this, "登录失败，请检查用户名和密码...", Toast.LENGTH_SHORT).show();
			return;
		}
		// commit() writes synchronously, so the serial is saved before the list screen starts.
		new ServiceForAccount(this).setValueByKey("PhoneSerial", serial);

		Intent intent = new Intent();
		intent.setClass(this, VideoListActivity.class);
		// The type is 0, 1 or 2, as chosen by the button in onClick.
		intent.putExtra("type", type);
		startActivity(intent);
	}
}
