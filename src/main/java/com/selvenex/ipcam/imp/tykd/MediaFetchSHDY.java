/*
 * Drives one camera session through SocketClient: run() opens the device and starts an event
 * thread that polls notifications while isRun holds. On the open-success event it starts a
 * MediaThread that pulls frames, classifies each by its start bytes as H.264 or JPEG, adds their
 * size to the shared SocketClient.sumSize counter, and sends them to H264Player or to
 * mediaHandle's JPEG view, serving a pending snap along the way. startAudio only asks the device
 * to listen; the listen-success event builds the AudioTrack and starts a ListenThread that plays
 * PCM until endAudio clears bAudioStart. PTZ moves go out as HTTP requests.
 */
package com.selvenex.ipcam.imp.tykd;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.view.SurfaceView;

import com.selvenex.ipcam.MediaFetch;
import com.selvenex.ipcam.Util;
import com.selvenex.ipcam.VideoInfo;
import com.selvenex.ipcam.imp.H264Player;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONObject;

public class MediaFetchSHDY extends MediaFetch {
	/**
	 * Local op codes that the event thread passes to socket.handleMsg; the device never sends
	 * them.
	 */
	private static final int CAMERA_ERROR = 9000;
	private static final int LISTENIN_FAILED = 9003;
		
	private SocketClient socket;
	
	private H264Player h264Player = null;
	
	private MediaThread videoThread = null;
	
	/**
	 * Set by run() only after opencamera succeeds. When it is false, the event thread posts
	 * message 20 or 21 to handler instead of starting playback.
	 */
	private boolean bVideoStart = false;
	
	public MediaFetchSHDY(Handler handler, SurfaceView surfaceView, VideoInfo vi) {
		super(handler,surfaceView, vi);
		// Only ip, port, ddns name, username and password reach the device; the other arguments are
		// ignored by SocketClient. handleMsg maps the two local error codes to user messages.
		socket =new SocketClient(vi.getIp(),vi.getPort(),vi.getDdnsname(),0,"",0,vi.getUsername(),vi.getPassword()){
			
			@Override
			public void handleMsg(int op, byte[] body, int offset, int size) {
				switch (op) {
				case CAMERA_ERROR:	
					sendMessage(true, "摄像头错误，可能已断开......");
					break;
				case LISTENIN_FAILED:
					sendMessage(false, "打开摄像头监听失败......");
					break;
				default:
					break;
				}
				
				
			}
		};
	}
	
	@Override
	public void close() {
		
		// endAudio calls stopaudiolisten, which needs the device handle, so audio is stopped
		// before closecamera.
		if(bAudioStart)
		{
			System.out.println("[INFO]Device listenin has opened, will be closed.");
			endAudio();
		}
		
		try {
			// Clearing isRun ends both the event loop and the frame loop. Joining the video thread
			// before closing the player keeps frames from being pushed into a closed decoder. An
			// exception from join, such as when no video thread exists, is ignored so cleanup
			// continues.
			isRun = false;
			videoThread.join();
		} catch (Exception e) {
		}		
		
		if(h264Player!=null) {
			h264Player.close();
		}
		
		// closecamera releases the native handle; close only resets the shared byte counter.
		socket.closecamera();
		socket.close();
		
		System.out.println("[INFO]Close process all resource has released.");
	}

	private EventNtfThread eventntfThread = null;
	
	/**
	 * Polls geteventnotify while isRun and dispatches by event code. It is the only code shown
	 * that starts the video and listen threads.
	 */
	private class EventNtfThread extends Thread {
		
		private SocketClient vSocket = null;
		private MediaFetch vMf = null;
		
		public EventNtfThread(SocketClient obj, MediaFetch mf)
		{
			vSocket = obj;
			vMf = mf;
		}
		
