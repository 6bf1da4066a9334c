/*
 * Exercises MediaFetch objects built by MediaFetchFactory for the P2P camera families and checks
 * their return codes, handler messages and drawn frames. A Handler on the main looper copies every
 * message it receives into a shared list that got scans, and a CanvasSurface counts posted frames.
 * TestEnv.waitFor pumps the main looper so both fill up while a test polls. Most tests start with
 * opened, which keeps the MediaFetch in mf so tearDown can close it; a test that closes the camera
 * itself sets mf to null first.
 */
package com.selvenex.ipcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.avd.dev;
import com.selvenex.ipcam.imp.p2p.SocketClient;
import com.selvenex.ipcam.imp.vstarp2p.MediaFetchVSTARP2P;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The P2P families' calls, as a caller makes them on a MediaFetch from the factory.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class P2PTest {
	/**
	 * Synchronized because the handler adds to it while got reads; got still takes the list's lock
	 * while iterating, as Collections.synchronizedList requires for traversal.
	 */
	private final List<Message> messages = Collections.synchronizedList(new ArrayList<Message>());
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Stores a copy, because the looper recycles msg once handleMessage returns, which
			// would reset the what field of a stored original.
			messages.add(Message.obtain(msg));
		}
	};
	private File cameraDir;
	private CanvasSurface surface;
	private MediaFetch mf;

	@Before
	public void setUp() throws Exception {
		TestEnv.start();
		cameraDir = Media.cameraDir();
		// Runs after TestEnv.start, which points avd.dev.dir at stubs/data, so these tests read
		// camera data from Media.cameraDir instead.
		System.setProperty("avd.dev.dir", cameraDir.getPath());
		surface = new CanvasSurface(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		if (mf != null) {
			mf.close();
		}
	}

	private boolean got(int what) {
		synchronized (messages) {
			for (Message m : messages) {
				if (m.what == what) {
					return true;
				}
			}
		}
		return false;
	}

	private MediaFetch make(String ddns) {
		// Every P2P camera here uses the same server, user and password; only the ddns name
		// changes.
		return MediaFetchFactory.makeP2PMeidaFetch(handler, surface, new VideoInfo("selvenex.cn", ddns, "p2padmin", "rcp1234"));
	}

	/**
	 * Opening counts as done only when opencamera returns 1 and a message with what 20 then
	 * arrives; the result stays in mf for tearDown.
	 */
	private MediaFetch opened() throws Exception {
		mf = make("rcp-0003");
		assertEquals(1, mf.opencamera());
		assertTrue(TestEnv.waitFor(() -> got(20)));
		return mf;
	}

	@Test
	public void openThenRealPlayShowsThePictureUntilStopped() throws Exception {
		opened();
		// The pause gives any frame time to arrive, so the zero count shows that opening alone
		// draws nothing until StartRealPlay.
		Thread.sleep(200);
		assertEquals(0, surface.posted);
		assertEquals(1, mf.StartRealPlay(0));
		assertTrue(TestEnv.waitFor(() -> surface.posted > 2));
		assertEquals(1, mf.StopRealPlay());
		// Frame count right after stopping; 200 ms later it must be unchanged, so nothing is drawn
		// after StopRealPlay returns.
		int posted = surface.posted;
		Thread.sleep(200);
		assertEquals(posted, surface.posted);
		assertEquals(1, mf.openRealStream(0));
		assertTrue(mf.getVideoData().length > 0);
		assertEquals(1, mf.closeRealStream());
		// After closeRealStream the video data is an empty array, not null.
		assertEquals(0, mf.getVideoData().length);
		assertTrue(MediaFetch.GetDevList().contains("rcp-0003"));
		assertEquals(1, mf.closecamera());
		// Already closed, so tearDown must not close it a second time.
		mf = null;
		assertTrue(!MediaFetch.GetDevList().contains("rcp-0003"));
	}

	@Test
	public void openByDdnsAndByDistributeServer() throws Exception {
		mf = make("rcp-0003");
		assertEquals(1, mf.opencamerabyddns("selvenex.cn:80", "rcp-0003", "p2padmin", "rcp1234", 1, 1));
		// An empty ddns name fails with 0, and a message with what 2 follows.
		assertEquals(0, mf.opencamerabyddns("selvenex.cn:80", "", "p2padmin", "rcp1234", 1, 1));
		assertTrue(TestEnv.waitFor(() -> got(2)));
		mf.closecamera();

		VideoInfo vi = new VideoInfo("selvenex.cn", "rcp-0003", "p2padmin", "rcp1234");
		mf = MediaFetchFactory.makeP2PDistributeMeidaFetch(handler, surface, vi);
		// The distribute factory sets the distribute type on the VideoInfo before start.
		assertTrue(vi.GetDistributeType());
		mf.start();
		assertTrue(TestEnv.waitFor(() -> surface.posted > 2 && got(1)));
	}

	@Test
	public void ddnsConnectionOpensTheConfiguredChannel() throws Exception {
		VideoInfo vi = new VideoInfo("selvenex.cn", "rcp-0003", "p2padmin", "rcp1234");
		vi.setConnectMode(true);
		vi.setChannelId(2);
		mf = MediaFetchFactory.makeP2PMeidaFetch(handler, surface, vi);
		mf.start();
		assertTrue(TestEnv.waitFor(() -> surface.posted > 0));
		// With connect mode set, the device is told the VideoInfo's channel id as text.
		assertEquals("2", dev.told("channel"));
	}

	@Test
	public void sdkAndCameraCanBeOpenedAndClosedAgain() {
		// Cleared before the client is built, so the init and uninit counts below start from a
		// fresh state.
		SocketClient.devJNI = null;
		SocketClient client = new SocketClient("rcp-0003", 0, null, 0, null, 0, "p2padmin", "rcp1234");
		// Uninit before any init returns 0; the loop then shows init and uninit can be repeated,
		// each returning 1.
		assertEquals(0, client.uninit());
		for (int i = 0; i < 2; i++) {
			assertEquals(1, client.init());
			assertEquals(1, client.uninit());
		}
		assertEquals(1, client.opencamera(1, 1));
		assertEquals(1, client.closecamera());
		// Closing resets the handle to 0, and a second close returns 0.
		assertEquals(0, client.iDeviceHandle);
		assertEquals(0, client.closecamera());
	}

	@Test
	public void localRecordingWritesTheStream() throws Exception {
		opened();
		assertEquals(0, mf.startRecord(""));
		File file = new File(Files.createTempDirectory("rec").toFile(), "a.h264");
		assertEquals(1, mf.startRecord(file.getPath()));
		mf.StartRealPlay(0);
		// The file only grows once StartRealPlay sends frames; 2000 bytes shows stream data was
		// written.
		assertTrue(TestEnv.waitFor(() -> file.length() > 2000));
		assertEquals(1, mf.stopRecord());
		byte[] data = Files.readAllBytes(file.toPath());
		// Passes when byte 3 or byte 2 is 1, matching an H.264 Annex B start code of 00 00 00 01
		// or 00 00 01 at the head of the file.
		assertEquals(1, data[3] == 1 ? data[3] : data[2]);
		// A path inside a folder that does not exist returns 0 and brings a message with what 3.
		assertEquals(0, mf.startRecord(new File(file.getParentFile(), "none/b.h264").getPath()));
		assertTrue(TestEnv.waitFor(() -> got(3)));
	}

	@Test
	public void wifiIsSetAndReadBack() throws Exception {
		opened();
		assertEquals(1, mf.setwifi("home", "secret", 1, 0, 3, 1));
		assertEquals(1, mf.getWifiList());
		// The wifi details come back as name and key joined by a semicolon.
		assertEquals("home;secret", mf.getWifiInfoDatas());
	}

	@Test
	public void recordingsAreListedPlayedAndDownloaded() throws Exception {
		opened();
		// An empty start date fails with 0; with both dates the only match is listed as its name
		// followed by a semicolon.
		assertEquals(0, mf.VODSearch((short) 255, "", "2026-11-30", (short) 0, (short) 10));
		assertEquals(1, mf.VODSearch((short) 255, "2026-11-01", "2026-11-30", (short) 0, (short) 10));
		assertEquals("rec1.h264;", mf.getVODSearchData());

		// Unknown file names fail with 0, for playback and for download alike.
		assertEquals(0, mf.VODStartPlayRecord("none.h264"));
		assertEquals(1, mf.VODStartPlayRecord("rec1.h264"));
		assertTrue(TestEnv.waitFor(() -> got(23) && surface.posted > 2));
		// Total time of rec1.h264 is 2; seeking to 50 leaves the current timestamp at 1 or more,
		// and seeking to 100 is still accepted.
		assertEquals(2, mf.VODGetRecordTotalTime());
		assertEquals(1, mf.VODSeekPlayRecord(50));
		assertTrue(mf.VODGetCurrentTimestamp() >= 1);
		assertEquals(1, mf.VODSeekPlayRecord(100));
		assertEquals(1, mf.VODStopPlayRecord());

		assertEquals(0, mf.VODStartDownload("none.h264", 0, ""));
		// Nonzero handle; each VODDownloadData call returns the next chunk of at most 1024 bytes,
		// and null or an empty array ends the loop.
		long download = mf.VODStartDownload("rec1.h264", 0, "");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] b = mf.VODDownloadData(download); b != null && b.length > 0; b = mf.VODDownloadData(download)) {
			assertTrue(b.length <= 1024);
			out.write(b);
		}
		// The joined chunks must equal the recording file byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(cameraDir, "records/rec1.h264").toPath()), out.toByteArray());
		assertEquals(1, mf.VODStopDownload(download));
		assertNull(mf.VODDownloadData(download));
	}

	@Test
	public void passwordRecordAlarmOsdAndMail() throws Exception {
		opened();
		// Reads 0 before any change and 1 once ModifyPassword has succeeded.
		assertEquals(0, mf.GetModifyPasswordResult());
		assertEquals(1, mf.ModifyPassword("newpwd"));
		assertEquals(1, mf.GetModifyPasswordResult());
		assertEquals("newpwd", dev.told("password"));
		assertEquals(1, mf.QueryRecordStatus());
		assertEquals(1, mf.setRecordState(1));
		// Six comma-separated fields; setRecordState(1) shows up in the first.
		assertEquals("1,0,0,0,0,0", mf.GetRecordStatus());
		assertEquals(1, mf.setAlarmStatus(1));
		assertEquals("1", dev.told("alarm"));
		assertEquals(6, mf.QueryCameraStatus());
		assertEquals(1, mf.setCameraOSD("仓库"));
		// Non-ASCII OSD text must reach the device unchanged.
		assertEquals("仓库", dev.told("osd"));
		assertEquals(1, mf.SetAlarmSensitivity(1, 3));
		assertEquals("1,3", dev.told("sensitivity"));
		assertEquals(1, mf.SetAlarmNoticeEmail("demo@example.com"));
		assertTrue(TestEnv.waitFor(() -> got(61)));
	}

	@Test
	public void callsWithoutAnOpenCameraFail() {
		// Never opened, so each call below returns 0 or null.
		mf = make("rcp-0003");
		assertEquals(0, mf.StartRealPlay(0));
		assertEquals(0, mf.setwifi("home", "secret", 1, 0, 3, 1));
		assertNull(mf.getWifiInfoDatas());
		assertEquals(0, mf.VODSearch((short) 255, "2026-11-01", "2026-11-30", (short) 0, (short) 10));
		assertEquals(0, mf.VODStartPlayRecord("rec1.h264"));
		assertEquals(0, mf.VODStartDownload("rec1.h264", 0, ""));
		assertEquals(0, mf.ModifyPassword("x"));
		assertNull(mf.GetRecordStatus());
		assertEquals(0, mf.QueryCameraStatus());
		assertEquals(0, mf.SetAlarmNoticeEmail("demo@example.com"));
	}

	@Test
	public void vstarP2PIsOpenedForWifi() throws Exception {
		VideoInfo vi = new VideoInfo();
		vi.setDdnsname("vsp-0005");
		// The general factory picks the fetcher from the ddns name alone.
		mf = MediaFetchFactory.makeMeidaFetch(handler, surface, vi);
		// setwifi fails with 0 until the camera is open, and again after it is closed.
		assertEquals(0, mf.setwifi("home", "secret", 1, 0, 3, 1));
		assertEquals(1, mf.opencamera());
		assertTrue(TestEnv.waitFor(() -> got(20)));
		assertEquals(1, mf.setwifi("home", "secret", 1, 0, 3, 1));
		assertEquals("home;secret", dev.told("wifi"));
		assertEquals(1, mf.closecamera());
		assertTrue(!MediaFetch.GetDevList().contains("vsp-0005"));
		// closed: its event thread has ended and the camera takes no more calls
		assertTrue(TestEnv.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getEnclosingClass() == MediaFetchVSTARP2P.class)));
		assertEquals(0, mf.setwifi("home", "secret", 1, 0, 3, 1));
	}
}
