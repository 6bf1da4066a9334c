/*
 * Makes the camera media that tests feed in, with jcodec. h264Frames encodes 64 by 48 pictures
 * with a moving band, and pcm builds a 440 Hz tone. cameraDir writes both as raw files in a temp
 * folder, and mp4 muxes them into an MP4 at 25 pictures a second.
 */
package com.selvenex.ipcam;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.containers.mp4.muxer.PCMMP4MuxerTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Test media made with jcodec: an orange picture on grey, 64 x 48, as H.264 frames.
 */
public class Media {

	/**
	 * Encodes count pictures, with a key frame every keyInterval pictures as set on the encoder.
	 */
	public static List<ByteBuffer> h264Frames(int count, int keyInterval) {
		H264Encoder enc = H264Encoder.createH264Encoder();
		enc.setKeyInterval(keyInterval);
		List<ByteBuffer> frames = new ArrayList<ByteBuffer>();
		for (int i = 0; i < count; i++) {
			Picture pic = Picture.create(64, 48, ColorSpace.YUV420J);
			byte[][] planes = pic.getData();
			for (int p = 0; p < 3; p++) {
				for (int j = 0; j < planes[p].length; j++) {
					// Luma is 64 wide, while each chroma plane is 32 wide at half resolution, so
					// j%32*2 maps a chroma sample to its luma x.
					int x = p == 0 ? j % 64 : j % 32 * 2;
					// luma: grey with a bright band that moves; chroma: orange in the band
					boolean band = Math.abs(x - (i * 4) % 64) < 12;
					planes[p][j] = (byte) (p == 0 ? (band ? 60 : -20) : p == 1 ? (band ? -60 : 0) : (band ? 70 : 0));
				}
			}
			VideoEncoder.EncodedFrame ef = enc.encodeFrame(pic, ByteBuffer.allocate(enc.estimateBufferSize(pic)));
			frames.add(ef.getData());
		}
		return frames;
	}

	public static byte[] pcm(int samples) {
		ByteBuffer bb = ByteBuffer.allocate(samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < samples; i++) {
			// A 440 Hz sine at an 8000 Hz rate with amplitude 8000, as 16-bit little-endian
			// samples.
			bb.putShort((short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 8000)));
		}
		return bb.array();
	}

	/**
	 * A folder for avd.dev.dir: video.h264, audio.pcm and the recording records/rec1.h264.
	 */
	public static File cameraDir() throws Exception {
		File dir = Files.createTempDirectory("camera").toFile();
		ByteArrayOutputStream h264 = new ByteArrayOutputStream();
		// The 50 pictures have a key interval of 25 and are written back to back as one raw
		// stream.
		for (ByteBuffer f : h264Frames(50, 25)) {
			h264.write(f.array(), f.arrayOffset() + f.position(), f.remaining());
		}
		Files.write(new File(dir, "video.h264").toPath(), h264.toByteArray());
		Files.write(new File(dir, "audio.pcm").toPath(), pcm(8000));
		new File(dir, "records").mkdir();
		// The recording holds the same bytes as the live video.
		Files.write(new File(dir, "records/rec1.h264").toPath(), h264.toByteArray());
		return dir;
	}

	/**
	 * An MP4 of seconds at 25 pictures a second, a key frame every 15, with an 8 kHz 16-bit PCM
	 * track when pcm.
	 */
	public static File mp4(int seconds, boolean pcm) throws Exception {
		File file = File.createTempFile("media", ".mp4");
		FileChannelWrapper ch = NIOUtils.writableChannel(file);
		MP4Muxer muxer = MP4Muxer.createMP4MuxerToChannel(ch);
		MuxerTrack video = muxer.addVideoTrack(Codec.H264,
				VideoCodecMeta.createSimpleVideoCodecMeta(new Size(64, 48), ColorSpace.YUV420J));
		PCMMP4MuxerTrack audio = pcm ? muxer.addPCMAudioTrack(new AudioFormat(8000, 16, 1, true, false)) : null;
		List<ByteBuffer> frames = h264Frames(seconds * 25, 15);
		for (int i = 0; i < frames.size(); i++) {
			// The timestamp and frame number are i on a timescale of 25 with a duration of 1, so
			// picture i plays at i/25 s. The KEY flags every 15 match the encoder's key interval
			// of 15.
			video.addFrame(Packet.createPacket(frames.get(i), i, 25, 1, i,
					i % 15 == 0 ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
		}
		// Ten blocks of 800 samples per second make 8000 samples, one second at 8 kHz.
		for (int s = 0; pcm && s < seconds * 10; s++) {
			audio.addSamples(ByteBuffer.wrap(pcm(800)));
		}
		// finish() writes the MP4 index, so it must run before the channel is closed.
		muxer.finish();
		ch.close();
		return file;
	}
}
