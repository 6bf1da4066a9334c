/*
 * Logs in through LoginActivity and follows where each button leads. Each of the three buttons
 * logs in with the typed name and password, stores the returned serial under PhoneSerial and
 * starts VideoListActivity with a type extra. The second test follows the list on to a camera's
 * alarm log, and a wrong password opens nothing and stores nothing.
 */
package com.selvenex.ipcam.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selvenex.ipcam.R;
import com.selvenex.ipcam.TestEnv;
import com.selvenex.ipcam.act.util.ServiceForAccount;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	private LoginActivity activity;

	@Before
	public void setUp() throws Exception {
		TestEnv.start();
		activity = Robolectric.setupActivity(LoginActivity.class);
	}

	/**
	 * Fills the two fields the buttons read when pressed.
	 */
	private void type(String user, String pwd) {
		((EditText) activity.findViewById(R.id.et_user)).setText(user);
		((EditText) activity.findViewById(R.id.et_pwd)).setText(pwd);
	}

	@Test
	public void eachButtonOpensTheListOfItsType() {
		type("demo", "demo123");
		// The index in this array is the expected type extra: 0 for the alarm list, 1 for video, 2
		// for alarm settings.
		int[] buttons = { R.id.btn_alarm_list, R.id.btn_video, R.id.btn_alarm_set };
		for (int type = 0; type < 3; type++) {
			activity.findViewById(buttons[type]).performClick();
			Intent next = shadowOf(activity).getNextStartedActivity();
			assertEquals(VideoListActivity.class.getName(), next.getComponent().getClassName());
			assertEquals(type, next.getIntExtra("type", -1));
		}
		// Serial the platform returns for this user, saved by the login.
		assertEquals("SN20261112", new ServiceForAccount(activity).getValueByKey("PhoneSerial"));
	}

	@Test
	public void aUserReachesACamerasAlarmLogFromTheStart() {
		type("demo", "demo123");
		activity.findViewById(R.id.btn_alarm_list).performClick();
		// Built from the Intent the login started, so it carries type 0.
		VideoListActivity list = Robolectric.buildActivity(VideoListActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.listView_Videos);
		shadowOf(lv).populateItems();
		// Clicks the row named 客厅; that click starts AlarmListActivity for the camera.
		for (int i = 0; i < lv.getChildCount(); i++) {
			if ("客厅".equals(((TextView) lv.getChildAt(i).findViewById(R.id.video_name_list)).getText().toString())) {
				lv.performItemClick(lv.getChildAt(i), i, i);
			}
		}
		AlarmListActivity log = Robolectric.buildActivity(AlarmListActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		assertEquals("报警记录-客厅", ((TextView) log.findViewById(R.id.tv_title)).getText().toString());
		// Same first page that AlarmListActivityTest shows for hy-0001.
		assertEquals("1/3", ((TextView) log.findViewById(R.id.tv_page)).getText().toString());
	}

	@Test
	public void wrongPasswordShowsTheToastAndOpensNothing() {
		type("demo", "wrong");
		activity.findViewById(R.id.btn_video).performClick();
		assertEquals("登录失败，请检查用户名和密码...", ShadowToast.getTextOfLatestToast());
		// Nothing started and PhoneSerial left unset.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(new ServiceForAccount(activity).getValueByKey("PhoneSerial"));
	}
}
