/*
 * The base of one camera session thread. A family subclass connects in run(), pushes each picture
 * through mediaHandle and reports progress to the handler. Both the handler and the SurfaceView
 * can be swapped while the thread runs. MediaHandle reads surfaceView from this object each time
 * it draws, so a new surface is used from the next picture on. The abstract members are what every
 * session must answer, while the bodied ones default to doing nothing.
 */
package com.selvenex.ipcam;

import android.os.Handler;
import android.view.SurfaceView;

import com.selvenex.ipcam.imp.p2p.SocketClient;

/**
 * One camera session of a device family: start() connects in run(), pictures go to the current
 * SurfaceView through mediaHandle, and the handler gets 1 (start play), 2 (connect error), 3 (a
 * message) and 4 (a message, then the screen closes).
 * The members with a body are not offered by every family: they answer 0 or null there.
 */
public abstract class MediaFetch extends Thread {
	protected Handler handler;
	protected SurfaceView surfaceView;
	protected VideoInfo vi;
	protected MediaHandle mediaHandle;
	// 会话运行标志, close() 清除
	protected volatile boolean isRun = true;

	public MediaFetch(Handler handler, SurfaceView surfaceView, VideoInfo vi) {
		this.handler = handler;
		this.surfaceView = surfaceView;
		this.vi = vi;
		// MediaHandle gets the session rather than the SurfaceView, so a later setSurfaceView
		// reaches it without building a new MediaHandle.
		this.mediaHandle = new MediaHandle(this);
	}

	/**
	 * The send methods call the handler without a null check, so one must be set before run()
	 * reports anything.
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setSurfaceView(SurfaceView surfaceView) {
		this.surfaceView = surfaceView;
	}

	protected void sendMessage(boolean close, String text) {
		// The text travels in Message.obj. For example, sendMessage(true, "x") posts what 4 with
		// obj "x", and sendMessage(false, "x") posts what 3.
		handler.sendMessage(handler.obtainMessage(close ? 4 : 3, text));
	}

	protected void sendConnectError() {
		handler.sendEmptyMessage(2);
	}

	protected void sendStartPlay() {
		handler.sendEmptyMessage(1);
	}

	public abstract void close();

	public abstract void sendTalkData(byte[] data);

	public abstract void preGo(int index);

	public abstract void preSet(int index);

	public abstract void ptzGo(int command);

	public abstract void startAudio();

	public abstract void endAudio();

	public abstract void startTalk();

	public abstract void endTalk();

	public abstract void snap();

	public abstract int getSumSize();

	public abstract void setCameraDirection(int flag);

	public abstract int getCameraDirection();

	public abstract byte[] getVideoData();

	public void snap(String strSavePath) {
	}

	public void light(boolean flag) {
	}

	public void aircondition(boolean flag) {
	}

	public void curtain(int status) {
	}

	public int opencamera() {
		return 0;
	}

	public int closecamera() {
		return 0;
	}

	public int StartRealPlay(int iChannelNo) {
		return 0;
	}

	public int StopRealPlay() {
		return 0;
	}

	public int openRealStream(int iChannelNo) {
		return 0;
	}

	public int closeRealStream() {
		return 0;
	}

	public int setwifi(String ssid, String key, int enable, int mode, int authtype, int enctype) {
		return 0;
	}

	public int startRecord(String strFilePath) {
		return 0;
	}

	public int stopRecord() {
		return 0;
	}

	public int getWifiList() {
		return 0;
	}

	public String getWifiInfoDatas() {
		return null;
	}

	public int VODSearch(short queryType, String startTime, String endTime, short offset, short count) {
		return 0;
	}

	public String getVODSearchData() {
		return null;
	}

	/**
	 * The long result is the handle that VODDownloadData and VODStopDownload take; this default
	 * hands out 0.
	 */
	public long VODStartDownload(String strFile, int offset, String strSave) {
		return 0;
	}

	public int VODStopDownload(long downloadHandle) {
		return 0;
	}

	public byte[] VODDownloadData(long downloadHandle) {
		return null;
	}

	public int VODStartPlayRecord(String filepath) {
		return 0;
	}

	public int VODSeekPlayRecord(int iPercent) {
		return 0;
	}

	public int VODStopPlayRecord() {
		return 0;
	}

	public int VODGetRecordTotalTime() {
		return 0;
	}

	public int VODGetCurrentTimestamp() {
		return 0;
	}

	public int ModifyPassword(String pwd) {
		return 0;
	}

	public int GetModifyPasswordResult() {
		return 0;
	}

	public long opencamerabyddns(String server, String cameraid, String username, String password, int mode, int channel) {
		return 0;
	}

	public long opencamerabyDistribute(String server, String cameraid, String username, String password, int channel) {
		return 0;
	}

	public int QueryRecordStatus() {
		return 0;
	}

	public String GetRecordStatus() {
		return null;
	}

	public int setRecordState(int iStatus) {
		return 0;
	}

	public int setAlarmStatus(int iStatus) {
		return 0;
	}

	public int QueryCameraStatus() {
		return 0;
	}

	public int setCameraOSD(String content) {
		return 0;
	}

	public int SetAlarmNoticeEmail(String email) {
		return 0;
	}

	public int SetAlarmSensitivity(int index, int level) {
		return 0;
	}

	public int StartRSRecord(String path) {
		return 0;
	}

	public int StopRSRecord() {
		return 0;
	}

	/**
	 * The P2P SDK's device list, "User:id|status|channels|first;...", or null.
	 */
	public static String GetDevList() {
		// The SocketClient is built with null and zero arguments only to reach its GetDevList.
		// Being static, the call needs no session, handler or VideoInfo.
		return new SocketClient(null, 0, null, 0, null, 0, null, null).GetDevList();
	}
}