		public void run() {
			System.out.println("[INFO]Event ntf thread has started.");
			
			while (isRun) {
				int iEventNtf = vSocket.geteventnotify();

				switch(iEventNtf)
				{
				case 5:				
				{	
					System.out.println("[INFO]Receive open camera success event ntf.");
					
					if (!bVideoStart){
						handler.sendMessage(handler.obtainMessage(20,null));
						break;
					}
					videoThread = new MediaThread(socket);
					videoThread.start();
					sendStartPlay();
					
					break;
				}
				case 26:
				{
					System.out.println("[INFO]Receive open camera failed event ntf.");
					vSocket.handleMsg(CAMERA_ERROR, null,0,0);
					
					break;
				}

				case 9:
				{	
					System.out.println("[INFO]Receive open camera listen success event ntf.");
					
					// An existing track is reused. endAudio releases the track and nulls it, so
					// the next listen-success builds a new one with the minimum buffer for 8000 Hz
					// mono 16-bit PCM.
					if (mAudioTrack == null) 
					{
						//accept audio byte stream
				        int mMinBufSize = AudioTrack.getMinBufferSize(8000,AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT);
				        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
				        		AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT,
				        		mMinBufSize, AudioTrack.MODE_STREAM);
					}
			        
			        
			        // The flag must be true before the thread starts, or its loop would exit at
			        // once.
			        bAudioStart = true;
			        audioThread = new ListenThread(socket);
			        audioThread.start();
			        mAudioTrack.play();
					
					break;
				}
				case 27:
				{
					System.out.println("[INFO]Receive open camera listen failed event ntf.");
					vSocket.handleMsg(LISTENIN_FAILED, null,0,0);
					
					break;
				}
				case 3:
				{
					System.out.println("[INFO]Receive connect failed event ntf.");
					
					if (!bVideoStart){
						handler.sendMessage(handler.obtainMessage(21,null));
						break;
					}
					
					sendStartPlay();
					vSocket.handleMsg(CAMERA_ERROR, null,0,0);
					
					break;
				}
				// Only -1 gets a 1 ms pause; any other unknown code falls to default and polls
				// again at once.
				case -1:
				{
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {						
					}
					break;
				}
				default:
				{					
					break;
				}
				}				
			}
			
