package com.selvenex.ipcam.imp.p2p;

import com.avd.dev;

public class SocketClient {
	
	/**
	 * This one wrapper is shared by every SocketClient. The open methods replace it, and init()
	 * and GetDevList() create it only when it is null.
	 */
	public static dev devJNI = null;
	
	/**
	 * These PTZ command codes are passed as iCommand to ptzctrlstandard. They are mutable statics,
	 * so any reassignment changes the code sent for every client.
	 */
	public static int COM_AVD_DEV_CTRL_PTZ_STOP  =  -1;
	public static int COM_AVD_DEV_CTRL_PTZ_UP  =  2;
	public static int COM_AVD_DEV_CTRL_PTZ_DOWN  =  0;
	public static int COM_AVD_DEV_CTRL_PTZ_LEFT  =  6;
	public static int COM_AVD_DEV_CTRL_PTZ_RIGHT  =  4;

	public static int COM_AVD_DEV_DIRECTON_ON =  10;
	public static int COM_AVD_DEV_DIRECTON_OFF =  11;

	/**
	 * The preset numbers passed as iPreset to ptzctrlControl.
	 */
	public static int COM_AVD_DEV_PRESET_ONE =  1;
	public static int COM_AVD_DEV_PRESET_TWO =  2;
	public static int COM_AVD_DEV_PRESET_THREE =  3;
	public static int COM_AVD_DEV_PRESET_FOUR =  4;
	public static int COM_AVD_DEV_PRESET_FIVE =  5;

	public static int COM_AVD_DEV_CTRL_PTZ_LIGHT_ON = 64;
	public static int COM_AVD_DEV_CTRL_PTZ_LIGHT_OFF =  65;

	public static int COM_AVD_DEV_CTRL_AIR_ON =  66;
	public static int COM_AVD_DEV_CTRL_AIR_OFF =  67;

	public static int COM_AVD_DEV_CTRL_CURTAIN_OPEN =  68;
	public static int COM_AVD_DEV_CTRL_CURTAIN_CLOSE =  69;
	public static int COM_AVD_DEV_CTRL_CURTAIN_STOP =  70;
	
	/**
	 * These error codes are not returned by any method in this class.
	 */
	public static int ERR_NO_SERVER = 9998;
	public static int ERR_NO_CAMERA = 9999;
	
    public void close() {
        // sumSize is static, so closing any instance resets it for all instances.
        sumSize = 0;
    }

    public static int sumSize = 0;

    public void handleMsg(int op, byte[] body, int offset, int size) {
    }

    private String strIP = null;	//Device ip
    private int iPort = 80;			//Device tcp port
    private String strSturnIp = null;	//Sturn ip
    private int iSturnPort = 0;		//Sturn port
    private String strTurnIp = null;	//Turn ip
    private int iTurnPort = 0;		//Turn port

    private String strUsername = null;
    private String strPassword = null;
    /**
     * A zero value means "not opened". Every guarded method checks it before calling into the
     * wrapper.
     */
    public long iDeviceHandle = 0;

    public SocketClient(String ip, int port, String sturnip, int sturnport, String turnip, int turnport, String username, String pwd) {
    	
    	//Get sturn's ip
    	if(sturnip != null && -1 != sturnip.indexOf(':')) {
    		//sturn server's ip:port splictd ':'
    		String[] a = sturnip.split(":");
    		
    		// Only the first two parts after the split are used. Text after a second ':' is
    		// dropped.
    		strSturnIp = a[0];
    		// A non-numeric port after ':' throws NumberFormatException from the constructor.
    		iSturnPort = Integer.parseInt(a[1]);
    	}
    	else {
    		//sturn server's ip port seprated
    		strSturnIp = sturnip;
    		// With no ':' in the value, the host is used as given, null included, together with
    		// the separate port argument.
    		iSturnPort = sturnport;
    	}
    	
    	//Get turn's ip
    	if(turnip != null && -1 != turnip.indexOf(':')) {
    		
    		//turn server's ip:port splitd ':'
    		String[] b = turnip.split(":");
    		
    		strTurnIp = b[0];
    		// The same parsing rule as for the stun server applies here.
    		iTurnPort = Integer.parseInt(b[1]);
    	}
    	else {
    		//turn server's ip port seperated.
    		strTurnIp = turnip;
    		iTurnPort = turnport;
    	}

        strIP = ip;
        iPort = port;
        strUsername = username;
        strPassword = pwd;
    }
    
