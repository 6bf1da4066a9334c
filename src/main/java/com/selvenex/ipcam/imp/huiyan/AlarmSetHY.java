/*
 * Arms or disarms motion and input alarms on a device through its set_alarm.cgi interface,
 * pointing the alarm's HTTP action at the server's SmsSendServlet with the device's ddns name. The
 * constructor precomputes a base URL carrying login data and a fixed parameter tail. alarmSet then
 * picks the arming flags by status, adds the weekly schedule only for status 1, and sends one GET
 * through Util.httpGet.
 */
package com.selvenex.ipcam.imp.huiyan;

import com.selvenex.ipcam.AlarmConfig;
import com.selvenex.ipcam.AlarmSet;
import com.selvenex.ipcam.ServerConfig;
import com.selvenex.ipcam.Util;
import com.selvenex.ipcam.VideoInfo;

import java.net.URLEncoder;

public class AlarmSetHY extends AlarmSet {

	private String alarmParaLeft = null;
	private String AlarmBaseURL = null;
	
	/**
	 * Day prefixes indexed 0 for Sunday to 6 for Saturday; alarmSet appends a slot number 0 to 2,
	 * giving names such as "schedule_mon_2".
	 */
	private String[] alarmURLParaArray = {"schedule_sun_", "schedule_mon_", "schedule_tue_", "schedule_wed_", "schedule_thu_", "schedule_fri_", "schedule_sat_"};
	
	public AlarmSetHY(VideoInfo vi, ServerConfig serverConfig) {
		super(vi, serverConfig);
		this.AlarmBaseURL = "http://" + vi.getIp() + ":" + vi.getPort() + "/set_alarm.cgi?user=" + URLEncoder.encode(vi.getUsername()) + "&pwd=" + URLEncoder.encode(vi.getPassword());
		// Shared tail appended last in all three branches.
		this.alarmParaLeft = "&alarm_enabled=0&motion_sensitivity=1&motion_compensation=0&iolinkage=0&preset=0&ioout_level=1&mail=0&upload_interval=0&http=1&http_url=http://" + serverConfig.getIp() + ":" + serverConfig.getPort() + serverConfig.getApp()  + "/SmsSendServlet";
		alarmParaLeft += "?ddns=" + vi.getDdnsname();
	}

	@Override
	public boolean alarmSet(AlarmConfig config) {
		String url = null;
		//status: 1, start with schedule; 0, armed without schedule; otherwise, stop all alarm
		if (config.getStatus() == 1) {
			url = AlarmBaseURL + "&motion_armed=1&ioin_level=1&input_armed=1&schedule_enable=1";
			// 7 days by 3 slots gives 21 parameters, each taking config.getSchedule(day, slot).
			for (int i = 0; i < 7; i++) {
				for (int j = 0; j < 3; j++) {
					url += "&" + alarmURLParaArray[i] + j + "=" + config.getSchedule(i, j);
				}
			}
			url += alarmParaLeft;
		} else if (config.getStatus() == 0) {
			url = AlarmBaseURL + "&motion_armed=1&ioin_level=1&input_armed=1&schedule_enable=0" + alarmParaLeft;
		} else {
			url = AlarmBaseURL + "&motion_armed=0&ioin_level=1&input_armed=0&schedule_enable=0" + alarmParaLeft;
		}
		String result = Util.httpGet(url, "alarm set");
		// A null, empty or other reply, such as from a failed request, yields false; only a reply
		// starting with 'o' counts as success.
		if (result != null && result.length() > 0 && result.charAt(0) == 'o')
			return true;
		else
			return false;
	}

}
