/*
 * Shows a live camera stream and lets the user control the camera and the devices around it.
 * onCreate runs initData, initView and initVideo in that order, and that order matters. initData
 * reads the VideoInfo and the timeout that the view and the connection need. initView finds the
 * surfaces that the stream will draw on. Work that can block (connecting, and sending alarm
 * settings) runs on background threads, and those threads report back through the single Handler
 * as numbered messages. The Handler updates the UI on the main thread. A one-second Timer drives
 * the traffic display and the countdown, and the activity finishes when the countdown runs out.
 */
package com.selvenex.ipcam.act;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvenex.ipcam.AlarmConfig;
import com.selvenex.ipcam.AlarmSet;
import com.selvenex.ipcam.MediaFetch;
import com.selvenex.ipcam.MediaFetchFactory;
import com.selvenex.ipcam.MyScrollLayout;
import com.selvenex.ipcam.R;
import com.selvenex.ipcam.Util;
import com.selvenex.ipcam.VideoInfo;
import com.selvenex.ipcam.act.util.CC;
import com.selvenex.ipcam.act.util.ServiceForAccount;

import java.text.DecimalFormat;

/**
 * 
 *         <P>
 *         视频管理器
 *         </P>
 *         <ul>
 *         1.初始化数据,布局和视频; </ul>
 *         <ul>
 *         2.视频初始化,若出错,弹出错误提示. </ul>
 */
public class VideoActivity extends Activity {

    /**
     * Session length in seconds. It is static, so a value set by initData stays for later
     * instances in the same process, and a failed parse leaves the last value in place.
     */
    private static int MaxSecond = 180;
    /**
     * Distance in pixels that one touch step must move before a swipe counts as a pan command.
     */
    private static final int handMoveSize = 8; // 手势最小移动距离
    private VideoInfo VI = null;
    private MediaFetch mediaFetch = null;
    /**
     * Seconds left in the session. updateInfo lowers it once per timer tick.
     */
    private int leftSecond = MaxSecond;
    private Timer timer = null;
    private TextView textFlow = null;
    private TextView textLeftTime = null;
    private Button talkButton;
    private Button audioButton;
    private Button alarmButton;
    private Button cameraFlipButton;
    /**
     * "##0.0" gives one decimal place, for example 512.0. formatMFlow gives two decimal places,
     * and formatTime pads to two digits, for example 5 becomes "05".
     */
    private DecimalFormat formatKBFlow = new DecimalFormat("##0.0");
    private DecimalFormat formatMFlow = new DecimalFormat("##0.00");
    private DecimalFormat formatTime = new DecimalFormat("00");
    private ProgressDialog progressDialog;
    private boolean isAudio = false;
    private boolean isTalk = false;
    private AlarmConfig alarmConfig = null;
	/**
	 * Either 0 or 1. It is read from the stream after connecting and then toggled by
	 * setCameraDirection.
	 */
	private int cameraDirection = 0;

    private String serial;
    private String ip_port;
    private AlarmSet alarmSet;
    /**
     * Guarded by the activity's monitor and shared with the connecting thread in initVideo.
     * Whichever of onDestroy and that thread runs second is the one that closes the stream.
     */
    private boolean destroyed = false;

    private View barFull = null; // 进度条
    private View barSel = null; // 进度条
    private View barBlock = null; // 进度条
    /**
     * 0 means not measured yet. updateInfo reads the width lazily, because a view has no width
     * before layout.
     */
    private float barFullwidth = 0;

    private View defaultScreen = null;
    private SurfaceView fullScreen = null;
    private boolean isFullScreen = false;
    private SurfaceView defaultSurfaceView = null;