	/*********************************************P2P JNI function***********************************************/
	public int init() {
		
		// The wrapper is created and Init(4) is run once until uninit(), because devJNI is
		// static. Repeated calls return 1 without re-initialising.
		if(null==devJNI) {
			
			//Create device JNI wrapper class.
			devJNI = new dev();
			
			int iResult = devJNI.Init(4);
			// Init reports success as 1. Any other value is treated as failure, and devJNI is
			// cleared, so a later init() retries.
			if(1 != iResult) {
				System.out.println("[ERROR]Device JNI wrapper call init failed.");
				devJNI = null;
				return 0;
			}
			else
				System.out.println("[INFO]Device JNI wrapper call init success.");
		}
		
		return 1;
	}
	
	public int uninit() {
		if(null == devJNI) {
			System.out.println("[ERROR]Device JNI wrapper does not init.");
			return 0;
		}
		//Call SDK Uninit
		int iResult = devJNI.Uninit();
		if(1 != iResult) {
			System.out.println("[ERROR]Device JNI wrapper call Uninit failed.");
			return 0;
		}
		else
			System.out.println("[INFO]Device JNI wrapper call Uninit success.");
		
		// a later init() creates and initialises the wrapper again
		devJNI = null;
		return 1;
	}
   
    //Common p2p function
    public long opencamera(int iMode, int iChID) {
        
    	// This replaces the shared static wrapper each time, so every SocketClient afterwards
    	// calls through this new instance, and Init is not run on it here.
    	devJNI = new dev();
    	// A camera this client still has open is closed first.
    	if(0 != iDeviceHandle) {
    		closecamera();
    	}
    	
    	// The sixth argument is passed as 0 and the fifth as null. The stun and turn values are
    	// the ones the constructor already split out of any "host:port" input.
    	iDeviceHandle = devJNI.OpenCamera(strSturnIp, iSturnPort, strTurnIp, iTurnPort, null, 
    									  0, strIP, iPort, strUsername, strPassword, 
    									  iMode, 0, iChID);
    	
    	// A zero handle means the open failed. The handle field stays zero, so every later method
    	// that checks it returns early.
    	if(0 == iDeviceHandle) {
    		System.out.println("[ERROR]JNI wrapper call OpenCamera failed.");
    		return 0;
    	}
    	else
    		System.out.println("[INFO]JNI wrapper call OpenCamera success.");
    	
    	// This returns 1 on success, not the handle. Callers needing the handle read iDeviceHandle
    	// directly.
    	return 1;
    }
    
    /** \brief Add V2 Function to open camera.
     *  \param strDDNSServer: DDNS Server, host:port.
     */
    public long opencamerabyddns(String strDDNSServer, String strDDNSName, String strUser, String strPwd, 
    							 int iMode, int iChID) {
    	// This also swaps the shared static wrapper, as opencamera does.
    	devJNI = new dev();
    	// A camera this client still has open is closed first.
    	if(0 != iDeviceHandle) {
    		closecamera();
    	}
    	 
    	// strDDNSServer is expected as "host:port" and is handed to the native call unsplit.
    	iDeviceHandle = devJNI.OpenCameraV2(strDDNSServer, strDDNSName, strUser, strPwd, iMode, iChID);
    	
    	if(0 == iDeviceHandle) {
    		System.out.println("[ERROR]JNI wrapper call OpenCameraV2 failed.");
    		return 0;
    	}
    	else
    		System.out.println("[INFO]JNI wrapper call OpenCameraV2 success.");
    	
    	return 1;
    }
    
    /** \brief Open camera through the distribute server.
     *  \param strDDNSServer: DDNS Server, host:port.
     */
    public long opencamerabydistribute(String strDDNSServer, String strDDNSName, String strUser, String strPwd, 
    							 int iCameraID) {
    	// This also swaps the shared static wrapper, as opencamera does.
    	devJNI = new dev();
    	// A camera this client still has open is closed first.
    	if(0 != iDeviceHandle) {
    		closecamera();
    	}
    	 
    	// The log messages below name OpenCameraV2, although the native call is
    	// OpenCameraByDistribute.
    	iDeviceHandle = devJNI.OpenCameraByDistribute(strDDNSServer, strDDNSName, strUser, strPwd, iCameraID);
    	
    	if(0 == iDeviceHandle) {
    		System.out.println("[ERROR]JNI wrapper call OpenCameraV2 failed.");
    		return 0;
    	}
    	else
    		System.out.println("[INFO]JNI wrapper call OpenCameraV2 success.");
    	
    	return 1;
    }
    
