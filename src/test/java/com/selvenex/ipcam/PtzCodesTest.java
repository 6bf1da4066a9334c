/*
 * Connects a camera of each family and checks the codes it sends for PTZ directions, presets and
 * zoom. connect builds a MediaFetch through the general factory, starts it and waits for a message
 * with what 1, which the handler records in playing after connect clears it. Most codes are read
 * back with dev.told, but for tk cameras the direction comes from ptzDirection in the platform
 * server's device page.
 */
package com.selvenex.ipcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.avd.dev;
import com.selvenex.platform.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each family's codes for the directions 0 up, 1 down, 2 left, 3 right and 6 stop, and for preset 2.
 */
@RunWith(RobolectricTestRunner.class)
public class PtzCodesTest {
	private boolean playing;

	private MediaFetch connect(String ddns) throws Exception {
		playing = false;
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Once a message with what 1 arrives the flag stays set.
				playing |= msg.what == 1;
			}
		};
		VideoInfo vi = new VideoInfo();
		vi.setDdnsname(ddns);
		MediaFetch mf = MediaFetchFactory.makeMeidaFetch(handler, new CanvasSurface(RuntimeEnvironment.getApplication()), vi);
		mf.start();
		assertTrue(ddns, TestEnv.waitFor(() -> playing));
		return mf;
	}

	@Test
	public void eachFamilySendsItsOwnCodes() throws Exception {
		PlatformServer server = TestEnv.start();
		// Each row holds the ddns name, the codes for directions 0, 1, 2, 3 and 6 in that order,
		// then the preset code; for tk-0006, direction 0 must send "1".
		String[][] families = {
				{ "hy-0001", "2", "0", "6", "4", "1", "2,0" },
				{ "rc-0002", "2", "0", "6", "4", "1", "2,0" },
				{ "rcp-0003", "2", "0", "6", "4", "-1", "2,0" },
				{ "vs-0004", "2", "0", "6", "4", "1", null },
				{ "vsp-0005", "2", "0", "6", "4", "1", "2,0" },
				{ "tk-0006", "1", "2", "3", "4", "0", null } };
		int[] directions = { 0, 1, 2, 3, 6 };
		for (String[] f : families) {
			MediaFetch mf = connect(f[0]);
			for (int i = 0; i < directions.length; i++) {
				mf.ptzGo(directions[i]);
				String sent = f[0].startsWith("tk") ? server.device(f[0]).getJSONObject("page").getString("ptzDirection")
						: dev.told("ptz");
				// Column i + 1 holds the expected code for directions[i].
				assertEquals(f[0] + " " + directions[i], f[i + 1], sent);
			}
			mf.preGo(2);
			// A null entry expects dev.told to report no preset for that family.
			assertEquals(f[0], f[6], dev.told("preset"));
			mf.close();
		}
	}

	@Test
	public void zoomWhereTheFamilySendsIt() throws Exception {
		TestEnv.start();
		MediaFetch mf = connect("rc-0002");
		// For rc, commands 9 and 10 go to the zoom key as 1 and 0; for hy, 9 and 12 travel as ptz
		// codes 16 and 19.
		mf.ptzGo(9);
		assertEquals("1", dev.told("zoom"));
		mf.ptzGo(10);
		assertEquals("0", dev.told("zoom"));
		mf.close();
		mf = connect("hy-0001");
		mf.ptzGo(9);
		assertEquals("16", dev.told("ptz"));
		mf.ptzGo(12);
		assertEquals("19", dev.told("ptz"));
		mf.close();
	}
}
