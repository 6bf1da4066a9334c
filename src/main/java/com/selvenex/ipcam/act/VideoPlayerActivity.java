/*
 * Plays the stream or file named by the "video_url" extra through the native JNIMediaPlayer,
 * drawing decoded frames on a full-screen SurfaceView with a control panel that shows and hides on
 * touch. onStart builds four worker threads, and once the surface exists, surfaceCreated calls
 * initPlayerStart, which initializes and starts the native player and then starts the threads. The
 * video and audio threads pull frames only while mIsPlaying is set. PlayStopListenThread waits for
 * the native end of playback and for both render threads to report their end, then posts
 * UPDATEUI_FOR_STOP, which closes the screen. The volatile flags are the state shared between the
 * UI thread and the workers, and WorkHandler makes every view change on the main thread.
 */
package com.selvenex.ipcam.act;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selvenex.ipcam.R;
import com.selvenex.ipcam.mediaplayer.JNIMediaPlayer;
import com.selvenex.ipcam.mediaplayer.MediaPlayerUtils;

import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayerActivity extends Activity
{
	public  static final int VIDEO_PLAYER_REQUEST_CODE  = 1;
	
	/**
	 * In milliseconds: once the panel is shown, a hide message is scheduled 10 seconds later.
	 */
	private static final int CONTROL_PANEL_DISPLAY_DURATION  = 10000; //control panel display time
	
	/**
	 * Message codes handled by WorkHandler; they only need to differ from each other.
	 */
	private static final int UPDATEUI_FOR_STOP               = 256;
	private static final int UPDATEUI_CURRENT_TIME           = 257;
	private static final int CONTROL_PANEL_REFRESH_TIMER     = 258;

	private LinearLayout mControlPannel                      = null;
	private TextView mVideoFileNameText                      = null;  
	private TextView mDurationText                           = null;
	private TextView mCurrentTimeText                        = null;
	private SeekBar  mSeekBar                                = null;
	private ImageView mFullScreenBtn                         = null;
	private ImageView mFastForwardBtn                        = null;
	private ImageView mFastBackwardBtn                       = null;
	private ImageView mPlayBtn                               = null;
	private ImageView mVideoInfoBtn                          = null;

	/**
	 * Flipped by each CONTROL_PANEL_REFRESH_TIMER message, so one message shows the panel and the
	 * next hides it.
	 */
	private boolean mIsControlPanelVisiable                  = false;
	private Timer  mTimer                                    = null;
	
	private String mVideoFileName                            = null;
    private boolean mIsVideoFileNameTextVisiable             = false;

	private SurfaceView mWindow                              = null;
	private SurfaceHolder mWindowHolder                      = null;
	private int mWindowWidth                                 = 0;
	private int mWindowHeight                                = 0;
	/**
	 * Duration and current time share the native player's time unit; the seek bar uses that unit
	 * directly, and playerSeek receives these values multiplied by 1000.
	 */
	private int mDuration                                    = 0;
	private int mCurrentTime                                 = 0;

	/**
	 * Gates both render threads; while it is false they sleep in 300 ms steps instead of pulling
	 * frames.
	 */
	private volatile boolean mIsPlaying                      = false;
	/**
	 * True until initPlayerStart succeeds and again after playback ends or onDestroy runs; the
	 * time thread idles and the stop listener exits while it is set.
	 */
	private volatile boolean mIsStop                         = true;
	private volatile boolean mIsVideoEnd                     = false;
	private volatile boolean mIsAudioEnd                     = false;
	/**
	 * Set by the stop listener when the native player reports a stop; the render threads then mark
	 * their own end flag on their next empty frame.
	 */
	private volatile boolean mIsFileEnd                      = false;

	private int mVideoWidth                                  = 0;
	private int mVideoHeight                                 = 0;

	/**
	 * Starts at 1 and is only ever incremented; its remainder modulo 3 picks both the mode and the
	 * icon. For example, a click moves it 1 → 2 (crop icon), and the next click moves it 2 → 3,
	 * which gives 0 (full-screen icon).
	 */
	private int mVideoRenderModeSelector                     = 1;
	private int mVideoRenderMode                             = 1;
	private int[] mRenderModeOption                          = new int[]{0, 1, 2};
	private int[] mRenderModeIconID                          = new int[]{R.drawable.full_screen_control,
																		 R.drawable.no_screen_size_control,   
			                                                             R.drawable.crop_screen_size_control,
			                                                             };
	
	/**
	 * Created during field initialization on the main thread, so the no-argument Handler uses the
	 * main looper and its messages may touch views.
	 */
	private Handler mHandler                                 = new WorkHandler();
	
	private PowerManager.WakeLock mWakeLock                         = null;
	private VideoDecodeThread mVideoDecodeThread                    = null;  
	private AudioRenderThread mAudioRenderThread                    = null;
	private PlayStopListenThread mPlayStopListenThread              = null;  
	private UpdateCurrentTimeThread  mUpdateCurrentTimeThread       = null;
		
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.page_video);
		
		mWindow = (SurfaceView)findViewById(R.id.video_play_window);
		mControlPannel = (LinearLayout)findViewById(R.id.control_panel);
		// An immediate refresh message shows the panel at start, since mIsControlPanelVisiable
		// begins false.
		mTimer = new Timer();
		TimerTask timerTask = new TimerTask() {
	        @Override
	        public void run() {
	    		Message message = new Message();
				message.what = CONTROL_PANEL_REFRESH_TIMER;	
				mHandler.sendMessage(message);
	        }    	
	    };	
		mTimer.schedule(timerTask, 0);
		mVideoFileNameText = (TextView)findViewById(R.id.video_filename_text);
		mDurationText = (TextView)findViewById(R.id.duration_text);
		mCurrentTimeText = (TextView)findViewById(R.id.current_time_text);
		mSeekBar = (SeekBar)findViewById(R.id.seekbar);
		mFullScreenBtn = (ImageView)findViewById(R.id.full_screen_button);
		mFastForwardBtn = (ImageView)findViewById(R.id.forward_button);
		mFastBackwardBtn = (ImageView)findViewById(R.id.backward_button);
		mPlayBtn = (ImageView)findViewById(R.id.play_button);
		mVideoInfoBtn = (ImageView)findViewById(R.id.show_filename_button);
		
		mVideoFileName = this.getIntent().getExtras().getString("video_url");
		// Without a URL the surface callback is never registered, so surfaceCreated never runs and
		// playback never starts.
		if(mVideoFileName == null)
		{
			return;
		}
		mVideoFileNameText.setText(mVideoFileName);
		
		implSurfaceHolderCallback();
	}
	
	@Override
	protected void onStart()
	{		
		super.onStart();
        // The threads are built here but only started in initPlayerStart after the player has
        // started. On a return to the screen the threads built first go on running.
        if(mVideoDecodeThread != null)
        {
        	return;
        }
        mVideoDecodeThread = new VideoDecodeThread();
        mAudioRenderThread = new AudioRenderThread();
        mPlayStopListenThread = new PlayStopListenThread();
        mUpdateCurrentTimeThread = new UpdateCurrentTimeThread();
	}
	
    @Override  
    protected void onResume() {  
    	// Acquired only while no lock is held, and onPause releases and clears it, so each resume
    	// takes exactly one new screen-dim lock that keeps the display on during playback.
    	if(mWakeLock == null)
    	{
	    	PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);  
	        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "media player wakelook");  
	        mWakeLock.acquire();  
    	}

		super.onResume();
    }  
      
    @Override  
    protected void onPause() { 	
        super.onPause();  
        if (mWakeLock != null && mWakeLock.isHeld()) {  
        	mWakeLock.release();
        	mWakeLock = null;
        }
    } 
	
	@Override
	protected void onDestroy()
	{
		// The flags are cleared first so the render threads stop pulling frames; each close only
		// ends a loop, and the threads exit on their next check.
		mIsStop = true;
		mIsPlaying = false;
		mVideoDecodeThread.close();
		mAudioRenderThread.close();
		mPlayStopListenThread.close();
		mUpdateCurrentTimeThread.close();
		mTimer.cancel();
		// Removes any refresh message still queued after the timer is cancelled, so the handler
		// does not touch the panel after destruction.
		mHandler.removeMessages(CONTROL_PANEL_REFRESH_TIMER);
		JNIMediaPlayer.playerStop();
 		super.onDestroy();
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event)
	{
		// Each touch-down posts one refresh message: a hidden panel is shown for 10 seconds, and a
		// visible panel is hidden at once. Returning true consumes the whole gesture.
		if(event.getAction() == MotionEvent.ACTION_DOWN)
		{			
			TimerTask timerTask = new TimerTask() {
		        @Override
		        public void run() {
		    		Message message = new Message();
					message.what = CONTROL_PANEL_REFRESH_TIMER;	
					mHandler.sendMessage(message);
		        }    	
		    };	
			mTimer.schedule(timerTask, 0);
		}
		return true;
	}
		
	private void implSurfaceHolderCallback(){
		mWindowHolder = mWindow.getHolder(); 
		mWindowHolder.addCallback(new SurfaceHolder.Callback(){
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {			
				mWindowWidth = mWindow.getWidth();
				mWindowHeight = mWindow.getHeight();
				// Player setup waits for the surface, since frames are drawn through mWindowHolder
				// sized from the window's measured width and height. When it is set up already (a
				// return to the screen) playing goes on. A failure is returned to the caller as
				// RESULT_CANCELED.
				if(!mIsStop)
				{
					return;
				}
				int ret = initPlayerStart();
				if(ret < 0){
					setResult(RESULT_CANCELED);
					finish();
				}
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
			}});
	}
	
	/**
	 * Installed by initPlayerStart before the native player starts. The play button pauses or
	 * resumes the native player and flips mIsPlaying, which also parks or wakes both render
	 * threads.
	 */
	private void setPlayButtonControl(){
		mPlayBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {			
				switch(v.getId()){     			
					case R.id.play_button:
					{
						if(mIsPlaying)
						{
							JNIMediaPlayer.playerPause();
							mPlayBtn.setImageResource(R.drawable.video_play_button);
	                		mIsPlaying = false;
						}
						else if(!mIsPlaying)
						{
							JNIMediaPlayer.playerResume();
							mPlayBtn.setImageResource(R.drawable.video_pause_button);
	                		mIsPlaying = true;
						}
					}
					break;
					default:
						break;
				}
			}			
		});
		
		mFastForwardBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Jumps 90 time units ahead, clamped to the end. For example, at 100 with a
				// duration of 150, the seek target is 150, sent as 150000.
				int time = mCurrentTime + 90;
				if(time > mDuration)
				{
					time = mDuration;
				}
				JNIMediaPlayer.playerSeek(time*1000);
			}			
		});
		
		mFastBackwardBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Jumps 90 units back, clamped at 0, so seeking back from 30 lands at 0.
				int time = mCurrentTime - 90;
				if(time < 0)
				{
					time = 0;
				}
				JNIMediaPlayer.playerSeek(time*1000);
			}			
		});
		
		mFullScreenBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				mVideoRenderModeSelector = mVideoRenderModeSelector + 1;
				int mod = mVideoRenderModeSelector % mRenderModeOption.length;
				mVideoRenderMode = mRenderModeOption[mod];
				mFullScreenBtn.setImageResource(mRenderModeIconID[mod]);	
			}
		});
		
		mVideoInfoBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {	
				if(mIsVideoFileNameTextVisiable)
				{
					mVideoFileNameText.setText(mVideoFileName);
					mVideoFileNameText.setVisibility(View.INVISIBLE);
					mIsVideoFileNameTextVisiable = false;
				}
				else
				{
					mVideoFileNameText.setText(mVideoFileName);
					mVideoFileNameText.setVisibility(View.VISIBLE);
					mIsVideoFileNameTextVisiable = true;
				}
			}
		});
	}
	
	private void setSeekBarListener(){
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {				
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {			
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Seeks once, when the drag ends, to the bar position multiplied by 1000; progress
				// changes during the drag are ignored.
				JNIMediaPlayer.playerSeek(seekBar.getProgress()*1000);
			}
		});
	}
	
	/**
	 * Order matters: the video size must be known before frames are converted, and mIsPlaying and
	 * mIsStop are set before the threads start so that they begin in the playing state. A negative
	 * native result is returned at once, the threads are not started, and the caller then finishes
	 * the screen.
	 */
	private int initPlayerStart()
	{
		int ret = -1;
		setPlayButtonControl();
		setSeekBarListener();
		ret = JNIMediaPlayer.playerInit(mVideoFileName);
		if(ret < 0){
			System.out.println("init player failed");
			return ret;
		}
		
		mVideoWidth = JNIMediaPlayer.getVideoWidth();
		mVideoHeight = JNIMediaPlayer.getVideoHeight();
		System.out.println("video size width is " + mVideoWidth + " height is " + mVideoHeight);
		
		ret = JNIMediaPlayer.playerStart();
		if(ret < 0){
			System.out.println("start player failed");
			return ret;
		}
		
		mDuration = JNIMediaPlayer.getDuration();
		mDurationText.setText(MediaPlayerUtils.timeFormat(mDuration));		
		mSeekBar.setMax(mDuration);
		mIsPlaying = true;
		mIsStop = false;
		mVideoDecodeThread.start();
		mAudioRenderThread.start();
		mPlayStopListenThread.start();
		mUpdateCurrentTimeThread.start();
		
		return 0;
	}
	
	/**
	 * Polls the native player for RGB565 frames, builds a bitmap sized from the video width and
	 * height, and draws it scaled to the window with the current render mode.
	 */
	class VideoDecodeThread extends Thread{
		private volatile boolean  mIsRun = true;
		public void run()
		{					
			while(mIsRun)
			{		
				if(mIsPlaying)
				{
					byte[] frame_rgb = JNIMediaPlayer.videoRender();
					if(frame_rgb != null && frame_rgb.length != 0)
					{
						Bitmap bm = MediaPlayerUtils.rgb565ToBitmap(frame_rgb, mVideoWidth, mVideoHeight);
						MediaPlayerUtils.showBitMap(bm, mWindowWidth, mWindowHeight, mWindowHolder, mVideoRenderMode);
					}
					else
					{
						// An empty frame after the file end has been flagged counts as the end of
						// video; empty frames are retried every 100 ms.
						if(mIsFileEnd)
						{
							mIsVideoEnd = true;
						}		
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				else
				{
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
			}
			// Set on loop exit as well, so the stop listener is not left waiting after close.
			mIsVideoEnd = true;
		}
		
		public void close()
		{
			mIsRun = false;
		}
	}
	
	class AudioRenderThread extends Thread{
		private volatile boolean  mIsRun = true;
		/**
		 * The AudioTrack is created lazily from the first non-empty PCM frame, using the sample
		 * rate, channel count and format that audioRender writes into the three 4-byte arrays.
		 */
		public void run()
		{
			byte[] samplerate = new byte[4];
			int audio_sample_rate = 0;
			byte[] channels = new byte[4];
			int channels_num = 0;
			byte[] audio_format = new byte[4];
			int audio_fmt = 0;
			AudioTrack mAudioPlayer = null;
		
			while(mIsRun)
			{
				byte[] frame_pcm = null;
				if(mIsPlaying)
				{
					frame_pcm = JNIMediaPlayer.audioRender(samplerate, samplerate.length,
							                               channels, channels.length,
							                               audio_format, audio_format.length);
				}
				else
				{
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				if(frame_pcm != null && frame_pcm.length != 0)
				{
					if(mAudioPlayer == null)
					{
						audio_sample_rate = MediaPlayerUtils.byteArray2Int(samplerate);
						channels_num = MediaPlayerUtils.byteArray2Int(channels);
						audio_fmt = MediaPlayerUtils.byteArray2Int(audio_format);
						mAudioPlayer = MediaPlayerUtils.createPlayer(audio_sample_rate, channels_num, audio_fmt);
						// If no player could be created, that frame is dropped and creation is
						// tried again on the next frame.
						if(mAudioPlayer == null)
						{
							continue;
						}
						mAudioPlayer.play();
					}
					mAudioPlayer.write(frame_pcm, 0, frame_pcm.length);
				}else{
					// As in the video thread, an empty frame after the file end marks the end of
					// audio.
					if(mIsFileEnd)
					{
						mIsAudioEnd = true;
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
			}
			// The AudioTrack is owned by this thread alone, so it is stopped and released here
			// when the loop exits.
			if(mAudioPlayer != null)
			{
				mAudioPlayer.stop();
				mAudioPlayer.release();
				mAudioPlayer = null;
			}
			mIsAudioEnd = true;
		}
	
		public void close()
		{
			mIsRun = false;
		}
	}
	
	class PlayStopListenThread extends Thread{
		private volatile boolean  mIsRun = true;
		public void run()
		{
			while(mIsRun)
			{
				// A zero result means the native player is still running: the thread keeps polling
				// every 300 ms while mIsStop is false, and exits once onDestroy has set it.
				int is_stop = JNIMediaPlayer.playerIsStop();
				if(is_stop == 0)
				{
					if(mIsStop == false)
					{
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}
					else
					{
						break;
					}
				}
				// After a native stop, the thread checks every 500 ms until both render threads
				// report their end, then sets mIsStop and posts a single UPDATEUI_FOR_STOP.
				mIsFileEnd = true;
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}	
				if(mIsAudioEnd && mIsVideoEnd)
				{
					mIsStop = true;
					Message message = new Message();
					message.what = UPDATEUI_FOR_STOP;	
					mHandler.sendMessage(message);
					break;
				}
				else
				{
					continue;
				}
			}			
		}
		
		public void close()
		{
			mIsRun = false;
		}
	}

	/**
	 * Reads the native playback position every 300 ms while playing and hands it to the main
	 * thread, because views may only be updated there.
	 */
	class UpdateCurrentTimeThread extends Thread{
		private volatile boolean  mIsRun = true;
		public void run()
		{
			while(mIsRun)
			{	
				if(mIsStop)
				{
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				mCurrentTime = JNIMediaPlayer.getCurrentTime();
				Message message = new Message();
				message.what = UPDATEUI_CURRENT_TIME;	
				mHandler.sendMessage(message);
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		public void close()
		{
			mIsRun = false;
		}
	}
	
	class WorkHandler extends Handler{
		@Override
        public void handleMessage(Message msg) {
            switch(msg.what)
            {
            	case UPDATEUI_FOR_STOP:
            	{
            		// Resets the buttons, time and seek bar for the finished playback and then
            		// closes the screen.
            		mIsPlaying = false;
            		mPlayBtn.setBackgroundResource(R.drawable.video_play_button);
            		mCurrentTime = 0;
            		mCurrentTimeText.setText(MediaPlayerUtils.timeFormat(mCurrentTime));
            		mSeekBar.setProgress(mCurrentTime);
            		mDuration = 0;
            		mDurationText.setText(MediaPlayerUtils.timeFormat(mDuration));
            		finish();
            	}
            	break;
            	case UPDATEUI_CURRENT_TIME:
            	{
            		// A negative position from the native player is shown as 0.
            		if(mCurrentTime < 0)
            		{
            			mCurrentTime = 0;
            		}
            		mCurrentTimeText.setText(MediaPlayerUtils.timeFormat(mCurrentTime));
            		mSeekBar.setProgress(mCurrentTime);
            	}
            	break;
            	case CONTROL_PANEL_REFRESH_TIMER:
            	{
            		if(mControlPannel != null)
            		{
	            		if(mIsControlPanelVisiable)
	            		{
	            			mControlPannel.setVisibility(View.INVISIBLE);
	            			mIsControlPanelVisiable = false;
	            			// Cancelling discards every pending task and leaves the Timer
	            			// unusable, so a new Timer is made for the next touch; this also drops
	            			// the hide task still pending from the show.
	            			mTimer.cancel();
	            			mTimer = new Timer();
	            		}
	            		else
	            		{
	            			mControlPannel.setVisibility(View.VISIBLE);
	            			mIsControlPanelVisiable = true;
	            			TimerTask timerTask = new TimerTask() {
	            		        @Override
	            		        public void run() {
	            		    		Message message = new Message();
	            					message.what = CONTROL_PANEL_REFRESH_TIMER;	
	            					mHandler.sendMessage(message);
	            		        }    	
	            		    };
	            			// The panel hides itself after CONTROL_PANEL_DISPLAY_DURATION unless a
	            			// touch hides it first.
	            			mTimer.schedule(timerTask, CONTROL_PANEL_DISPLAY_DURATION);
	            		}	            		
            		}
            	}
            	break;            	
            	default:
            		break;
            }
            super.handleMessage(msg);
		}		
	}

}