    public int closecamera() {
    	
    	// A zero handle means nothing is open, so 0 is returned without a native call.
    	if(0 == iDeviceHandle) {
    		System.out.println("[ERROR]The devcie what will be closed has not opened.");
    		return 0;
    	}
    	
    	// iDeviceHandle is reset after closing, so the guard in other methods fails once the
    	// camera is closed.
    	int iResult = devJNI.CloseCamera(iDeviceHandle);
    	iDeviceHandle = 0;
    	if(iResult == 0) {
    		System.out.println("[ERROR]JNI wrapper call CloseCamera failed.");
    	}
    	else
    		System.out.println("[INFO]JNI wrapper call CloseCamera success.");
    	// The native result is passed through: 0 is failure, and anything else is reported as
    	// success.
    	return iResult;
    }
    
    public byte[] getvideostream() {
    	// There is no handle or wrapper guard here. With no wrapper created, this throws
    	// NullPointerException.
    	return devJNI.GetVideoData(iDeviceHandle);
    }
    
    public int startaudiolisten() {
    	
    	if( 0 == iDeviceHandle) {
    		System.out.println("[ERROR]Device handle does not init.");
    		return 0;
    	}
    	
    	int iResult = devJNI.StartListenIn(iDeviceHandle);
    	if(iResult == 0) {
    		System.out.println("[ERROR]JNI wrapper call StartListenIn failed.");
    	}
    	else 
    		System.out.println("[INFO]JNI wrapper call StartListenIn success.");
    	
    	return iResult;
    }
    
    public int stopaudiolisten() {
    	
    	if( 0 == iDeviceHandle) {
    		System.out.println("[ERROR]Device handle does not init.");
    		return 0;
    	}
    	
    	int iResult = devJNI.StopListenIn(iDeviceHandle);
    	
    	if(iResult == 0) {
    		// Despite the "StartListen" text in these logs, the call above is StopListenIn.
    		System.out.println("[ERROR]JNI wrapper call StartListen failed.");
    	}
    	else 
    		System.out.println("[INFO]JNI wrapper call StartListen success.");
    	
    	return iResult;
    }
    
    public byte[] getaudiostream() {
    	// 640 is the fixed request size passed to the native audio read.
    	return devJNI.GetAudioData(iDeviceHandle, 640);
    }
    
    public int geteventnotify() {
    	// Like the stream getters, this has no guard and assumes a wrapper exists.
    	return devJNI.GetEventNotify(iDeviceHandle);
    }
    
	public int startvoice() {
		
		if(0 == iDeviceHandle) {
    		System.out.println("[ERROR]Device handle does not init.");
    		return 0;
    	}
		
    	int iResult = devJNI.StartTalk(iDeviceHandle);
    	
    	if(iResult == 0) {
    		System.out.println("[ERROR]Device process start voice failed.");
    	}
    	else {
    		System.out.println("[INFO]Device process start voice success.");
    	}
    	
    	return iResult;
	}
	
	public int stopvoice() {
		
		if(0 == iDeviceHandle) {
    		System.out.println("[ERROR]Device handle does not init.");
    		return 0;
    	}
		
    	int iResult = devJNI.StopTalk(iDeviceHandle);
    	
    	if(iResult == 0) {
    		System.out.println("[ERROR]Device process stop voice failed.");
    	}
    	else {
    		System.out.println("[INFO]Device process stop voice success.");
    	}
    	
    	return iResult;
	}
	
	public int sendvoicedata(byte[] data) {
		
		if(0 == iDeviceHandle) {
    		System.out.println("[ERROR]Device handle does not init.");
    		return 0;
    	}
		
		// data must be non-null, because its length is read before the native call. The whole
		// array is always sent.
		int iResult = devJNI.SendVoiceData(iDeviceHandle, data, data.length);
		
		if(iResult == 0) {
    		System.out.println("[ERROR]Device process send voice data failed.");
    		return 0;
    	}
    	
    	// Any nonzero native result is passed through unchanged.
    	return iResult;
	}
	
