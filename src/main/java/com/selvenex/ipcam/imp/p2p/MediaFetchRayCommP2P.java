/*
 * Connects to an IP camera through a SocketClient in P2P, distribute or DDNS mode, as chosen from
 * VideoInfo, and drives live video, audio listening, two-way talk, snapshots, local recording,
 * device controls and recorded-video playback. Once an open succeeds, an event thread polls the
 * socket for numeric event codes. Depending on flags that callers set beforehand (bRealPlayStart,
 * bRecordPlay, bPlayRecord), it starts the video, listen or talk thread, or posts numbered
 * messages to the inherited Handler. Each worker thread loops on a boolean flag owned by the outer
 * object, and each stop path clears the flag and then joins the thread. Bytes sent and received
 * are added to the static SocketClient.sumSize under the SocketClient class lock.
 */
package com.selvenex.ipcam.imp.p2p;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.view.SurfaceView;

import com.selvenex.ipcam.MediaFetch;
import com.selvenex.ipcam.VideoInfo;
import com.selvenex.ipcam.imp.H264Player;
import com.selvenex.ipcam.mediaplayer.JNIH264StreamDecode;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Relies on the inherited handler, vi and mediaHandle fields and on the sendMessage, sendStartPlay
 * and sendConnectError helpers of MediaFetch.
 */
public class MediaFetchRayCommP2P extends MediaFetch {

	/* 网络连接 */
	private SocketClient socket;

	/* 媒体数据接收处理线程 */
	private H264Player h264Player = null;
	/**
	 * Loop condition of MediaThread. close, StopRealPlay and VODStopPlayRecord clear it before
	 * joining vthread.
	 */
	private boolean bVideoRun = false;
	private MediaThread vthread = null;
	// 视频流类型={0:H264;1:MJPEG}
	private int videostreamtype = 0;

	/**
	 * Channel id taken from VideoInfo and passed to every open call made from run and opencamera.
	 */
	private int mChannalID = 0;

	// 音频解码
	private AudioTrack mAudioTrack = null;
	/**
	 * Created on event 9; endAudio and VODStopPlayRecord clear bAudioStart and then join it.
	 */
	private ListenThread athread = null;
	// 视频数据接收
	private boolean bVideoStart = false;

	// 音频数据接收={true:启动;false:关闭}
	private boolean bAudioStart = false;

	// 设备录像标志{true:录像;false:结束录像}
	private boolean bRecordStart = false;

	// 实时视频标志={true:开启视频;false:关闭视频}
	private boolean bRealPlayStart = false;

	// 设备录像回放标志
	private boolean bPlayRecord = false;
	/**
	 * Set by VODStartPlayRecord. While it is true, event 5 also posts message 23, and event 26
	 * posts message 24 and clears it instead of reporting a camera error.
	 */
	private boolean bRecordPlay = false;
	/**
	 * Path last passed to VODStartPlayRecord.
	 */
	private String mRecordPathString = null;

	/* 监控设备事件的线程 */
	private boolean bEventRun = false;
	/**
	 * Started by run or opencamera only after the open call returns 1; it is the only code that
	 * starts the media, listen and talk threads.
	 */
	private EventNtfThread eventntfThread = null;
	
	/**
	 * Used as the port for both the DDNS server and the turn server in the constructor.
	 */
	private static int DEFAULT_P2P_SVR_PORT = 3748;
	
	/**
	 * Local codes from 9000 to 9007 that the event thread feeds back into handleMsg. They stay
	 * clear of 1 and 2, which handleMsg treats as video and audio data.
	 */
	private static final int CAMERA_ERROR        = 9000; //摄像头错误
	private static final int SERVER_ERROR        = 9001; //服务器错误
	private static final int CONNECT_FAILED      = 9002; //摄像头错误
	private static final int LISTENIN_FAILED     = 9003; //监听错误
	private static final int TALK_FAILED         = 9004; //对讲错误
	private static final int RECORD_PLAY_STOP    = 9005; //录像播放结束
	private static final int RECORD_DOWNLOAD_SUCCESS  = 9006; //录像下载成功
	private static final int RECORD_DOWNLOAD_FAILED   = 9007; //录像下载失败

	// 抓拍标志及保存路径
	private boolean isSnap = false;
	/**
	 * Written by snap(String) together with isSnap, and read by the media thread when it saves the
	 * next frame.
	 */
	private String mSnapSavePath = null;

	// 对讲线程
	private TalkThread tthread;
	/**
	 * Set on event 12; close and StopRealPlay test it to decide whether to call endTalk.
	 */
	private boolean bTalkStart = false;
	
