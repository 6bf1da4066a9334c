/*
 * Wraps the native dev object: most methods check that a camera handle is open, forward to the
 * matching native call, log the outcome and return it, with 0 meaning failure. opencamera must
 * succeed before the checked calls do anything, and closecamera clears the handle. handleMsg is a
 * hook that MediaFetchVSTAR overrides to receive stream and error ops. The dev instance and the
 * byte counter are static, so every client shares them.
 */
package com.selvenex.ipcam.imp.vstar;

import com.avd.dev;

public class SocketClient {
	
	private String IP = null;
	private int PORT = 80;
	private String USERNAME = null;
	private String PWD = null;

	/**
	 * Replaced on each opencamera call, so every SocketClient uses the instance from the most
	 * recent open.
	 */
	public static dev devJNI = null;
	/**
	 * 0 means no camera is open; opencamera sets it and closecamera clears it.
	 */
	public long iDeviceHandle = 0;
	/**
	 * Total bytes of video frames received; MediaFetchVSTAR adds to it and resets it when opening,
	 * and close resets it too.
	 */
	public static int sumSize = 0;
	
	//方向控制
	public static int COM_AVD_DEV_CTRL_PTZ_STOP = 1;
	/**
	 * These codes and STOP above are the command values for ptzctrlstandard; MediaFetchVSTAR.ptzGo
	 * uses up, down, left, right and stop.
	 */
	public static int COM_AVD_DEV_CTRL_PTZ_UP = 2;
	public static int COM_AVD_DEV_CTRL_PTZ_DOWN = 0;
	public static int COM_AVD_DEV_CTRL_PTZ_LEFT = 6;
	public static int COM_AVD_DEV_CTRL_PTZ_RIGHT = 4;
	
	public static int COM_AVD_DEV_CTRL_PTZ_FAR  = 0x10;
    public static int COM_AVD_DEV_CTRL_PTZ_FARSTOP  = 0x11;
    public static int COM_AVD_DEV_CTRL_PTZ_NEAR  = 0x12;
    public static int COM_AVD_DEV_CTRL_PTZ_NEARSTOP  = 0x13;
	
    //镜像
	public static int COM_AVD_DEV_DIRECTON_ON = 10;
	public static int COM_AVD_DEV_DIRECTON_OFF = 11;
	
	//预置位
	public static int COM_AVD_DEV_PRESET_ONE = 1;
	public static int COM_AVD_DEV_PRESET_TWO = 2;
	public static int COM_AVD_DEV_PRESET_THREE = 3;
	public static int COM_AVD_DEV_PRESET_FOUR = 4;
	
	//灯控制
	public static int COM_AVD_DEV_CTRL_PTZ_LIGHT_ON  = 40;
	public static int COM_AVD_DEV_CTRL_PTZ_LIGHT_OFF = 41;
	
	
	//加湿机
	public static int COM_AVD_DEV_CTRL_AIR_ON = 44;
	public static int COM_AVD_DEV_CTRL_AIR_OFF = 45;
	//窗帘
	public static int COM_AVD_DEV_CTRL_CURTAIN_OPEN = 46;
	public static int COM_AVD_DEV_CTRL_CURTAIN_CLOSE = 47;
	public static int COM_AVD_DEV_CTRL_CURTAIN_STOP = 50;
	
	public SocketClient(String ip, int port, String username, String password){
		IP = ip;
		PORT = port;
		USERNAME = username;
		PWD = password;
	}
	
	/**
	 * Only resets the shared byte counter; the camera handle stays open.
	 */
	public void close()
	{
		sumSize = 0;
	}
	
	/**
	 * The default only logs the op; a subclass overrides it to act on ops.
	 */
	protected void handleMsg(int op, byte[] body, int code, int timeStamp)
	{
		System.out.println("resp:   op=" + op);
	}
	
	/**
	 * Returns 1 on success and 0 when the native open gives a zero handle; iMode is passed through
	 * unchanged.
	 */
	public long opencamera(int iMode) {

		devJNI = new dev();
		// A camera this client still has open is closed first.
		if (0L != iDeviceHandle) {
			closecamera();
		}

		iDeviceHandle = devJNI.OpenCamera("", 0, "", 0, null, 0, IP, PORT, USERNAME, PWD, iMode, 2, 0);
		
		if(0L == iDeviceHandle)
		{
			System.out.println("[ERROR]JNI wrapper call OpenCamera failed.");
			return 0l;
		}
		
		System.out.println("[INFO]JNI wrapper call OpenCamera success.");
		
		return 1l;
	}
	
	public int closecamera() {
		
		if (0L == iDeviceHandle) {
			System.out.println("[ERROR]The devcie what will be closed has not opened.");
			return 0;
		}
		
		int iResult = devJNI.CloseCamera(iDeviceHandle);
		// closed: later calls on this client fail the handle check
		iDeviceHandle = 0;
		
		if (iResult == 0) {
			System.out.println("[ERROR]JNI wrapper call CloseCamera failed.");
		} else {
			System.out.println("[INFO]JNI wrapper call CloseCamera success.");
		}
		return iResult;
	}
	
