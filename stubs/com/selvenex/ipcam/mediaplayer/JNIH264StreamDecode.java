/*
 * Stand-in for the native H.264 stream decoder library's binding (absent here): it decodes with
 * the jcodec package and hands out RGB565 pictures; while recording, the stream it decodes is
 * also written to the record file.
 */
package com.selvenex.ipcam.mediaplayer;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class JNIH264StreamDecode {
	private static H264Decoder decoder = null;
	private static byte[][] buffer = null;
	private static int width = 0;
	private static int height = 0;
	private static FileOutputStream record = null;

	public static synchronized int init() {
		decoder = new H264Decoder();
		if (buffer == null) {
			buffer = Picture.create(1920, 1088, ColorSpace.YUV420J).getData();
		}
		return 0;
	}

	public static synchronized void release() {
		decoder = null;
	}

	/**
	 * Decodes one Annex-B unit; the RGB565 picture (getWidth x getHeight), or null when the unit
	 * gives none (parameter sets, errors).
	 */
	public static synchronized byte[] decodeFrame(byte[] data, int length) {
		if (record != null) {
			try {
				record.write(data, 0, length);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (decoder == null) {
			return null;
		}
		Picture pic;
		try {
			pic = decoder.decodeFrame(ByteBuffer.wrap(data, 0, length), buffer);
		} catch (RuntimeException e) {
			return null;
		}
		if (pic == null) {
			return null;
		}
		width = pic.getCroppedWidth();
		height = pic.getCroppedHeight();
		return toRGB565(pic);
	}

	public static int getWidth() {
		return width;
	}

	public static int getHeight() {
		return height;
	}

	/**
	 * Little-endian RGB565 of the picture's cropped area.
	 */
	static byte[] toRGB565(Picture pic) {
		Picture rgb = Picture.create(pic.getWidth(), pic.getHeight(), ColorSpace.RGB);
		ColorUtil.getTransform(pic.getColor(), ColorSpace.RGB).transform(pic, rgb);
		int w = pic.getCroppedWidth(), h = pic.getCroppedHeight();
		byte[] src = rgb.getPlaneData(0);
		byte[] out = new byte[w * h * 2];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int i = (y * pic.getWidth() + x) * 3;
				int r = src[i] + 128, g = src[i + 1] + 128, b = src[i + 2] + 128;
				int v = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
				out[(y * w + x) * 2] = (byte) v;
				out[(y * w + x) * 2 + 1] = (byte) (v >> 8);
			}
		}
		return out;
	}

	/**
	 * 0 when the file is open for recording.
	 */
	public static synchronized int startRecord(String path, int type) {
		try {
			record = new FileOutputStream(path);
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	public static synchronized void stopRecord() {
		try {
			if (record != null) {
				record.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		record = null;
	}
}