    /**
     * initView reads this array by position: index 0 is audio, 5 is the preset/flip button, 7 is
     * talk and 8 is alarm. Reordering the array changes which Button each field refers to.
     */
    private int[] btnArr = { R.id.AlarmBtnVideoAudio, R.id.AlarmBtnVideoPre1, R.id.AlarmBtnVideoPre2,
            R.id.AlarmBtnVideoPre3, R.id.AlarmBtnVideoPre4, R.id.AlarmBtnVideoPreSet, R.id.AlarmBtnVideoSnap,
            R.id.AlarmBtnVideoTalk, R.id.AlarmBtnVideoAlarm,

            R.id.AlarmBtnVideoRelay1, R.id.AlarmBtnVideoRelay2, R.id.AlarmBtnVideoRelay3, R.id.AlarmBtnVideoRelay4,
            R.id.AlarmBtnVideoRelay5, R.id.AlarmBtnVideoRelay7, R.id.AlarmBtnVideoRelay6 };
    private int[] ptzArr = { R.id.AlarmBtnVideoPtz1, R.id.AlarmBtnVideoPtz2, R.id.AlarmBtnVideoPtz3,
            R.id.AlarmBtnVideoPtz4 };
    /**
     * Page indicator dots. Position i is lit when the scroll layout is on page i.
     */
    private int[] dotArr = { R.id.AlarmImgVideoDotOn, R.id.AlarmImgVideoDotOff1, R.id.AlarmImgVideoDotOff2 };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.alarm_video);
        // 初始化数据初始化布局
        init();
    }

    /**
     * 初始化数据、布局和视频
     */
    private void init() {
    	// 此分支不会执行,只引用了MediaFetch的各个接口
    	MediaFetch test = null;
    	if(test != null){
	    	test.opencamera();
	    	test.setHandler(null);
	    	test.setwifi(null, null, 0, 0, 0, 0);
	    	test.closecamera();
	    	test.startRecord(null);
	    	test.stopRecord();
	    	test.getWifiList();
	    	test.getWifiInfoDatas();
	    	test.VODSearch((short)0,"", "", (short)0, (short)0);
	    	test.getVODSearchData();
	    	test.VODStartDownload("", 0, "");
	    	test.VODStopDownload(0);
	    	test.VODDownloadData(0);
	    	test.VODStartPlayRecord("");
	    	test.VODSeekPlayRecord(0);
	    	test.VODStopPlayRecord();
	    	test.VODGetRecordTotalTime();
	    	test.VODGetCurrentTimestamp();
	    	test.ModifyPassword("");
	    	test.GetModifyPasswordResult();
	    	test.opencamerabyddns("", "", "", "", 0,1);
	    	test.QueryRecordStatus();
	    	test.GetRecordStatus();
	    	test.setRecordState(0);
	    	MediaFetch.GetDevList();
	    	test.StartRealPlay(0);
	    	test.StopRealPlay();
	    	test.preSet(0);
	    	test.setAlarmStatus(0);
	    	test.QueryCameraStatus();
	    	test.StartRSRecord(null);
	    	test.StopRSRecord();
	    	test.setCameraOSD(null);
	    	test.SetAlarmNoticeEmail(null);
	    	test.SetAlarmSensitivity(0, 0);
	    	test.getVideoData();
	    	MediaFetchFactory.makeP2PMeidaFetch(null, null,null);
	    	MediaFetchFactory.makeP2PDistributeMeidaFetch(null, null,null);
    	}
    	
        initData();
        initView();
        initVideo(); // 初始化并连接视频

    }

    /**
     * 调用工厂初始化视频
     */
    private void initVideo() {
        new Thread() {
            public void run() {
                // The factory call runs on this worker thread rather than the UI thread. It
                // receives the handler and the small surface, so it starts drawing on
                // defaultSurfaceView.
                MediaFetch mf = MediaFetchFactory.makeMeidaFetch(handler, defaultSurfaceView, VI);
                synchronized (VideoActivity.this) {
                    // Left while connecting: onDestroy found no stream, so it is closed here.
                    if (destroyed) {
                        if (mf != null) {
                            mf.close();
                        }
                        return;
                    }
                    // The stream is published and started only while holding the lock. That way
                    // onDestroy either sees it and closes it, or has already set destroyed.
                    mediaFetch = mf;
                    if (mf != null) {
                        mf.start();
                    }
                }
                // A null stream becomes message 2, which shows a toast and finishes. A good stream
                // loads its alarm objects here, off the UI thread, and then message -1 redraws the
                // alarm and flip buttons.
                if (mediaFetch == null) {
                    handler.sendEmptyMessage(2); // 连接错误
                } else {
                    alarmSet = AlarmSet.getAlarmSet(VI,CC.config);
                    alarmConfig = Util.getAlarmConfig(ip_port, serial, VI.getDdnsname());
                    cameraDirection = mediaFetch.getCameraDirection();
                    handler.sendMessage(handler.obtainMessage(-1));
                }
            }
        }.start();
    }

    /**
     * 初始化数据
     */
    private void initData() {
    	// VI must be present here, because initView calls VI.getTitle() and the alarm calls read
    	// VI.getDdnsname().
    	VI = (VideoInfo) getIntent().getSerializableExtra("vi");
    	ServiceForAccount account = new ServiceForAccount(this);
    	serial = account.getValueByKey("PhoneSerial");
		// The pieces are joined as ip + ":" + port + app. For example, host "h", port 80 and app
		// "/a" give "h:80/a". This key is then used with Util to load and save the alarm config.
		ip_port = CC.config.getIp() + ":" + CC.config.getPort() + CC.config.getApp();
		
    	
    	String timeLeft = account.getValueByKey("video_time_out");
    	try{
    		// The stored value is in minutes. "3" gives 180 seconds. A missing or non-numeric
    		// value throws, the exception is ignored, and the current MaxSecond is kept.
    		MaxSecond = Integer.parseInt(timeLeft) * 60;
    	}catch(Exception e){}
    	leftSecond = MaxSecond;
    }

    /**
     * 初始化布局视图
     */
    private void initView() {
        textFlow = (TextView) findViewById(R.id.AlarmTxtVideoFlow);
        textLeftTime = (TextView) findViewById(R.id.AlarmTxtVideoTime);
        defaultSurfaceView = (SurfaceView) findViewById(R.id.AlarmSfVideoMain);
        barFull = findViewById(R.id.AlarmBarVideoFull);
        barSel = findViewById(R.id.AlarmBarVideoSelect);
        barBlock = findViewById(R.id.AlarmBarVideoBlock);
        
		defaultScreen = findViewById(R.id.AlarmImgVideoMain);
		fullScreen = (SurfaceView) findViewById(R.id.AlarmSfVideoFull);

        TextView title = (TextView) findViewById(R.id.AlarmTxtComRight);
        title.setText(VI.getTitle());

        defaultSurfaceView.setBackgroundResource(R.drawable.alarm_video_bg);

        // The buttons are looked up through btnArr positions and not by id constants, so their
        // state can be redrawn by talk, audio, alarm and the flip toggle.
        audioButton = (Button) findViewById(btnArr[0]);
        cameraFlipButton = (Button) findViewById(btnArr[5]);
        talkButton = (Button) findViewById(btnArr[7]);
        alarmButton = (Button) findViewById(btnArr[8]);
        
		MyScrollLayout scroll = (MyScrollLayout) findViewById(R.id.AlarmScrlMainAlarm);
		
		scroll.setOnChangedListener(new MyScrollLayout.OnChangedListener() {
			public void onChanged(int curIndex) {
				// For each page change, the dot whose position equals curIndex gets the "on" image
				// and every other dot gets the "off" image. An index past the last dot leaves all
				// dots off.
				for(int i = 0; i < dotArr.length; i++){
					if (i == curIndex) { // 根据序号判断当前位置
						((ImageView) findViewById(dotArr[i])).setImageResource(R.drawable.alarm_page_on);
					} else {
						((ImageView) findViewById(dotArr[i])).setImageResource(R.drawable.alarm_page_off);
					}
				}
					
				System.out.println("i'm go to" + curIndex);
			}
		});
		
    }

    /**
     * 监听器
     */
    private void setListener() {
        // Both surfaces share one listener instance, so the gesture state survives a switch
        // between normal and full screen.
        defaultSurfaceView.setOnTouchListener(surfaceListener);
        fullScreen.setOnTouchListener(surfaceListener);
        
        for (int i = 0; i < btnArr.length; i++) {
        	findViewById(btnArr[i]).setOnClickListener(btnListener);
        }

        // The PTZ buttons get both listeners. touchListener returns false, so the click still
        // reaches btnListener, which only gives feedback because it has no PTZ case.
        for (int i = 0; i < ptzArr.length; i++) {
            findViewById(ptzArr[i]).setOnTouchListener(touchListener);
            findViewById(ptzArr[i]).setOnClickListener(btnListener);
        }
    }

    private void connectSuccess() {
        // The placeholder image is removed so the video drawn on the surface can be seen.
        defaultSurfaceView.setBackgroundColor(Color.TRANSPARENT); //去掉背景图

        setListener(); // 设置监听器
        timer = new Timer(); // 启动定时器
        timer.start();
    }

    private View.OnClickListener btnListener = new View.OnClickListener(){

		public void onClick(View v) {
			// Every press vibrates and clicks, and FLAG_IGNORE_GLOBAL_SETTING makes the vibration
			// happen even when the system haptic setting is off.
			v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
			v.playSoundEffect(SoundEffectConstants.CLICK);

			int id = v.getId();
			switch(id){
			case R.id.AlarmBtnVideoPre1:
				 mediaFetch.preGo(1);
				 break;
			case R.id.AlarmBtnVideoPre2:
				 mediaFetch.preGo(2);
				 break;
			case R.id.AlarmBtnVideoPre3:
				 mediaFetch.preGo(3);
				 break;
			case R.id.AlarmBtnVideoPre4:
				 mediaFetch.preGo(4);
				 break;
			case R.id.AlarmBtnVideoSnap:
				 mediaFetch.snap();
				 break;
			case R.id.AlarmBtnVideoAudio:
				 audio();
				 break;
			case R.id.AlarmBtnVideoTalk:
				 talk();
				 break;
			case R.id.AlarmBtnVideoAlarm:
				 alarm();
				 break;
			case R.id.AlarmBtnVideoPreSet:
				 setCameraDirection();
				 break;
			
			// Relay1 and Relay2 switch the light on and off, Relay3 and Relay4 do the same for the
			// air conditioning, and Relay5, Relay6 and Relay7 send curtain codes 1, 2 and 0.
			case R.id.AlarmBtnVideoRelay1:
				mediaFetch.light(true);
				break;
			case R.id.AlarmBtnVideoRelay2:
				mediaFetch.light(false);
				break;
			case R.id.AlarmBtnVideoRelay3:
				mediaFetch.aircondition(true);
				break;
			case R.id.AlarmBtnVideoRelay4:
				mediaFetch.aircondition(false);
				break;
			case R.id.AlarmBtnVideoRelay5:
				mediaFetch.curtain(1);
				break;
			case R.id.AlarmBtnVideoRelay6:
				mediaFetch.curtain(2);
				break;
			case R.id.AlarmBtnVideoRelay7:
				mediaFetch.curtain(0);
				break;
			default:break;
			}
		}
	};
	
	private void setCameraDirection(){
		// This is a two-state toggle. 0 sends 1, and any other value sends 0. The local copy is
		// changed right after the call, without waiting for a reply.
		if(cameraDirection == 0){
			mediaFetch.setCameraDirection(1);
			cameraDirection = 1;	
		}else{
			mediaFetch.setCameraDirection(0);
			cameraDirection = 0;
		}
		updateCameraDirection();
	}
	
	private void updateCameraDirection(){
		if(cameraDirection == 1){
            cameraFlipButton.setBackgroundResource(R.drawable.alarm_bar_video_select);
        }else{
        	cameraFlipButton.setBackgroundResource(R.drawable.alarm_bar_video_default);
        }
	}

	/**
     * 报警设置 alarm setting
     */
    public void alarm() {
        // A null config or a negative status counts as off. Off turns on with a new
        // AlarmConfig(0), and on turns off with status -1. The local state changes before the
        // request runs and goes back to the old status when the request fails.
        final int oldStatus = alarmConfig == null ? -1 : alarmConfig.getStatus();
        // An alarm is treated as on when a config exists and its status is 0 or more.
        // updateAlarmFlag uses the same rule to choose the button background.
        if (alarmConfig == null || alarmConfig.getStatus() < 0) {
            alarmConfig = new AlarmConfig(0);
        } else {
            alarmConfig.setStatus(-1);
        }
        // The dialog is indeterminate and cancelable. alarmSetRsp dismisses it when message 6
        // arrives.
        progressDialog = ProgressDialog.show(VideoActivity.this, "报警设置", "报警设置中，请稍等...", true, true);

        new Thread() {
            public void run() {
            	boolean flag = false;
            	if(alarmSet != null){
            		// Both the device call and the saved config must succeed. Because of the &&, a
            		// failed device call means Util.setAlarmConfig is never made.
            		flag = alarmSet.alarmSet(alarmConfig)
                			&& Util.setAlarmConfig(ip_port, serial, VI.getDdnsname(), alarmConfig); // 报警设置
            	}
            	if (!flag) {
            		alarmConfig.setStatus(oldStatus);
            	}
                // The Boolean result travels in msg.obj. Case 6 in the handler casts it back.
                handler.sendMessage(handler.obtainMessage(6, flag));
            }
        }.start();
    }
	
	private void updateAlarmFlag(){
		if(alarmConfig==null || alarmConfig.getStatus() < 0){
            alarmButton.setBackgroundResource(R.drawable.alarm_bar_video_default);
        }else{
        	alarmButton.setBackgroundResource(R.drawable.alarm_bar_video_select);
        }
	}

    /**
     * 设置全屏
     */
    private void setFullScreen() {
        // The stream is moved to the full-screen surface, the portrait views are hidden, and the
        // window is forced to landscape without the status bar.
        fullScreen.setVisibility(View.VISIBLE);
        defaultScreen.setVisibility(View.GONE);
		defaultSurfaceView.setVisibility(View.GONE);
        mediaFetch.setSurfaceView(fullScreen);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); // 横屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, // 隐藏顶部状态栏
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        isFullScreen = true;
    }

    private void quitFullScreen(){

		defaultScreen.setVisibility(View.VISIBLE);
		defaultSurfaceView.setVisibility(View.VISIBLE);
        fullScreen.setVisibility(View.GONE);
		mediaFetch.setSurfaceView(defaultSurfaceView);	
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 竖屏
        // FLAG_FULLSCREEN is cleared by editing the window attributes directly. The orientation
        // goes back to portrait, and the stream returns to the small surface.
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        
        isFullScreen = false;
	}

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back, pressed once while in full screen, only leaves full screen. In any other case it
        // falls through to the default, which closes the activity and runs onDestroy.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0) && isFullScreen) {
        	quitFullScreen();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
	
	private void windowDoubleClick(){
    	// Toggles between the two layouts. isFullScreen records which one is active.
    	if(isFullScreen){
    		quitFullScreen();
    	}else{
    		setFullScreen();
    	}
    	System.out.println("double click");
    }
	
	private View.OnTouchListener surfaceListener = new View.OnTouchListener() {
        private float x1, y1, x2, y2;
        
        private long firClick = 0;
    	private long secClick = 0;
        private boolean isPTZ = false;

        public boolean onTouch(View v, MotionEvent event) {
            int iAction = event.getAction();
            // DOWN resets the pan flag and records the start point for the movement checks.
            if (iAction == MotionEvent.ACTION_DOWN) {
                isPTZ = false;
                x1 = event.getX();
                y1 = event.getY();
            } else if (iAction == MotionEvent.ACTION_UP) {
            	// If the gesture issued a pan, UP sends 6, the code every pan is ended with here,
            	// and is not counted as a tap.
            	if(isPTZ){
                    mediaFetch.ptzGo(6);
                    isPTZ = false;
                }else{
                	secClick = System.currentTimeMillis();
                    // A tap counts as the second of a double tap when it comes less than 500 ms
                    // after the previous tap. firClick is then moved forward, so a third tap
                    // within 500 ms toggles the layout again.
                    if(firClick > 0 && secClick - firClick < 500){
                    	windowDoubleClick();
                    }
                    
                    firClick = secClick;
                }
            } else {
    			// Any action other than DOWN or UP lands here. Horizontal movement is tested
    			// before vertical. Starting from x1 = 100, moving to x2 = 110 is 10 > 8, so the
    			// code sends ptzGo(3). Only one command is sent per gesture, until UP.
    			if (!isPTZ) {
    				x2 = event.getX();
    				y2 = event.getY();
    				if (x2 - x1 > handMoveSize) {
                        isPTZ = true;
                        mediaFetch.ptzGo(3);
                    } else if (x1 - x2 > handMoveSize) {
                        isPTZ = true;
                        mediaFetch.ptzGo(2);
                    } else if (y2 - y1 > handMoveSize) {
                        isPTZ = true;
                        mediaFetch.ptzGo(1);
                    } else if (y1 - y2 > handMoveSize) {
                        isPTZ = true;
                        mediaFetch.ptzGo(0);
                    }
                }
            	
                // While no pan has started, the reference point follows the finger. Movement is
                // therefore measured between successive events, not from DOWN, and a slow drag of
                // 8 px or less per step never pans.
                if(!isPTZ){
                	x1 = event.getX();
                    y1 = event.getY();
                }
            }
            return true;
        }
    };
	
	private View.OnTouchListener touchListener = new View.OnTouchListener() {

        public boolean onTouch(View v, MotionEvent event) {
            int id = v.getId();
            int iAction = event.getAction();
            // Holding a button sends its direction on DOWN: Ptz1 sends 1, Ptz2 sends 2, Ptz3 sends
            // 3 and Ptz4 sends 0. Releasing any of them sends 6.
            if (iAction == MotionEvent.ACTION_DOWN) {
                switch (id) {
                case R.id.AlarmBtnVideoPtz1:
                    mediaFetch.ptzGo(1);
                    break;
                case R.id.AlarmBtnVideoPtz2:
                    mediaFetch.ptzGo(2);
                    break;
                case R.id.AlarmBtnVideoPtz3:
                    mediaFetch.ptzGo(3);
                    break;
                case R.id.AlarmBtnVideoPtz4:
                    mediaFetch.ptzGo(0);
                    break;
                default:
                    break;
                }
            } else if (iAction == MotionEvent.ACTION_UP) {
                mediaFetch.ptzGo(6);
            }
            return false;
        }
    };

    /**
     * 对讲. talk
     */
    private void talk() {
        // The flag, the button image and the stream call always change together, so the button
        // shows whether talk is active. audio follows the same pattern.
        if (isTalk) {
            isTalk = false;
            talkButton.setBackgroundResource(R.drawable.alarm_bar_video_default);
            mediaFetch.endTalk();
        } else {
            isTalk = true;
            talkButton.setBackgroundResource(R.drawable.alarm_bar_video_select);
            mediaFetch.startTalk();
        }
    }

    /**
     * 声音. voice
     */
    private void audio() {
        if (isAudio) {
            isAudio = false;
            audioButton.setBackgroundResource(R.drawable.alarm_bar_video_default);
            mediaFetch.endAudio();
        } else {
            isAudio = true;
            audioButton.setBackgroundResource(R.drawable.alarm_bar_video_select);
            mediaFetch.startAudio();
        }
    }

    /**
     * 事件处理器
     */
    private Handler handler = new Handler() {
        // The Handler was created on the UI thread when the activity was built, so each case runs
        // there. Cases 3 and 4 need a non-null msg.obj, and case 6 needs a Boolean.
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // The connecting thread in initVideo sends only 2 and -1. Touch and click listeners and
            // the countdown timer are installed only when message 1 arrives, so no button acts
            // before that.
            case 0:
                updateInfo(); //定时改变信息
                break;
            case 1:
                connectSuccess(); //连接成功
                break;
            case 2:
                connectError(); //连接错误
                break;
            case 3:
            	showMsg(msg.obj.toString()); //消息提示
                break;
            case 4:
            	errorMsg(msg.obj.toString()); //带有重试的提示
                break;
            case 6:
            	alarmSetRsp((Boolean)msg.obj); //报警返回
            	break;
            case -1:
            	System.out.println("开始事件");
            	updateAlarmFlag();
            	updateCameraDirection();
            	break;
            default:
                break;
            }
        }
    };
    
    public void alarmSetRsp(boolean flag){
    	// The dialog is shown in alarm() before any message 6 is sent. On failure the worker
    	// thread has already restored the old status, so the button image is left alone.
    	progressDialog.dismiss();
    	if(flag){
    		Toast.makeText(VideoActivity.this, "设置成功...", Toast.LENGTH_SHORT).show();
			updateAlarmFlag();
    	}else{
    		Toast.makeText(VideoActivity.this, "连接服务器出错，请重试...", Toast.LENGTH_SHORT).show();
    	}
    }
    
    private void showMsg(String str){
    	Toast.makeText(VideoActivity.this, str, Toast.LENGTH_SHORT).show();
    }

    private void connectError() {
        Toast.makeText(VideoActivity.this, "连接失败，请重试...", Toast.LENGTH_SHORT).show();
        finish();
    }
    
    private void errorMsg(String msg){
    	// The text from message 4 gets a retry suffix, and then the activity closes.
    	Toast.makeText(VideoActivity.this, msg+"，请重试...", Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * 更新字节和剩余时间信息
     */
    private void updateInfo() {
        // getSumSize is divided by 1024 to give KB. For example, 524288 shows "512.0KB", and
        // 3145728 reaches 3072 KB, which shows as "3.00M".
        float kb = mediaFetch.getSumSize() / 1024f; //获取总流量
        String flow = "";
        if (kb < 1024) {
            flow = formatKBFlow.format(kb) + "KB"; //显示为KB
        } else {
            flow = formatMFlow.format(kb / 1024) + "M"; //显示为M
        }
        textFlow.setText(getString(R.string.txt_editbox_video_flow) + flow);

        leftSecond--; //减一秒
        // The width stays 0 until layout has run, so the read is retried on each tick until it is
        // nonzero.
        if (barFullwidth == 0) { //如果整个进度条没有数
            barFullwidth = barFull.getWidth(); //设置进度条总数
        }
        if (leftSecond > 0) {
            // This is the elapsed fraction times the bar width. The 0D forces floating-point
            // division. With MaxSecond 180, leftSecond 90 and width 400, the offset is 200.
            int offX = (int) ((1 - (leftSecond + 0D) / MaxSecond) * barFullwidth); //获取已走过的长度
            AbsoluteLayout.LayoutParams layout = (AbsoluteLayout.LayoutParams) barSel.getLayoutParams(); //进度条重新设值
            layout.width = offX;
            barSel.setLayoutParams(layout);

            layout = (AbsoluteLayout.LayoutParams) barBlock.getLayoutParams(); //进度条的滑动块改变
            layout.x = offX;
            barBlock.setLayoutParams(layout);

            // The remaining time is split into minutes and seconds. For example, 125 becomes
            // "02:05".
            textLeftTime.setText(getString(R.string.txt_editbox_video_left_time) + formatTime.format(leftSecond / 60)
                    + ":" + formatTime.format(leftSecond % 60)); //文字信息
        } else {
            // The session ends as soon as the countdown reaches 0, so the bar never redraws at
            // full width.
            finish();
        }

    }

    /**
     * 定时器
     */
    public class Timer extends Thread {

        /**
         * This is cleared by close(). The loop checks it only after each sleep, so one more tick
         * can still post message 0 after close.
         */
        private boolean isRun = true;

        public void run() {
            while (isRun) {
                try {
                    // Each one-second sleep is followed by message 0, so the handler runs
                    // updateInfo about once per second on the UI thread. An interrupt is only
                    // printed, and the loop goes on.
                    Thread.sleep(1000);
                    handler.sendMessage(handler.obtainMessage(0)); //间隔一秒发送消息给handler
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        public void close() {
            isRun = false;
        }
    }

    @Override
    protected void onDestroy() {
        // The timer is stopped first, so no further countdown ticks are queued.
        if (timer != null) {
            timer.close();
            timer = null;
        }
        // This uses the same monitor as initVideo. If the stream is not stored yet, the destroyed
        // flag makes the connecting thread close it instead.
        synchronized (this) {
            destroyed = true;
            if (mediaFetch != null) {
                mediaFetch.close();
            }
        }
        super.onDestroy();

    }
}
