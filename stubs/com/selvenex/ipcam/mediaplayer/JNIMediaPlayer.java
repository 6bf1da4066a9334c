/*
 * Stand-in for the native media player library's binding (absent here): it plays an MP4 file
 * (H.264 picture; AAC or PCM sound) through the jcodec package, on a clock in seconds that
 * start, pause, resume and seek move. Pictures come out as RGB565, sound as 16-bit
 * little-endian PCM.
 */
package com.selvenex.ipcam.mediaplayer;

import org.jcodec.codecs.aac.AACDecoder;
import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.AudioCodecMeta;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.SeekableDemuxerTrack;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.AudioBuffer;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public class JNIMediaPlayer {
	private static FileChannelWrapper channel;
	private static SeekableDemuxerTrack video;
	private static SeekableDemuxerTrack audio;
	private static H264Decoder decoder;
	private static AACDecoder aac;
	private static byte[][] buffer;
	private static Packet nextVideo;
	private static Packet nextAudio;
	private static int width, height;
	private static double duration;
	private static double base;
	private static long startedAt;
	private static boolean paused, stopped = true;

	/**
	 * 0, or negative when the file cannot be read as an MP4 with H.264 picture.
	 */
	public static synchronized int playerInit(String path) {
		playerStop();
		try {
			channel = NIOUtils.readableChannel(new File(path));
			MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(channel);
			video = (SeekableDemuxerTrack) demuxer.getVideoTrack();
			if (video == null || video.getMeta().getCodec() != Codec.H264) {
				playerStop();
				return -2;
			}
			decoder = H264Decoder.createH264DecoderFromCodecPrivate(video.getMeta().getCodecPrivate());
			width = video.getMeta().getVideoCodecMeta().getSize().getWidth();
			height = video.getMeta().getVideoCodecMeta().getSize().getHeight();
			buffer = Picture.create((width + 15) & ~15, (height + 15) & ~15, ColorSpace.YUV420J).getData();
			duration = video.getMeta().getTotalDuration();
			List<DemuxerTrack> sounds = demuxer.getAudioTracks();
			audio = sounds.isEmpty() ? null : (SeekableDemuxerTrack) sounds.get(0);
			if (audio != null && audio.getMeta().getCodec() == Codec.AAC) {
				aac = new AACDecoder(audio.getMeta().getCodecPrivate());
			}
			return 0;
		} catch (Exception e) {
			playerStop();
			return -1;
		}
	}

	public static synchronized int getVideoWidth() {
		return width;
	}

	public static synchronized int getVideoHeight() {
		return height;
	}

	public static synchronized int playerStart() {
		if (video == null) {
			return -1;
		}
		base = 0;
		startedAt = System.currentTimeMillis();
		paused = false;
		stopped = false;
		return 0;
	}

	/**
	 * In whole seconds.
	 */
	public static synchronized int getDuration() {
		return (int) Math.round(duration);
	}

	private static double position() {
		return paused ? base : base + (System.currentTimeMillis() - startedAt) / 1000.0;
	}

	public static synchronized int getCurrentTime() {
		return stopped ? 0 : (int) Math.min(position(), duration);
	}

	public static synchronized int playerPause() {
		base = position();
		paused = true;
		return 0;
	}

	public static synchronized int playerResume() {
		startedAt = System.currentTimeMillis();
		paused = false;
		return 0;
	}

	/**
	 * To ms: the pictures from the key frame before it are decoded, so the next one shown is
	 * the file's picture for that time.
	 */
	public static synchronized int playerSeek(int ms) {
		if (video == null) {
			return -1;
		}
		try {
			base = Math.max(0, Math.min(ms / 1000.0, duration));
			startedAt = System.currentTimeMillis();
			video.seek(base);
			long frame = video.getCurFrame();
			// gotoSyncFrame does nothing when asked for the current frame
			video.gotoFrame(0);
			video.gotoSyncFrame(frame);
			while (video.getCurFrame() < frame) {
				decoder.decodeFrame(video.nextFrame().getData(), buffer);
			}
			nextVideo = null;
			if (audio != null) {
				audio.seek(base);
				nextAudio = null;
			}
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	public static synchronized int playerStop() {
		stopped = true;
		video = null;
		audio = null;
		aac = null;
		nextVideo = nextAudio = null;
		NIOUtils.closeQuietly(channel);
		channel = null;
		return 0;
	}

	/**
	 * 0 while playing; 1 once stopped or past the end.
	 */
	public static synchronized int playerIsStop() {
		return stopped || position() >= duration ? 1 : 0;
	}

	/**
	 * The picture that is due, as RGB565; null when none is due or the media is at its end.
	 */
	public static synchronized byte[] videoRender() {
		try {
			if (video == null || stopped) {
				return null;
			}
			if (nextVideo == null) {
				nextVideo = video.nextFrame();
			}
			if (nextVideo == null || nextVideo.getPtsD() > position()) {
				return null;
			}
			Picture pic = decoder.decodeFrame(nextVideo.getData(), buffer);
			nextVideo = null;
			return pic == null ? null : JNIH264StreamDecode.toRGB565(pic);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The sound that is due as PCM, with its sample rate, channels and bits a sample written
	 * little-endian into the three arrays; null when none is due.
	 */
	public static synchronized byte[] audioRender(byte[] rate, int rateLen, byte[] channels, int channelsLen,
			byte[] format, int formatLen) {
		try {
			if (audio == null || stopped) {
				return null;
			}
			if (nextAudio == null) {
				nextAudio = audio.nextFrame();
			}
			if (nextAudio == null || nextAudio.getPtsD() > position() + 0.2) {
				return null;
			}
			ByteBuffer data = nextAudio.getData();
			nextAudio = null;
			AudioFormat af;
			if (aac != null) {
				AudioBuffer out = aac.decodeFrame(data, ByteBuffer.allocate(1 << 16));
				data = out.getData();
				af = out.getFormat();
			} else {
				AudioCodecMeta meta = audio.getMeta().getAudioCodecMeta();
				af = meta.getFormat();
			}
			byte[] pcm = new byte[data.remaining()];
			data.get(pcm);
			if (af.isBigEndian() && af.getSampleSizeInBits() == 16) {
				for (int i = 0; i + 1 < pcm.length; i += 2) {
					byte b = pcm[i];
					pcm[i] = pcm[i + 1];
					pcm[i + 1] = b;
				}
			}
			put(rate, af.getSampleRate());
			put(channels, af.getChannels());
			put(format, af.getSampleSizeInBits());
			return pcm;
		} catch (IOException e) {
			return null;
		}
	}

	private static void put(byte[] b, int v) {
		for (int i = 0; i < 4; i++) {
			b[i] = (byte) (v >> (8 * i));
		}
	}
}
