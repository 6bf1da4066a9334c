/*
 * Connects to an IP camera through the native dev wrapper and uses the device handle that
 * OpenCamera returns for video, listen audio, talk, snapshots, PTZ and Wi-Fi setup. run() opens
 * the camera and starts an event thread that polls GetEventNotify. A connect-success event starts
 * the media thread, a listen-success event creates an AudioTrack and starts the listen thread, and
 * a talk-success event starts a microphone thread. The threads share the handle and the flags
 * bVideoStart, bAudioStart, isRun and isSnap; the stop methods clear a flag, then join the thread
 * it controls. opencamera/closecamera open and close the device with video disabled, for Wi-Fi
 * setup.
 */
package com.selvenex.ipcam.imp.vstarp2p;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.view.SurfaceView;

import com.avd.dev;
import com.selvenex.ipcam.MediaFetch;
import com.selvenex.ipcam.VideoInfo;
import com.selvenex.ipcam.imp.H264Player;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class MediaFetchVSTARP2P extends MediaFetch {

	// VSTARP2P
	private dev devJNI = null;
	/**
	 * Handle returned by OpenCamera; 0 means not opened or open failed, and most device calls
	 * check for 0 before calling native code.
	 */
	private long iDeviceHandle = 0;
	/**
	 * Running byte count of video and audio frames received and talk data sent; writers add under
	 * the instance lock, getSumSize reads without it, and close resets it to 0.
	 */
	private int sumSize = 0;

	
	// Connect information
	private String IP = null;
	private int PORT = 0;
	private String devip = null;
	private String username = null;
	private String password = null;

	/**
	 * Polls device events until isRun is false; opencamera and run start it only when it is null,
	 * and closecamera nulls it after the join.
	 */
	private EventNtfThread eventntfThread = null;
	
	// 视频数据
	private H264Player h264Player = null;
	/**
	 * Set by run and StartRealPlay; cleared by opencamera so a connect event does not start video,
	 * and by StopRealPlay to end the media loop.
	 */
	private boolean bVideoStart = false;
	private MediaThread videoThread = null;
	/**
	 * 0 when a frame starts with an H.264 Annex B start code (00 00 00 01 or 00 00 01), 1
	 * otherwise, and type 1 frames are shown as JPEG.
	 */
	private int videostreamtype = 0;
	
	// 音频监听
	private AudioTrack mAudioTrack = null;
	private ListenThread audioThread = null;
	/**
	 * Set on the listen-success event; endAudio clears it to end the listen loop.
	 */
	private boolean bAudioStart = false;
	
	// 音频对讲
	private TalkThread tthread;
	/**
	 * Set on the talk-success event; close() uses it to decide whether to call endTalk.
	 */
	private boolean bTalkStart = false;
	
	// 截图
	private boolean isSnap = false;
	/**
	 * Target file of a pending snapshot; snap(String) sets it, and the media thread reads it while
	 * isSnap is true.
	 */
	private String mSnapSavePath = null;
	
	/**
	 * Only stores connection settings (devip comes from the DDNS name) and creates the native
	 * wrapper; nothing connects until run() or opencamera().
	 */
	public MediaFetchVSTARP2P(Handler handler, SurfaceView mSurfaceView,
			VideoInfo vi) {
		super(handler, mSurfaceView, vi);

		sumSize = 0;
		devip = vi.getDdnsname();
		IP = vi.getIp();
		PORT = vi.getPort();
		username = vi.getUsername();
		password = vi.getPassword();
		if (devJNI == null) {
			devJNI = new dev();
		}
	}

	@Override
	public void run() {
		if (devJNI == null) {
			System.out.println("[ERROR]JNI Object is null.");
			sendMessage(false, "摄像头错误，可能已断开......");
			return;
		}
		
		iDeviceHandle = devJNI.OpenCamera(IP, 0, null, 0, null, 0, devip, PORT, username, password, 1, 3, 0);
		if (0 == iDeviceHandle) {
			System.out.println("[ERROR]JNI wrapper call OpenCamera failed.");
			sendMessage(false, "摄像头错误，可能已断开......");
			return;
		}
		
		System.out.println("[INFO]JNI wrapper call OpenCamera success.");
		// Must be true before the connect-success event arrives, or that event posts message 20
		// instead of starting the media thread.
		bVideoStart = true;
		if (eventntfThread == null) {
			eventntfThread = new EventNtfThread();
			eventntfThread.start();
		}
	}

	private class EventNtfThread extends Thread {
		public EventNtfThread() {
		}

		public void run() {
			System.out.println("[INFO]Event ntf thread has started.");
			// Event code -1 means nothing is pending and sleeps 1 ms; every other code is handled
			// once, and an unlisted code falls through so polling resumes at once.
			while (true) {
				if (!isRun) {
					System.out.println("Break ntf thread has exited.");
					break;
				}
				int iEventNtf = devJNI.GetEventNotify(iDeviceHandle);
				switch (iEventNtf) {
				case -1:// 无状态
					try {
						Thread.sleep(1l);
					} catch (InterruptedException e) {

					}
					break;
				case 3:// 意外断开
					System.out.println("[INFO]Receive session break event ntf.");
					sendMessage(true, "服务器错误，可能已断开......");
					break;
				case 26: // 打开摄像头失败
					System.out.println("[INFO]Receive open camera failed event ntf.");
					sendMessage(true, "摄像头错误，可能已断开......");
					break;
				case 9: // 打开监听成功
					System.out.println("[INFO]Receive open camera listen success event ntf.");
					// Playback is 8 kHz mono 16-bit PCM with the minimum buffer; the track is
					// created only when null, so a repeated listen event reuses it until endAudio
					// releases it.
					if (null == mAudioTrack) {
						int mMinBufSize = AudioTrack.getMinBufferSize(8000,
								AudioFormat.CHANNEL_CONFIGURATION_MONO,
								AudioFormat.ENCODING_PCM_16BIT);
						mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
								8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
								AudioFormat.ENCODING_PCM_16BIT, mMinBufSize,
								AudioTrack.MODE_STREAM);
					}
					bAudioStart = true;
					// A new listen thread is created on every listen-success event.
					audioThread = new ListenThread();
					audioThread.start();
					mAudioTrack.play();
					break;
				case 27: // 打开监听失败
					System.out.println("[INFO]Receive open camera listen failed event ntf.");
					sendMessage(false, "打开摄像头监听失败......");
					break;
				case 12: // 打开对讲成功
					System.out.println("[INFO]Receive open camera talk success event ntf.");
					// Only one talk thread at a time; endTalk nulls it, so the next talk-success
					// event creates a fresh one.
					if (null == tthread) {
						tthread = new TalkThread();
						tthread.start();
					}
					bTalkStart = true;
					break;
				case 28: // 打开对讲失败
					System.out.println("[INFO]Receive open camera talk failed event ntf.");
					sendMessage(false, "打开摄像头对讲失败......");
					break;
				case 5: // 连接成功
					System.out.println("[INFO]Receive open camera success event ntf.");
					// After opencamera, bVideoStart is false, so connect success only notifies the
					// handler with what 20 and starts no video.
					if (!bVideoStart) {
						handler.sendMessage(handler.obtainMessage(20, null));
						break;
					}
					// The media thread starts first, then the base class is told that playback
					// started.
					videoThread = new MediaThread();
					videoThread.start();
					sendStartPlay();
					break;
				// Codes 0, 1 and 4 are all reported as one connection failure.
				case 0: // 连接失败
				case 1:
				case 4:
					System.out.println("[INFO]Receive connect failed event ntf.");
					sendMessage(true, "摄像头连接失败");
					break;
				}
			}
		}
	}
	
	private class MediaThread extends Thread {
		public MediaThread() {
		}

		public void run() {
			System.out.println("[INFO]Media thread has started.");
			// Polls frames with no sleep; an empty or null result is retried at once.
			while (bVideoStart) {
				byte[] videodata = devJNI.GetVideoData(iDeviceHandle);
				if (null == videodata || (0 == videodata.length)) {
					continue;
				}
				
				// Example: a frame beginning 00 00 00 01 67 gives type 0 and goes to the H.264
				// player, and one beginning FF D8 gives type 1 and is drawn with showJPEG.
				if(videodata[0] == 0 && videodata[1] == 0 && videodata[2] == 0 && videodata[3] == 1) {
					videostreamtype = 0;
				} else if(videodata[0] == 0 && videodata[1] == 0 && videodata[2] == 1) {
					videostreamtype = 0;
				} else {
					videostreamtype = 1;
				}
				
				synchronized (MediaFetchVSTARP2P.this) { sumSize += videodata.length; }
				// A pending snap consumes one frame: JPEG frames are written to the file as
				// received, while H.264 frames use a bitmap from the player instead, and that
				// frame is still pushed to the player.
				if(isSnap && videostreamtype == 1) {
					// The JPEG frame bytes become the snapshot file unchanged.
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(mSnapSavePath);
						fos.write(videodata);
						fos.close();
						// Cuts at the last slash to report the folder, e.g. /mnt/sdcard/DCIM/a.jpg
						// gives /mnt/sdcard/DCIM.
						String strPath = mSnapSavePath.substring(0, mSnapSavePath.lastIndexOf("/"));
						sendMessage(false, "图片已保存到" + strPath);
					} catch (IOException e) {
						sendMessage(false, "截图失败，图片写入出错");
						try {
							if (fos != null) {
								fos.close();
							}
							// On a write failure the parent directory is created if it is missing.
							String strPath = mSnapSavePath.substring(0, mSnapSavePath.lastIndexOf("/"));
							File file = new File(strPath);
							if( ( !file.exists()) && ( !file.isDirectory()) ){
								file.mkdir();
							}
						} catch (Exception ef) {
							ef.printStackTrace();
						}
						e.printStackTrace();
					}
					// The request is cleared whether the write worked or not; this frame is not
					// drawn, because the display branch is skipped.
					isSnap = false;
				} else if(isSnap && videostreamtype == 0 && h264Player != null) {
					// The bitmap comes from the player, not from this frame; if it is null,
					// nothing is saved and no message is sent, but the request is still cleared.
					Bitmap bmp = H264Player.snapShot();

					if (bmp != null) {
						String strPath = mSnapSavePath.substring(0, mSnapSavePath.lastIndexOf("/"));
						File directory = new File(strPath);
					    if(!directory.exists()) {
					    	directory.mkdir();
					    }
					    
						File captureFile = new File(mSnapSavePath);
						if (!captureFile.exists()) {
							try {
								captureFile.createNewFile();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}

						BufferedOutputStream bos = null;
						try {
							bos = new BufferedOutputStream(new FileOutputStream(
									captureFile));
							// Saved as JPEG at quality 80.
							bmp.compress(Bitmap.CompressFormat.JPEG, 80, bos);
							bos.flush();
							bos.close();
							sendMessage(false, "图片已保存到" + strPath);
						} catch (FileNotFoundException e) {
							sendMessage(false, "截图失败，图片写入出错");
							e.printStackTrace();
						} catch (IOException e) {
							sendMessage(false, "截图失败，图片写入出错");
							try {
								bos.close();
							} catch (IOException ec) {
							}
							e.printStackTrace();
						}
					}
					isSnap = false;
					h264Player.push(0, videodata);
				} else if (videostreamtype == 0) {
					// The player is created on the first H.264 frame, using the base class
					// mediaHandle.
					if(h264Player == null) {
			    		h264Player = new H264Player(mediaHandle);
			    	}

					h264Player.push(0, videodata);
				} else if (1 == videostreamtype) {
					mediaHandle.showJPEG(videodata, 0, videodata.length);
				}
			}

			System.out.println("Video receive thread has exited.");
		}
	}

	@Override
	public void ptzGo(int command) {
		// 将界面方向命令映射为云台控制命令
		int iPtzCmd = 0;
		// Maps UI direction codes 0, 1, 2, 3 and 6 to device PTZ codes 2, 0, 6, 4 and 1; any other
		// code is ignored.
		switch (command) {
		case 0:
			iPtzCmd = 2;
			break;
		case 1:
			iPtzCmd = 0;
			break;
		case 2:
			iPtzCmd = 6;
			break;
		case 3:
			iPtzCmd = 4;
			break;
		case 6:
			iPtzCmd = 1;
			break;
		default:
			// 忽略
			return;
		}
		// Unknown commands return before this check, so they never reach the device.
		if (0 == iDeviceHandle) {
			System.out.println("[ERROR]Device handle or stream handle do not init.");
			return;
		}
		
		int iResult = devJNI.PTZCtrlStandard(iDeviceHandle, iPtzCmd, 0);
		if (iResult == 0) {
			System.out.println("[ERROR]Device JNI wrapper call PTZCtrlStandard failed.");
		}
	}

	/**
	 * Records the microphone at 8 kHz mono 16-bit PCM and forwards each chunk through sendTalkData
	 * until close() clears the flag.
	 */
	private class TalkThread extends Thread {
		protected AudioRecord m_in_rec;
		/**
		 * The 1024 default is replaced in the constructor by the recorder's minimum buffer size.
		 */
		private int m_in_size = 1024;
		private byte[] m_in_bytes;
		/**
		 * Volatile so that close(), called from another thread, is seen by the recording loop.
		 */
		private volatile boolean m_keep_running;

		public TalkThread() {
			m_in_size = AudioRecord.getMinBufferSize(8000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			m_in_rec = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, m_in_size);
			// One buffer of minimum size, reused for every read; each send gets a copy trimmed to
			// the bytes read.
			this.m_in_bytes = new byte[m_in_size];
			m_keep_running = true;
		}

		public void close() {
			m_keep_running = false;
		}

		public void run() {
			try {
				m_in_rec.startRecording();
				// close() only clears the flag, so the loop ends after the current read and send;
				// the recorder is then released.
				while (m_keep_running) {
					int n = m_in_rec.read(m_in_bytes, 0, m_in_size);
					// Only the bytes read are sent; an error code sends nothing.
					if (n > 0) {
						sendTalkData(Arrays.copyOf(m_in_bytes, n));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// 停止并释放录音, 麦克风可再用
				m_in_rec.release();
			}
		}
	}
	
	/**
	 * Moves the camera to the stored preset index; does nothing when the camera is not open.
	 */
	@Override
	public void preGo(int index) {
		if (0 == iDeviceHandle) {
			System.out.println("[ERROR]Device handle or stream handle do not init.");
			return;
		}
		
		int iResult = devJNI.PTZCtrlPreset(iDeviceHandle, index, 0);
		if (iResult == 0) {
			System.out.println("[ERROR]Device JNI wrapper call PTZCtrlPreset failed.");
		}
	}

	/**
	 * No-op for this device.
	 */
	@Override
	public void preSet(int index) {

	}

	/**
	 * Only asks the device to start listening; the AudioTrack and listen thread start later, on
	 * event 9.
	 */
	@Override
	public void startAudio() {
		if (0 == iDeviceHandle) {
			System.out.println("[ERROR]Device handle does not init.");
			sendMessage(false, "打开摄像头监听失败......");
			return;
		}
		int iResult = devJNI.StartListenIn(iDeviceHandle);
		if (iResult == 0) {
			System.out.println("[ERROR]JNI wrapper call StartListenIn failed.");
			sendMessage(false, "打开摄像头监听失败......");
		} else {
			System.out.println("[INFO]JNI wrapper call StartListenIn success.");
		}

	}

	@Override
	public void endAudio() {
		if (0 == iDeviceHandle) {
			System.out.println("[ERROR]Device handle does not init.");
			sendMessage(false, "关闭摄像头监听失败......");
		}
		try {
			// The flag is cleared before the join so the listen loop exits; the join waits for its
			// last write before the track is released. If listen never started, audioThread is
			// null, and the catch reports failure and returns before StopListenIn.
			bAudioStart = false;
			audioThread.join();
		} catch (Exception e) {
			sendMessage(false, "关闭摄像头监听失败......");
			return;
		}
		
		if(mAudioTrack != null) {
			mAudioTrack.release();
			mAudioTrack = null;
		}
		// The device stops listening only after local playback has been torn down.
		int iResult = devJNI.StopListenIn(iDeviceHandle);
		if (iResult == 0) {
			System.out.println("[ERROR]JNI wrapper call StartListen failed.");
			sendMessage(false, "关闭摄像头监听失败......");
		} else {
			System.out.println("[INFO]JNI wrapper call StartListen success.");
		}
	}

	private class ListenThread extends Thread {
		public ListenThread() {

		}

		/**
		 * Empty reads sleep 1 ms; data is written to the track, which in stream mode blocks until
		 * the buffer takes it, and this paces the loop.
		 */
		public void run() {
			
			System.out.println("[INFO]Listen thread has started.");
			while (bAudioStart) {
				byte[] audiodata = devJNI.GetAudioData(iDeviceHandle, 640);
				if (null == audiodata || 0 == audiodata.length) {
					try {
						sleep(1l);
					} catch (InterruptedException e) {

					}
					continue;
				}
				synchronized (MediaFetchVSTARP2P.this) { sumSize += audiodata.length; }
				mAudioTrack.write(audiodata, 0, audiodata.length);
			}

			System.out.println("Video receive thread has exited.");
		}
	}

	/**
	 * Only asks the device to start talk; the microphone thread starts later, on event 12.
	 */
	@Override
	public void startTalk() {
		if (0 == iDeviceHandle) {
			System.out.println("[ERROR]Device handle does not init.");
			sendMessage(false, "打开摄像头对讲失败......");
			return;
		}

		if (devJNI != null && devJNI.StartTalk(iDeviceHandle) != 0) {
			System.out.println("[INFO]Device process start voice success.");
		} else {
			System.out.println("[ERROR]Device process start voice failed.");
			sendMessage(false, "打开摄像头对讲失败......");
		}
	}

	@Override
	public void endTalk() {
		// A failed or missing open leaves the handle at 0.
		if (0 == iDeviceHandle) {
			System.out.println("[ERROR]Device handle does not init.");
			sendMessage(false, "关闭摄像头对讲失败......");
			return;
		}
		
		// close() only clears the thread's flag; the thread releases the recorder after its
		// current read.
		if (null != tthread) {
			tthread.close();
			tthread = null;
		}

		if (devJNI != null && devJNI.StopTalk(iDeviceHandle) != 0) {
			System.out.println("[INFO]Device process stop voice success.");
		} else {
			System.out.println("[ERROR]Device process stop voice failed.");
			sendMessage(false, "关闭摄像头对讲失败......");
		}
	}

	/**
	 * Stops talk, listen and video before stopping the event thread and closing the camera, so no
	 * worker is still calling the handle when CloseCamera runs.
	 */
	@Override
	public void close() {
		if (bTalkStart) {
			endTalk();
		}
		if (bAudioStart) {
			endAudio();
		}
		if (bVideoStart) {
			StopRealPlay();
		}
		try {
			// Clearing isRun ends the event loop, and the join waits for it; if no event thread
			// exists, the exception is ignored.
			isRun = false;
			eventntfThread.join();
		} catch (Exception e) {

		}
		
		// Closed after StopRealPlay has joined the media thread, when video was running, so no
		// frame is pushed afterwards.
		if(h264Player != null) {
			h264Player.close();
		}
		
		if (devJNI != null && devJNI.CloseCamera(iDeviceHandle) != 0) {
			System.out.println("[INFO]JNI wrapper call CloseCamera success.");
		} else {
			System.out.println("[ERROR]JNI wrapper call CloseCamera failed.");
		}
		
		sumSize = 0;
	}

	@Override
	public void snap() {
		// The HH pattern is the 24-hour clock, so a morning and an evening snap in the same minute
		// and second give different names.
		SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		String fileName = formater.format(curDate);
		// The name has a one-second resolution, so a second snap within the same second maps to an
		// existing file and snap(String) rejects it.
		String strSavePath = "/mnt/sdcard/DCIM/" + fileName + ".jpg";
		snap(strSavePath);
	}

	@Override
	public void snap(String strSavePath) {
		// A null or empty path is ignored without a message.
		if (null == strSavePath || strSavePath.length() == 0) {
			return;
		}
		
		File file = new File(strSavePath);
		if(file.exists()) {
			sendMessage(false, "截图失败，该图片已存在");
			return;
		}

		// The parent directory must already exist; it is not created here.
		String strPath = strSavePath.substring(0, strSavePath.lastIndexOf("/"));
		File directory = new File(strPath);
	    if(!directory.exists()) {
	    	sendMessage(false, "截图失败，保存路径不存在");
	    	return;
	    }
		// The path is set before the flag, so the media thread never sees isSnap true with
		// an old or null path.
		mSnapSavePath = strSavePath;
		isSnap = true;
	}

	@Override
	public void sendTalkData(byte[] data) {
		// Bytes are counted before the native send, whatever its result.
		synchronized (this) { sumSize += data.length; }
		if (0 == iDeviceHandle || devJNI == null) {
			System.out.println("[ERROR]Device handle does not init.");
		}
		
		if (devJNI.SendVoiceData(iDeviceHandle, data, data.length) == 0) {
			System.out.println("[ERROR]Device process send voice data failed.");
		} else {
			System.out.println("[INFO]Device process send voice data success.");
		}
	}

	@Override
	public int getSumSize() {
		// Read without the lock that the writers use.
		return sumSize;
	}

	@Override
	public void setCameraDirection(int flag) {
		if (0 == iDeviceHandle || devJNI == null) {
			System.out.println("[ERROR]Device handle or stream handle do not init.");
		}
		
		// The flag value is passed to setImgFlip unchanged.
		int iResult = devJNI.setImgFlip(iDeviceHandle, flag);
		if (iResult == 0) {
			System.out.println("[ERROR]Device JNI wrapper call setImgFlip failed.");
		}
	}

	@Override
	public int getCameraDirection() {
		// Always 0; the device direction is not queried.
		return 0;
	}

	@Override
	public void light(boolean flag) {

	}

	@Override
	public int setwifi(String ssid, String key, int enable, int mode,
			int authtype, int enctype) {
		// Returns 0 only when the camera is not open; otherwise 1 once the native call has run,
		// whatever it returned.
		if (0 == iDeviceHandle) {
			System.out.println("[ERROR]Device handle or stream handle do not init.");
			return 0;
		}
		
		int iResult = devJNI.SetWifi(iDeviceHandle, ssid, key, enable, mode, authtype, enctype);
		if (iResult == 0) {
			System.out.println("[ERROR]Device JNI wrapper call SetWifi failed.");
		}
		return 1;
	}

	@Override
	public int opencamera() {
		// Same open call as run(), but bVideoStart is false and isRun true, so the event thread
		// runs without starting video.
		System.out.println("[INFO]Open vstar p2p camera for set wifi.");
		if (devJNI == null) {
			System.out.println("[ERROR]JNI Object is null.");
			sendMessage(false, "摄像头错误，可能已断开......");
			return 0;
		}
		
		iDeviceHandle = devJNI.OpenCamera(IP, 0, null, 0, null, 0, devip, PORT, username, password, 1, 3, 0);
		if (0 == iDeviceHandle) {
			System.out.println("[ERROR]JNI wrapper call OpenCamera failed.");
			sendMessage(false, "摄像头错误，可能已断开......");
			return 0;
		}
		
		System.out.println("[INFO]JNI wrapper call OpenCamera success.");
		bVideoStart = false;
		isRun = true;
		if (eventntfThread == null) {
			eventntfThread = new EventNtfThread();
			eventntfThread.start();
		}
		return 1;
	}

	@Override
	public int closecamera() {
		System.out.println("[INFO]Close vstar p2p camera for set wifi.");
		
		if (0 == iDeviceHandle) {
			System.out.println("[ERROR]The devcie what will be closed has not opened.");
			return 0;
		}
		
		// The event thread stops before the camera closes; a later opencamera starts a new one.
		try {
			isRun = false;
			eventntfThread.join();
		} catch (Exception e) {
		}
		eventntfThread = null;
		
		int iResult = devJNI.CloseCamera(iDeviceHandle);
		// Zeroed so that later calls see the camera as closed.
		iDeviceHandle = 0;
		if (iResult == 0) {
			System.out.println("[ERROR]JNI wrapper call CloseCamera failed.");
		} else {
			System.out.println("[INFO]JNI wrapper call CloseCamera success.");
		}
		
		return 1;
	}

	@Override
	public int StartRealPlay(int iChannelNo) {
    	// Only sets the flag and starts native play; the media thread itself is started only by
    	// the connect-success event.
    	bVideoStart = true;
		return devJNI.start_real_play(iDeviceHandle, iChannelNo);
	}

	@Override
	public int StopRealPlay() {
    	try {
    		// Clear the flag before the join so the media loop can exit; a null videoThread throws
    		// inside the try, and stop_real_play is still called.
    		bVideoStart = false;
        	videoThread.join();
	 	} catch (Exception e) {
				
	 	}
    	return devJNI.stop_real_play(iDeviceHandle);
	}

	@Override
	public byte[] getVideoData() {
		// Returns null only when the wrapper is missing; otherwise it returns whatever the native
		// poll gives, including an empty frame.
		if (devJNI == null) {
			return null;
		}
		
		return devJNI.GetVideoData(iDeviceHandle);
	}
}
