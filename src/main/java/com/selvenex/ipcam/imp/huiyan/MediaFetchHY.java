/*
 * Runs one network camera session over a SocketClient. After login, a polling event thread turns
 * device notifications into work: it starts a video receive thread, an audio listen thread with an
 * AudioTrack, or a microphone talk thread. Callers only request a feature through StartRealPlay,
 * startAudio or startTalk, and the matching thread starts when the device's success event arrives.
 * Each video frame is sorted by its first bytes into H.264, which goes to an H264Player, or JPEG,
 * which is shown directly, and a pending snapshot is served from the next frame. The flags
 * bVideoStart, bAudioStart and bTalkStart are shared across threads: they gate the receive loops
 * and tell close and StopRealPlay what to tear down, while bytes on the video, listen and talk
 * paths are added to the static SocketClient.sumSize under the SocketClient class lock.
 */
package com.selvenex.ipcam.imp.huiyan;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;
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
import java.util.Arrays;
import java.util.Date;

/**
 * Public methods run on the caller's thread, while the inner event, media, listen and talk threads
 * share the fields below with them.
 */
public class MediaFetchHY extends MediaFetch{
		/**
		 * The one connection for the session; every inner thread reads from it, and close() closes
		 * it as its last step.
		 */
		private SocketClient socket;
        /**
         * Created anew by run() and opencamera(); close() joins it after clearing the inherited
         * isRun flag.
         */
        private EventNtfThread eventntfThread = null;
        
        /**
         * Created lazily by the media thread on the first H.264 frame; StopRealPlay closes and
         * nulls it, so the next stream starts with a fresh decoder.
         */
        private H264Player h264Player = null;
        private MediaThread videoThread;
        /**
         * Recomputed for every frame by the media thread: 0 for H.264, 1 for JPEG.
         */
        private int videostreamtype = 0;
        /**
         * Must be true before event 5 arrives for that event to start the media thread; clearing
         * it ends that thread's loop.
         */
        private boolean bVideoStart = false;
        
        /**
         * Built on the first listen-success event at 8000 Hz, mono, 16-bit, and released by
         * endAudio; null means nothing is played.
         */
        private AudioTrack mAudioTrack = null;
        private ListenThread audioThread;
        private boolean bAudioStart = false;
        
        /**
         * Non-null while a talk thread owns the microphone; endTalk nulls it so the next
         * talk-success event builds a new one.
         */
        private TalkThread tthread;
        private boolean bTalkStart = false;
        
        /**
         * Internal op codes that the event thread passes to the socket's handleMsg, so errors
         * reach sendMessage through the same switch as stream data; they must stay distinct from
         * the stream codes 1 and 2.
         */
        private static final int CAMERA_ERROR = 9000;
        private static final int SERVER_ERROR = 9001;
        private static final int CONNECT_FAILED = 9002;
        private static final int LISTENIN_FAILED = 9003;
        private static final int TALK_FAILED = 9004;
        /**
         * Snapshot request handed from snap(String) to the media thread, which clears it after one
         * attempt.
         */
        private boolean isSnap = false;
        private String mSnapSavePath = null;
        
		/**
		 * Resets the static byte counter, which all instances share, then builds the socket with a
		 * handleMsg override: op 1 goes to handleVideo, op 2 to handleAudio, and each error code
		 * to a user message. CAMERA_ERROR and SERVER_ERROR pass true as sendMessage's first
		 * argument, the other three pass false, and unknown ops are dropped.
		 */
		public MediaFetchHY(Handler handler,SurfaceView surfaceView, VideoInfo vi) {
			super(handler,surfaceView,vi);
			
			SocketClient.sumSize = 0;
			socket = new SocketClient(vi.getIp(), vi.getPort(), vi.getUsername(), vi.getPassword()){
                @Override
                protected void handleMsg(int op, byte[] body, int offset, int size){
                    switch (op){
                        case 1:
                                handleVideo(body,offset);
                                break;
                        case 2:
                        		handleAudio(body,offset);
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
                        default:
                                break;
                    }
                }
            };
		}
		