	/**
	 * Only builds the socket client, whose handleMsg override turns codes into UI messages. No
	 * connection is made until run or opencamera is called.
	 */
	public MediaFetchRayCommP2P(Handler handler, SurfaceView surface,VideoInfo vi) {
		super(handler, surface,vi);
		vi.getConnectMode();
		socket = new SocketClient(vi.getDdnsname(), vi.getPort(),
				vi.getDdnsServer(), DEFAULT_P2P_SVR_PORT, 
				vi.getTurn(), DEFAULT_P2P_SVR_PORT, 
				vi.getUsername(), vi.getPassword()) {
			
			@Override
			public void handleMsg(int type, byte[] data, int offset, int length) {
				// Type 1 goes to handleVideo and type 2 to handleAudio, which does nothing. Error
				// codes become text via sendMessage. RECORD_DOWNLOAD_SUCCESS and any unknown code
				// produce no message.
				switch (type) {
				case 1:
					handleVideo(data, offset);
					break;
				case 2:
					handleAudio(data, offset);
					break;
				case CAMERA_ERROR:
					sendMessage(true, "摄像头错误，可能已断开......");
					break;
				case SERVER_ERROR:
					sendMessage(true, "服务器错误，可能已断开......");
					break;	
				case CONNECT_FAILED:
					sendMessage(false, "摄像头错误，可能已断开......");
					break;
				case LISTENIN_FAILED:
					sendMessage(false, "打开摄像头监听失败......");
					break;	
				case TALK_FAILED:
					sendMessage(false, "打开摄像头对讲失败......");
					break;	
				case RECORD_PLAY_STOP:
					sendMessage(true, "录像播放结束");
					break;	
				case RECORD_DOWNLOAD_SUCCESS:
					break;
				case RECORD_DOWNLOAD_FAILED:
					sendMessage(false, "下载录像文件失败");
					break;	
				default:
					break;
				}
			}
		};
		// The channel id is not a SocketClient constructor argument; it is kept here for the later
		// open calls.
		mChannalID = vi.getChannelId();
	}

	/**
	 * Resets the traffic counter, opens the camera in work mode 0 and sets bVideoStart, so that
	 * event 5 starts the media thread at once. If the open fails, it reports the error and returns
	 * without starting the event thread.
	 */
	@Override
	public void run() {
		SocketClient.sumSize = 0;

		boolean mode = vi.getConnectMode();

		// P2P 连接
		if (!mode) {
			// In P2P mode, the distribute type selects the distribute open call over the plain
			// one.
			if(vi.GetDistributeType()){
				if (1 != socket.opencamerabydistribute(vi.getDdnsServer(), vi.getDdnsname(), vi.getUsername(), vi.getPassword(), mChannalID)) {
					System.out.println("[ERROR]Device init failed.");
					sendConnectError();
					return;
				}
			}else{
				// run passes 0 here where opencamera() passes 1, matching the work_mode argument
				// run gives to opencamerabyddns.
				if (1 != socket.opencamera(0, mChannalID)) {
					System.out.println("[ERROR]Device init failed.");
					sendConnectError();
					return;
				}
			}
		}
		// DDNS 连接
		else {
			if (1 != socket.opencamerabyddns(vi.getDdnsServer(),vi.getDdnsname(), vi.getUsername(), vi.getPassword(), 0, mChannalID)) {
				System.out.println("[ERROR]Device init failed.");
				sendConnectError();
				return;
			}
		}


		// 接收流数据
		bVideoStart = true;

		// 启动监控设备事件线程
		bEventRun = true;
		// The event thread receives the same socket and this object; it polls events until
		// bEventRun is cleared.
		eventntfThread = new EventNtfThread(socket, this);
		eventntfThread.start();
	}

	// 异步解码视频数据
	private class MediaThread extends Thread {
		private SocketClient vSocket = null;

		/**
		 * Keeps the socket passed in by the event thread.
		 */
		public MediaThread(SocketClient socket) {
			this.vSocket = socket;
		}