	public int ptzctrlstandard(int iCommand, int iSpeed) {

    	if(0 == iDeviceHandle) {
    		System.out.println("[ERROR]Device handle or stream handle do not init.");
    		return 0;
    	}
    	
    	// iCommand is expected to be one of the COM_AVD_DEV_CTRL_PTZ_* values, where stop is -1.
    	int iResult = devJNI.PTZCtrlStandard(iDeviceHandle, iCommand, iSpeed);
    	
    	if(iResult == 0) {
    		System.out.println("[ERROR]Device JNI wrapper call PTZCtrlStandard failed.");
    	}
    	
    	return iResult;
    }
	
	public int ptzctrlControl(int iCommand, int iPreset) {

    	if(0 == iDeviceHandle) {
    		System.out.println("[ERROR]Device handle or stream handle do not init.");
    		return 0;
    	}
    	
    	// iPreset is expected to be one of the COM_AVD_DEV_PRESET_* values, 1 to 5.
    	int iResult = devJNI.PTZCtrlPreset(iDeviceHandle, iCommand, iPreset);
    	
    	if(iResult == 0) {
    		System.out.println("[ERROR]Device JNI wrapper call PTZCtrlPreset failed.");
    	}
    	
    	return iResult;
    }
    
    public int setwifi(String ssid, String key, int enable, int mode, int authtype, int enctype) {
    	if(0 == iDeviceHandle) {
    		System.out.println("[ERROR]Device handle or stream handle do not init.");
    		return 0;
    	}
    	
    	int iResult = devJNI.SetWifi(iDeviceHandle, ssid, key, enable, mode, authtype, enctype);
    	
    	if(iResult == 0) {
    		System.out.println("[ERROR]Device JNI wrapper call SetWifi failed.");
    	}
    	
    	return iResult;
    }
    
    /** \ingroup Device
     *	\brief Set camera image flip.
     *	\param iFlag 1 is up-down flip, 2 is down-up flip, 3 is horizontal flip, 4 is vertical flip.
     */
    public int setImgFlip(int iFlag) {
    	
    	// From here on, the guard also checks devJNI, because the wrapper may never have been
    	// created.
    	if(0 == iDeviceHandle || null == devJNI) {
    		System.out.println("[ERROR]Device handle or stream handle do not init.");
    		return 0;
    	}
    	
    	int iResult = devJNI.setImgFlip(iDeviceHandle, iFlag);
    	
    	if(iResult == 0) {
    		System.out.println("[ERROR]Device JNI wrapper call setImgFlip failed.");
    	}
    	
    	return iResult;
    }
    
    /** \ingroup Device
     *	\brief Set camera zoom scale.
     *	\param iFlag zoom in by 0.1.
     */
    public int setZoom(int iFlag) {
    	
    	if(0 == iDeviceHandle || null == devJNI) {
    		System.out.println("[ERROR]Device handle or stream handle do not init.");
    		return 0;
    	}
    	
    	int iResult = devJNI.PTZZoom(iDeviceHandle, iFlag);
    	
    	if(iResult == 0) {
    		System.out.println("[ERROR]Device JNI wrapper call PTZZoom failed.");
    	}
    	
    	return iResult;
    }
    
    /** \ingroup Device
     * \brief Get device wifi list.
     * \return 1 is success, 0 is error.
     */
    public int getWifiList() {
    	
    	if(0 == iDeviceHandle || null == devJNI) {
    		System.out.println("[ERROR]Device handle or stream handle do not init.");
    		return 0;
    	}
    	
    	int iResult = devJNI.GetWifiList(iDeviceHandle);
    	
    	if(iResult == 0) {
    		System.out.println("[ERROR]Device JNI wrapper call GetWifiList failed.");
    		return 0;
    	}
    	else {
    		// Any nonzero native result is normalised to 1.
    		return 1;
    	}
    }
    
    /** \ingroup Device
     * \brief Get device wifi info from p2p platform.
     * \return device wifi info, format:ssid1;ssid1 pass;ssid2;ssid2 pass.
     */
    public String getWifiInfoData() {
    	
    	if(0 == iDeviceHandle || null == devJNI) {
    		System.out.println("[ERROR]Device handle or stream handle do not init.");
    		return null;
    	}
    	
    	return devJNI.GetWifiInfoData(iDeviceHandle);
    }
    
    /*******************************************VOD**********************************************/
    