		/**
		 * Pushes the whole array to the player; data that arrives before the media thread has
		 * created a player is dropped.
		 */
		private void handleVideo(byte[] data, int offset){
			if(h264Player != null)
				h264Player.push(0, data);
		}
		
		/**
		 * Writes the whole array from index 0; in stream mode AudioTrack.write blocks until the
		 * data is queued, which paces the caller to the playback rate.
		 */
		private void handleAudio(byte[] data, int offset){
			if(mAudioTrack != null)
				mAudioTrack.write(data, 0, data.length);
		}
		
		/**
		 * Pulls frames while bVideoStart holds, classifies each by its leading bytes, serves a
		 * pending snapshot, then hands the frame to the decoder or the JPEG view.
		 */
		private class MediaThread extends Thread {
            private SocketClient vSocket = null;

            public MediaThread(SocketClient socket) {
                this.vSocket = socket;
            }

            @Override
            public void run() {
                System.out.println("[INFO]Media thread has started.");
                while(bVideoStart) {
                    // An empty array means no frame yet, and the loop retries at once without
                    // sleeping.
                    byte[] data = socket.getvideostream();
                    if(data.length == 0){continue;}
                    // Annex-B start code means H.264, anything else is treated as JPEG
                    if(data[0] == 0x00 && data[1] == 0x00 && data[2] == 0x00 && data[3] == 1)
                		videostreamtype = 0;
                	else if(data[0] == 0x00 && data[1] == 0x00 && data[2] == 0x01)
                		videostreamtype = 0;
                	else
                		videostreamtype = 1;
                	
                	// Uses the same class lock as the listen and talk paths, so additions from
                	// concurrent threads are not lost.
                	synchronized (SocketClient.class) { SocketClient.sumSize += data.length; }
                	
                	// For JPEG the received bytes already form an image file, so they are written
                	// unchanged, and the continue below keeps this frame off the screen.
                	if(isSnap && videostreamtype == 1){
                        	FileOutputStream fos = null;
                        	try{
                        		fos = new FileOutputStream(mSnapSavePath);
                        		fos.write(data);
                        		fos.close();
                        		// The message names the folder, everything before the last slash:
                        		// for /a/b/x.jpg it is /a/b.
                        		String strPath = mSnapSavePath.substring(0, mSnapSavePath.lastIndexOf("/"));
                        		sendMessage(false, "图片已保存到" + strPath);
                			} catch (IOException e) {
                				sendMessage(false, "截图失败，图片写入出错");
                				// After a failed write, the folder is created if it is missing so
                				// a later snap can succeed; mkdir creates only the last level.
                				try{
                					if(fos != null){
                						fos.close();
                					}
	                				String strPath = mSnapSavePath.substring(0, mSnapSavePath.lastIndexOf("/"));
	                				File file = new File(strPath);
	                				if(!file.exists() && !file.isDirectory()){
	                					file.mkdir();
	            					}
                				}catch(Exception ef){
                					ef.printStackTrace();
                				}
                				e.printStackTrace();
            				}
                        	// A request gets one attempt whether it succeeds or fails.
                        	isSnap = false;
                        
                            continue;
                    } else if(isSnap && videostreamtype == 0 && h264Player != null){
                        	Bitmap bmp = H264Player.snapShot();
                        	
                        	// A null bitmap writes nothing and sends no message, but the request
                        	// is still cleared below.
                        	if(bmp != null)
                        	{
                        		String strPath = mSnapSavePath.substring(0, mSnapSavePath.lastIndexOf("/"));
                        		File directory = new File(strPath);
                    			if(!directory.exists()){
                    				directory.mkdir();
                				}
                    			
                    			File captureFile = new File(mSnapSavePath);
                                // A createNewFile failure is only logged; the FileOutputStream
                                // below then fails and reports the error to the user.
                                if (!captureFile.exists()){
                                    try {
										captureFile.createNewFile();
									} catch (IOException e) {
										e.printStackTrace();
									}
                                }
                                    
                                BufferedOutputStream bos = null;
								try {
									bos = new BufferedOutputStream(new FileOutputStream(captureFile));
									// Re-encodes the decoded picture as JPEG at quality 80.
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
                        
                            // The frame that triggered the snapshot still goes to the player, so
                            // the frames after it decode.
                            h264Player.push(0, data);
                            continue;
                    }
                    
                	// Normal display path, reached when no snapshot was taken from this frame.
                	if(videostreamtype == 0){
                		if(h264Player == null){
            				h264Player = new H264Player(mediaHandle);
            			}
                		h264Player.push(0, data);
                	} else if(1 == videostreamtype) {
                		// JPEG frames bypass the decoder and go straight to the view handle.
                		mediaHandle.showJPEG(data, 0, data.length);
                	 }
                }
                System.out.println("Video receive thread has exited.");
            }
        }

        /**
         * Pulls audio blocks while bAudioStart holds and plays each one through the socket's
         * handleMsg with op 2.
         */
        private class ListenThread extends Thread {
            private SocketClient vSocket = null;

            public ListenThread(SocketClient socket) {
                this.vSocket = socket;
            }

            @Override
            public void run() {
                System.out.println("[INFO]Listen thread has started.");
                while(bAudioStart) {
                    byte[] data = vSocket.getaudiostream();
                    if(data.length == 0){
                    	try {
							// Sleeping 1 ms on an empty read keeps the loop from spinning at full
							// speed while no audio is queued.
							Thread.sleep(1);
						} catch (InterruptedException e) {
						}
                        continue;
                    }
                    
                    synchronized (SocketClient.class) { SocketClient.sumSize += data.length; }
                    
                    // Goes through the constructor's override, so playback uses the same
                    // handleAudio path as op 2 data from the socket.
                    vSocket.handleMsg(2, data, 1, data.length);
                }
                System.out.println("Video receive thread has exited.");
            }
        }

        /**
         * Records the microphone as 8000 Hz mono 16-bit PCM and streams each read to the camera
         * through sendTalkData until close() clears the flag.
         */
        private class TalkThread extends Thread{
        	protected AudioRecord m_in_rec;
            private int m_in_size;
            private byte[] m_in_bytes;
            private volatile boolean m_keep_running;

            public TalkThread(){
            	// The 1024 default is replaced by the platform minimum buffer size, and the read
            	// buffer is sized to match.
            	m_in_size = 1024;
                int m_sampling_rate = 8000;
                int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                int bufferSizeInBytes = 0;

                int audioRecFormat = AudioFormat.CHANNEL_CONFIGURATION_MONO;
                
                bufferSizeInBytes = AudioRecord.getMinBufferSize(m_sampling_rate,
                        audioRecFormat, audioFormat);
                m_in_size = bufferSizeInBytes;
                
                
                // The constructor runs on the event thread, but recording only begins when run()
                // calls startRecording.
                m_in_rec = new AudioRecord(MediaRecorder.AudioSource.MIC,
                		m_sampling_rate, audioRecFormat, audioFormat,
                        bufferSizeInBytes);
                
                m_in_bytes = new byte[m_in_size];
                m_keep_running = true;
            }

            @Override
            public void run() {
                try{
                        m_in_rec.startRecording();
                        while (m_keep_running){
                                // Only the bytes read are sent; an error code sends nothing.
                                int n = m_in_rec.read(m_in_bytes, 0, m_in_size);
                                
                                // At 8000 samples per second and 2 bytes per sample the stream is
                                // 16000 bytes per second, so a read of n = 1600 bytes carries 100
                                // ms of sound.
                                if(n > 0)
                                        sendTalkData(Arrays.copyOf(m_in_bytes, n));
                        }
                }catch (Exception e){
                        // Any exception, including one from startRecording, ends the thread with a
                        // talk-failure message; tthread is left as it is.
                        sendMessage(false, "打开摄像头对讲失败......");
                        e.printStackTrace();
                }finally{
                        // 停止并释放录音, 麦克风可再用
                        m_in_rec.release();
                }
            }

            /**
             * It does not wait, so the microphone can still be held until the current read returns
             * after endTalk has finished.
             */
            public void close(){
                // Stops the loop; the thread then releases the AudioRecord.
                m_keep_running = false;
            }
        }

        /**
         * Polls the socket for device notifications until isRun is cleared. Each code becomes an
         * action: starting a stream thread, posting a handler message, or routing an error through
         * handleMsg.
         */
        private class EventNtfThread extends Thread {
            private SocketClient vSocket = null;

            public EventNtfThread(SocketClient socket) {
                this.vSocket = socket;
            }

            @Override
            public void run() {
                System.out.println("[INFO]Event ntf thread has started.");
                while (true) {
                	// isRun is checked once per poll, so after close() clears it the thread exits
                	// once the current poll and its handling return.
                	if(!isRun)
                	{
                		System.out.println("Break ntf thread has exited.");
                		break;
                	}
                	
                	int iEventNtf = vSocket.geteventnotify();
                	
                	switch (iEventNtf){
                        case 0:
                        {
                                System.out.println("[INFO]Receive session break event ntf.");
                                // vSocket is the constructor's override, because both places that
                                // build this thread pass that socket.
                                vSocket.handleMsg(SERVER_ERROR, null, 0, 0);
                                break;
                        }
                        case 5:
                        {
                                System.out.println("[INFO]Receive open camera success event ntf.");
                                
                                // Opening with opencamera leaves bVideoStart false, so event 5
                                // only posts message 20. After StartRealPlay, or when started by
                                // run(), the same event starts the media thread.
                                if(!bVideoStart)
                                {
                                	handler.sendMessage(handler.obtainMessage(20, null));
                                	break;
                                }
                                	
                                videoThread = new MediaThread(socket);
                                
                                videoThread.start();
                                
                                sendStartPlay();
                                
                                break;
                        }
                        case 9:
                        {
                                System.out.println("[INFO]Receive open camera listen success event ntf.");
                                // A repeated event 9 reuses the existing track; only endAudio
                                // releases it and sets it back to null.
                                if(mAudioTrack == null){
        	            	    	int mMinBufSize =AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        	            	    	mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, 
        	            	    			 AudioFormat.ENCODING_PCM_16BIT, mMinBufSize, AudioTrack.MODE_STREAM);
                                }
                				
                				// The flag must be set before the thread starts, otherwise its
                				// while loop would see false and exit at once.
                				bAudioStart = true;
                                audioThread = new ListenThread(socket);
                                
                                audioThread.start();
                                
                                mAudioTrack.play();
                                break;
                        }
                        case 12:
                        {
                                System.out.println("[INFO]Receive open camera talk success event ntf.");
                                
                                // A repeated event 12 while a talk thread exists only sets the
                                // flag and does not start a second recorder.
                                bTalkStart = true;
                                if(tthread == null)
                                {
                                        tthread = new TalkThread();
                                        tthread.start();
                                }
                                break;
                        }
                        case 26:
                        {
                                System.out.println("[INFO]Receive open camera failed event ntf.");
                                vSocket.handleMsg(CAMERA_ERROR, null, 0, 0);
                                break;
                        }
                        case 27:
                        {
                                System.out.println("[INFO]Receive open camera listen failed event ntf.");
                                vSocket.handleMsg(LISTENIN_FAILED, null, 0, 0);
                                break;
                        }
                        case 28:
                        {
                                System.out.println("[INFO]Receive open camera talk failed event ntf.");
                                vSocket.handleMsg(TALK_FAILED, null, 0, 0);
                                break;
                        }
                        case 3:
                        {
                                System.out.println("[INFO]Receive connect failed event ntf.");
                                // A connect failure with no stream requested posts message 21;
                                // during a stream it calls sendStartPlay and then reports a camera
                                // error.
                                if(!bVideoStart)
                                {
                                	handler.sendMessage(handler.obtainMessage(21, null));
                                	break;
                                }

                                sendStartPlay();
                                
                                vSocket.handleMsg(CAMERA_ERROR, null, 0, 0);
                                break;
                        }

                        case -1:
                        {
                                // no pending event
                                try {
									Thread.sleep(1);
								} catch (InterruptedException e) {
								}
                                break;
                        }
                        default:
                                break;
                	}
                }
            }
        };
        
		
		/**
		 * Opens the camera with the fixed arguments 1 and 0. A result of 0 means failure and
		 * anything else means success; callers test only for 0.
		 */
		private long login(){
			long rc = socket.opencamera(1, 0);
    	    
    	    if(0 == rc)
            Log.e("HY B", "Open camera failed.");
    	    else
    	    Log.v("HY B", "Open camera successful.");
    	    
    	    return rc;
		}
        