	public int startaudiolisten() {

		if (0L == iDeviceHandle) {
			System.out.println("[ERROR]Device handle does not init.");
			return 0;
		}
		
		int iResult = devJNI.StartListenIn(iDeviceHandle);
		if (iResult == 0) {
			System.out.println("[ERROR]JNI wrapper call StartListenIn failed.");
		} else {
			System.out.println("[INFO]JNI wrapper call StartListenIn success.");
		}
		return iResult;
	}
	
	public int stopaudiolisten() {

		if (0L == iDeviceHandle) {
			System.out.println("[ERROR]Device handle does not init.");
			return 0;
		}
		
		int iResult = devJNI.StopListenIn(iDeviceHandle);
		if (iResult == 0) {
			System.out.println("[ERROR]JNI wrapper call StartListen failed.");
		} else {
			System.out.println("[INFO]JNI wrapper call StartListen success.");
		}
		return iResult;
	}

	public int startvoice() {

		if (0L == iDeviceHandle) {
			System.out.println("[ERROR]Device handle does not init.");
			return 0;
		}
		
		int iResult = devJNI.StartTalk(iDeviceHandle);

		if (iResult == 0) {
			System.out.println("[ERROR]Device process start voice failed.");
		} else {
			System.out.println("[INFO]Device process start voice success.");
		}
		
		return iResult;
	}

	public int stopvoice() {
		if (0L == iDeviceHandle) {
			System.out.println("[ERROR]Device handle does not init.");
			return 0;
		}
		int iResult = devJNI.StopTalk(iDeviceHandle);

		if (iResult == 0) {
			System.out.println("[ERROR]Device process stop voice failed.");
		} else {
			System.out.println("[INFO]Device process stop voice success.");
		}
		return iResult;
	}

	public int sendvoicedata(byte[] data) {

		if (0L == iDeviceHandle) {
			System.out.println("[ERROR]Device handle does not init.");
			return 0;
		}
		// Passes the array length as the count, so the whole buffer is sent.
		int iResult = devJNI.SendVoiceData(iDeviceHandle, data, data.length);

		if (iResult == 0) {
			System.out.println("[ERROR]Device process send voice data failed.");
			return 0;
		}

		return iResult;
	}
	
	/**
	 * Unlike the control calls, the three stream and event reads pass the handle without checking
	 * it, so they reach the native side even when it is 0.
	 */
	public byte[] getvideostream() {

		return devJNI.GetVideoData(iDeviceHandle);
	}
	
	public int geteventnotify() {
		
		return devJNI.GetEventNotify(iDeviceHandle);
	}

	public byte[] getaudiostream() {
		
		return devJNI.GetAudioData(iDeviceHandle, 160);
	}

	public int ptzctrlstandard(int iCommand, int iSpeed) {

		if (0L == iDeviceHandle) {
			System.out.println("[ERROR]Device handle or stream handle do not init.");
			return 0;
		}
		
		int iResult = devJNI.PTZCtrlStandard(iDeviceHandle, iCommand, iSpeed);
		
		if (iResult == 0) {
			System.out.println("[ERROR]Device JNI wrapper call PTZCtrlStandard failed.");
		}
		return iResult;
	}

	/**
	 * Same checks as ptzctrlstandard, but forwards to PTZCtrlPreset with a preset number in place
	 * of a speed.
	 */
	public int ptzctrlControl(int iCommand, int iPreset) {

		if (0L == iDeviceHandle) {
			System.out.println("[ERROR]Device handle or stream handle do not init.");
			return 0;
		}
		int iResult = devJNI.PTZCtrlPreset(iDeviceHandle, iCommand, iPreset);
		if (iResult == 0) {
			System.out.println("[ERROR]Device JNI wrapper call PTZCtrlPreset failed.");
		}
		return iResult;
	}
	
	public int setImgFlip(int iFlag) {
		
		// This also checks devJNI, which is static and null until the first opencamera.
		if (0L == iDeviceHandle || null == devJNI) {
			System.out.println("[ERROR]Device handle or stream handle do not init.");
			return 0;
		}
		
		int iResult = devJNI.setImgFlip(iDeviceHandle, iFlag);

		if (iResult == 0) {
			System.out.println("[ERROR]Device JNI wrapper call setImgFlip failed.");
		}
		return iResult;
		
	}
	
	/**
	 * MediaFetchVSTAR.StartRealPlay calls this and StopRealPlay calls stoprealplay, and both need
	 * an open handle.
	 */
	public int startrealplay(int iChannel) {

		if (0L == iDeviceHandle || null == devJNI) {
			System.out.println("[ERROR]Device handle or stream handle do not init.");
			return 0;
		}
		
		int iResult = devJNI.start_real_play(iDeviceHandle, iChannel);

		if (iResult == 0) {
			System.out.println("[ERROR]Device JNI wrapper call start_real_play failed.");
		}
		return iResult;
		
	}

	public int stoprealplay() {
		
		if (0L == iDeviceHandle || null == devJNI) {
			
			System.out.println("[ERROR]Device handle or stream handle do not init.");
			return 0;
		}
		
		int iResult = devJNI.stop_real_play(iDeviceHandle);

		if (iResult == 0) {
			
			System.out.println("[ERROR]Device JNI wrapper call stop_real_play failed.");
		}
		return iResult;
		
	}
}
