/*
 * Drives AlarmActivity for a camera: reading its schedule, editing a day's hours in a dialog,
 * switching the alarm and the schedule on and off, and saving. Saving goes to the camera and then
 * to the platform server, whose device record the test reads back; a camera that refuses leaves
 * the server untouched, and families without alarm setting close the screen at once.
 */
package com.selvenex.ipcam.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selvenex.ipcam.R;
import com.selvenex.ipcam.TestEnv;
import com.selvenex.ipcam.VideoInfo;
import com.selvenex.ipcam.act.util.ServiceForAccount;
import com.selvenex.platform.PlatformServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {
	private PlatformServer server;

	@Before
	public void setUp() throws Exception {
		server = TestEnv.start();
		// The activity reads PhoneSerial from the account store, so it must be stored before
		// setup.
		new ServiceForAccount(RuntimeEnvironment.getApplication()).setValueByKey("PhoneSerial", "SN20261112");
	}

	private AlarmActivity open(String ddns) {
		VideoInfo vi = new VideoInfo();
		vi.setDdnsname(ddns);
		vi.setTitle("camera");
		// The VideoInfo travels in the Intent under "vi"; setup takes the activity through create,
		// start and resume.
		return Robolectric.buildActivity(AlarmActivity.class, new Intent().putExtra("vi", vi)).setup().get();
	}

	private static String summary(AlarmActivity a, int day) {
		ListView lv = (ListView) a.findViewById(R.id.lv_alarm_sc);
		// Robolectric lays out no list rows by itself; populateItems creates them so getChildAt
		// returns a row.
		shadowOf(lv).populateItems();
		// Row 0 is Sunday; the title summarises how many hours are chosen.
		return ((TextView) lv.getChildAt(day).findViewById(R.id.tv_title)).getText().toString();
	}

	private static int background(View v) {
		// Resource id the background drawable was created from, which tells btn_on from btn_off.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	@Test
	public void editsADayAndSetsTheScheduleOnCameraAndServer() throws Exception {
		AlarmActivity a = open("hy-0001");
		assertEquals(R.drawable.btn_on, background(a.findViewById(R.id.btn_open)));
		assertEquals(R.drawable.btn_on, background(a.findViewById(R.id.btn_schedule)));
		assertEquals(View.VISIBLE, a.findViewById(R.id.lv_alarm_sc).getVisibility());
		// Hours 8 to 17 make 10 hours for Sunday.
		assertEquals("已选择10小时的时间段", summary(a, 0));

		// Sunday: hours 8 to 17 are set; add hour 0
		ListView lv = (ListView) a.findViewById(R.id.lv_alarm_sc);
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		View hour0 = dialog.findViewById(R.id.v_t0);
		int selected = a.getResources().getColor(R.color.time_selected);
		// Hour 8 is already marked in the dialog before any click.
		assertEquals(selected, ((ColorDrawable) dialog.findViewById(R.id.v_t8).getBackground()).getColor());
		hour0.performClick();
		assertEquals(selected, ((ColorDrawable) hour0.getBackground()).getColor());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button's change reaches the list only after the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		// The 10 hours plus hour 0 give 11.
		assertEquals("已选择11小时的时间段", summary(a, 0));

		a.findViewById(R.id.tv_rightButton).performClick();
		assertEquals("设置成功...", ShadowToast.getTextOfLatestToast());
		JSONObject page = server.device("hy-0001").getJSONObject("page");
		assertEquals("1", page.getString("schedule_enable"));
		assertEquals(String.valueOf(0xF), page.getString("schedule_sun_0"));
		assertEquals(String.valueOf(0xFFFFFFFF), page.getString("schedule_sun_1"));
		String content = server.device("hy-0001").getJSONObject("warn").getString("content");
		// Read one character per hour, the first 24 characters match Sunday after the edit, hour 0
		// and hours 8 to 17 set, and the next ones start Monday with hours 8 to 17.
		assertTrue(content.startsWith("100000001111111111000000000000001111111111"));
	}

	@Test
	public void switchesTurnTheAlarmOffAndOn() {
		AlarmActivity a = open("hy-0001");
		// Turning the alarm off also turns the schedule off and hides the list; turning the alarm
		// on again leaves the schedule off until its own button is pressed.
		a.findViewById(R.id.btn_open).performClick();
		assertEquals(R.drawable.btn_off, background(a.findViewById(R.id.btn_open)));
		assertEquals(R.drawable.btn_off, background(a.findViewById(R.id.btn_schedule)));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.lv_alarm_sc).getVisibility());
		a.findViewById(R.id.btn_open).performClick();
		assertEquals(R.drawable.btn_on, background(a.findViewById(R.id.btn_open)));
		assertEquals(R.drawable.btn_off, background(a.findViewById(R.id.btn_schedule)));
		a.findViewById(R.id.btn_schedule).performClick();
		assertEquals(R.drawable.btn_on, background(a.findViewById(R.id.btn_schedule)));
		assertEquals(View.VISIBLE, a.findViewById(R.id.lv_alarm_sc).getVisibility());
	}

	@Test
	public void aCameraThatRefusesIsNotSavedOnTheServer() throws Exception {
		AlarmActivity a = open("vs-0004");
		// Changing the password on the device record makes the camera refuse, so saving stops
		// before the server and warn stays null.
		server.device("vs-0004").put("password", "changed");
		a.findViewById(R.id.tv_rightButton).performClick();
		assertEquals("连接设备出错，请重试...", ShadowToast.getTextOfLatestToast());
		assertTrue(server.device("vs-0004").isNull("warn"));
	}

	@Test
	public void aFamilyWithoutAlarmSettingCloses() {
		// Both ddns names show the toast and finish during setup.
		for (String ddns : new String[] { "tk-0006", "xx-0008" }) {
			AlarmActivity a = open(ddns);
			assertEquals("该设备不支持告警设置", ShadowToast.getTextOfLatestToast());
			assertTrue(a.isFinishing());
		}
	}
}
