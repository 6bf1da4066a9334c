/*
 * Connects to a network camera through a SocketClient and drives live video, listen audio, two-way
 * talk, pan-tilt presets, device switches and snapshots. An event thread polls the socket for
 * notifications and starts a worker on each success event: a video thread that sends H.264 frames
 * to H264Player and JPEG frames to mediaHandle, a listen thread feeding an AudioTrack, or a talk
 * thread streaming microphone PCM back. Failure events and failed requests become user messages
 * through sendMessage. The flags bVideoStart, bAudioStart and isRun are set by the caller-facing
 * methods and end the worker loops, and the stop methods clear a flag before joining or releasing.
 * opencamera or run must come first because they log in and start the event thread; close then
 * tears down talk, listen, video, the event thread and finally the socket.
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

public class MediaFetchRayComm extends MediaFetch
{
    /**
     * The camera session; its anonymous subclass routes data and error op codes to handleVideo,
     * handleAudio and sendMessage.
     */
    private SocketClient socket;
    private EventNtfThread eventntfThread = null;//事件消息循环接收线程
    private H264Player h264Player = null;
    //视频相关
    private MediaThread videoThread = null;
    /**
     * Rewritten for each frame by MediaThread from the frame's leading bytes and used only within
     * that same loop pass.
     */
    private int videostreamtype = 0; //0x0" video stream. "0x1" image stream.
    /**
     * Gates the MediaThread loop and decides whether the open-camera event starts video; volatile
     * because caller threads write it while the video thread reads it.
     */
    private volatile boolean bVideoStart = false;
    //监听相关
    private AudioTrack mAudioTrack = null;
    private ListenThread audioThread = null;
    /**
     * Set by the listen-success event; endAudio clears it to end ListenThread's loop.
     */
    private boolean bAudioStart = false;
    //对讲相关
	private TalkThread tthread; /** 对讲 */
	/**
	 * Set on the talk-success event; close and StopRealPlay check it to decide whether to call
	 * endTalk.
	 */
	private boolean bTalkStart = false; /** 是否正在对讲 */
	
    /**
     * Internal op codes outside the data codes 1 and 2; the event thread passes them through
     * handleMsg so each failure maps to one user message.
     */
    private final static int CAMERA_ERROR = 9000; //camera exception
    private final static int SERVER_ERROR = 9001; //sever exception
    private final static int CONNECT_FAILED = 9002; //connect failed
    private final static int LISTENIN_FAILED = 9003; //listen failed
    private final static int TALK_FAILED = 9004; //talk failed
    
    /**
     * Together with mSnapSavePath, a one-shot request: snap(String) sets both, and MediaThread
     * saves the next suitable frame and then clears this flag.
     */
    private boolean isSnap = false;
    private String mSnapSavePath = null;
    
    public MediaFetchRayComm(Handler handler, SurfaceView sh, VideoInfo info)
    {
        super(handler, sh, info);
        Log.v("MediaFetchRayComm", "Constraction!!!!!!!!!");
        
        // The byte counter is static and shared, so each new instance restarts it from zero;
        // getSumSize reads it.
        SocketClient.sumSize = 0;
        socket = new SocketClient(info.getIp(), info.getPort(), info.getUsername(), info.getPassword()) {
            @Override
            protected void handleMsg(int op, byte[] body,int offset, int size) {
                // Ops 1 and 2 carry media, while the error codes arrive with a null body.
                // CONNECT_FAILED, LISTENIN_FAILED and TALK_FAILED pass false to sendMessage,
                // camera and server errors pass true, and unknown ops are ignored.
                switch(op) {
                case 1: // H.264 video data
                    handleVideo(body,offset);
                    break;
                case 2: // audio data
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
                }
            }
        };
    }

    /**
     * Pushes the whole array to the player on track 0, ignoring the offset; does nothing before
     * the player exists.
     */
    private void handleVideo(byte[] body, int offset) {
        if (null != h264Player) {
            h264Player.push(0, body);
        }
    }
    /**
     * The whole array is written regardless of the offset.
     */
    private void handleAudio(byte[] body, int offset) {
        if (mAudioTrack != null) {
            mAudioTrack.write(body, 0, body.length);
        }
    }
    /**
     * Pulls frames until bVideoStart is cleared, sorts each as H.264 or image, and serves a
     * pending snapshot request before normal display.
     */
    private class MediaThread extends Thread {//视频数据接收循环线程
        private SocketClient vSocket = null;
        public MediaThread(SocketClient obj) {
            this.vSocket = obj;
        }
        public void run() {
            System.out.println("[INFO]Media thread has started.");
            // Reads from the outer socket rather than vSocket; an empty frame loops straight back
            // without sleeping.
            while (bVideoStart) {
                byte[] videodata = socket.getvideostream();
                if (videodata.length == 0) {
                    continue;
                }
                //根据起始码判断是H.264视频流还是JPEG图像流
                if (videodata[0] == 0x0 && videodata[1] == 0x0 && videodata[2] == 0x0 && videodata[3] == 0x1) {
                    videostreamtype = 0;
                } else if (videodata[0] == 0x0 && videodata[1] == 0x0 && videodata[2] == 0x1) {
                    videostreamtype = 0;
                } else {
                    videostreamtype = 1;
                }
                // Locks on the SocketClient class because the listen and talk paths add to the
                // same static counter.
                synchronized (SocketClient.class) { SocketClient.sumSize += videodata.length; }
                // A JPEG frame is already an image, so its bytes are written to the file as is;
                // this frame is not shown on screen.
                if (isSnap && 1 == videostreamtype) {
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(mSnapSavePath);
                        fos.write(videodata);
                        fos.close();
                        String strPath = mSnapSavePath.substring(0, mSnapSavePath.lastIndexOf("/"));
                        sendMessage(false, "图片已保存到"+strPath);
                    } catch (IOException e) {
                        sendMessage(false, "截图失败，图片写入出错");
                        try {
                            if (fos != null) {
                                fos.close();
                            }
                            // After a write error the parent directory is created if it is
                            // missing.
                            String strPath = mSnapSavePath.substring(0, mSnapSavePath.lastIndexOf("/"));
                            File file = new File(strPath);
                            if (!file.exists() &&!file.isDirectory()) {
                                file.mkdir();
                            }
                        } catch (Exception ef) {
                            ef.printStackTrace();
                        }

                        e.printStackTrace();
                    }
                    // Cleared whether the write succeeded or failed, so one request yields at most
                    // one attempt.
                    isSnap = false;
                } else if (isSnap && 0 == videostreamtype && null != h264Player) {
                    Bitmap bmp = H264Player.snapShot();
                    if (null != bmp) {
                        String strPath = mSnapSavePath.substring(0, mSnapSavePath.lastIndexOf("/"));
                        File directory = new File(strPath);
                        if (!directory.exists()) {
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
                            bos = new BufferedOutputStream(new FileOutputStream(captureFile));
                            // JPEG quality 80 on the 0 to 100 scale.
                            bmp.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                            bos.flush();
                            bos.close();
                            sendMessage(false, "图片已保存到"+strPath);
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
                    // Cleared even when snapShot returns null, so no file is written and no
                    // message is sent for that request. The frame still goes to the player.
                    isSnap = false;
                    h264Player.push(0, videodata);
                } else if (0 == videostreamtype) {
                    // The player is created lazily on the first H.264 frame, with the inherited
                    // mediaHandle as its output.
                    if (null == h264Player) {
                        h264Player = new H264Player(mediaHandle);
                    }
                    h264Player.push(0, videodata);
                } else if (1 == videostreamtype) {
                    // Image frames go straight to the handle for display, covering the whole
                    // array.
                    mediaHandle.showJPEG(videodata, 0, videodata.length);
                }
            }
            System.out.println("Video receive thread has exited.");
        }
    }
    
    /**
     * Pulls audio packets until bAudioStart is cleared and plays them through the shared
     * AudioTrack.
     */
    private class ListenThread extends Thread {//语音数据接收循环线程
        private SocketClient vSocket = null;
        public ListenThread(SocketClient obj) {
            this.vSocket = obj;
        }
        public void run() {
            System.out.println("[INFO]Listen thread has started.");
            while (bAudioStart) {
                byte[] audiodata = vSocket.getaudiostream();
                if (audiodata.length == 0) {
                    try {
                        // Sleeps 1 ms on an empty read so the loop does not spin.
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
                synchronized (SocketClient.class) { SocketClient.sumSize += audiodata.length; }
                // Goes through the socket's handleMsg with op 2, which reaches handleAudio; the
                // offset 1 given here is not used there, so the full buffer is played.
                vSocket.handleMsg(2, audiodata, 1, audiodata.length);
            }
            System.out.println("Video receive thread has exited.");
        }
    }

	/**
	 * Records 8 kHz mono 16-bit microphone PCM and sends each chunk read until close clears the
	 * running flag.
	 */
	private class TalkThread extends Thread 
	{
		/**
		 * The 1024 is replaced in the constructor by the platform's minimum buffer size.
		 */
		private int m_in_size = 1024; /** 传入音频包的大小 */
		protected AudioRecord m_in_rec; /** 录音 */
		private byte[] m_in_bytes; /** 传入音频的包 */
		private volatile boolean m_keep_running; /** 开始对讲 */

		public void run() {
            try {
                m_in_rec.startRecording();
                while (m_keep_running) {
                    // Only the bytes read are sent; an error code sends nothing.
                    int n = m_in_rec.read(m_in_bytes, 0, m_in_size);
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

		public TalkThread() {

			// Uses the smallest buffer the platform accepts for 8 kHz mono 16-bit PCM, and reuses
			// that size for each read.
			m_in_size = AudioRecord.getMinBufferSize(8000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT);

			m_in_rec = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, m_in_size);

			m_in_bytes = new byte[m_in_size];
			// Set before start so run enters its loop at once.
			m_keep_running = true;
		}

		/**
		 * Stops the loop; the thread then releases the recorder.
		 */
		public void close() {
			m_keep_running = false;
		}
	}
    
    /**
     * Polls the session for notifications while isRun holds and turns each into a worker start, a
     * UI message or a user error.
     */
    private class EventNtfThread extends Thread {//事件消息循环接收线程
        private SocketClient vSocket = null;
        public EventNtfThread(SocketClient obj) {
            this.vSocket = obj;
        }
        public void run() {
            System.out.println("[INFO]Event ntf thread has started.");
            // Exits once the inherited isRun is cleared, as close does before joining this thread.
            while (true) {
                if (!isRun) {
                    break;
                }
                int iEventNtf = vSocket.geteventnotify();
                switch (iEventNtf) {
                case -1: // no event pending
                {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                    }
                }
                break;
                case 5: // open camera success
                {
                    System.out.println("[INFO]Receive open camera success event ntf.");
                    // Without a video request, posts what 20 to the UI handler and starts nothing;
                    // continue acts like break here because the switch is the whole loop body.
                    if (!bVideoStart) {
                        handler.sendMessage(handler.obtainMessage(20, null));
                        continue;
                    }
                    // The only place MediaThread is started, so frames are read only after this
                    // event arrives while bVideoStart is true.
                    videoThread = new MediaThread(socket);
                    videoThread.start();

                    sendStartPlay();
                }
                break;
                case 9: // open listen success
                {
                    System.out.println("[INFO]Receive open camera listen success event ntf.");
                    // Created once and kept until endAudio releases it and sets it to null, so a
                    // later listen event builds a fresh track.
                    if (null == mAudioTrack) {
                        int mMinBufSize = AudioTrack.getMinBufferSize(8000,
                                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);

                        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
                                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, mMinBufSize,
                                AudioTrack.MODE_STREAM);
                    }
                    // Must be true before the thread starts, or its loop would exit at once.
                    bAudioStart = true;
                    audioThread = new ListenThread(socket);
                    audioThread.start();
                    mAudioTrack.play(); 
                }
                break;
                case 12: // open talk success
                {
                    System.out.println("[INFO]Receive open camera talk success event ntf.");
                    bTalkStart = true;
                    // The null check keeps a single talk thread; endTalk clears tthread so a later
                    // event can start another.
                    if (tthread == null) {
                      tthread = new TalkThread();
                      tthread.start();
                    }
                }
                break;
                case 26: // open camera failed
                {
                    System.out.println("[INFO]Receive open camera failed event ntf.");
                    // Failure events are turned into op codes and sent through handleMsg, which
                    // shows the matching message.
                    vSocket.handleMsg(CAMERA_ERROR, null, 0, 0);
                }
                break;
                case 27: // open listen failed
                {
                    System.out.println("[INFO]Receive open camera listen failed event ntf.");
                    vSocket.handleMsg(LISTENIN_FAILED, null, 0, 0);
                }
                break;
                case 28: // open talk failed
                {
                    System.out.println("[INFO]Receive open camera talk failed event ntf.");
                    vSocket.handleMsg(TALK_FAILED, null,0, 0);
                }
                break;
                case 0: // session break
                {
                    System.out.println("[INFO]Receive session break event ntf.");
                    vSocket.handleMsg(SERVER_ERROR, null,0, 0);
                }
                break;
                case 3: // connect failed
                {
                    System.out.println("[INFO]Receive connect failed event ntf.");
                    // Without a video request, posts what 21 and skips the error message; with
                    // video requested it calls sendStartPlay before reporting CAMERA_ERROR.
                    if (!bVideoStart) {
                        handler.sendMessage(handler.obtainMessage(21, null));
                        continue;
                    }
                    sendStartPlay();
                    vSocket.handleMsg(CAMERA_ERROR, null, 0, 0);
                }
                break;
                default:
                    break;
                }
            }
            System.out.println("Break ntf thread has exited.");
        }
    }
    
    /**
     * Opens the session with arguments 1 and 0; a return of 0 means failure and any other value
     * success.
     */
    private long login() {
        long rc = socket.opencamera(1, 0);
        if (0 == rc) {
            Log.e("Raycomm B", "Open camera failed.");
        } else {
            Log.v("Raycomm B", "Open camera successful.");
        }
        return rc;
    }
    /**
     * Only asks the camera to start listening; playback begins when the listen-success event
     * arrives. Here 0 means failure, unlike startRealPlay and stopRealPlay where nonzero does.
     */
    public void startAudio() {
        if (0 == socket.startaudiolisten()) {
            sendMessage(false, "打开摄像头监听失败......");
        }
    }

    /**
     * Clears bAudioStart so ListenThread leaves its loop and waits for it before releasing the
     * track that thread writes to. If the join throws, for example because no listen thread was
     * started, the message is sent and the track is kept.
     */
    public void endAudio() {
        if (0 == socket.stopaudiolisten()) {
            sendMessage(false, "关闭摄像头监听失败......");
        }
        try {
            bAudioStart = false;
            audioThread.join();
        } catch (Exception e) {
            sendMessage(false, "关闭摄像头监听失败......");
            return;
        }
        if (mAudioTrack != null) {
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    /**
     * Only sends the request; the talk thread starts when the talk-success event arrives.
     */
    public void startTalk() {
        if (0 == socket.startvoice()) {
            sendMessage(false, "打开摄像头对讲失败......");
        }
    }

    /**
     * Stops the talk thread without waiting, since it releases the recorder itself; clearing
     * tthread lets the next talk-success event start a new thread.
     */
    public void endTalk() {
        if (null != tthread) {
            tthread.close();
            tthread = null;
        }
        if (0 == socket.stopvoice()) {
            sendMessage(false, "关闭摄像头对讲失败......");
        }
    }

    /**
     * Called from TalkThread with exactly the bytes read; counts them in the shared total before
     * sending.
     */
    public void sendTalkData(byte[] data) {
        synchronized (SocketClient.class) { SocketClient.sumSize += data.length; }
        socket.sendvoicedata(data);
    }

    /**
     * Command numbers 0 to 3 move up, down, left and right, 6 stops, and 9 and 10 set zoom to 1
     * and 0; any other number does nothing.
     */
    public void ptzGo(int command) {
        switch (command) {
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
        }
    }
    private void ptzControl(int iCtrlCmd) {
        socket.ptzctrlstandard(iCtrlCmd, 0);
    }
    /**
     * preGo passes 0 and preSet passes 1 with the same preset codes; numbers outside 1 to 5 are
     * only logged.
     */
    public void preGo(int presetNo) {
        if (1 == presetNo) {
            socket.ptzctrlControl(SocketClient.COM_AVD_DEV_PRESET_ONE, 0);
        } else if (2 == presetNo) {
            socket.ptzctrlControl(SocketClient.COM_AVD_DEV_PRESET_TWO, 0);
        } else if (3 == presetNo) {
            socket.ptzctrlControl(SocketClient.COM_AVD_DEV_PRESET_THREE, 0);
        } else if (4 == presetNo) {
            socket.ptzctrlControl(SocketClient.COM_AVD_DEV_PRESET_FOUR, 0);
        } else if (5 == presetNo) {
            socket.ptzctrlControl(SocketClient.COM_AVD_DEV_PRESET_FIVE, 0);
        } else {
            System.out.println("[ERROR]Device ptz ctrl go failed, index is ." + presetNo);
        }
    }

    public void preSet(int presetNo) {
        if (1 == presetNo) {
            socket.ptzctrlControl(SocketClient.COM_AVD_DEV_PRESET_ONE, 1);
        } else if (2 == presetNo) {
            socket.ptzctrlControl(SocketClient.COM_AVD_DEV_PRESET_TWO, 1);
        } else if (3 == presetNo) {
            socket.ptzctrlControl(SocketClient.COM_AVD_DEV_PRESET_THREE, 1);
        } else if (4 == presetNo) {
            socket.ptzctrlControl(SocketClient.COM_AVD_DEV_PRESET_FOUR, 1);
        } else if (5 == presetNo) {
            socket.ptzctrlControl(SocketClient.COM_AVD_DEV_PRESET_FIVE, 1);
        } else {
            System.out.println("[ERROR]Device ptz ctrl set failed, index is ." + presetNo);
        }
    }

    /**
     * Order matters: talk, listen and video stop before the player closes, and the event thread
     * stops before the socket is closed.
     */
    public void close() {
    	if (bTalkStart) {
            System.out.println("[INFO]Device talk has opened, will be closed.");
            endTalk();
            bTalkStart = false;
        }
        if (bAudioStart) {
            System.out.println("[INFO]Device listenin has opened, will be closed.");
            endAudio();
            bAudioStart = false;
        }
        if (bVideoStart) {
            System.out.println("[INFO]Device video has opened, will be closed.");
            StopRealPlay();
        }

        
        // Closed but not cleared here; StopRealPlay above already closes and nulls it when video
        // was running.
        if (h264Player != null) {
            h264Player.close();
        }
        try {
            // isRun is cleared before the join so the event loop can see it and exit; any
            // exception from the join, such as no event thread, is ignored.
            isRun = false;
            eventntfThread.join();
        } catch (Exception e) {
        }
        // The socket is closed only after the event thread has stopped polling it.
        socket.closecamera();
        socket.close();  
        
        System.out.println("[INFO]Close process all resource has released.");
    }
    
    /**
     * Unlike opencamera, sets bVideoStart before the event thread starts, so the open-camera event
     * starts video at once; isRun is not set here, so the event loop runs only if it is already
     * true.
     */
    public void run() {
        if (0 == login()) {
            sendConnectError();
            return;
        }
        bVideoStart = true;
        eventntfThread = new EventNtfThread(socket);
        eventntfThread.start();
    }

    /**
     * Bytes of video and audio received plus talk data sent since the latest instance was
     * constructed.
     */
    public int getSumSize() {
        return SocketClient.sumSize;
    }

    public void setCameraDirection(int flag) {
        socket.setImgFlip(flag);
    }

    /**
     * Always 0; the flip set through setCameraDirection is not read back.
     */
    public int getCameraDirection() {
        return 0;
    }

    public void light(boolean flag) {
        if (flag) {
            socket.ptzctrlstandard(SocketClient.COM_AVD_DEV_CTRL_PTZ_LIGHT_ON, 0);
        } else {
            socket.ptzctrlstandard(SocketClient.COM_AVD_DEV_CTRL_PTZ_LIGHT_OFF, 0);
        }
    }

    public void aircondition(boolean flag) {
        if (flag) {
            socket.ptzctrlstandard(SocketClient.COM_AVD_DEV_CTRL_AIR_ON, 0);
        } else {
            socket.ptzctrlstandard(SocketClient.COM_AVD_DEV_CTRL_AIR_OFF, 0);
        }
    }

    /**
     * 0 closes, 1 opens, and any other value stops the curtain.
     */
    public void curtain(int status) {
        if (status == 0) {
            socket.ptzctrlstandard(SocketClient.COM_AVD_DEV_CTRL_CURTAIN_CLOSE, 0);
        } else if (status == 1) {
            socket.ptzctrlstandard(SocketClient.COM_AVD_DEV_CTRL_CURTAIN_OPEN, 0);
        } else {
            socket.ptzctrlstandard(SocketClient.COM_AVD_DEV_CTRL_CURTAIN_STOP, 0);
        }
    }
    
    /**
     * Names carry second resolution, e.g. a snap at 14:05:09 ends in "_14-05-09.jpg" under
     * /mnt/sdcard/DCIM; a second snap in the same second is refused because the file exists.
     */
    public void snap() {
        // HH is 24-hour, so 1 AM and 1 PM of one day give different names.
        SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        Date curDate = new Date(System.currentTimeMillis());
        String fileName = formater.format(curDate);
        String strSavePath = "/mnt/sdcard/DCIM/" + fileName + ".jpg";
        snap(strSavePath);
    }

	/**
	 * Only records the request, and MediaThread saves the next frame. It silently ignores an empty
	 * path and refuses, with a message, an existing file or a parent directory, the text before
	 * the last '/', that does not exist.
	 */
	public void snap(String strSavePath) {
        if (null == strSavePath || 0 == strSavePath.length())
            return;

        File file = new File(strSavePath);
        if (file.exists()) {
            sendMessage(false, "截图失败，该图片已存在");
            return;
        }

        String strPath = strSavePath.substring(0, strSavePath.lastIndexOf("/"));
        File directory = new File(strPath);
        if (!directory.exists()) {
            sendMessage(false, "截图失败，保存路径不存在");
            return;
        }
        mSnapSavePath = strSavePath;
        isSnap = true;
    }

    /**
     * Logs in and starts the event thread with bVideoStart false, so the open-camera event only
     * posts what 20 until StartRealPlay sets the flag. Returns 1 on success, or 0 after sending
     * the connect error.
     */
    @Override
    public int opencamera() {
    	Log.v("MediaFetchRayComm", "opencamera()");
        if (0 == login()) {
            sendConnectError();
            return 0;
        }
        bVideoStart = false;
        isRun = true;
        eventntfThread = new EventNtfThread(socket);
        eventntfThread.start();
        return 1;
    }

    @Override
    public int closecamera() {
        close();
        return 1;
    }

    /**
     * Sets bVideoStart before the request so a following open-camera event starts the video
     * thread; the flag stays true even when the request fails, and a nonzero result means failure.
     */
    @Override
    public int StartRealPlay(int iChannelNo) {
        bVideoStart = true;
        if (0 != socket.startRealPlay(iChannelNo)) {
            sendMessage(false, "打开视频失败");
            return 0;
        }
        return 1;
    }

    /**
     * Stops talk and listen first, then clears bVideoStart and waits for MediaThread before
     * closing the player it pushes to. Join errors, such as a video thread never started, are
     * ignored.
     */
    @Override
    public int StopRealPlay() {
        if (bTalkStart) {
            System.out.println("[INFO]Device talk has opened, will be closed.");
            endTalk();
            bTalkStart = false;
        }
        if (bAudioStart) {
            System.out.println("[INFO]Device listenin has opened, will be closed.");
            endAudio();
            bAudioStart = false;
        }
        if (bVideoStart) {
            try {
                bVideoStart = false;
                videoThread.join();
                if (h264Player != null) {
                    h264Player.close();
                    h264Player = null;
                }
            } catch (Exception e) {
            }
        }
        if (0 != socket.stopRealPlay()) {
            sendMessage(false, "关闭视频失败");
            return 0;
        }
        return 1;
    }

    /**
     * Reads a frame straight from the socket, the same source MediaThread polls; returns null only
     * when there is no socket.
     */
    @Override
    public byte[] getVideoData() {
        if (null == socket)
            return null;
        return socket.getvideostream();
    }
}
