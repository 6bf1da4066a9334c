package com.selvenex.ipcam.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvenex.ipcam.R;
import com.selvenex.ipcam.TestEnv;
import com.selvenex.ipcam.VideoInfo;
import com.selvenex.ipcam.act.util.ServiceForAccount;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.Collator;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class VideoListActivityTest {

	@Before
	public void setUp() throws Exception {
		TestEnv.start();
		new ServiceForAccount(RuntimeEnvironment.getApplication()).setValueByKey("PhoneSerial", "SN20261112");
	}

	private VideoListActivity open(int type) {
		return Robolectric.buildActivity(VideoListActivity.class, new Intent().putExtra("type", type)).setup().get();
	}

	/** Taps row index; returns the row's view. */
	private View tap(VideoListActivity activity, int index) {
		ListView lv = (ListView) activity.findViewById(R.id.listView_Videos);
		shadowOf(lv).populateItems();
		View row = lv.getChildAt(index);
		lv.performItemClick(row, index, index);
		return row;
	}

	private static String title(View row) {
		return ((TextView) row.findViewById(R.id.video_name_list)).getText().toString();
	}

	private static int res(android.graphics.drawable.Drawable d) {
		return shadowOf(d).getCreatedFromResId();
	}

	@Test
	public void liveVideoListOpensAnOnlineCameraAndRefusesAnOfflineOne() {
		VideoListActivity activity = open(1);
		assertEquals(R.drawable.video_control, res(((ImageView) activity.findViewById(R.id.video_list_img)).getDrawable()));
		ListView lv = (ListView) activity.findViewById(R.id.listView_Videos);
		assertEquals(9, lv.getAdapter().getCount());
		shadowOf(lv).populateItems();
		// online first, by title; the offline camera last, in grey
		Collator cmp = Collator.getInstance(Locale.CHINA);
		for (int i = 0; i + 2 < lv.getChildCount(); i++) {
			assertTrue(cmp.compare(title(lv.getChildAt(i)), title(lv.getChildAt(i + 1))) < 0);
		}
		View first = lv.getChildAt(0), last = lv.getChildAt(8);
		assertEquals("阳台", title(last));
		assertEquals(Color.GRAY, ((TextView) last.findViewById(R.id.video_name_list)).getCurrentTextColor());
		assertEquals(R.drawable.bullet_gray, res(last.findViewById(R.id.video_list_state).getBackground()));
		assertEquals(R.drawable.arrow_right_gray, res(last.findViewById(R.id.video_list_arrow).getBackground()));
		assertEquals(Color.WHITE, ((TextView) first.findViewById(R.id.video_name_list)).getCurrentTextColor());
		assertEquals(R.drawable.bullet_green, res(first.findViewById(R.id.video_list_state).getBackground()));
		assertEquals(R.drawable.arrow_right_blue, res(first.findViewById(R.id.video_list_arrow).getBackground()));

		tap(activity, 8);
		assertEquals("当前摄像头不在线...请稍后退出重试", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		View row = tap(activity, 0);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(title(row), ((VideoInfo) next.getSerializableExtra("vi")).getTitle());
	}

	@Test
	public void alarmLogListOpensTheLogOfTheCamera() {
		VideoListActivity activity = open(0);
		assertEquals(R.drawable.alarm, res(((ImageView) activity.findViewById(R.id.video_list_img)).getDrawable()));
		View row = tap(activity, 0);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(AlarmListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(title(row), next.getStringExtra("title"));
		assertTrue(next.getStringExtra("ddns").matches("[a-z]+-\\d{4}"));
	}

	@Test
	public void alarmSettingListOpensTheScheduleOfTheCamera() {
		VideoListActivity activity = open(2);
		assertEquals(R.drawable.video_arrow_right_gray, res(((ImageView) activity.findViewById(R.id.video_list_img)).getDrawable()));
		View row = tap(activity, 8);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(AlarmActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(title(row), ((VideoInfo) next.getSerializableExtra("vi")).getTitle());
	}

	@Test
	public void noCamerasShowsTheToastAndCloses() {
		new ServiceForAccount(RuntimeEnvironment.getApplication()).setValueByKey("PhoneSerial", "unknown");
		VideoListActivity activity = open(1);
		assertEquals("当前没有可用资源，请稍后重试...", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}
}
