/*
 * Wraps a native camera library (the dev class) so a caller can connect to one camera with a
 * stored address and login, and then run listen, talk, voice upload, PTZ, preset, flip, zoom and
 * live-preview commands against the handle that the connection returns. opencamera must run first,
 * because it creates the dev instance and stores the handle in iDeviceHandle. Most other methods
 * check both before calling native code; if either is missing, they log an error and return 0.
 * closecamera sets the handle back to 0. Native results are returned unchanged, and 0 means
 * failure.
 */
package com.selvenex.ipcam.imp.huiyan;

import com.avd.dev;

public class SocketClient {
	/**
	 * Static, so every SocketClient shares it; each opencamera call replaces it with a new
	 * instance, including the one another client is using.
	 */
	public static dev devJNI = null;
	/**
	 * Native connection handle; 0 means no open camera, and it is the value every guard checks.
	 */
	public long iDeviceHandle = 0;
	/**
	 * Static counter that is only reset here, by close().
	 */
	public static int sumSize = 0;
	/**
	 * Connection settings are stored by the constructor and passed unchanged to OpenCamera; PORT's
	 * default of 80 is overwritten by the constructor.
	 */
	private String IP = null;
	private int PORT = 80;
	private String USERNAME = null;
	private String PWD = null;
	// 摄像头控制定义
	public static int COM_AVD_DEV_CTRL_PTZ_STOP = 1;
	// 云台控制-镜头向上转动
	public static int COM_AVD_DEV_CTRL_PTZ_UP = 2;// 上
	/**
	 * Direction codes are not sequential (down 0, up 2, right 4, left 6); keep the numbers exactly
	 * as they are, and note that none of these constants is read inside this class.
	 */
	public static int COM_AVD_DEV_CTRL_PTZ_DOWN = 0;// 下
	public static int COM_AVD_DEV_CTRL_PTZ_LEFT = 6;// 左
	public static int COM_AVD_DEV_CTRL_PTZ_RIGHT = 4;// 右
	public static int COM_AVD_DEV_CTRL_PTZ_FAR = 16;// 远
	public static int COM_AVD_DEV_CTRL_PTZ_FARSTOP = 17;// 远停
	public static int COM_AVD_DEV_CTRL_PTZ_NEAR = 18;// 近
	public static int COM_AVD_DEV_CTRL_PTZ_NEARSTOP = 19;// 近停

	/**
	 * 10 and 11 match the DIRECTON command words listed for ptzctrlstandard.
	 */
	public static int COM_AVD_DEV_DIRECTON_ON = 10;
	public static int COM_AVD_DEV_DIRECTON_OFF = 11;
	/**
	 * Preset numbers 1 to 5 match iPreset's rule that 1 means preset 1, and so on.
	 */
	public static int COM_AVD_DEV_PRESET_ONE = 1;
	public static int COM_AVD_DEV_PRESET_TWO = 2;
	public static int COM_AVD_DEV_PRESET_THREE = 3;
	public static int COM_AVD_DEV_PRESET_FOUR = 4;
	public static int COM_AVD_DEV_PRESET_FIVE = 5;
	/**
	 * Device command codes are paired on and off, e.g. 40 turns the light on and 41 turns it off.
	 */
	public static int COM_AVD_DEV_CTRL_PTZ_LIGHT_ON = 40;// 打开灯光
	public static int COM_AVD_DEV_CTRL_PTZ_LIGHT_OFF = 41;
	public static int COM_AVD_DEV_CTRL_AIR_ON = 44;// 打开加湿器
	public static int COM_AVD_DEV_CTRL_AIR_OFF = 45;
	public static int COM_AVD_DEV_CTRL_CURTAIN_OPEN = 46;// 开窗帘
	public static int COM_AVD_DEV_CTRL_CURTAIN_CLOSE = 47;
	public static int COM_AVD_DEV_CTRL_CURTAIN_STOP = 50;

	public SocketClient(String ip, int port, String username, String pwd) {
		this.IP = ip;
		this.PORT = port;
		this.USERNAME = username;
		this.PWD = pwd;
	}

	/***
	 * 函数功能：摄像头操作
	 * 
	 * @param iMode
	 *            连接模式:
	 *            0-IP直连,1-P2P近端,2-P2P远端,3-中转
	 * @param iChID
	 *            通道号
	 * 
	 * 
	 * @return 0：打开失败 1：打开成功
	 * 
	 */
	public long opencamera(int iMode, int iChID) {
		// A new dev is created before the handle check, so the close below runs on the fresh
		// instance with the old handle.
		devJNI = new dev();
		// A camera this client still has open is closed first.
		if (0 != iDeviceHandle) {
			closecamera();
		}
		// connect to camera here
		iDeviceHandle = devJNI.OpenCamera("", 0, "", 0, null, 0, IP, PORT,
				USERNAME, PWD, iMode, 1, iChID);
		// OpenCamera signals failure with a 0 handle; on success the method returns 1 rather than
		// the handle itself, so callers reach the handle only through the public field.
		if (0 == iDeviceHandle) {
			System.out.println("[ERROR]JNI wrapper call OpenCamera failed.");
			return 0;
		}
		
		System.out.println("[INFO]JNI wrapper call OpenCamera success.");
		return 1;
	}