    /** \ingroup device
     *  \brief Send search record message to device.
     *  \param sVideoType  255 is all(sdcard and cloud), 0 is sdcard, 1 is cloud storage.
     *  \param strStartTime
     *  \param strEndTime
     *  \param sOffset  sOffset means current search record's offset, add 1 every time.
     *  \param sCount  sCount means search record's max count, eg:if sOffset is 0, sCount is 1000, means 
     *         search record from 0 to 999, if get 1000 records, continuously get data, when the next query, 
     *         sOffset to 1000, and sCount is 1000, means get from 1000 to 1999.
     *  \return 1 if send success, 0 is failed.
     */
    int VODSearch(short sVideoType, String strStartTime, String strEndTime, short sOffset, short sCount) {
    	
    	if(0 == iDeviceHandle || null == devJNI) {
    		System.out.println("[ERROR]Device handle or stream handle do not init.");
    		return 0;
    	}
    	
    	// Null or empty time bounds return 0 without contacting the device.
    	if(strStartTime == null || strStartTime.length() == 0 || strEndTime == null
    			|| strEndTime.length() == 0) {
    		return 0;
    	}
    	
    	// For paging, the next query advances sOffset by the previous sCount. For example, offset
    	// 0 with count 1000 is followed by offset 1000 with count 1000.
    	return devJNI.VODSearch(iDeviceHandle, sVideoType, strStartTime, strEndTime, sOffset, sCount);
    }
    
    /** \ingroup device
     *  \brief Get last search record result.
     *  \format: ROSDK_DEVICE_TYPE;ROSDK_DEVICE_TYPE;...
     */
    String getVODSearchData() {
    	if(0 == iDeviceHandle || null == devJNI) {
    		System.out.println("[ERROR]Device handle or stream handle do not init.");
    		return null;
    	}
    	
    	// This result belongs to the last VODSearch, so it is only meaningful after that call.
    	return devJNI.GetSearchData(iDeviceHandle);
    }
    
    /** \ingroup device
     *  \brief Device start play record, should first call VODSearch to get record list,
     *  \      then call this function to play record.
     *  \param strFilePath
     *  \return 1 if success, otherwise failed.
     */
    int VODStartPlayRecord(String strFilePath) {
    	if(0 == iDeviceHandle || null == devJNI) {
    		System.out.println("[ERROR]Device handle or stream handle do not init.");
    		return 0;
    	}
    	 
    	// strFilePath is expected to come from the VODSearch result list.
    	return devJNI.VODStartPlayRecord(iDeviceHandle, strFilePath);
    }
    
    /** \ingroup device
     *  \brief Device seek to play from any point in the file.
     *  \param iPercent: Play position, 0-100.
     *  \return 1 if success, otherwise failed.
     */
    int VODSeekPlayRecord(int iPercent) {
    	if(0 == iDeviceHandle || null == devJNI) {
    		System.out.println("[ERROR]Device handle or stream handle do not init.");
    		return 0;
    	}
    	
    	// iPercent is passed through unchecked. The expected range is 0 to 100.
    	return devJNI.VODSeekPlayRecord(iDeviceHandle, iPercent);
    }
    
    /** \ingroup device
     *  \brief Device stop play record function.
     *  \return 1 if success, otherwise failed.
     */
    int VODStopPlayRecord() {
    	if(0 == iDeviceHandle || null == devJNI) {
    		System.out.println("[ERROR]Device handle or stream handle do not init.");
    		return 0;
    	}
    	
    	return devJNI.VODStopPlayRecord(iDeviceHandle);
    }
    
    /** \ingroup device
     *  \brief Device get record data total time, unit is second.
     */
    int VODGetRecordTotalTime() {
    	if(0 == iDeviceHandle || null == devJNI) {
    		System.out.println("[ERROR]Device handle or stream handle do not init.");
    		return 0;
    	}
    	
    	return devJNI.VODGetRecordTotalTime(iDeviceHandle);
    }
    
    /** \ingroup device
     *  \brief Device get record data current time, unit is second.
     */
    int VODGetCurrentTimestamp() {
    	if(0 == iDeviceHandle || null == devJNI) {
    		System.out.println("[ERROR]Device handle or stream handle do not init.");
    		return 0;
    	}
    	
    	return devJNI.VODGetCurrentTimestamp(iDeviceHandle);
    }
    
    /** \ingroup Device
     * \brief Modify device password.
     * \return 1 if success, otherwise failed.
     */
    int ModifyPassword(String strNewPwd) {

    	if(0 == iDeviceHandle || null == devJNI) {
    		System.out.println("[ERROR]Device handle or stream handle do not init.");
    		return 0;
    	}
    	
    	// The new password is sent as given, with no null or length check here.
    	return devJNI.VODModifyPassword(iDeviceHandle, strNewPwd);
    }
    