        /**
         * Only sends the request: the listen thread and AudioTrack are set up when event 9
         * arrives, and event 27 reports a refusal.
         */
        @Override
        public void startAudio() {
        	int code = socket.startaudiolisten();
            if(0 == code){
                    sendMessage(false, "打开摄像头监听失败......");
            }
        }
        
        /**
         * A failed stop request is reported, but teardown continues.
         */
        @Override
        public void endAudio()
        {
        	int code = socket.stopaudiolisten();
        	
            if(0 == code){
                sendMessage(false, "关闭摄像头监听失败......");
            }

            try{
	            // Clearing the flag and then joining ensures the listen thread has made its last
	            // write before the track is released. If join throws, for example because no
	            // listen thread was started, the method reports failure and returns with the track
	            // still held.
	            bAudioStart = false;
	            audioThread.join();
            }catch(Exception e){
            	sendMessage(false, "关闭摄像头监听失败......");
            	return;
            }
            
            if(mAudioTrack != null)
            {
            	mAudioTrack.release();
            	mAudioTrack = null;
            }
        }
        
        /**
         * Like startAudio, this only sends a request; the talk thread starts on event 12.
         */
        @Override
        public void startTalk()
        {
        	int code = socket.startvoice();
        	if(0 == code){
                sendMessage(false, "打开摄像头对讲失败......");
        	}
        }
        
