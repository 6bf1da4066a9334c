package com.selvenex.ipcam.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selvenex.ipcam.CanvasSurface;
import com.selvenex.ipcam.Media;
import com.selvenex.ipcam.R;
import com.selvenex.ipcam.TestEnv;
import com.selvenex.ipcam.mediaplayer.JNIH264StreamDecode;
import com.selvenex.ipcam.mediaplayer.JNIMediaPlayer;
import com.selvenex.ipcam.mediaplayer.MediaPlayerUtils;

import org.jcodec.common.io.NIOUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoPlayerActivityTest {
	private ActivityController<VideoPlayerActivity> controller;
	private VideoPlayerActivity activity;
	private CanvasSurface surface;

	@After
	public void tearDown() {
		if (controller != null && !activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	/** Starts the player on url; the window's surface, drawn into surface, is then created. */
	private void play(String url) throws Exception {
		controller = Robolectric.buildActivity(VideoPlayerActivity.class, new Intent().putExtra("video_url", url)).setup();
		activity = controller.get();
		surface = new CanvasSurface(activity);
		Field f = VideoPlayerActivity.class.getDeclaredField("mWindowHolder");
		f.setAccessible(true);
		f.set(activity, surface.getHolder());
		surfaceCreated();
	}

	private void surfaceCreated() {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.video_play_window)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
			cb.surfaceCreated(holder);
		}
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int icon(int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void playsPictureAndSoundToTheEndAndCloses() throws Exception {
		int[] heard = { 0 };
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> heard[0] += data.length;
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			play(Media.mp4(2, true).getPath());
			assertEquals("00:00:02", text(R.id.duration_text));
			assertEquals(2, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
			assertTrue(TestEnv.waitFor(() -> "00:00:01".equals(text(R.id.current_time_text))));
			assertEquals(1, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
			assertTrue(TestEnv.waitFor(() -> activity.isFinishing()));
			assertTrue(surface.posted >= 40);
			assertTrue(heard[0] >= 30000);
			assertEquals(Color.BLACK, surface.bitmap.getPixel(0, 0));
		} finally {
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
	}

	@Test
	public void seekBarAndJumpButtonsMoveWithinTheMedia() throws Exception {
		play(Media.mp4(6, false).getPath());
		SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
		bar.setProgress(4);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertTrue(JNIMediaPlayer.getCurrentTime() >= 4);
		assertTrue(TestEnv.waitFor(() -> bar.getProgress() >= 4));
		activity.findViewById(R.id.backward_button).performClick();
		assertEquals(0, JNIMediaPlayer.getCurrentTime());
		activity.findViewById(R.id.forward_button).performClick();
		assertEquals(6, JNIMediaPlayer.getCurrentTime());
		assertTrue(TestEnv.waitFor(() -> activity.isFinishing()));
	}

	@Test
	public void afterASeekTheFirstPictureIsTheFilesPictureForThatTime() throws Exception {
		play(Media.mp4(2, false).getPath());
		// the window as big as the canvas, so that the picture is drawn whole into it
		for (String size : new String[] { "mWindowWidth", "mWindowHeight" }) {
			Field f = VideoPlayerActivity.class.getDeclaredField(size);
			f.setAccessible(true);
			f.setInt(activity, size.endsWith("Width") ? 160 : 120);
		}
		activity.findViewById(R.id.play_button).performClick();
		Thread.sleep(400);
		SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
		bar.setProgress(1);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		surface.kept = Collections.synchronizedList(new ArrayList<Bitmap>());
		activity.findViewById(R.id.play_button).performClick();
		assertTrue(TestEnv.waitFor(() -> !surface.kept.isEmpty()));

		// 1 s is picture 25, decoded from the key frame 15
		List<ByteBuffer> frames = Media.h264Frames(26, 15);
		JNIH264StreamDecode.init();
		byte[] picture = null;
		for (int i = 15; i < 26; i++) {
			byte[] frame = NIOUtils.toArray(frames.get(i));
			picture = JNIH264StreamDecode.decodeFrame(frame, frame.length);
		}
		JNIH264StreamDecode.release();
		CanvasSurface expected = new CanvasSurface(activity);
		MediaPlayerUtils.showBitMap(MediaPlayerUtils.rgb565ToBitmap(picture, 64, 48),
				160, 120, expected.getHolder(), 1);
		assertTrue(expected.bitmap.sameAs(surface.kept.get(0)));
	}

	@Test
	public void pauseHoldsTheClockAndPlayGoesOn() throws Exception {
		play(Media.mp4(4, false).getPath());
		activity.findViewById(R.id.play_button).performClick();
		assertEquals(R.drawable.video_play_button, icon(R.id.play_button));
		int at = JNIMediaPlayer.getCurrentTime();
		int posted = surface.posted;
		Thread.sleep(1200);
		assertEquals(at, JNIMediaPlayer.getCurrentTime());
		assertTrue(surface.posted <= posted + 1);
		activity.findViewById(R.id.play_button).performClick();
		assertEquals(R.drawable.video_pause_button, icon(R.id.play_button));
		assertTrue(TestEnv.waitFor(() -> JNIMediaPlayer.getCurrentTime() > at));
	}

	@Test
	public void renderModeButtonCyclesTheThreeModes() throws Exception {
		play(Media.mp4(4, false).getPath());
		int[] icons = { R.drawable.crop_screen_size_control, R.drawable.full_screen_control, R.drawable.no_screen_size_control };
		for (int icon : icons) {
			activity.findViewById(R.id.full_screen_button).performClick();
			assertEquals(icon, icon(R.id.full_screen_button));
		}
		activity.findViewById(R.id.show_filename_button).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.video_filename_text).getVisibility());
		assertTrue(text(R.id.video_filename_text).endsWith(".mp4"));
		activity.findViewById(R.id.show_filename_button).performClick();
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.video_filename_text).getVisibility());
	}

	@Test
	public void showBitMapFillsCentresOrCrops() {
		Bitmap picture = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		for (int mode = 0; mode < 3; mode++) {
			CanvasSurface window = new CanvasSurface(org.robolectric.RuntimeEnvironment.getApplication());
			MediaPlayerUtils.showBitMap(picture, 160, 120, window.getHolder(), mode);
			Bitmap b = window.bitmap;
			// full window: all red; original size: red only in the middle 40 x 20; crop: red, 240 x 120 cut to the window
			assertEquals(mode == 1 ? Color.BLACK : Color.RED, b.getPixel(1, 1));
			assertEquals(mode == 1 ? Color.BLACK : Color.RED, b.getPixel(80, 5));
			assertEquals(Color.RED, b.getPixel(80, 60));
		}
		assertNull(MediaPlayerUtils.createPlayer(8000, 3, 16));
		assertEquals(8000, MediaPlayerUtils.byteArray2Int(new byte[] { 0x40, 0x1f, 0, 0 }));
		assertEquals("01:01:05", MediaPlayerUtils.timeFormat(3665));
	}

	@Test
	public void anUnreadableFileEndsWithTheInitCode() throws Exception {
		File bad = File.createTempFile("bad", ".mp4");
		play(bad.getPath());
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void aReturnToTheScreenGoesOnWithTheSameThreadsAndLeavingEndsThem() throws Exception {
		play(Media.mp4(4, false).getPath());
		assertTrue(TestEnv.waitFor(() -> JNIMediaPlayer.getCurrentTime() >= 1));
		controller.pause().stop().start().resume();
		surfaceCreated();
		assertTrue(JNIMediaPlayer.getCurrentTime() >= 1);
		controller.pause().stop().destroy();
		assertTrue(TestEnv.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getEnclosingClass() == VideoPlayerActivity.class)));
	}

	@Test
	public void withoutAUrlNothingPlaysAndThePanelHidesAfterTenSeconds() throws Exception {
		controller = Robolectric.buildActivity(VideoPlayerActivity.class, new Intent().putExtra("other", 1)).setup();
		activity = controller.get();
		assertTrue(shadowOf((SurfaceView) activity.findViewById(R.id.video_play_window)).getFakeSurfaceHolder().getCallbacks().isEmpty());
		View panel = activity.findViewById(R.id.control_panel);
		assertTrue(TestEnv.waitFor(() -> panel.getVisibility() == View.VISIBLE));
		Thread.sleep(10500);
		assertTrue(TestEnv.waitFor(() -> panel.getVisibility() == View.INVISIBLE));
		long t = android.os.SystemClock.uptimeMillis();
		activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertTrue(TestEnv.waitFor(() -> panel.getVisibility() == View.VISIBLE));
	}
}