			System.out.println("Break ntf thread has exited.");
		}
	}
	
	@Override
	public void run() {
		// Resets the per-session byte counter that getSumSize reports.
		SocketClient.sumSize = 0;
		
		// opencamera returns 1 on success and 0 when the native open yields a zero handle; on
		// failure no thread is started.
		if (1L != socket.opencamera(0,1)) {
			System.out.println("[ERROR]Device init failed.");
			sendConnectError();
			return;
		}
		
		bVideoStart = true;
		
		eventntfThread = new EventNtfThread(socket,this);
		eventntfThread.start();		
	}


	/**
	 * Asks the device CGI for a play URL. A non-zero result, or any HTTP or JSON failure, yields
	 * null.
	 */
	private String getVideoPlayUrl() {
		String _url = "http://" + vi.getIp() + ":" + vi.getPort() + "/sh_tykd/CGI?cmd=video"
				+ "&uid=" + vi.getDdnsname() + "&user=" + vi.getUsername();	
		try {
			JSONObject objMap = new JSONObject(Util.httpGet(_url, "video"));
			int stauts = objMap.getInt("result");
			if (stauts != 0) {
				return null;
			}
			return objMap.getString("videoPlayUrl");
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public void sendTalkData(byte[] data) {

	}

	@Override
	public void preGo(int i) {

	}

	@Override
	public void preSet(int i) {

	}

	@Override
	public void ptzGo(int command) {
		// Commands 0 to 3 map to directions 1 to 4, so command 2 sends ptzDirection=3; any other
		// command sends 0.
		int ptzDirection = 0;
		switch (command) {
		case 0:
			ptzDirection = 1;
			break;
		case 1:
			ptzDirection = 2;
			break;
		case 2:
			ptzDirection = 3;
			break;
		case 3:
			ptzDirection = 4;
			break;
		}	
		String _url = "http://" + vi.getIp() + ":" + vi.getPort() + "/sh_tykd/CGI?cmd=ptz&ptzDirection=" + ptzDirection
				+ "&uid=" + vi.getDdnsname() + "&user=" + vi.getUsername();
		System.out.println(_url);
		Util.httpGet(_url, "ptz");
	}

	/**
	 * volatile so that the ListenThread loop sees endAudio's write and stops.
	 */
	private volatile boolean bAudioStart = false;
	
	private AudioTrack mAudioTrack = null;
	
	@Override
	public void startAudio() {
		// Only sends the request; the track and thread are set up later, when the listen-success
		// event arrives.
		if (0 == socket.startaudiolisten()) {
			sendMessage(false, "打开摄像头监听失败......");
		}		
	}

	@Override
	public void endAudio() {
		
		// The flag is cleared and the thread joined before the track is released, so write is
		// never called on a released track. If join throws, for example because no thread exists,
		// a failure message is sent and nothing is released.
		try {
			bAudioStart = false;
			audioThread.join();
		} catch (Exception e) {
			sendMessage(false, "关闭摄像头监听失败......");
			return;
		}
		
		if (mAudioTrack != null)
		{
			mAudioTrack.release();
	        mAudioTrack = null;
		}

		if (0 == socket.stopaudiolisten()) {
			sendMessage(false, "关闭摄像头监听失败......");
		}		
	}

	@Override
	public void startTalk() {

	}

	@Override
	public void endTalk() {

	}

	@Override
	public void snap() {

	}

	@Override
	public int getSumSize() {
		// Bytes of video and audio received this session, added by both reader threads under the
		// SocketClient class lock.
		return SocketClient.sumSize;
	}

	@Override
	public void setCameraDirection(int flag) {

	}

	@Override
	public int getCameraDirection() {
		return 0;
	}
	
	@Override
	public byte[] getVideoData() {
		if(socket==null) {
			return null;
		}
		return socket.getvideostream();
	}
	
	/**
	 * mSnapSavePath must contain a '/', since the directory part is cut at the last one.
	 */
	private boolean isSnap = false;
	private String mSnapSavePath = null;
	private int videostreamtype = 0; // 0 h264 1 jpeg
	
	private int mChannalID = 0;
	
	/**
	 * Reads frames while isRun and hands each to one consumer; the decoder is created on the first
	 * H.264 frame.
	 */
	private class MediaThread extends Thread {
		
		private SocketClient vSocket = null;
		
		public MediaThread(SocketClient obj)
		{
			vSocket = obj;
		}
		
		public void run() {
			System.out.println("[INFO]Media thread has started.");
			
			while (isRun) {
				
				// An empty array means no frame is ready, and the loop asks again right away.
				byte[] videodata =socket.getvideostream();
				
				if(videodata.length == 0) {
					continue;
				}
				
				System.out.println("[INFO]Receive video data size is: ."+ videodata.length);
				// A frame that starts with 00 00 00 01 or 00 00 01 is treated as H.264 (type 0);
				// anything else, such as a frame starting FF D8, is treated as JPEG (type 1).
				if(videodata[0] == 0x0
						&& videodata[1] == 0x0
						&& videodata[2] == 0x0
						&& videodata[3] == 0x1) {
					videostreamtype = 0;
				} else 	if(videodata[0] == 0x0
					&& videodata[1] == 0x0
					&& videodata[2] == 0x1) {
					videostreamtype = 0;
				} else {
					videostreamtype = 1;
				}
				
				
				// The lock is on the class because ListenThread adds to the same static counter.
				synchronized (SocketClient.class) { SocketClient.sumSize = SocketClient.sumSize + videodata.length; }
				// Snap requests are served from the next frame. A JPEG frame is written as-is and not
				// displayed; an H.264 frame is captured from the decoder and then decoded.
				if(isSnap && videostreamtype == 1) {
					FileOutputStream fos = null;
					try {  
						 fos =  new FileOutputStream(mSnapSavePath);
						 fos.write(videodata);
						 fos.close(); 
						 // The directory part: for /sdcard/snap/a.jpg it is /sdcard/snap.
						 String strPath = mSnapSavePath.substring(0,mSnapSavePath.lastIndexOf("/"));
						 sendMessage(false, "图片已保存到" + strPath);
		            } catch (IOException e) {  
		            	// On a write failure the directory is created if it is missing. isSnap is
		            	// still cleared below, so this frame is not written again.
		            	try {
		            		if(fos != null) {
		            			fos.close();
		            		}
		            		String strPath = mSnapSavePath.substring(0,mSnapSavePath.lastIndexOf("/"));
		    				File file = new File(strPath);
		    				if(!file.exists()&&!file.isDirectory()){
		    					file.mkdir();
		    				}
						} catch (Exception ef) {
							ef.printStackTrace();
						}
		                e.printStackTrace();  
		            }  
					isSnap = false;
				} else if(isSnap && videostreamtype == 0 &&h264Player!=null) {
					// When snapShot returns null, the request is cleared with no message.
					Bitmap bmp = H264Player.snapShot();
					if(bmp!=null) {
						
						OutputStream output = null;  
						String strPath = mSnapSavePath.substring(0,mSnapSavePath.lastIndexOf("/"));
	                    File directory = new File(strPath);  
	                    if (! directory.exists()){  
	               
	                    	directory.mkdir();  
	                    } 
	                    
	                    File captureFile = new File(mSnapSavePath);  
	                    if (!captureFile .exists()) {  
	                      try {  
	                               captureFile .createNewFile();  
	                      } catch (IOException e) {  
	                           e.printStackTrace();  
	                      }  
	                    }  
	                   
	                    try {  
	                    	output = new BufferedOutputStream(new FileOutputStream(captureFile));  
	                    	// The decoded picture is re-encoded as JPEG at quality 80.
	                    	bmp.compress(Bitmap.CompressFormat.JPEG, 80, output);  
	                    	output.flush();  
	                        output.close();    
	                        sendMessage(false, "图片已保存到" + strPath);
	                    } catch (FileNotFoundException e) {  
	                         sendMessage(false, "截图失败，图片写入出错");
	                         e.printStackTrace();  
	                    } catch (IOException e) {  
	                        sendMessage(false, "截图失败，图片写入出错");
	                        try {
	                        	output.close();
	                        } catch (IOException ec) {
	                        }
	                        e.printStackTrace();  
	                    } 
					}
					isSnap = false;
					// the frame still goes to the decoder, so the frames after it decode
					h264Player.push(0, videodata);
				} else if(videostreamtype == 0) {
					// Created lazily, so a JPEG-only stream never builds a decoder.
					if(h264Player==null)
						h264Player = new H264Player(mediaHandle);
					
					System.out.println("################# h264Player.push begin; #################");
					h264Player.push(0, videodata);
					System.out.println("################# h264Player.push end; #################");
				} else if(1 == videostreamtype){//mj
					
					// JPEG frames skip the decoder and are drawn directly.
					mediaHandle.showJPEG(videodata,0,videodata.length);
				}

			}
			
			System.out.println("Video receive thread has exited.");
		}
	}

	private ListenThread audioThread = null;
	
	/**
	 * Pulls PCM while bAudioStart holds, sleeping 1 ms on a null or empty read. Each chunk goes to
	 * mAudioTrack, whose streaming write paces the loop.
	 */
	private class ListenThread extends Thread {
		
		private SocketClient vSocket = null;
		
		public ListenThread(SocketClient obj)
		{
			vSocket = obj;
		}
		
		public void run() {
			System.out.println("[INFO]Listen thread has started.");
			
			while (bAudioStart) {
				
				byte[] data = vSocket.getaudiostream();
				if (null == data || 0 == data.length) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						
					}
				} else {
					synchronized (SocketClient.class) { SocketClient.sumSize += data.length; }
					
					mAudioTrack.write(data, 0, data.length);					
				}

			}
			
			System.out.println("Video receive thread has exited.");
		}	
	}
}