        /**
         * The thread is told to stop before stopvoice is sent, and nulling tthread lets the next
         * event 12 build a fresh recorder.
         */
        @Override
        public void endTalk()
        {
            if(tthread != null)
            {
                    tthread.close();
                    tthread = null;
            }
            
            int code = socket.stopvoice();
            if(0 == code){
                sendMessage(false, "关闭摄像头对讲失败......");
            }
        }
        
        /**
         * Called from the talk thread with a copy sized to the bytes read; the bytes are counted
         * in the shared total before sending.
         */
        @Override
        public void sendTalkData(byte[] bdata)
        {
        	synchronized (SocketClient.class) { SocketClient.sumSize += bdata.length; }
        	socket.sendvoicedata(bdata);
        }
        
        @Override
        public void ptzGo(int flag) {
        	// Flags map to 0 up, 1 down, 2 left, 3 right, 6 stop, 9 far, 10 near, and 11 and 12
        	// stop far and near; any other flag does nothing.
        	switch (flag)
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
                case 9:
                    ptzControl(SocketClient.COM_AVD_DEV_CTRL_PTZ_FAR);
                    break;
                case 10:
                    ptzControl(SocketClient.COM_AVD_DEV_CTRL_PTZ_NEAR);
                    break;
                case 11:
                    ptzControl(SocketClient.COM_AVD_DEV_CTRL_PTZ_FARSTOP);
                    break;
                case 12:
                    ptzControl(SocketClient.COM_AVD_DEV_CTRL_PTZ_NEARSTOP);
                    break;
                default:
                    break;
            }
        }
        
