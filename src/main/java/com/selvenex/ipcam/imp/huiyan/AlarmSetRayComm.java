/*
 * Turns alarms on or off on a device through its sk.cgi interface. The constructor builds a login
 * base URL and the server's SmsSendServlet address. alarmSet either enables alarm channels 0 to 7
 * with schedules off and that address as their HTTP action, or disables all of them, then sends
 * one GET.
 */
package com.selvenex.ipcam.imp.huiyan;

import com.selvenex.ipcam.AlarmConfig;
import com.selvenex.ipcam.AlarmSet;
import com.selvenex.ipcam.ServerConfig;
import com.selvenex.ipcam.Util;
import com.selvenex.ipcam.VideoInfo;

import java.net.URLEncoder;

public class AlarmSetRayComm extends AlarmSet {

	private String alarmServerURL = null;
	private String AlarmBaseURL = null;
	
	public AlarmSetRayComm(VideoInfo vi, ServerConfig serverConfig) {
		super(vi, serverConfig);
		this.AlarmBaseURL = "http://" + vi.getIp() + ":" + vi.getWebPort() + "/cgi-bin/sk.cgi?login_user=" + URLEncoder.encode(vi.getUsername()) + "&login_passwd=" + URLEncoder.encode(vi.getPassword());
		// The whole address is encoded because it travels as the value of a single query
		// parameter.
		this.alarmServerURL = URLEncoder.encode("http://" + serverConfig.getIp() + ":" + serverConfig.getPort() + serverConfig.getApp()  + "/SmsSendServlet");
	}

	@Override
	public boolean alarmSet(AlarmConfig config) {
		String url = null;
		//status: 0 or above, enable all alarms; below 0, stop all alarms
		if (config.getStatus() >= 0) {
			url = AlarmBaseURL;
			for (int i = 0; i < 8; i++) {
				url += "&alarm_" + i + "_enable=1&alarm_" + i + "_schedule_enable=0&alarm_" + i + "_action_httpurl=" + alarmServerURL;
			}
		} else {
			url = AlarmBaseURL;
			for (int i = 0; i < 8; i++) {
				url += "&alarm_" + i + "_enable=0";
			}
		}
		String result = Util.httpGet(url, "alarm set");
		// Any non-empty reply counts as success; its content is not checked.
		if (result != null && result.length() > 0)
			return true;
		else
			return false;
	}

}