	/***
	 * 函数功能：摄像头关闭
	 * 
	 * @return 0 Failed
	 */
	public int closecamera() {
		// A client that was never opened, or was already closed, returns 0 without calling native
		// code.
		if (0 == iDeviceHandle || null == devJNI) {
			System.out.println("[ERROR]The devcie what will be closed has not opened.");
			return 0;
		}
		// iDeviceHandle is reset after closing, so later calls on this client fail the guard.
		int iResult = devJNI.CloseCamera(iDeviceHandle);
		iDeviceHandle = 0;
		if (iResult == 0) {
			System.out.println("[ERROR]JNI wrapper call CloseCamera failed.");
		} else {
			System.out.println("[INFO]JNI wrapper call CloseCamera success.");
		}
		// The native CloseCamera result is returned as is, and the handle stays 0 even when that
		// call reports failure.
		return iResult;
	}
	/***
	 * 函数功能：接听
	 * 
	 * @return 0 Failed
	 */
	public int startaudiolisten() {
		if (0 == iDeviceHandle || null == devJNI) {
			System.out.println("[ERROR]Device handle does not init.");
			return 0;
		}

		// Starts listening on the open handle; call it after a successful opencamera.
		int iResult = devJNI.StartListenIn(iDeviceHandle);
		if (iResult == 0) {
			System.out.println("[ERROR]JNI wrapper call StartListenIn failed.");
		} else {
			System.out.println("[INFO]JNI wrapper call StartListenIn success.");
		}
		return iResult;
	}
	/***
	 * 函数功能：挂断
	 * 
	 * @return 0 Failed
	 */
	public int stopaudiolisten() {
		if (0 == iDeviceHandle || null == devJNI) {
			System.out.println("[ERROR]Device handle does not init.");
			return 0;
		}

		// Should follow startaudiolisten on the same handle.
		int iResult = devJNI.StopListenIn(iDeviceHandle);
		if (iResult == 0) {
			System.out.println("[ERROR]JNI wrapper call StartListen failed.");
		} else {
			System.out.println("[INFO]JNI wrapper call StartListen success.");
		}
		return iResult;
	}
	/***
	 * 函数功能：开启对讲功能
	 * 
	 * @return 0 Failed
	 */
	public int startvoice() {
		if (0 == iDeviceHandle || null == devJNI) {
			System.out.println("[ERROR]Device handle does not init.");
			return 0;
		}

		// Starts two-way talk; the audio then goes out through sendvoicedata.
		int iResult = devJNI.StartTalk(iDeviceHandle);
		if (iResult == 0) {
			System.out.println("[ERROR]Device process start voice failed.");
		} else {
			System.out.println("[INFO]Device process start voice success.");
		}
		return iResult;
	}

	/***
	 * 函数功能：关闭对讲功能
	 * 
	 * @return 0 Failed
	 */
	public int stopvoice() {
		if (0 == iDeviceHandle || null == devJNI) {
			System.out.println("[ERROR]Device handle does not init.");
			return 0;
		}

		// Ends the talk session begun by startvoice.
		int iResult = devJNI.StopTalk(iDeviceHandle);
		if (iResult == 0) {
			System.out.println("[ERROR]Device process stop voice failed.");
		} else {
			System.out.println("[INFO]Device process stop voice success.");
		}
		return iResult;
	}
	
	
	/**
	 * Sends one audio buffer to the device during talk mode.
	 */
	public int sendvoicedata(byte[] voicedata){
		int iResult = 0;
		if (0 != iDeviceHandle && null != devJNI) {
			// The whole array length is passed as the byte count, so a null array throws
			// NullPointerException here.
			iResult = devJNI.SendVoiceData(iDeviceHandle, voicedata,
					voicedata.length);
		} else {
			System.out.println("[ERROR]Device handle does not init.");
			return 0;
		}

		// Only failure is logged; a successful send prints nothing.
		if (iResult == 0) {
			System.out.println("[ERROR]Device process send voice data failed.");
		}
		
		return iResult;
		
	}
	
	

	// 获取视频
	public byte[] getvideostream() {
		// Calls native code with the current handle and no guard, so it needs a prior opencamera.
		return devJNI.GetVideoData(iDeviceHandle);
	}
	
	// 获取事件通知
		public int geteventnotify() {
			// Returns the native event code for the current handle, with no guard.
			return devJNI.GetEventNotify(iDeviceHandle);
		}
	/***
	 * 函数功能：获取音频 audioStreamLen 不要小于640
	 * 
	 * @return
	 */
	public byte[] getaudiostream() {
			// Requests a fixed 640 bytes, the minimum stated in the method's comment.
			return devJNI.GetAudioData(iDeviceHandle, 640);
	}