        /**
         * Every ptzGo command goes through ptzctrlstandard with 0 as its second argument.
         */
        private void ptzControl(int command) {
            socket.ptzctrlstandard(command, 0);
        }

        /**
         * Flag 9 sends setZoom(1) and flag 10 sends setZoom(0), the same flags as far and near in
         * ptzGo; any other flag returns 0 without contacting the camera.
         */
        public int ptzZoom(int flag) {
            int iResult = 0;
            if(9 == flag) {
            	iResult = socket.setZoom(1);
            }
            else if(10 == flag) {
            	iResult = socket.setZoom(0);
            }
            
            return iResult;
		}

        /**
         * preGo passes 0 and preSet passes 1 with the same preset constants; numbers outside 1 to
         * 4 only print an error.
         */
        @Override
        public void preGo(int presetNo) {
            if(1 == presetNo)
                    socket.ptzctrlControl(SocketClient.COM_AVD_DEV_PRESET_ONE, 0);
            else if(2 == presetNo)
                    socket.ptzctrlControl(SocketClient.COM_AVD_DEV_PRESET_TWO, 0);
            else if(3 == presetNo)
                    socket.ptzctrlControl(SocketClient.COM_AVD_DEV_PRESET_THREE, 0);
            else if(4 == presetNo)
                    socket.ptzctrlControl(SocketClient.COM_AVD_DEV_PRESET_FOUR, 0);
            else
                    System.out.println("[ERROR]Device ptz ctrl go failed.");
        }
        