    /** \ingroup Device
     * \brief Get modify password result, this function called after ModifyPassword.
     * \return 1 if success, otherwise failed.
     */
    int GetModifyPasswordResult() {

    	if(0 == iDeviceHandle || null == devJNI) {
    		System.out.println("[ERROR]Device handle or stream handle do not init.");
    		return 0;
    	}
    	
    	// This reads the outcome of the preceding ModifyPassword request.
    	return devJNI.VODGetModifyPasswordResult(iDeviceHandle);
    }

    /** \ingroup Device
     * \brief Start download file.
     * \param strFilePath The file path what will download. 
     * \param iOffset Offset size, unit is byte, if offset size is not 0, it will continue to download 
     *		  from offset.
     * \return download handle, 0 if the device is not opened.
     */
    long VODStartDownload(String strFilePath, int iOffset) {
 
    	if(0 == iDeviceHandle || null == devJNI) {
    		System.out.println("[ERROR]Device handle or stream handle do not init.");
    		return 0;
    	}
    	
    	// An empty string is always passed as the last native argument. A nonzero iOffset resumes
    	// the download from that byte.
    	return devJNI.VODStartDownload(iDeviceHandle, strFilePath, iOffset, "");
    }
    
    /** \ingroup Device
     * \brief Stop download file.
     * \return 1 is success, 0 is failed.
     */
    int VODStopDownload(long lDownloadHandle) {
    	if(0 == iDeviceHandle || null == devJNI) {
    		System.out.println("[ERROR]Device handle or stream handle do not init.");
    		return 0;
    	}
    	
    	// lDownloadHandle must be a value returned by VODStartDownload.
    	return devJNI.VODStopDownload(iDeviceHandle, lDownloadHandle);
    }
    
    /** \ingroup Device
     * \brief Get download's data(per 1024 Bytes).
     * \note  if error, the length is 0, else the length is realdata length(Max 1024 Bytes).
     * \return null if error, else real data(Max 1024 Bytes).
     */
    byte[] VODGetDownloadData(long lDownloadHandle) {
    	if(0 == iDeviceHandle || null == devJNI) {
    		System.out.println("[ERROR]Device handle or stream handle do not init.");
    		return null;
    	}
    	
    	// Each call yields at most 1024 bytes, so the caller loops until it gets null or an empty
    	// array.
    	return devJNI.GetVODDownloadData(iDeviceHandle, lDownloadHandle);
    }
    
    /*******************************************VOD end**********************************************/

    /** \ingroup Device
     * \brief Query device record status.
     * \return 1 is success, otherwise failed.
     */
    int QueryRecordStatus() {
    	if(0 == iDeviceHandle || null == devJNI) {
    		System.out.println("[ERROR]Device handle or stream handle do not init.");
    		return 0;
    	}
    	
    	// This only sends the query. The status text is read afterwards with GetRecordStatus.
    	return devJNI.QueryRecordStatus(iDeviceHandle);
    }

    /** \ingroup Device
     * \brief Get device record status, device first call QueryRecordStatus, then call this function.
     * \return record status, format:enable,h,ahead,min,second,bloop enable1:h1:ahead:min:second:bloop readfile;...
     */
    String GetRecordStatus() {
    	if(0 == iDeviceHandle || null == devJNI) {
    		System.out.println("[ERROR]Device handle or stream handle do not init.");
    		return null;
    	}
    	
    	return devJNI.GetRecrodStatus(iDeviceHandle);
    }

    /** \ingroup Device
     * \brief Get device list under this user.
     * \note The string list like: "User:id|status|channels|first;id|status|channels|first"
     *       User means this user belong to;
     *       '|' means a seperater;
     *       'id' means device id;
     *       'status' means device status, 0 is offline, 1 is online;
     *       'channels' means device channel count where use in device access;
     *       'first' means whether device get tihs list first time, 0 means is first, other number means not first time.
     *       ';' means divide device info.
     * return device list str, return null if failed.
     */
    public String GetDevList() {

    	// The device list needs no open camera, so this lazily creates and initialises the shared
    	// wrapper just like init().
    	if(null == devJNI) {
    		devJNI = new dev();
    		int iResult = devJNI.Init(4);
    		if(1 != iResult) {
    			System.out.println("[ERROR]Device JNI wrapper call init failed.");
    			devJNI = null;
    			return null;
    		}
    		else
    			System.out.println("[INFO]Device JNI wrapper call init success.");
    	}

    	// GetDevList is called statically on the dev class, not through the instance.
    	return dev.GetDevList();
    }