	/***
	 * 函数功能：标准云台模式控制接口
	 * 
	 * @param iCommand
	 *            命令字:
	 *            1-STOP,10-DIRECTON_ON,11-DIRECTON_OFF,16-FAR,19-NEARSTOP
	 * @param iSpeed
	 *            速度:
	 *            1-STEP-1,2-STEP-2,3-正常速度，4-STEP-4，5-STEP-5
	 * 
	 * 
	 * @return 0 Failed
	 */

	public int ptzctrlstandard(int iCommand, int iSpeed) {
		int iResult = 0;
		if (0 != iDeviceHandle && null != devJNI) {
			// iCommand and iSpeed pass straight to native code; e.g. command 1 with speed 3 means
			// STOP at normal speed.
			iResult = devJNI.PTZCtrlStandard(iDeviceHandle, iCommand, iSpeed);
		} else {
			System.out.println("[ERROR]Device handle or stream handle do not init.");
			return iResult;
		}

		if (iResult == 0) {
			System.out.println("[ERROR]Device JNI wrapper call PTZCtrlStandard failed.");
		}

		return iResult;
	}

	/***
	 * 函数功能：云台预置点控制接口
	 * 
	 * @param iCommand
	 *            命令字:
	 *            01-STOPONE/Stop,02-STOPONE/Start,03-SETONE/Stop,04-SETONE/
	 *            Start,05-ONEKEY/Stop,06-ONEKEY/Start
	 * @param iPreset
	 *            预置点标识: 1-预置点1，以此类推
	 * 
	 * @return 0 Failed
	 */
	public int ptzctrlControl(int iCommand, int iPreset) {
		int iResult = 0;
		if (0 != iDeviceHandle && null != devJNI) {
			// The preset number is 1-based, as stated in the method's comment.
			iResult = devJNI.PTZCtrlPreset(iDeviceHandle, iCommand, iPreset);
		} else {
			System.out.println("[ERROR]Device handle or stream handle do not init.");
			return iResult;
		}

		if (iResult == 0) {
			System.out.println("[ERROR]Device JNI wrapper call PTZCtrlPreset failed.");
		}

		return iResult;
	}

	/***
	 * 函数功能：图像反转控制接口
	 * 
	 * @param iFlag
	 *            标志字: 0-默认
	 *            1-图像左右反转，2-图像上下反转，3-图像180度反转
	 * 
	 * @return 0 Failed
	 */

	public int setImgFlip(int iFlag) {
		int iResult = 0;
		if (0 != iDeviceHandle && null != devJNI) {
			// Flag values run from 0 (default) to 3 (180-degree flip).
			iResult = devJNI.setImgFlip(iDeviceHandle, iFlag);
		} else {
			System.out.println("[ERROR]Device handle or stream handle do not init.");
			return iResult;
		}

		if (iResult == 0) {
			System.out.println("[ERROR]Device JNI wrapper call setImgFlip failed.");
		}

		return iResult;

	}

	/***
	 * 函数功能：云台变焦控制接口
	 * 
	 * @param iFlag
	 *            标志字: 0-default 1-reset 2-zoomin 3-zoomout
	 * 
	 * @return 0 Failed
	 */
	public int setZoom(int iFlag) {
		int iResult = 0;
		if (0 != iDeviceHandle && null != devJNI) {
			// Flag values: 0 default, 1 reset, 2 zoom in, 3 zoom out.
			iResult = devJNI.PTZZoom(iDeviceHandle, iFlag);
		} else {
			System.out.println("[ERROR]Device handle or stream handle do not init.");
			return iResult;
		}

		if (iResult == 0) {
			System.out.println("[ERROR]Device JNI wrapper call PTZZoom failed.");
		}

		return iResult;
	}

	/***
	 * 函数功能：实时预览接口
	 * 
	 * @param iChannelID
	 *            通道号，值为0
	 * @return 0 Failed
	 */
	public int startRealPlay(int iChannelID) {
		int iResult = 0;
		if (0 != iDeviceHandle && null != devJNI) {
			// Per the method's comment, the channel passed here should be 0.
			iResult = devJNI.start_real_play(iDeviceHandle, iChannelID);
		} else {
			System.out.println("[ERROR]Device handle or stream handle do not init.");
			return iResult;
		}

		if (iResult == 0) {
			System.out.println("[ERROR]Device JNI wrapper call start_real_play failed.");
		}

		return iResult;
	}

	public int stopRealPlay() {
		int iResult = 0;
		if (0 != iDeviceHandle && null != devJNI) {
			// Stops the preview started by startRealPlay on the same handle.
			iResult = devJNI.stop_real_play(iDeviceHandle);
		} else {
			System.out.println("[ERROR]Device handle or stream handle do not init.");
			return iResult;
		}

		if (iResult == 0) {
			System.out.println("[ERROR]Device JNI wrapper call stop_real_play failed.");
		}

		return iResult;

	}

	/**
	 * Protected and empty, so a subclass can override it; nothing in this class calls it.
	 */
	protected void handleMsg(final int op, final byte[] body, final int offset, int size) {
	}

	/***
	 * 函数功能：关闭视频流链接
	 */
	public void close() {
		// Resets only the shared counter; the camera handle stays open until closecamera is
		// called.
		sumSize = 0;

	}
}