        @Override
        public void preSet(int presetNo) {
            if(1 == presetNo)
                    socket.ptzctrlControl(SocketClient.COM_AVD_DEV_PRESET_ONE, 1);
            else if(2 == presetNo)
                    socket.ptzctrlControl(SocketClient.COM_AVD_DEV_PRESET_TWO, 1);
            else if(3 == presetNo)
                    socket.ptzctrlControl(SocketClient.COM_AVD_DEV_PRESET_THREE, 1);
            else if(4 == presetNo)
                    socket.ptzctrlControl(SocketClient.COM_AVD_DEV_PRESET_FOUR, 1);
            else
            System.out.println("[ERROR]Device ptz ctrl go failed.");
        }
		
		/**
		 * Teardown goes talk, listen, video, then the event thread, and last the socket, so the
		 * threads this method joins have finished before closecamera and close run.
		 */
		@Override
		public void close(){
            if(bTalkStart)
            {
                    System.out.println("[INFO]Device talk has opened, will be closed.");
                    endTalk();
                    bTalkStart = false;
            }
            
            if(bAudioStart)
            {
                    System.out.println("[INFO]Device listenin has opened, will be closed.");
                    endAudio();
                    bAudioStart = false;
            }
            
            if(bVideoStart)
            {
                    System.out.println("[INFO]Device video has opened, will be closed.");
                    // StopRealPlay repeats the talk and listen checks, which do nothing here
                    // because their flags were just cleared.
                    StopRealPlay();
            }
            
        	// Covers a player left behind when StopRealPlay was skipped or when its join threw
        	// before the player was closed.
        	if(h264Player != null)
        		h264Player.close();
        	
            try{
            	// Clearing isRun before join lets the event loop see it at its next check.
            	isRun = false;
            	eventntfThread.join();
        	}catch(Exception e){
        		
        	}
        	
            socket.closecamera();
            socket.close();
            
            System.out.println("[INFO]Close process all resource has released.");
		}
		
		/**
		 * Connects and starts the event thread with bVideoStart already true, so the first event 5
		 * starts the media thread without a separate StartRealPlay call.
		 */
		@Override
		public void run() {
			if(0 == login())
			{
				sendConnectError();
				return;
			}
				
			bVideoStart = true;
			
			eventntfThread = new EventNtfThread(socket);
			eventntfThread.start();
			
		}

		/**
		 * The static total counts bytes of every instance since the most recent constructor call.
		 */
		@Override
		public int getSumSize() {
			return SocketClient.sumSize;
		}

		@Override
		public void setCameraDirection(int flag) {
			socket.setImgFlip(flag);
		}
		
		/**
		 * Always 0, whatever was passed to setCameraDirection.
		 */
		@Override
		public int getCameraDirection() {
			return 0;
		}
		
		@Override
		public void light(boolean flag){

		}
		