		/**
		 * Loops while bVideoRun is true. Each pass takes one frame, classifies it by its start
		 * bytes and adds its length to the counter. It then either serves a pending snap or hands
		 * the frame to the H264 decoder or the JPEG view.
		 */
		public void run() {
			System.out.println("[INFO]Media thread has started.");

			while (bVideoRun == true) {
				// 获取视频数据
				byte data[] = socket.getvideostream();
				// An empty frame is skipped without sleeping, so the loop polls again at once.
				if (data.length == 0) {
					continue;
				}

				// 视频格式判断：以起始码开头为H264，否则为MJPEG
				if (data[0] == 0 && data[1] == 0 && data[2] == 0 && data[3] == 1) {
					// A frame beginning 00 00 00 01 counts as H264. A frame beginning 00 00 01
					// also counts as H264 through the next branch. Anything else, such as a frame
					// starting FF D8, is treated as MJPEG.
					videostreamtype = 0;
				} else if (data[0] == 0 && data[1] == 0 && data[2] == 1) {
					videostreamtype = 0;
				} else {
					videostreamtype = 1;
				}
				// 视频数据量统计
				synchronized (SocketClient.class) { SocketClient.sumSize += data.length; }

				// For MJPEG, the frame bytes are already a JPEG and are written to the file
				// unchanged. This frame is not shown. If the write fails, the catch also creates
				// the missing parent folder.
				if ((isSnap == true)&&(videostreamtype == 1)) {
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(mSnapSavePath);
						fos.write(data);
						fos.close();
						mSnapSavePath.substring(0,mSnapSavePath.lastIndexOf("/"));
					} catch (IOException e) {
						sendMessage(false,"截图失败，图片写入出错");
						try {
							if (fos != null) {
								fos.close();
							}
						} catch (IOException ec) {
						}
						try {
							String strPath = mSnapSavePath.substring(0,mSnapSavePath.lastIndexOf("/"));
							File file = new File(strPath);
							if ((file.exists() != true))// 文件夹不存在，则创建文件夹
							{
								if (file.isDirectory() != true)
									file.mkdir();
							}
						} catch (Exception ef) {
							ef.printStackTrace();
						}
						e.printStackTrace();
					}

					// Cleared whether or not the write succeeded, so one snap request saves at
					// most one frame.
					isSnap = false;
					continue;
				}

				// The H264 snap needs a player. If none exists yet, this branch is skipped and the
				// normal path creates the player, leaving isSnap set for a later frame. The bitmap
				// from H264Player is compressed as JPEG at quality 80.
				if ((isSnap == true)&&(videostreamtype == 0)&&(h264Player!=null)) {
					Bitmap bmp = H264Player.snapShot();
					if(bmp != null){
						String strPath = mSnapSavePath.substring(0,mSnapSavePath.lastIndexOf("/"));														
						File directory = new File(strPath);
						// mkdir creates only the last folder level; a missing grandparent folder
						// is not created.
						if (directory != null && !directory.exists()) {
								directory.mkdir();
						}
						File captureFile = new File(mSnapSavePath);
						if (captureFile != null && !captureFile.exists()) {
								try{
									captureFile.createNewFile();
								}catch (IOException e) {
									e.printStackTrace();
								}
						}
						BufferedOutputStream fos = null;
						try{
			                fos = new BufferedOutputStream(new FileOutputStream(captureFile));
			                if(fos != null){
			                	bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			                	fos.flush();
			                    fos.close();
			                }     
					    } catch (FileNotFoundException e) {
					    	sendMessage(false,"截图失败，图片写入出错");
					    	e.printStackTrace();
						} catch (IOException e) {
							sendMessage(false,"截图失败，图片写入出错");
							try {
								fos.close();
							} catch (IOException ec) {
							}
							e.printStackTrace();
						}							    
					}
					// The frame that triggered the H264 snapshot still goes to the decoder, so the
					// frames after it decode.
					isSnap = false;
					h264Player.push(0, data);
					continue;
				}
				
				if (videostreamtype == 0) {
					if (h264Player == null) {
						// Created on the first H264 frame, with mediaHandle as its output. The
						// stop paths set it back to null, so the next media thread creates a new
						// one.
						h264Player = new H264Player(mediaHandle);
					}
					h264Player.push(0, data);
				} else if (1 == videostreamtype) {
					// MJPEG frames are passed whole to mediaHandle for display.
					mediaHandle.showJPEG(data, 0, data.length);
				}
			}
			System.out.println("Video receive thread has exited.");
		}
	}

	// 异步提交音频数据到音频模块
	private class ListenThread extends Thread {
		private SocketClient vSocket = null;

		/**
		 * Keeps the socket passed in by the event thread; the loop reads audio from it.
		 */
		public ListenThread(SocketClient socket) {
			this.vSocket = socket;
		}

		/**
		 * Loops while bAudioStart is true. It sleeps 1 ms when no audio is ready, otherwise counts
		 * the bytes and writes them to the 8 kHz mono 16-bit AudioTrack that event 9 created.
		 */
		public void run() {
			System.out.println("[INFO]Listen thread has started.");

			while (bAudioStart == true) {
				// 获取音频数据
				byte audiodata[] = vSocket.getaudiostream();
				if (audiodata == null || audiodata.length == 0) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
					}
					continue;
				}

				// 音频数据量统计
				synchronized (SocketClient.class) { SocketClient.sumSize += audiodata.length; }

				// 解码音频数据
				mAudioTrack.write(audiodata, 0, audiodata.length);
			}
			System.out.println("Video receive thread has exited.");
		}
	}

	// 异步处理设备事件通知
	private class EventNtfThread extends Thread {
		private SocketClient vSocket = null;
		private MediaFetch vMf = null;

		/**
		 * Keeps the socket and owner; error events are routed back through vSocket.handleMsg so
		 * they reach the same messages as socket-side errors.
		 */
		public EventNtfThread(SocketClient socket, MediaFetch mf) {
			this.vSocket = socket;
			this.vMf = mf;
		}

		/**
		 * bEventRun is checked before each poll, so close and the stop paths end this loop at the
		 * next pass. Code -1 means no event and costs a 1 ms sleep.
		 */
		public void run() {
			System.out.println("[INFO]Event ntf thread has started.");

			while (true) {
				if (false == bEventRun) {
					break;
				}

				int iEventNtf = vSocket.geteventnotify();
				switch (iEventNtf) {
				// 暂无事件
				case -1:
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
					}
					break;
				case 5:
					System.out.println("[INFO]Receive open camera success event ntf.");
					// After opencamera(), bVideoStart is false. If StartRealPlay has not yet
					// succeeded, message 20 is posted so the UI can start it; otherwise the media
					// thread starts now. After run(), bVideoStart is true and the media thread
					// always starts.
					if (!bVideoStart) {
						if(!bRealPlayStart)
						{
							System.out.println("[INFO]handler.obtainMessage(Code.MSG_OPENCAMERA_SUCCESS, null)");
							handler.sendMessage(handler.obtainMessage(20, null));
						}else{
							// 启动视频数据接收线程
							bVideoRun = true;
							vthread = new MediaThread(socket);
							vthread.start();
						}
						sendStartPlay();
					} else {
						// 启动视频数据接收线程
						bVideoRun = true;
						vthread = new MediaThread(socket);
						vthread.start();
						sendStartPlay();
					}
					// During a pending playback, message 23 is also posted.
					if(bRecordPlay)
					{
						handler.sendMessage(handler.obtainMessage(23, null));
					}
					break;
				case 9:
					System.out.println("[INFO]Receive open camera listen success event ntf.");

					// Listen success starts the listen thread unless record playback is active
					// (bPlayRecord). The AudioTrack is built once at the minimum buffer size and
					// reused until endAudio releases it.
					if (!bPlayRecord) {
						if (mAudioTrack == null) {
							int mMinBufSize = AudioTrack.getMinBufferSize(8000,
									AudioFormat.CHANNEL_CONFIGURATION_MONO,
									AudioFormat.ENCODING_PCM_16BIT);
							mAudioTrack = new AudioTrack(
									AudioManager.STREAM_MUSIC, 8000,
									AudioFormat.CHANNEL_CONFIGURATION_MONO,
									AudioFormat.ENCODING_PCM_16BIT,
									mMinBufSize, AudioTrack.MODE_STREAM);
						}

						// 开启音频数据提交线程
						bAudioStart = true;
						athread = new ListenThread(socket);
						athread.start();
						// play is called after the writer thread starts; writes to a stream-mode
						// track are queued and sound only once it plays.
						mAudioTrack.play();
					}
					break;
				case 12:
					System.out.println("[INFO]Receive open camera talk success event ntf.");

					// Only one TalkThread exists at a time; endTalk sets tthread to null so a
					// later event 12 can create a new one.
					if (null == tthread) {
						tthread = new TalkThread();
						tthread.start();
					}

					bTalkStart = true;

					break;
				case 18:
					// Event 18 is only forwarded as message 22.
					handler.sendMessage(handler.obtainMessage(
							22, null));
					break;
				case 26:
					System.out.println("[INFO]Receive open camera failed event ntf.");
					// 播放录像
					if (bRecordPlay) {
						handler.sendMessage(handler.obtainMessage(
								24, null));
						bRecordPlay = false;
					}else
					{
						vSocket.handleMsg(CAMERA_ERROR, null, 0, 0);
					}
					break;
				case 27:
					System.out.println("[INFO]Receive open camera listen failed event ntf.");
					vSocket.handleMsg(LISTENIN_FAILED, null, 0, 0);
					break;
				case 28:
					System.out.println("[INFO]Receive open camera talk failed event ntf.");
					vSocket.handleMsg(TALK_FAILED, null, 0, 0);
					break;
				case 0:
					System.out.println("[INFO]Receive session break event ntf.");
					vSocket.handleMsg(SERVER_ERROR, null, 0, 0);
					break;
				case 23:
					// Event 23 starts playback state: it stores the total time, marks streaming as
					// started, and sets bPlayRecord so a listen event does not start live audio.
					// Event 51 clears bPlayRecord.
					mRecordTotalTime = VODGetRecordTotalTime();
					// 开启音视频数据接收
					bVideoStart = true;
					bPlayRecord = true;
					break;
				case 3:
					System.out.println("[INFO]Receive connect failed event ntf.");
					// Before streaming starts, a connect failure posts message 21. Afterwards,
					// sendStartPlay is called and a camera error is reported.
					if (!bVideoStart) {
						handler.sendMessage(handler.obtainMessage(
								21, null));
					}
					else
					{
						sendStartPlay();
						vSocket.handleMsg(CAMERA_ERROR, null, 0, 0);
					}
					break;
				case 51:
					//播放录像
					bPlayRecord = false;
					break;
				case 29:
					// Event 29 is reported as a download failure.
					vSocket.handleMsg(RECORD_DOWNLOAD_FAILED, null, 0, 0);
					break;
				//修改密码
				case 36:
					// Events 36 and 37 both query the password-change result from the socket; the
					// value is not posted to the handler.
					GetModifyPasswordResult();
					break;
				case 37:
					GetModifyPasswordResult();
					break;
				//添加设置告警通知邮箱
				case 61:
					{
						System.out.println("[INFO]Receive set alarm notice email success event ntf.");
						// Events 61, 62 and 63 are forwarded to the handler under the same
						// numbers.
						handler.sendMessage(handler.obtainMessage(61, null));
					}
					break;
				//添加设置告警通知邮箱
				case 62:
					{
						System.out.println("[ERROR]Receive set alarm notice email failed event ntf.");
						handler.sendMessage(handler.obtainMessage(62, null));
					}
					break;
				//用户名或密码校验失败
				case 63:
					{
						System.out.println("[ERROR]Receive user or password check failed event ntf.");
						handler.sendMessage(handler.obtainMessage(63, null));
					}
				default:
					break;
				}
			}

			System.out.println("Break ntf thread has exited.");
		}
	}

	// 视频数据处理
	private void handleVideo(byte[] data, int offset) {
		// 进行H264解码
		h264Player.push(0, data);
	}

	// 音频数据处理
	private void handleAudio(byte[] data, int offset) {
	}

	// PTZ控制-预置点
	@Override
	public void preGo(int preindex) {
		// Preset numbers 1 to 5 map to the five preset commands with action 0 (go). Any other
		// number only logs.
		if (1 == preindex) {
			socket.ptzctrlControl(
					SocketClient.COM_AVD_DEV_PRESET_ONE, 0);
		} else if (2 == preindex) {
			socket.ptzctrlControl(
					SocketClient.COM_AVD_DEV_PRESET_TWO, 0);
		} else if (3 == preindex) {
			socket.ptzctrlControl(
					SocketClient.COM_AVD_DEV_PRESET_THREE, 0);
		} else if (4 == preindex) {
			socket.ptzctrlControl(
					SocketClient.COM_AVD_DEV_PRESET_FOUR, 0);
		} else if (5 == preindex) {
			socket.ptzctrlControl(
					SocketClient.COM_AVD_DEV_PRESET_FIVE, 0);
		} else {
			System.out.println("[ERROR]Device ptz ctrl go failed.");
		}
	}

	@Override
	public void preSet(int preindex) {
		// Uses the same preset table as preGo but with action 1 (set).
		if (1 == preindex) {
			socket.ptzctrlControl(
					SocketClient.COM_AVD_DEV_PRESET_ONE, 1);
		} else if (2 == preindex) {
			socket.ptzctrlControl(
					SocketClient.COM_AVD_DEV_PRESET_TWO, 1);
		} else if (3 == preindex) {
			socket.ptzctrlControl(
					SocketClient.COM_AVD_DEV_PRESET_THREE, 1);
		} else if (4 == preindex) {
			socket.ptzctrlControl(
					SocketClient.COM_AVD_DEV_PRESET_FOUR, 1);
		} else if (5 == preindex) {
			socket.ptzctrlControl(
					SocketClient.COM_AVD_DEV_PRESET_FIVE, 1);
		} else {
			System.out.println("[ERROR]Device ptz ctrl go failed.");
		}
	}

	// PTZ控制-标准动作
	@Override
	public void ptzGo(int direction) {
		// Directions 0 to 3 move and 6 stops; 9 and 10 zoom through setZoom(1) and setZoom(0).
		// Every other value is ignored.
		switch (direction) {
		case 0:
			ptzControl(SocketClient.COM_AVD_DEV_CTRL_PTZ_UP);
			break;
		case 1:
			ptzControl(SocketClient.COM_AVD_DEV_CTRL_PTZ_DOWN);
			break;
		case 2:
			ptzControl(SocketClient.COM_AVD_DEV_CTRL_PTZ_LEFT);
			break;
		case 3:
			ptzControl(SocketClient.COM_AVD_DEV_CTRL_PTZ_RIGHT);
			break;
		case 6:
			ptzControl(SocketClient.COM_AVD_DEV_CTRL_PTZ_STOP);
			break;
		case 9:
			socket.setZoom(1);
			break;
		case 10:
			socket.setZoom(0);
			break;
		default:
			break;
		}
	}

	/**
	 * Standard PTZ commands are always sent with a second argument of 0.
	 */
	private void ptzControl(int command) {
		socket.ptzctrlstandard(command, 0);
	}

	// 释放资源
	@Override
	public void close() {
		// 正在录像，结束录像
		if (bRecordStart) {
			// Stops each active feature first: recording, playback, talk, then listening.
			System.out.println("[INFO]Device record has opened, will be closed.");
			stopRecord();
			bRecordStart = false;
		}
		
		//正在录像回放，结束录像
		if(bRecordPlay){
			System.out.println("[INFO]Device record has play, will be closed.");
			VODStopPlayRecord();
			bRecordPlay = false;
		}
		
		// 正在音频对讲，结束对讲
		if (bTalkStart) {
			System.out.println("[INFO]Device talk has opened, will be closed.");
			endTalk();
			bTalkStart = false;
		}
		// 正在音频监听，结束监听
		if (bAudioStart) {
			System.out.println("[INFO]Device listenin has opened, will be closed.");
			endAudio();
			bAudioStart = false;
		}

		// 媒体数据
		try {
			// The flag is cleared before the join so the media loop exits at its next check. The
			// player is closed only after the thread has stopped pushing frames into it.
			// Exceptions are swallowed so the socket still gets closed.
			if (bVideoRun) {
				bVideoRun = false;
				vthread.join();

				if (h264Player != null) {
					h264Player.close();
					h264Player = null;
				}
			}
		} catch (Exception e) {
		}

		// 监控事件
		try {
			if (bEventRun) {
				bEventRun = false;
				eventntfThread.join();
			}
		} catch (Exception e) {
		}

		// 关闭网络连接
		socket.closecamera();
		// The socket is closed only after the media and event threads have been joined, so neither
		// loop is reading from it when it closes.
		socket.close();

		System.out.println("[INFO]Close process all resource has released.");
	}

	@Override
	public void sendTalkData(byte[] data) {
		// Called by TalkThread for each block of mic data; bytes are counted before sending.
		synchronized (SocketClient.class) { SocketClient.sumSize += data.length; }
		socket.sendvoicedata(data);
	}

	@Override
	public void startAudio() {
		// Only asks the device to start listening; the listen thread and AudioTrack start later,
		// when event 9 arrives. A return of 0 means failure.
		if (socket.startaudiolisten() == 0) {
			sendMessage(false,"打开摄像头监听失败......");
		}
	}

	@Override
	public void endAudio() {
		// 停止音频数据接收线程
		try {
			// Any exception from the join, including a null athread, ends the method after a
			// failure message, before the track or the device listening is touched.
			bAudioStart = false;
			athread.join();
		} catch (Exception e) {
			sendMessage(false,"关闭摄像头监听失败......");
			return;
		}

		// 停止音频收听播放
		if (mAudioTrack != null) {
			// Released only after the writer thread has been joined, so no write reaches a
			// released track.
			mAudioTrack.release();
			mAudioTrack = null;
		}

		// 音频收听
		if (socket.stopaudiolisten() == 0) {
			sendMessage(false,"关闭摄像头监听失败......");
			return;
		}
	}

	@Override
	public void startTalk() {
		// 开始对讲
		if (socket.startvoice() == 0) {
			sendMessage(false,"打开摄像头对讲失败......");
		}
	}

	@Override
	public void endTalk() {
		// 停止对讲
		if (tthread != null) {
			// close only clears the run flag without joining; the thread releases the recorder
			// itself when its loop ends.
			tthread.close();
			tthread = null;
		}

		// 结束对讲
		if (socket.stopvoice() == 0) {
			sendMessage(false,"关闭摄像头对讲失败......");
			return;
		}
	}

	// 以当前时间命名，保存到默认目录
	@Override
	public void snap() {
		// Uses HH, the 24-hour clock, so snaps 12 hours apart get different names.
		SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		Date curDate = new Date(System.currentTimeMillis());
		String fileName = formater.format(curDate);

		// The name follows the yyyy-MM-dd_HH-mm-ss pattern; snap(String) rejects it if the DCIM
		// folder does not exist.
		String strSavePath = "/mnt/sdcard/DCIM/" + fileName + ".jpg";

		snap(strSavePath);
	}

	// 只设置抓拍标志和路径，由媒体线程保存收到的下一帧
	@Override
	public void snap(String strPath) {
		// A null or empty path is ignored without a message. An existing file is deleted first,
		// and the parent folder must already exist. The media thread performs the actual save on
		// its next frame.
		if ((strPath == null) || (strPath.length() == 0)) {
			return;
		}

		// 文件是否存在
		File file = new File(strPath);
		if (file != null && file.exists()) {
			// 删除文件
			if (file.delete() != true) {
				sendMessage(false,"截图失败，该图片已存在");
				return;
			}
		}

		// 路径是否存在
		String strSavePath = strPath.substring(0, strPath.lastIndexOf("/"));
		File directory = new File(strSavePath);
		if (!directory.exists()) {
			sendMessage(false,"截图失败，保存路径不存在");
			return;
		}
		mSnapSavePath = strPath;// 保存抓拍路径
		isSnap = true;

		return;
	}

	@Override
	public int getSumSize() {
		// Total bytes of video, audio and talk data since run last reset it; opencamera does not
		// reset it.
		return SocketClient.sumSize;
	}

	@Override
	public void setCameraDirection(int direction) {
		socket.setImgFlip(direction);
	}

	@Override
	public int getCameraDirection() {
		return 0;
	}

	@Override
	public void light(boolean flag) {
		if (flag) {
			socket.ptzctrlstandard(
					SocketClient.COM_AVD_DEV_CTRL_PTZ_LIGHT_ON, 0);
		} else {
			socket.ptzctrlstandard(
					SocketClient.COM_AVD_DEV_CTRL_PTZ_LIGHT_OFF, 0);
		}

	}

	@Override
	public void aircondition(boolean flag) {
		if (flag) {
			socket.ptzctrlstandard(
					SocketClient.COM_AVD_DEV_CTRL_AIR_ON, 0);
		} else {
			socket.ptzctrlstandard(
					SocketClient.COM_AVD_DEV_CTRL_AIR_OFF, 0);
		}
	}

	@Override
	public void curtain(int state) {
		// 0 closes the curtain, 1 opens it, and any other value stops it.
		if (state == 0) {
			socket.ptzctrlstandard(
					SocketClient.COM_AVD_DEV_CTRL_CURTAIN_CLOSE, 0);
		} else if (state == 1) {
			socket.ptzctrlstandard(
					SocketClient.COM_AVD_DEV_CTRL_CURTAIN_OPEN, 0);
		} else {
			socket.ptzctrlstandard(
					SocketClient.COM_AVD_DEV_CTRL_CURTAIN_STOP, 0);
		}
	}

	@Override
	public int opencamera() {
		// P2P 连接
		boolean mode = vi.getConnectMode();
		// Clearing both flags makes event 5 post message 20, instead of starting video, until
		// StartRealPlay succeeds.
		bVideoStart = false;
		bRealPlayStart = false;
		if (!mode) {
			if(vi.GetDistributeType()){
				if (1 != socket.opencamerabydistribute(vi.getDdnsServer(), vi.getDdnsname(), vi.getUsername(), vi.getPassword(), mChannalID)) {
					System.out.println("[ERROR]Device init failed.");
					sendConnectError();
					return 0;
				}
			}else{
				if (1 != socket.opencamera(1, mChannalID)) {
					System.out.println("[ERROR]Device init failed.");
					sendConnectError();
					return 0;
				}
			}
		}
		// DDNS 连接
		else {
			
			if (1 != socket.opencamerabyddns(vi.getDdnsServer(), vi.getDdnsname(), vi.getUsername(), vi.getPassword(), 1, mChannalID)) {
				System.out.println("[ERROR]Device init failed.");
				sendConnectError();
				return 0;
			}
		}

		// 启动监控设备事件线程
		bEventRun = true;
		eventntfThread = new EventNtfThread(socket, this);
		eventntfThread.start();
		
		return 1;
	}
	@Override
	public int closecamera() {
		// Releases everything through close and always reports 1.
		close();
		return 1;
	}

	@Override
	public int setwifi(String ssid, String key, int enable, int mode,
			int authtype, int enctype) {
		return socket.setwifi(ssid, key, enable, mode, authtype, enctype);
	}

	// 异步提交音频数据到语音模块
	private class TalkThread extends Thread {
		protected AudioRecord m_in_rec;
		/**
		 * The 1024 is replaced by the minimum buffer size in the constructor.
		 */
		private int m_in_size = 1024;
		private byte[] m_in_bytes;
		/**
		 * Written by close on another thread and read by the run loop, so it is volatile.
		 */
		private volatile boolean m_keep_running;

		/**
		 * Sets up the microphone at 8 kHz mono 16-bit, the same format the listen path plays, with
		 * a read buffer of the minimum size.
		 */
		public TalkThread() {
			// 创建AudioRecord
			m_in_size = AudioRecord.getMinBufferSize(
					8000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT);

			m_in_rec = new AudioRecord(MediaRecorder.AudioSource.MIC,
					8000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, m_in_size);

			m_in_bytes = new byte[m_in_size];
			m_keep_running = true;
		}

		public void run() {
			try {
				m_in_rec.startRecording();
				while (m_keep_running) {
					int n = m_in_rec.read(m_in_bytes, 0, m_in_size);
					// Only the bytes that read returned are sent; an error sends nothing.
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

		public void close() {
			// Only signals the loop; recording stops and is released in run's finally block.
			m_keep_running = false;
		}
	}

	@Override
	public int startRecord(String strFilePath) {
		if ((strFilePath == null) || (strFilePath.length() == 0)) {
			return 0;
		}

		// Recording is done by the native decoder. A nonzero return is a failure and leaves
		// bRecordStart false.
		if (JNIH264StreamDecode.startRecord(strFilePath, 0) != 0) {
			sendMessage(false,"录像失败");
			return 0;
		}

		bRecordStart = true;

		sendMessage(false,"录像已保存到" + strFilePath);

		return 1;
	}

	@Override
	public int stopRecord() {

		// The native stop runs only when recording was started; the method returns 1 either way.
		if (bRecordStart) {
			JNIH264StreamDecode.stopRecord();
			bRecordStart = false;
		}
		return 1;
	}

	@Override
	public int getWifiList() {
		return socket.getWifiList();
	}
	@Override
	public String getWifiInfoDatas() {
		return socket.getWifiInfoData();
	}

	@Override
	public int VODSearch(short queryType, String startTime, String endTime,
			short startindex, short count) {
		// Blank start or end times return 0 without contacting the device.
		if ((startTime == null) || (startTime.length() == 0) ||
			(endTime == null) || (endTime.length() == 0)) {
			return 0;
		}

		return socket.VODSearch(queryType, startTime, endTime, 
				startindex, count);
	}

	@Override
	public String getVODSearchData() {
		return socket.getVODSearchData();
	}

	@Override
	public long VODStartDownload(String strFile, int offset, String strSave) {
		return socket.VODStartDownload(strFile,offset);
	}

	/** 录像回放 ********************************* */
	/* 录像总时长 */
	private int mRecordTotalTime = 0;



	@Override
	public int VODStartPlayRecord(String filepath) {
		if ((filepath == null) || (filepath.length() == 0)) {
			return 0;
		}
		mRecordPathString = filepath;
		// The flag is set before the socket call and cleared again if the call returns 0.
		bRecordPlay = true;
		int ret = socket.VODStartPlayRecord(mRecordPathString);
		if (ret == 0) {
			bRecordPlay = false;
			return 0;
		}
		return 1;
	}

	@Override
	public int VODSeekPlayRecord(int iPercent){
		return socket.VODSeekPlayRecord(iPercent);
	}

	@Override
	public int VODStopPlayRecord() {
		// Joins the video thread, then the listen thread. Whether or not a join throws, playback
		// is stopped on the socket and bRecordPlay is cleared; the return value is 0 only on an
		// exception.
		try {
			if (bVideoRun) {
				bVideoRun = false;
				vthread.join();

				if (h264Player != null) {
					h264Player.close();
					h264Player = null;
				}
			}
			System.out.println("Stop play record, video thread exit.");

			//关闭音频
			if(bAudioStart) {
				bAudioStart = false;
				athread.join();
	        }     	
			System.out.println("Stop play record, audio thread exit.");
		} catch (Exception e) {
			bRecordPlay = false;
			socket.VODStopPlayRecord();
			System.out.println("Stop play record, send VODStopPlayRecord().");
			return 0;
		}
		// 关闭SDK
		bRecordPlay = false;
		socket.VODStopPlayRecord();
		System.out.println("Stop play record, send VODStopPlayRecord().");
		return 1;
	}

	@Override
	public int VODGetRecordTotalTime() {
		return socket.VODGetRecordTotalTime();
	}

	@Override
	public int VODGetCurrentTimestamp() {
		return socket.VODGetCurrentTimestamp();
	}

	//修改密码
	@Override
	public int ModifyPassword(String pwd) {
		return socket.ModifyPassword(pwd);
	}

	@Override
	public int GetModifyPasswordResult() {
		return socket.GetModifyPasswordResult();
	}
	
	@Override
	public int VODStopDownload(long downloadHandle){
		return socket.VODStopDownload(downloadHandle);
	}
	
	@Override
	public byte[] VODDownloadData(long downloadHandle){
		return socket.VODGetDownloadData(downloadHandle);
	}
	
	@Override
	public long opencamerabyddns(String server, String cameraid, String vUsername, String vPassword, int work_mode,int channel_id){
		// Unlike opencamera(), this open does not start the event thread.
		if (1 != socket.opencamerabyddns(server, cameraid, vUsername, vPassword, work_mode, channel_id)) {
			System.out.println("[ERROR]Device init failed.");
			sendConnectError();
			return 0;
		}
		return 1;
	}
	
	@Override
	public long opencamerabyDistribute(String server, String cameraid, String vUsername, String vPassword, int channel_id){		
		if (1 != socket.opencamerabydistribute(server, cameraid, vUsername, vPassword, channel_id)) {
			System.out.println("[ERROR]Device init failed.");
			sendConnectError();
			return 0;
		}
		return 1;
	}
	
	@Override
	public int QueryRecordStatus(){
		return socket.QueryRecordStatus();
	}
	
	@Override
	public String GetRecordStatus(){
		return socket.GetRecordStatus();
	}

	//实时视频播放
	@Override
	public int StartRealPlay(int channelId){
		// bRealPlayStart is set only on success; event 5 reads it to decide between starting video
		// and posting message 20.
		if(socket.StartRealPlay(channelId) == 0){
			sendMessage(false,"打开视频失败");
			return 0;
		}
		bRealPlayStart = true;
		return 1;
	}
	//停止实时视频播放 set bRealPlayStart = false
	@Override
	public int StopRealPlay()
	{
		// 正在音频对讲，结束对讲
		//关闭对讲，监听
		if (bTalkStart) {
			// Stops talk and listening, then the media thread, and only then asks the device to
			// stop the stream.
			System.out.println("[INFO]Device talk has opened, will be closed.");
			endTalk();
			bTalkStart = false;
		}
		// 正在音频监听，结束监听
		if (bAudioStart) {
			System.out.println("[INFO]Device listenin has opened, will be closed.");
			endAudio();
			bAudioStart = false;
		}
		
		// Cleared before the join, so a later event 5 posts message 20 instead of restarting
		// video.
		bRealPlayStart = false;
		// 视频数据
		try {
			if (bVideoRun) {
				bVideoRun = false;
				vthread.join();

				if (h264Player != null) {
					h264Player.close();
					h264Player = null;
				}
			}
		} catch (Exception e) {
		}
		
		if(socket.StopRealPlay() == 0){
			sendMessage(false,"关闭视频失败");
			return 0;
		}
		return 1;
	}
	  
	@Override
	public int QueryCameraStatus(){
		return socket.QueryCameraStatus();
	}
	
	@Override
	public int setRecordState(int iStatus){
		return socket.setRecordState(iStatus);
	}
	
	@Override
	public int setAlarmStatus(int iStatus){
		return socket.setAlarmState(iStatus);
	}
	@Override
	public int setCameraOSD(String sOSDContent){
		return socket.setCameraOSD(sOSDContent);
	}
	//添加设置告警通知邮箱
	@Override
	public int SetAlarmNoticeEmail(String strEmail){
		return socket.setAlarmNoticeEmail(strEmail);
	}	
	
	@Override
	public int SetAlarmSensitivity(int iZoneIndex, int iAlarmSensitivity){
		return socket.setAlarmSensitivity(iZoneIndex, iAlarmSensitivity);
	}
	
	/**
	* 打开实时视频码流
	* @param iChannelNo 通道号
	* @return 1(成功)、0(失败)
	*/
	@Override
	public int openRealStream(int iChannelNo){
		// Makes the same socket call as StartRealPlay but sets no flag and shows no message.
		if(socket.StartRealPlay(iChannelNo) == 0){
			return 0;
		}
		return 1;
	}
	
	/**
	* 关闭实时视频码流
	* @return 1(成功)、0(失败)
	*/
	@Override
	public int closeRealStream(){
		// Makes the same socket call as StopRealPlay without stopping talk, listening or the media
		// thread.
		if(socket.StopRealPlay() == 0){
			return 0;
		}
		return 1;
	}
	
	/**
	* 获取视频码流
	* @return 数据内容
	*/
	@Override
	public byte[] getVideoData(){
		if(socket == null)
			return null;
		// Returns null when there is no socket; otherwise it reads a frame straight from the
		// socket.
		return socket.getvideostream();
	}
	  
	
}