    /** \ingroup Device
     * \brief Start real play function.
     * \return 1 if success, otherwise failed.
     */
    public int StartRealPlay(int iChannelNo) {
    	if(0 == iDeviceHandle || null == devJNI) {
    		System.out.println("[ERROR]Device handle or stream handle do not init.");
    		return 0;
    	}

    	// The native start and stop calls return 0 on success. That result is inverted here to the
    	// 1-on-success convention used in this class.
    	if(0 != devJNI.start_real_play(iDeviceHandle, iChannelNo)) {
    		return 0;
    	}

    	return 1;
    }

    /** \ingroup Device
     * \brief Stop real play function.
     * \return 1 if success, otherwise failed.
     */
    public int StopRealPlay() {
    	if(0 == iDeviceHandle || null == devJNI) {
    		System.out.println("[ERROR]Device handle or stream handle do not init.");
    		return 0;
    	}

    	// This uses the same inversion as StartRealPlay: a native 0 means success.
    	if(0 != devJNI.stop_real_play(iDeviceHandle)) {
    		return 0;
    	}

    	return 1;
    }

    /** \ingroup Device
     * \brief Query camera status, 5 means off line, 6 means has permission.
     * \return camera status, 0 if the device is not opened.
     */
    public int QueryCameraStatus() {
    	if(0 == iDeviceHandle || null == devJNI) {
    		System.out.println("[ERROR]Device handle or stream handle do not init.");
    		// A return of 0 here is ambiguous. It can mean either "not opened" or a status of 0
    		// from the device.
    		return 0;
    	}

    	return devJNI.query_camera_status(iDeviceHandle);
    }

    /** \ingroup Device
     * \brief Set camera record status, 0 means stop record, 1 means start record.
     * \return 1 if success, otherwise failed.
     */
    public int setRecordState(int iStatus) {
    	if(0 == iDeviceHandle || null == devJNI) {
    		System.out.println("[ERROR]Device handle or stream handle do not init.");
    		return 0;
    	}

    	// iStatus is 0 to stop recording and 1 to start, and it is passed through unchecked.
    	return devJNI.setRecordState(iDeviceHandle, iStatus);
    }

    /** \ingroup Device
     * \brief Set camera alarm status, 0 means off, 1 means on.
     * \return 1 if success, otherwise failed.
     */
    public int setAlarmState(int iStatus) {
    	if(0 == iDeviceHandle || null == devJNI) {
    		System.out.println("[ERROR]Device handle or stream handle do not init.");
    		return 0;
    	}

    	// iStatus is 0 for off and 1 for on, and it is passed through unchecked.
    	return devJNI.set_alarm_status(iDeviceHandle, iStatus);
    }

    /** \ingroup Device
     * \brief Set camera OSD.
     * \return 1 if success, otherwise failed.
     */
    public int setCameraOSD(String strOSDContent) {
    	if(0 == iDeviceHandle || null == devJNI) {
    		System.out.println("[ERROR]Device handle or stream handle do not init.");
    		return 0;
    	}

    	return devJNI.set_camera_osd(iDeviceHandle, strOSDContent);
    }

    /** \ingroup Device
     * \brief Set camera alarm notice email address.
     * \return 1 if success, otherwise failed.
     */
    public int setAlarmNoticeEmail(String strEmail) {
    	if(0 == iDeviceHandle || null == devJNI) {
    		System.out.println("[ERROR]Device handle or stream handle do not init.");
    		return 0;
    	}

    	return devJNI.set_alarm_notice_email(iDeviceHandle, strEmail);
    }

    /** \ingroup Device
     * \brief Set camera alarm seneitive.
     * \return 1 if success, otherwise failed.
     */
    public int setAlarmSensitivity(int iIndex, int iLevel) {
    	if(0 == iDeviceHandle || null == devJNI) {
    		System.out.println("[ERROR]Device handle or stream handle do not init.");
    		return 0;
    	}

    	return devJNI.set_alarm_sensitivity(iDeviceHandle, iIndex, iLevel);
    }
}
