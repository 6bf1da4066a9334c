package com.selvenex.ipcam.mediaplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;

public class MediaPlayerUtils {

	/**
	 * Seconds as "hh:mm:ss".
	 */
	public static String timeFormat(int seconds) {
		// For example, 3725 gives "01:02:05". Hours do not wrap at 24.
		return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	/**
	 * Little-endian RGB565 pixels, w x h.
	 */
	public static Bitmap rgb565ToBitmap(byte[] data, int w, int h) {
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		// data must hold at least w * h * 2 bytes; for example, 64 x 48 needs 6144. A shorter
		// array throws.
		bm.copyPixelsFromBuffer(ByteBuffer.wrap(data, 0, w * h * 2));
		return bm;
	}

	/**
	 * Draws the picture in the window: mode 0 fills the window, 1 keeps the original size,
	 * centred, 2 fills it keeping the proportions and crops what is over.
	 */
	public static void showBitMap(Bitmap bm, int winW, int winH, SurfaceHolder holder, int mode) {
		int w = bm.getWidth(), h = bm.getHeight();
		Rect dst;
		if (mode == 1) {
			// The picture is not scaled. One larger than the window gets negative offsets and is
			// clipped at the edges.
			dst = new Rect((winW - w) / 2, (winH - h) / 2, (winW - w) / 2 + w, (winH - h) / 2 + h);
		} else if (mode == 2) {
			// The larger ratio makes both sides cover the window. For example, 640 x 480 into 480
			// x 800 scales by 1.667 to 1067 x 800, starting at x = -293.
			float scale = Math.max((float) winW / w, (float) winH / h);
			int sw = Math.round(w * scale), sh = Math.round(h * scale);
			dst = new Rect((winW - sw) / 2, (winH - sh) / 2, (winW - sw) / 2 + sw, (winH - sh) / 2 + sh);
		} else {
			dst = new Rect(0, 0, winW, winH);
		}
		Canvas canvas = holder.lockCanvas();
		if (canvas == null) {
			return;
		}
		// Black is drawn first so the borders left by mode 1 are cleared.
		canvas.drawColor(Color.BLACK);
		canvas.drawBitmap(bm, null, dst, null);
		holder.unlockCanvasAndPost(canvas);
	}

	/**
	 * Four bytes, little-endian.
	 */
	public static int byteArray2Int(byte[] b) {
		// For example, {1, 0, 0, 0} gives 1. b needs at least 4 bytes.
		return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
	}

	/**
	 * A PCM AudioTrack for the rate, channels (1 or 2) and bits a sample (8 or 16); null when it
	 * cannot be made.
	 */
	public static AudioTrack createPlayer(int rate, int channels, int format) {
		if ((channels != 1 && channels != 2) || (format != 8 && format != 16)) {
			return null;
		}
		int channelConfig = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
		int encoding = format == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
		try {
			int size = AudioTrack.getMinBufferSize(rate, channelConfig, encoding);
			if (size <= 0) {
				return null;
			}
			AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, channelConfig, encoding, size * 2,
					AudioTrack.MODE_STREAM);
			// The constructor can return a track that failed to initialise without throwing. It is
			// released here so its resources are freed.
			if (track.getState() != AudioTrack.STATE_INITIALIZED) {
				track.release();
				return null;
			}
			return track;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
