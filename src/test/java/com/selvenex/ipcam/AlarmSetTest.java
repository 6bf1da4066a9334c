/*
 * Each test starts the platform server through TestEnv and schedules Monday hours 0 to 7. It gets
 * an AlarmSet from a ddns name alone, sends the config with one status and reads back the "page"
 * the server recorded for that device. The family is not set here: getAlarmSet's refresh loads it
 * from the server by the name.
 */
package com.selvenex.ipcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selvenex.ipcam.act.util.CC;
import com.selvenex.ipcam.imp.huiyan.AlarmSetHY;
import com.selvenex.ipcam.imp.huiyan.AlarmSetRayComm;
import com.selvenex.ipcam.imp.vstar.AlarmSetVSTAR;
import com.selvenex.platform.PlatformServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each family's request for status 1, 0 and -1, as its camera page keeps it.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmSetTest {
	private PlatformServer server;
	private AlarmConfig config;

	@Before
	public void setUp() throws Exception {
		server = TestEnv.start();
		config = new AlarmConfig(1);
		// Day 1 is Monday and hours 0 to 7 are part 0, hence the expected schedule_mon_0 of -1 and
		// schedule_mon_1 of 0.
		for (int h = 0; h < 8; h++) {
			config.setScheduled(1, h, true);
		}
	}

	private static VideoInfo vi(String ddns) {
		VideoInfo vi = new VideoInfo();
		vi.setDdnsname(ddns);
		return vi;
	}

	private JSONObject set(AlarmSet set, int status, String ddns) throws Exception {
		// The config is shared by a test's calls: only the status changes, while the schedule
		// stays.
		config.setStatus(status);
		assertTrue(set.alarmSet(config));
		// Reads the page after the request, so each call sees what that request stored.
		return server.device(ddns).getJSONObject("page");
	}

	@Test
	public void huiyanArmsWithAndWithoutScheduleAndDisarms() throws Exception {
		AlarmSet set = AlarmSet.getAlarmSet(vi("hy-0001"), CC.config);
		assertTrue(set instanceof AlarmSetHY);
		JSONObject page = set(set, 1, "hy-0001");
		assertEquals("1", page.getString("motion_armed"));
		assertEquals("1", page.getString("schedule_enable"));
		assertEquals("-1", page.getString("schedule_mon_0"));
		assertEquals("0", page.getString("schedule_mon_1"));
		assertEquals("http://selvenex.cn:80/ipcam/SmsSendServlet?ddns=hy-0001", page.getString("http_url"));
		page = set(set, 0, "hy-0001");
		assertEquals("1", page.getString("motion_armed"));
		assertEquals("0", page.getString("schedule_enable"));
		// With status 0 the schedule fields are not sent at all, unlike status 1.
		assertFalse(page.has("schedule_mon_0"));
		page = set(set, -1, "hy-0001");
		assertEquals("0", page.getString("motion_armed"));
		assertEquals("0", page.getString("input_armed"));
	}

	@Test
	public void rayCommEnablesAllEightAlarmsOrNone() throws Exception {
		AlarmSet set = AlarmSet.getAlarmSet(vi("rc-0002"), CC.config);
		assertTrue(set instanceof AlarmSetRayComm);
		// For this family, status 1 and status 0 give the same page: all eight alarms are enabled
		// with the callback URL.
		for (int status : new int[] { 1, 0 }) {
			JSONObject page = set(set, status, "rc-0002");
			assertEquals("1", page.getString("alarm_7_enable"));
			assertEquals("http://selvenex.cn:80/ipcam/SmsSendServlet", page.getString("alarm_0_action_httpurl"));
		}
		JSONObject page = set(set, -1, "rc-0002");
		assertEquals("0", page.getString("alarm_0_enable"));
		assertFalse(page.has("alarm_0_action_httpurl"));
	}

	@Test
	public void vstarClearsTheScheduleWhenArmedWithoutIt() throws Exception {
		// a password with characters that a query reserves
		server.device("vs-0004").put("password", "vs&12 34");
		// The set below must still succeed with this password, so it has to reach the camera page
		// intact.
		AlarmSet set = AlarmSet.getAlarmSet(vi("vs-0004"), CC.config);
		assertTrue(set instanceof AlarmSetVSTAR);
		JSONObject page = set(set, 1, "vs-0004");
		assertEquals("-1", page.getString("schedule_mon_0"));
		assertEquals("0", page.getString("schedule_sun_0"));
		page = set(set, 0, "vs-0004");
		assertEquals("1", page.getString("motion_armed"));
		// Armed without a schedule, every hour is written as on, so the Sunday part-0 word that
		// was 0 becomes -1.
		assertEquals("-1", page.getString("schedule_sun_0"));
		page = set(set, -1, "vs-0004");
		assertEquals("0", page.getString("motion_armed"));
		assertFalse(page.has("schedule_sun_0"));
	}

	@Test
	public void aWrongPasswordIsRefusedByEachFamily() throws Exception {
		for (String ddns : new String[] { "hy-0001", "rc-0002", "vs-0004" }) {
			AlarmSet set = AlarmSet.getAlarmSet(vi(ddns), CC.config);
			// The password is changed after the AlarmSet is built. The set must then return false
			// and leave the page unwritten.
			server.device(ddns).put("password", "changed");
			assertFalse(set.alarmSet(config));
			assertTrue(server.device(ddns).isNull("page"));
		}
	}

	@Test
	public void familiesWithoutAlarmSettingGiveNull() {
		// Family 4, an unhandled id and an unknown name all give null rather than an AlarmSet.
		assertNull(AlarmSet.getAlarmSet(vi("tk-0006"), CC.config));
		assertNull(AlarmSet.getAlarmSet(vi("xx-0008"), CC.config));
		assertNull(AlarmSet.getAlarmSet(vi("unknown"), CC.config));
	}
}
