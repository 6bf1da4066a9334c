package com.selvenex.ipcam.imp;

import android.graphics.Bitmap;

import com.selvenex.ipcam.MediaHandle;
import com.selvenex.ipcam.mediaplayer.JNIH264StreamDecode;
import com.selvenex.ipcam.mediaplayer.MediaPlayerUtils;

/**
 * Decodes an H.264 stream, one unit a push, and shows each picture through the MediaHandle.
 */
public class H264Player {
	// 最近一次解码的画面, 截图用
	private static Bitmap lastPicture = null;
	private MediaHandle mediaHandle;

	public H264Player(MediaHandle mediaHandle) {
		this.mediaHandle = mediaHandle;
		JNIH264StreamDecode.init();
	}

	public void push(int type, byte[] data) {
		// A null result means this unit gave no picture, and nothing is shown.
		byte[] rgb = JNIH264StreamDecode.decodeFrame(data, data.length);
		if (rgb == null) {
			return;
		}
		Bitmap bmp = MediaPlayerUtils.rgb565ToBitmap(rgb, JNIH264StreamDecode.getWidth(), JNIH264StreamDecode.getHeight());
		// Static, so it holds the last picture of whichever player decoded most recently, across
		// sessions.
		lastPicture = bmp;
		mediaHandle.show(bmp);
	}

	public void close() {
		JNIH264StreamDecode.release();
	}

	/**
	 * The last decoded picture, or null.
	 */
	public static Bitmap snapShot() {
		return lastPicture;
	}
}