		/**
		 * Names the file by the current time to the second; a second snap within the same second
		 * gets the same name and is rejected by snap(String) because the file already exists.
		 */
		@Override
		public void snap(){
			// HH is the 24-hour clock, so two snaps twelve hours apart get different names.
			SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            Date curDate = new Date(System.currentTimeMillis());
            String fileName = formater.format(curDate);
            String strSavePath = "/mnt/sdcard/DCIM/" + fileName + ".jpg";
            	
			snap(strSavePath);
		}
		
		@Override
		public void snap(String strSavePath){
			// Null or empty paths are ignored without a message.
			if(strSavePath == null || strSavePath.length() == 0)
				return ;
			
			File file = new File(strSavePath);
			if (file.exists()){
            	sendMessage(false, "截图失败，该图片已存在");
            	return;
			}
			
			// The parent folder is everything before the last slash; unlike the media thread's
			// error path, this check does not create it.
			String strPath = strSavePath.substring(0, strSavePath.lastIndexOf("/"));
			
			File directory = new File(strPath);
			if(!directory.exists()){
				sendMessage(false, "截图失败，保存路径不存在");
				return;
			}
			
			// the media thread writes the next frame to this path
			mSnapSavePath = strSavePath;
			// The request is served later, and success or failure arrives as a message from the
			// media thread.
			isSnap = true;
		}
		
		/**
		 * Unlike run(), this leaves bVideoStart false, so the open-success event only notifies the
		 * handler and video waits for StartRealPlay. isRun must be set before the thread starts,
		 * or its loop would exit at the first check.
		 */
		@Override
		public int opencamera(){
			System.out.println("[INFO]HY Camera call opencamera().");
			if(0 == login())
			{
				sendConnectError();
				return 0;
			}
				
			bVideoStart = false;
			isRun = true;
			eventntfThread = new EventNtfThread(socket);
			eventntfThread.start();
			
			return 1;
		}
		
		/**
		 * Always returns 1; failures inside close() only produce messages.
		 */
		@Override
		public int closecamera(){
			close();
			return 1;
		}
		
		/**
		 * The flag is raised before the request so that event 5 starts the media thread. Here a
		 * nonzero result means failure, the opposite of login, startaudiolisten and startvoice,
		 * where 0 means failure.
		 */
		@Override
		public int StartRealPlay(int iChannelNo){
			bVideoStart = true;
			
			int result = socket.startRealPlay(iChannelNo);
			if( 0 != result)
            {
                    sendMessage(false, "打开视频失败");
                    return 0;
            }
			
			return 1;
		}
		
		/**
		 * Talk and listen stop first. Clearing bVideoStart and then joining the media thread
		 * ensures no frame is pushed after the player closes, and nulling the player makes the
		 * next H.264 frame create a new one. Exceptions, such as a missing media thread when event
		 * 5 never came, are swallowed, and close() then releases the player.
		 */
		@Override
		public int StopRealPlay(){
        	if(bTalkStart)
            {
                    System.out.println("[INFO]Device talk has opened, will be closed.");
                    endTalk();
                    bTalkStart = false;
            }
            
            if(bAudioStart)
            {
                    System.out.println("[INFO]Device listenin has opened, will be closed.");
                    endAudio();
                    bAudioStart = false;
            }
			
        	if(bVideoStart){
        		try{
        			bVideoStart = false;
        			videoThread.join();
        			
        			if(h264Player != null){
	        			h264Player.close();
	        			h264Player = null;
        			}
            	}catch(Exception e){
            		
            	}
        	}
        	
        	if(socket.stopRealPlay() != 0)
            {
                    sendMessage(false, "关闭视频失败");
                    return 0;
            }
        	
			return 1;
		}
		
		/**
		 * Pulls a frame straight from the socket, skipping the media thread's sorting and the byte
		 * counter; returns null only when there is no socket.
		 */
		@Override
		public byte[] getVideoData(){
			if(socket == null)
				return null;
			
			return socket.getvideostream();
		}
		
		
		
}
