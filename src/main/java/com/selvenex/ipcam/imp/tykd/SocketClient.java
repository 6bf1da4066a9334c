/*
 * Wraps the native dev object: opencamera creates it and stores the returned handle, and every
 * later call passes that handle back. A zero handle means not opened; closecamera and the listen
 * calls check for it and return 0, while the stream and event getters pass it through unchecked.
 * sumSize is a static byte counter shared by every instance and reset by close.
 */
package com.selvenex.ipcam.imp.tykd;

import com.avd.dev;

public class SocketClient{
	/**
	 * Static and replaced by each init and opencamera call, so every instance uses the last one
	 * created.
	 */
	public static dev devJNI = null;
	
	public static int sumSize = 0;
	
	private String strIp = null;
	private int iPort = 0;	
	private String strDevIp = null;
	private String strUserName = null;
	private String strPassword = null;
	
	public long iDeviceHandle = 0;
	
	public void close()
	{
		sumSize = 0;
	}
	
	public SocketClient(String ip, int port, String devip, int sturnport,String turnip,int turnport,String username, String pwd) {
		strIp = ip;
		iPort = port;
		strDevIp = devip;
		strUserName = username;
		strPassword = pwd;
	}

	public int init()
	{
		devJNI = new dev();
		
		return 1;
	}
	
	public int uninit()
	{
		return 1;
	}
	
	public long opencamera(int iMode, int iChID) {
		try
		{
			// A failed construction is ignored, and the previous devJNI stays in use.
			devJNI = new dev();
		}
		catch(Exception e)
		{
		}
		
		// Of the turn arguments the constructor receives, none is stored; empty and zero values
		// are sent here instead, together with iMode and iChID.
		iDeviceHandle = devJNI.OpenCamera(strIp, iPort, "", 0, null, 0, strDevIp, 0, strUserName, strPassword, iMode, 4, iChID);

		if (0 == iDeviceHandle)
		{
			System.out.println("[ERROR]JNI wrapper call OpenCamera failed.");
			return 0;
		}
		else
		{
			System.out.println("[INFO]JNI wrapper call OpenCamera success.");
		}
		
		return 1;
	}
	
	public int closecamera()
	{
		if (0 == iDeviceHandle)
		{
			System.out.println("[ERROR]The devcie what will be closed has not opened.");
			return 0;
		}
		
		
		int iResult = devJNI.CloseCamera(iDeviceHandle);
		
		if (iResult == 0)
	    {
	    	System.out.println("[ERROR]JNI wrapper call CloseCamera failed.");
	    }
	    else
	    {
	    	System.out.println("[INFO]JNI wrapper call CloseCamera success.");
	    }
		
		return iResult;
	}
	
	public byte[] getvideostream(){
		return devJNI.GetVideoData(iDeviceHandle);
	}	
	
	public int geteventnotify() {
	    return devJNI.GetEventNotify(iDeviceHandle);
	}
	
	public int startaudiolisten() {
		if (0 == iDeviceHandle)
		{
			System.out.println("[ERROR]Device handle does not init.");
			return 0;
		}
		
		
		int iResult = devJNI.StartListenIn(iDeviceHandle);
			
		if (iResult == 0)
	    {
	    	System.out.println("[ERROR]JNI wrapper call StartListenIn failed.");
	    }
	    else
	    {
	    	System.out.println("[INFO]JNI wrapper call StartListenIn success.");
	    }
		
		return iResult;
	}
	
	public int stopaudiolisten() {
		if (0 == iDeviceHandle)
		{
			System.out.println("[ERROR]Device handle does not init.");
			return 0;
		}

		
		int iResult = devJNI.StopListenIn(iDeviceHandle);
			
		if (iResult == 0)
	    {
	    	System.out.println("[ERROR]JNI wrapper call StartListen failed.");
	    }
	    else
	    {
	    	System.out.println("[INFO]JNI wrapper call StartListen success.");
	    }
		
		return iResult;
	}
	
	public byte[] getaudiostream(){
		return devJNI.GetAudioData(iDeviceHandle, 640);
	}
	
	/**
	 * Does nothing by default; MediaFetchSHDY overrides it to turn its local codes into user
	 * messages.
	 */
	public void handleMsg(int op, byte[] body, int offset, int size) {}
}
