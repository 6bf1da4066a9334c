/*
 * Drives live video from the camera through SocketClient. Opening the camera starts an event
 * thread that polls device events. An open-success event starts a media thread that pulls frames,
 * feeds H.264 frames to an H264Player and shows other frames with mediaHandle.showJPEG. Errors
 * from the event thread go through the socket's overridden handleMsg, which turns op codes into
 * messages through sendMessage. The bVideoStart flag decides whether an open-success event starts
 * playback and how long the media thread runs. snap only records a path, and the media thread
 * saves the next frame there.
 */
package com.selvenex.ipcam.imp.vstar;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.SurfaceView;

import com.selvenex.ipcam.MediaFetch;
import com.selvenex.ipcam.VideoInfo;
import com.selvenex.ipcam.imp.H264Player;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MediaFetchVSTAR extends MediaFetch {
	
	/**
	 * These op codes differ from the stream ops 1 and 2, so the event thread can report errors
	 * through the same handleMsg switch.
	 */
	private static final int CAMERA_ERROR = 9000;
	private static final int SERVER_ERROR = 9001;
	private static final int CONNECT_FAILED = 9002;
	private static final int LISTENIN_FAILED = 9003;
	private static final int TALK_FAILED = 9004;
	
	private SocketClient socket = null;
	/**
	 * It is written by run, opencamera, StartRealPlay and StopRealPlay and read in the media
	 * thread's loop, so volatile makes a stop visible to that thread.
	 */
	private volatile boolean bVideoStart = false;
	private MediaThread videoThread = null;
	private H264Player h264Player = null;
	private int videostreamtype = 0;
	private EventNtfThread eventntfThread = null;
	/**
	 * isSnap and mSnapSavePath are set together by snap(String) and read by the media thread,
	 * which clears isSnap after one save attempt.
	 */
	private boolean isSnap = false;
	private String mSnapSavePath = null;
	
	public MediaFetchVSTAR(Handler handler, SurfaceView surfaceView, VideoInfo vi) {
		
		super(handler, surfaceView, vi);
		
		// The anonymous subclass gives the socket's handleMsg its routing: ops 1 and 2 go to the
		// frame handlers, the error ops become messages, and any other op is ignored.
		socket = new SocketClient(vi.getIp(), vi.getPort(), vi.getUsername(), vi.getPassword()){
			
			@Override
			public void handleMsg(int op, byte[] body, int code, int timeStamp) {
				switch(op)
				{
					//视频
					case 1:
						handleVideo(body, code);
						break;
					//音频
					case 2:
						handleAudio(body, code);
						break;
						//摄像头错误
					case CAMERA_ERROR:
						sendMessage(true, "\u6444\u50cf\u5934\u9519\u8bef\uff0c\u53ef\u80fd\u5df2\u65ad\u5f00......");
						break;
						//服务器错误
					case SERVER_ERROR:
						sendMessage(true, "\u670d\u52a1\u5668\u9519\u8bef\uff0c\u53ef\u80fd\u5df2\u65ad\u5f00......");
						break;
						//连接失败
					case CONNECT_FAILED:
						sendMessage(false, "\u6444\u50cf\u5934\u9519\u8bef\uff0c\u53ef\u80fd\u5df2\u65ad\u5f00......");
						break;
						//摄像头开启监听失败
					case LISTENIN_FAILED:
						sendMessage(false, "\u6253\u5f00\u6444\u50cf\u5934\u76d1\u542c\u5931\u8d25......");
						break;
					case TALK_FAILED:
						sendMessage(false, "\u6253\u5f00\u6444\u50cf\u5934\u5bf9\u8bb2\u5931\u8d25......");
						break;
				}
			}
			
		};
		
	}
	
	private void handleVideo(byte[] body, int code) {
		if(h264Player != null) {
			// Frames that arrive here before the media thread has created the player are dropped.
			h264Player.push(0, body);
		}
	}
	
	private void handleAudio(byte[] body, int code) {
		
	}
	
	@Override
	public void run() {

		// Resetting the shared byte counter makes getSumSize count only this session.
		SocketClient.sumSize = 0;
		
		// Setting the flag before opening means the open-success event (5) starts the media thread
		// and playback at once; opencamera clears the flag instead, so the event thread only posts
		// handler message 20.
		bVideoStart = true;
		
		if(socket != null){
			if(1 == socket.opencamera(0)) {
				// The event thread starts only after a successful open; on failure no thread runs
				// and sendConnectError reports it.
				eventntfThread = new EventNtfThread(socket);
				eventntfThread.start();
				return;
			}
				
		}

		System.out.println("[ERROR]Device init failed.");
		sendConnectError();
		
	}

	private class EventNtfThread extends Thread {

        private SocketClient vSocket = null;
 
        public EventNtfThread(SocketClient socket) {
                vSocket = socket;
        }

        @Override
        public void run() {
                System.out.println("[INFO]Event ntf thread has started.");

                // Polls until the inherited isRun flag is cleared, which close does before joining
                // this thread.
                while (true) {
                        if (!isRun) {
                                System.out.println("Break ntf thread has exited.");
                                break;
                        }
                        int iEventNtf = vSocket.geteventnotify();

                        switch (iEventNtf) {
                        // -1 means no event is waiting, and sleeping 1 ms keeps the poll from
                        // spinning at full speed.
                        case -1:
                                try {
									Thread.sleep(1);
								} catch (InterruptedException e) {
								}
                                break;

                        // Open succeeded: with bVideoStart false only message 20 goes to the
                        // handler; otherwise a media thread starts and sendStartPlay follows.
                        case 5:
                                System.out.println("[INFO]Receive open camera success event ntf.");
                                if (!bVideoStart) {
                                	handler.sendMessage(handler.obtainMessage(20, null));
                                        break;
                                     }
                                
                                // Each success event that finds bVideoStart set creates a new
                                // media thread, and videoThread keeps only the latest one for
                                // StopRealPlay to join.
                                videoThread = new MediaThread(socket);
                                videoThread.start();
                                sendStartPlay();
                                break;

                        case 26:
                                System.out.println("[INFO]Receive open camera failed event ntf.");
                                // Calls the overridden handleMsg directly, so device errors reach
                                // the UI the same way as stream callbacks.
                                vSocket.handleMsg(CAMERA_ERROR, null, 0, 0);
                                break;

                        case 32:
                                System.out.println("[INFO]Receive session break event ntf.");
                                vSocket.handleMsg(SERVER_ERROR, null, 0, 0);
                                break;
                        // Connect failure: if playback is not wanted yet it posts message 21;
                        // otherwise it calls sendStartPlay and then reports CAMERA_ERROR.
                        case 2:
                                System.out.println("[INFO]Receive connect failed event ntf.");
                                if (!bVideoStart) {
                                	handler.sendMessage(handler.obtainMessage(21, null));
                                    break;
                                }
                                sendStartPlay();
                                vSocket.handleMsg(CAMERA_ERROR, null, 0, 0);
                                break;
                        }
                }
        }
	}
	 
	private class MediaThread extends Thread {

	        private SocketClient vSocket = null;
	 
	        public MediaThread(SocketClient socket) {
	                vSocket = socket;
	        }

	        @Override
	        public void run() {
	                System.out.println("[INFO]Media thread has started.");
	 
	                // Runs until StopRealPlay clears bVideoStart; an empty frame makes it poll
	                // again at once without sleeping.
	                while (bVideoStart) {
	                        byte[] videodata = socket.getvideostream();
	                        if (videodata.length == 0) {
	                                continue;
	                        } else {
	                                // A frame that starts with an H.264 Annex B start code (00 00
	                                // 00 01 or 00 00 01) gets type 0 and any other frame gets type
	                                // 1, e.g. bytes 00 00 01 65 give type 0.
	                                if (videodata[0] == 0 && videodata[1] == 0
	                                        && videodata[2] == 0 && videodata[3] == 1) {
	                                        videostreamtype = 0;
	                                } else if (videodata[0] == 0 && videodata[1] == 0
	                                          && videodata[2] == 1) {
	                                        videostreamtype = 0;
	                                } else {
	                                        videostreamtype = 1;
	                                }
	                        }
	                        // sumSize is static and shared, so this update locks on
	                        // SocketClient.class.
	                        synchronized (SocketClient.class) { SocketClient.sumSize += videodata.length; }
	                        
	                        // A pending snap is served by the first frame that arrives after it,
	                        // whatever its type.
	                        if(isSnap && videostreamtype == 1)
	                        {
	                        	//jpeg帧直接写入文件
                    			FileOutputStream fos = null;
                    			try {
                					// A type 1 frame is written to the file byte for byte, with no
                					// re-encoding.
                					fos = new FileOutputStream(mSnapSavePath);
                					fos.write(videodata);
                					fos.close();
                					
                					// The folder named to the user is the save path up to its last
                					// '/', e.g. "/mnt/sdcard/DCIM/x.jpg" gives "/mnt/sdcard/DCIM".
                					String strPath = mSnapSavePath.substring(0, mSnapSavePath.lastIndexOf("/"));
                	                sendMessage(false, "\u56fe\u7247\u5df2\u4fdd\u5b58\u5230" + strPath);
                				} catch (IOException e) {
                					sendMessage(false, "\u622a\u56fe\u5931\u8d25\uff0c\u56fe\u7247\u5199\u5165\u51fa\u9519");
                					try {
                						if (fos != null) {
                							fos.close();
                						}
                						// After a failed write the parent directory is created if
                						// it is missing, so a later snap can succeed; this snap is
                						// not retried.
                						String strPath = mSnapSavePath.substring(0, mSnapSavePath.lastIndexOf("/"));
                    	                File file = new File(strPath);
                    	                // if the directory doesnt exist, then create it  
                    	                if (!file.exists()) {  
                    	                    if(file.isDirectory())
                    	                    {
                    	                    }else{
                    	                    	file.mkdir();
                    	                    }
                    	                }
                					} catch (Exception e2) {
                						e2.printStackTrace();
                					}
                					
                					e.printStackTrace();
                				}
                    	        
                    	        // Cleared whether the write worked or not, so each snap call saves
                    	        // at most one frame.
                    	        isSnap = false;
	                        }else if(isSnap && videostreamtype == 0 && h264Player != null)
	                        {
	                        	// The raw H.264 frame is not written to the file. The picture
	                        	// comes from H264Player.snapShot and is compressed as JPEG at
	                        	// quality 80. A null bitmap saves nothing but still clears the
	                        	// request.
	                        	Bitmap bmp = H264Player.snapShot();
	                        	if (null != bmp) {
	                        		
	                        		String strPath = mSnapSavePath.substring(0, mSnapSavePath.lastIndexOf("/"));
	                        		File directory = new File(strPath);
	                        		if(!directory.exists())
	                        		{
	                        			directory.mkdir();
	                        		}
	                        		
	                                File captureFile = new File(mSnapSavePath);  
	                                if (!captureFile.exists()) {  
	                                	
	                                	try{
	                                		captureFile.createNewFile();
	                                	}catch(IOException e){
	                                		e.printStackTrace();
	                                	}
	                                }
	                                
	                                BufferedOutputStream bos = null;
	                                try {
	                        	        bos = new BufferedOutputStream(new FileOutputStream(
	                        	                captureFile));
	                        	        bmp.compress(Bitmap.CompressFormat.JPEG, 80, bos);
	                        	        bos.flush();
	                        	        bos.close();
	                        	        sendMessage(false, "\u56fe\u7247\u5df2\u4fdd\u5b58\u5230" + strPath);
	                        	    } catch (FileNotFoundException e) {
	                        	        sendMessage(false, "\u622a\u56fe\u5931\u8d25\uff0c\u56fe\u7247\u5199\u5165\u51fa\u9519");
	                        	        e.printStackTrace();
	                        	    } catch (IOException e) {
	                        	        sendMessage(false, "\u622a\u56fe\u5931\u8d25\uff0c\u56fe\u7247\u5199\u5165\u51fa\u9519");
	                        	        try {
	                        	        	bos.close();
	                        	        } catch (IOException ec) {
	                        	        }
	                        	        e.printStackTrace();
	                        	    }
	                        	} 
	                        	
	                        	isSnap = false;
	                        	// the frame still goes to the player, so the frames after it decode
	                        	h264Player.push(0, videodata);
	                        }else if (videostreamtype == 0) {
	                                // The player is created on the first H.264 frame, with
	                                // mediaHandle as its output.
	                                if (h264Player == null) {
	                                        h264Player = new H264Player(mediaHandle);
	                                }
	                                h264Player.push(0, videodata);
	                        } else {
	                                // videostreamtype is only ever 0 or 1 here, so this branch
	                                // shows every type 1 frame.
	                                if (1 == videostreamtype) {
	                                        mediaHandle.showJPEG(videodata, 0,
	                                                videodata.length);
	                                }
	                        }
	                }
	                System.out.println("Video receive thread has exited.");
	        }
	}

	@Override
	public void preGo(int PTZno) {

	}

	@Override
	public void preSet(int PTZno) {

	}

	@Override
	public void ptzGo(int directCommand) {
		
		// Directions 0 to 3 map to up, down, left and right, and 6 maps to stop; any other value
		// sends nothing.
		switch(directCommand)
		{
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
		}
		
	}

	private void ptzControl(int command)
	{
		if(socket != null)
		{
			socket.ptzctrlstandard(command, 0);
		}
	}
	
	@Override
	public void startAudio() {
		
	}

	@Override
	public void endAudio() {
		
	}

	@Override
	public void startTalk() {
	
		
	}

	@Override
	public void endTalk() {
		
	}
	

	@Override
	public void close() {
		
		// The media thread is joined and the player closed before the event thread is stopped and
		// the native camera closed. Exceptions from the join, including one from an unset thread,
		// are ignored.
		StopRealPlay();
		try {
			isRun = false;
			eventntfThread.join();
		} catch (Exception e) {
		}
		
		socket.closecamera();
		
	}

	@Override
	public void snap() {
		
		
		// The file name is the current time in this pattern plus ".jpg", saved under
		// /mnt/sdcard/DCIM/.
		SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		String fileName = formater.format(curDate);
		String strSavePath = "/mnt/sdcard/DCIM/" + fileName + ".jpg";
		snap(strSavePath);
	}
	
	@Override
	public void snap(String strSavePath) {
		
		// Checks the request but saves nothing itself; the media thread saves on its next frame.
		// The call fails with a message if the file already exists or its parent folder is
		// missing.
		if(strSavePath == null || (strSavePath.length() ==0))
		{
			return;
		}
		
    	File file = new File(strSavePath);  
    	if(file.exists()){
    		sendMessage(false, "\u622a\u56fe\u5931\u8d25\uff0c\u8be5\u56fe\u7247\u5df2\u5b58\u5728");
    		return;
    	}
		
		String strPath = strSavePath.substring(0, strSavePath.lastIndexOf("/"));
		
		File directory = new File(strPath);
		if(!directory.exists())
		{
			sendMessage(false, "\u622a\u56fe\u5931\u8d25\uff0c\u4fdd\u5b58\u8def\u5f84\u4e0d\u5b58\u5728");
			return;
		}
		
		// A second call before a frame arrives overwrites the pending path.
		mSnapSavePath = strSavePath;
		isSnap = true;
		
	}

	@Override
	public void sendTalkData(byte[] talkdata) {
		
		
	}

	@Override
	public int getSumSize() {
		
		// Bytes counted by the media thread since the last reset in run, opencamera or
		// SocketClient.close.
		return SocketClient.sumSize;
	}

	@Override
	public void setCameraDirection(int direction) {
		
		socket.setImgFlip(direction);
		
	}

	@Override
	public int getCameraDirection() {
		
		// Always returns 0; the value given to setCameraDirection is not read back.
		return 0;
	}

	@Override
	public void light(boolean openOrClose) {
		
	}

	@Override
	public int opencamera() {
		SocketClient.sumSize = 0;
		// Opens in mode 1 with the flag cleared, so the open-success event only posts handler
		// message 20 and starts no playback. It returns 1 when the native open works, and
		// otherwise 0 after sendConnectError.
		bVideoStart = false;
		
		if(socket != null){
			if(1 == socket.opencamera(1)) {
				eventntfThread = new EventNtfThread(socket);
				eventntfThread.start();
				return 1;
			}
				
		}

		System.out.println("[ERROR]Device init failed.");
		sendConnectError();
		
		return 0;
	}

	@Override
	public int StartRealPlay(int iChannelNo) {

		// The flag is set even if the native call then fails; the native result, 0 on failure, is
		// returned as is.
		bVideoStart = true;
		
		return socket.startrealplay(iChannelNo);
	}

	@Override
	public int StopRealPlay() {
	
		try {
			// Clearing the flag ends the media thread's loop, and join waits for it. A null thread
			// or an interrupt is ignored.
			bVideoStart = false;
			videoThread.join();
		} catch (Exception e) {
		}
		
		if (null != h264Player) {
			h264Player.close();
			h264Player = null;
		}
		
		return socket.stoprealplay();
	}
	
	@Override
	public int closecamera() {
		
		// Always returns 1; the native close result is not passed on.
		close();
		
		return 1;
	}
	
	@Override
	public byte[] getVideoData() {
		
		// With no socket there is no frame to read, so null is returned.
		if(socket == null) {
			return null;
		}
		
		return socket.getvideostream();
	}
	
}
