/*
 * Runs VideoActivity against each camera family and checks what the screen does with the stream
 * and its controls: frames, countdown and traffic labels, PTZ drags and buttons, presets, flip,
 * relays, snapshots, listen and talk, the alarm switch, full screen and the button pages. open
 * starts the activity with a VideoInfo, waits until video plays and the alarm state has been read,
 * then returns the activity's MediaFetch through reflection. tearDown ends the activity's
 * lifecycle; a test that ends it itself nulls controller so it is not ended twice. dev.told reads
 * back values sent to a camera, and openCameras counts the open ones.
 */
package com.selvenex.ipcam.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioRecord;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.avd.dev;
import com.selvenex.ipcam.CanvasSurface;
import com.selvenex.ipcam.Media;
import com.selvenex.ipcam.MediaFetch;
import com.selvenex.ipcam.MyScrollLayout;
import com.selvenex.ipcam.R;
import com.selvenex.ipcam.TestEnv;
import com.selvenex.ipcam.VideoInfo;
import com.selvenex.ipcam.act.util.ServiceForAccount;
import com.selvenex.platform.PlatformServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoActivityTest {
	private PlatformServer server;
	private ActivityController<VideoActivity> controller;
	private VideoActivity activity;

	@Before
	public void setUp() throws Exception {
		server = TestEnv.start();
		ServiceForAccount account = new ServiceForAccount(RuntimeEnvironment.getApplication());
		account.setValueByKey("PhoneSerial", "SN20261112");
		// With 3 the countdown label first reads 02:59; with 0 the screen closes by itself, as the
		// JPEG test shows.
		account.setValueByKey("video_time_out", "3");
	}

	@After
	public void tearDown() {
		if (controller != null) {
			// Pause, stop and destroy in that order, so the activity closes its camera before the
			// next test counts open ones.
			controller.pause().stop().destroy();
		}
	}

	/** Opens the camera as the list does and waits until the picture plays. */
	private MediaFetch open(String ddns) throws Exception {
		VideoInfo vi = new VideoInfo();
		vi.setDdnsname(ddns);
		vi.setTitle(ddns);
		controller = Robolectric.buildActivity(VideoActivity.class, new Intent().putExtra("vi", vi)).setup();
		activity = controller.get();
		// The wait below also ends when the activity finishes, so tests of a failed open can use
		// this helper too.
		View surface = activity.findViewById(R.id.AlarmSfVideoMain);
		// playing, and the connecting thread has read the camera's alarm and flip state
		assertTrue(TestEnv.waitFor(() -> surface.getBackground() instanceof ColorDrawable && field("alarmConfig") != null
				|| activity.isFinishing()));
		// A short pause and one more looper run let work the connecting thread posted be handled
		// before the test goes on.
		Thread.sleep(50);
		TestEnv.waitFor(() -> true);
		return (MediaFetch) field("mediaFetch");
	}

	private Object field(String name) {
		try {
			Field f = VideoActivity.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(activity);
		} catch (ReflectiveOperationException e) {
			// A missing field fails the test instead of yielding null.
			throw new AssertionError(e);
		}
	}

	private static int openCameras() {
		// Counts occurrences of "|1|1|0;"; the -1 limit keeps the trailing empty piece, so
		// "a|1|1|0;b|1|1|0;" splits into three pieces and gives 2, where a plain split would give
		// 1.
		return dev.GetDevList().split("\\|1\\|1\\|0;", -1).length - 1;
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	private static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now; the last argument is the meta state.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private int background(int id) {
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void eachFamilyConnectsShowsFramesAndClosesOnLeaving() throws Exception {
		// setUp's TestEnv.start pointed avd.dev.dir at stubs/data; this switches to the
		// Media.cameraDir data before any camera opens.
		System.setProperty("avd.dev.dir", Media.cameraDir().getPath());
		for (String ddns : new String[] { "hy-0001", "rc-0002", "rcp-0003", "vs-0004", "vsp-0005", "tk-0006" }) {
			MediaFetch mf = open(ddns);
			// A CanvasSurface swapped in so drawn frames can be counted.
			CanvasSurface surface = new CanvasSurface(activity);
			mf.setSurfaceView(surface);
			assertTrue(ddns, TestEnv.waitFor(() -> surface.posted > 2));
			assertTrue(TestEnv.waitFor(() -> ((TextView) activity.findViewById(R.id.AlarmTxtVideoTime)).length() > 0));
			assertEquals("剩余时间：02:59", ((TextView) activity.findViewById(R.id.AlarmTxtVideoTime)).getText().toString());
			// Traffic is shown in kilobytes with one decimal.
			assertTrue(((TextView) activity.findViewById(R.id.AlarmTxtVideoFlow)).getText().toString().matches("流量：\\d+\\.\\dKB"));
			int cameras = openCameras();
			controller.pause().stop().destroy();
			controller = null;
			// Leaving the screen must close exactly the one camera it opened.
			assertEquals(ddns, cameras - 1, openCameras());
		}
	}

	@Test
	public void leavingWhileConnectingLeavesNoCameraOpen() throws Exception {
		int cameras = openCameras();
		VideoInfo vi = new VideoInfo();
		vi.setDdnsname("hy-0001");
		// the platform holds its answer until the screen is gone
		synchronized (server) {
			controller = Robolectric.buildActivity(VideoActivity.class, new Intent().putExtra("vi", vi)).setup();
			controller.pause().stop().destroy();
			controller = null;
		}
		// The pause lets the held answer arrive after the screen is gone; the count must still
		// match the one taken before.
		Thread.sleep(1500);
		assertEquals(cameras, openCameras());
	}

	@Test
	public void jpegPicturesAreDrawnAndTheCountdownClosesAtZero() throws Exception {
		// Countdown 0, so once playing the screen closes by itself.
		new ServiceForAccount(RuntimeEnvironment.getApplication()).setValueByKey("video_time_out", "0");
		MediaFetch mf = open("hy-0001");
		CanvasSurface surface = new CanvasSurface(activity);
		mf.setSurfaceView(surface);
		assertTrue(TestEnv.waitFor(() -> surface.posted > 0));
		// the orange disc of video.jpg in the middle of the picture
		int c = surface.bitmap.getPixel(80, 60);
		// Red channel above 200 and blue below 80, read from the packed ARGB pixel.
		assertTrue(Integer.toHexString(c), (c >> 16 & 0xff) > 200 && (c & 0xff) < 80);
		assertTrue(TestEnv.waitFor(() -> activity.isFinishing()));
	}

	@Test
	public void dragAndPtzButtonsMoveTheCameraAndPresetsGo() throws Exception {
		open("hy-0001");
		View surface = activity.findViewById(R.id.AlarmSfVideoMain);
		touch(surface, MotionEvent.ACTION_DOWN, 100, 100);
		touch(surface, MotionEvent.ACTION_MOVE, 130, 100);
		// Dragging 30 px right sends hy's right code "4", lifting sends stop "1", and dragging 40
		// px up sends up "2", the codes PtzCodesTest lists for directions 3, 6 and 0.
		assertEquals("4", dev.told("ptz"));
		touch(surface, MotionEvent.ACTION_UP, 130, 100);
		assertEquals("1", dev.told("ptz"));
		touch(surface, MotionEvent.ACTION_DOWN, 100, 100);
		touch(surface, MotionEvent.ACTION_MOVE, 100, 60);
		assertEquals("2", dev.told("ptz"));
		// By their codes the buttons are up, down, left and right; each sends on press and stops
		// on release.
		int[] buttons = { R.id.AlarmBtnVideoPtz4, R.id.AlarmBtnVideoPtz1, R.id.AlarmBtnVideoPtz2, R.id.AlarmBtnVideoPtz3 };
		String[] codes = { "2", "0", "6", "4" };
		for (int i = 0; i < 4; i++) {
			View b = activity.findViewById(buttons[i]);
			touch(b, MotionEvent.ACTION_DOWN, 1, 1);
			assertEquals(codes[i], dev.told("ptz"));
			touch(b, MotionEvent.ACTION_UP, 1, 1);
			assertEquals("1", dev.told("ptz"));
		}
		click(R.id.AlarmBtnVideoPre3);
		// Preset 3 goes out as "3,0".
		assertEquals("3,0", dev.told("preset"));
	}

	@Test
	public void flipButtonFollowsTheCamera() throws Exception {
		open("rc-0002");
		click(R.id.AlarmBtnVideoPreSet);
		// Each press toggles the flip value and the button's highlight.
		assertEquals("1", dev.told("flip"));
		assertEquals(R.drawable.alarm_bar_video_select, background(R.id.AlarmBtnVideoPreSet));
		click(R.id.AlarmBtnVideoPreSet);
		assertEquals("0", dev.told("flip"));
		assertEquals(R.drawable.alarm_bar_video_default, background(R.id.AlarmBtnVideoPreSet));
	}

	@Test
	public void relaysReachTheCamera() throws Exception {
		open("rc-0002");
		int[] relays = { R.id.AlarmBtnVideoRelay1, R.id.AlarmBtnVideoRelay2, R.id.AlarmBtnVideoRelay3, R.id.AlarmBtnVideoRelay4,
				R.id.AlarmBtnVideoRelay5, R.id.AlarmBtnVideoRelay6, R.id.AlarmBtnVideoRelay7 };
		// Codes sent in turn by relay buttons 1 to 7.
		String[] codes = { "40", "41", "44", "45", "46", "50", "47" };
		for (int i = 0; i < relays.length; i++) {
			click(relays[i]);
			assertEquals(codes[i], dev.told("ptz"));
		}
	}

	@Test
	public void snapshotSavesTheNextFrameOrSaysWhyNot() throws Exception {
		// avd.dev.dir still points at stubs/data here, and the saved snapshot must equal
		// stubs/data/video.jpg byte for byte.
		MediaFetch mf = open("vs-0004");
		File dir = Files.createTempDirectory("snap").toFile();
		File jpg = new File(dir, "a.jpg");
		mf.snap(jpg.getPath());
		assertTrue(TestEnv.waitFor(() -> ("图片已保存到" + dir.getPath()).equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(java.util.Arrays.equals(Files.readAllBytes(new File("stubs/data/video.jpg").toPath()), Files.readAllBytes(jpg.toPath())));
		// A second snapshot to the same path is refused, as is one into a missing folder.
		mf.snap(jpg.getPath());
		assertTrue(TestEnv.waitFor(() -> "截图失败，该图片已存在".equals(ShadowToast.getTextOfLatestToast())));
		mf.snap(new File(dir, "none/b.jpg").getPath());
		assertTrue(TestEnv.waitFor(() -> "截图失败，保存路径不存在".equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void snapshotOfAnH264StreamIsTheDecodedPicture() throws Exception {
		System.setProperty("avd.dev.dir", Media.cameraDir().getPath());
		MediaFetch mf = open("vsp-0005");
		File jpg = new File(Files.createTempDirectory("snap").toFile(), "h.jpg");
		// Enough bytes have arrived for a picture to decode before the snapshot is asked for.
		assertTrue(TestEnv.waitFor(() -> mf.getSumSize() > 1000));
		mf.snap(jpg.getPath());
		assertTrue(TestEnv.waitFor(() -> jpg.length() > 0 && ShadowToast.getTextOfLatestToast() != null));
		byte[] bytes = Files.readAllBytes(jpg.toPath());
		android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		// The decoded H.264 frame is stored as a 64 by 48 JPEG.
		assertEquals(64, bmp.getWidth());
		assertEquals(48, bmp.getHeight());
	}

	@Test
	public void anH264SnapshotThatCannotBeWrittenSaysSo() throws Exception {
		System.setProperty("avd.dev.dir", Media.cameraDir().getPath());
		MediaFetch mf = open("hy-0001");
		assertTrue(TestEnv.waitFor(() -> mf.getSumSize() > 1000));
		File jpg = new File(Files.createTempDirectory("snap").toFile(), "h.jpg");
		// snap returns before the file is written, which leaves time for the mkdir below.
		mf.snap(jpg.getPath());
		// a folder takes the picture's place, so the write fails
		jpg.mkdir();
		assertTrue(TestEnv.waitFor(() -> "截图失败，图片写入出错".equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void listenAndTalkMoveSoundBothWays() throws Exception {
		System.setProperty("avd.dev.dir", Media.cameraDir().getPath());
		int[] heard = { 0 };
		// Adds up the bytes written to any AudioTrack, the sound played from the camera.
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> heard[0] += data.length;
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			MediaFetch mf = open("rc-0002");
			click(R.id.AlarmBtnVideoAudio);
			assertEquals(R.drawable.alarm_bar_video_select, background(R.id.AlarmBtnVideoAudio));
			assertTrue(TestEnv.waitFor(() -> heard[0] > 3000));
			click(R.id.AlarmBtnVideoTalk);
			assertEquals(R.drawable.alarm_bar_video_select, background(R.id.AlarmBtnVideoTalk));
			// The voice value told to the camera must pass 1000 once talking runs.
			assertTrue(TestEnv.waitFor(() -> dev.told("voice") != null && Long.parseLong(dev.told("voice")) > 1000));
			int sum = mf.getSumSize();
			click(R.id.AlarmBtnVideoTalk);
			click(R.id.AlarmBtnVideoAudio);
			assertEquals(R.drawable.alarm_bar_video_default, background(R.id.AlarmBtnVideoTalk));
			assertEquals(R.drawable.alarm_bar_video_default, background(R.id.AlarmBtnVideoAudio));
			// Total traffic must cover the sound heard plus the voice sent, allowing 2000 bytes of
			// slack.
			assertTrue(sum >= heard[0] + Long.parseLong(dev.told("voice")) - 2000);
		} finally {
			// The listener is registered on ShadowAudioTrack itself, so it is removed even when an
			// assertion fails.
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
	}

	@Test
	public void endingTalkReleasesTheMicrophone() throws Exception {
		for (String ddns : new String[] { "hy-0001", "rc-0002", "rcp-0003", "vsp-0005" }) {
			MediaFetch mf = open(ddns);
			// Each of these four fetch classes declares tthread, and its talk thread holds the
			// recorder in m_in_rec.
			Field talk = mf.getClass().getDeclaredField("tthread");
			talk.setAccessible(true);
			click(R.id.AlarmBtnVideoTalk);
			assertTrue(ddns, TestEnv.waitFor(() -> dev.told("voice") != null));
			Thread thread = (Thread) talk.get(mf);
			Field rec = thread.getClass().getDeclaredField("m_in_rec");
			rec.setAccessible(true);
			click(R.id.AlarmBtnVideoTalk);
			// Waits up to 2 s for the talk thread to end before the recorder is checked.
			thread.join(2000);
			// A released AudioRecord reports STATE_UNINITIALIZED, so the microphone has been
			// freed.
			assertEquals(ddns, AudioRecord.STATE_UNINITIALIZED, ((AudioRecord) rec.get(thread)).getState());
			controller.pause().stop().destroy();
			controller = null;
		}
	}

	@Test
	public void alarmToggleSetsCameraThenServer() throws Exception {
		open("hy-0001");
		// The button turns selected once the connecting thread has read the camera's alarm state.
		assertTrue(TestEnv.waitFor(() -> background(R.id.AlarmBtnVideoAlarm) == R.drawable.alarm_bar_video_select));
		click(R.id.AlarmBtnVideoAlarm);
		assertTrue(TestEnv.waitFor(() -> "设置成功...".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(R.drawable.alarm_bar_video_default, background(R.id.AlarmBtnVideoAlarm));
		// Switching off sets motion_armed to 0 on the device record and the warn status to -1;
		// switching on again sets the status back to 0.
		assertEquals("0", server.device("hy-0001").getJSONObject("page").getString("motion_armed"));
		assertEquals(-1, server.device("hy-0001").getJSONObject("warn").getInt("status"));
		click(R.id.AlarmBtnVideoAlarm);
		assertTrue(TestEnv.waitFor(() -> background(R.id.AlarmBtnVideoAlarm) == R.drawable.alarm_bar_video_select));
		assertEquals(0, server.device("hy-0001").getJSONObject("warn").getInt("status"));
	}

	@Test
	public void alarmToggleOfAFamilyWithoutAlarmSettingFails() throws Exception {
		open("tk-0006");
		click(R.id.AlarmBtnVideoAlarm);
		// The toggle fails for tk, so the button stays unselected.
		assertTrue(TestEnv.waitFor(() -> "连接服务器出错，请重试...".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(R.drawable.alarm_bar_video_default, background(R.id.AlarmBtnVideoAlarm));
	}

	@Test
	public void doubleTapGoesFullScreenAndBackLeavesIt() throws Exception {
		MediaFetch mf = open("hy-0001");
		View surface = activity.findViewById(R.id.AlarmSfVideoMain);
		// Two taps in quick succession count as a double tap.
		for (int i = 0; i < 2; i++) {
			touch(surface, MotionEvent.ACTION_DOWN, 50, 50);
			touch(surface, MotionEvent.ACTION_UP, 50, 50);
		}
		assertEquals(View.VISIBLE, activity.findViewById(R.id.AlarmSfVideoFull).getVisibility());
		assertEquals(View.GONE, surface.getVisibility());
		Field f = MediaFetch.class.getDeclaredField("surfaceView");
		f.setAccessible(true);
		// The MediaFetch draws on whichever surface is showing.
		assertEquals(activity.findViewById(R.id.AlarmSfVideoFull), f.get(mf));
		// Back is consumed in full screen and brings back the small surface.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(View.GONE, activity.findViewById(R.id.AlarmSfVideoFull).getVisibility());
		assertEquals(View.VISIBLE, surface.getVisibility());
		assertEquals(surface, f.get(mf));
	}

	@Test
	public void swipeMovesTheButtonPagesAndTheDotsFollow() throws Exception {
		open("hy-0001");
		MyScrollLayout scroll = (MyScrollLayout) activity.findViewById(R.id.AlarmScrlMainAlarm);
		long t = SystemClock.uptimeMillis();
		// A leftward swipe of 280 px over five events 20 ms apart moves to the next button page.
		float[] xs = { 300, 250, 150, 50, 20 };
		for (int i = 0; i < xs.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, xs[i], 20, 0));
		}
		// The dot images swap between the two pages.
		assertEquals(R.drawable.alarm_page_on, shadowOf(((ImageView) activity.findViewById(R.id.AlarmImgVideoDotOff1)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.alarm_page_off, shadowOf(((ImageView) activity.findViewById(R.id.AlarmImgVideoDotOn)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void tykdCameraIsOpenedWithItsPassword() throws Exception {
		open("tk-0006");
		// Opening a tk camera sends it its password.
		assertEquals("tk1234", dev.told("pwd"));
	}

	@Test
	public void anUnknownFamilyOrAFailedOpenCloses() throws Exception {
		// An unknown family and a camera that fails to open both close with the same toast.
		for (String ddns : new String[] { "xx-0008", "hy-0009" }) {
			open(ddns);
			assertTrue(TestEnv.waitFor(() -> activity.isFinishing()));
			assertEquals("连接失败，请重试...", ShadowToast.getTextOfLatestToast());
		}
	}
}
