/*
 * Pages through a camera's alarm log in AlarmListActivity, refreshes it and clears it, checking
 * the page label and the row count. The ddns name and title arrive in the Intent; clearing goes to
 * the platform server, so a reopened screen shows the cleared log, while the fresh server from
 * setUp brings the log back for each test.
 */
package com.selvenex.ipcam.act;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.selvenex.ipcam.R;
import com.selvenex.ipcam.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlarmListActivityTest {

	@Before
	public void setUp() throws Exception {
		TestEnv.start();
	}

	private AlarmListActivity open(String ddns) {
		return Robolectric.buildActivity(AlarmListActivity.class,
				new Intent().putExtra("ddns", ddns).putExtra("title", "客厅")).setup().get();
	}

	private static String page(AlarmListActivity a) {
		return ((TextView) a.findViewById(R.id.tv_page)).getText().toString();
	}

	private static int rows(AlarmListActivity a) {
		// Counts adapter items, which are the rows of the current page only.
		return ((ListView) a.findViewById(R.id.lv_alarm_sc)).getAdapter().getCount();
	}

	@Test
	public void pagesThroughTheLogRefreshesAndClears() {
		AlarmListActivity a = open("hy-0001");
		assertEquals("报警记录-客厅", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
		// hy-0001 has three pages, seven rows on the first and one on the last.
		assertEquals("1/3", page(a));
		assertEquals(7, rows(a));
		// The page label takes the same text color as the left arrow.
		assertEquals(((TextView) a.findViewById(R.id.tv_left)).getCurrentTextColor(),
				((TextView) a.findViewById(R.id.tv_page)).getCurrentTextColor());
		a.findViewById(R.id.tv_right).performClick();
		a.findViewById(R.id.tv_right).performClick();
		assertEquals("3/3", page(a));
		assertEquals(1, rows(a));
		// Pressing right on the last page stays there, and refresh keeps the current page.
		a.findViewById(R.id.tv_right).performClick();
		assertEquals("3/3", page(a));
		a.findViewById(R.id.tv_left).performClick();
		assertEquals("2/3", page(a));
		a.findViewById(R.id.tv_refresh).performClick();
		assertEquals("刷新记录成功...", ShadowToast.getTextOfLatestToast());
		assertEquals("2/3", page(a));

		a.findViewById(R.id.tv_clear).performClick();
		assertEquals("清除记录成功...", ShadowToast.getTextOfLatestToast());
		assertEquals("1/1", page(a));
		assertEquals(0, rows(a));
		// A new screen for the same camera also shows no rows, so the clear reached the server.
		assertEquals(0, rows(open("hy-0001")));
	}

	@Test
	public void clearingThatFailsKeepsTheLog() {
		AlarmListActivity a = open("no-such-camera");
		// Clearing for a camera the server does not know fails, and hy-0001's log keeps its three
		// pages.
		a.findViewById(R.id.tv_clear).performClick();
		assertEquals("清除记录失败，请稍后重试...", ShadowToast.getTextOfLatestToast());
		assertEquals("1/3", page(open("hy-0001")));
	}
}
