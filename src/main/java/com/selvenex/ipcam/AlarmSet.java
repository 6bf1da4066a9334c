package com.selvenex.ipcam;

import com.selvenex.ipcam.imp.huiyan.AlarmSetHY;
import com.selvenex.ipcam.imp.huiyan.AlarmSetRayComm;
import com.selvenex.ipcam.imp.vstar.AlarmSetVSTAR;

/**
 * Sends an AlarmConfig to a camera in its family's own way.
 */
public abstract class AlarmSet {
	protected VideoInfo vi;
	protected ServerConfig serverConfig;

	public AlarmSet(VideoInfo vi, ServerConfig serverConfig) {
		this.vi = vi;
		this.serverConfig = serverConfig;
	}

	/**
	 * Returns false when the camera refuses the request, for example over a wrong password.
	 */
	public abstract boolean alarmSet(AlarmConfig config);

	/**
	 * Fills vi from the DDNS server first; null for a family without alarm setting.
	 */
	public static AlarmSet getAlarmSet(VideoInfo vi, ServerConfig serverConfig) {
		// The family id is only read after refresh(), so this call must come before the switch.
		vi.refresh();
		switch (vi.getFactoryTypeId()) {
		case 1:
			return new AlarmSetHY(vi, serverConfig);
		case 2:
			return new AlarmSetRayComm(vi, serverConfig);
		case 3:
			return new AlarmSetVSTAR(vi, serverConfig);
		default:
			return null;
		}
	}
}
