/*
 * Builds one HTTP GET to the camera's set_alarm.cgi that arms motion and input alarms with a
 * weekly schedule or turns them off, and judges success from the reply text. The constructor fixes
 * the login part of the URL and the trailing parameters, including the callback URL on the
 * configured server, so alarmSet only adds the armed flags and schedule fields.
 */
package com.selvenex.ipcam.imp.vstar;

import com.selvenex.ipcam.AlarmConfig;
import com.selvenex.ipcam.AlarmSet;
import com.selvenex.ipcam.ServerConfig;
import com.selvenex.ipcam.Util;
import com.selvenex.ipcam.VideoInfo;

import java.net.URLEncoder;

public class AlarmSetVSTAR extends AlarmSet {
	
	private String AlarmBaseURL = null;
	private String alarmParaLeft = null;
	
	/**
	 * Index 0 is Sunday; alarmSet passes the index j as the day to getSchedule(j, k).
	 */
	private String[] alarmURLParaArray = 
	{"schedule_sun_", "schedule_mon_", "schedule_tue_", "schedule_wed_", 
			"schedule_thu_", "schedule_fri_", "schedule_sat_"};
	
	public AlarmSetVSTAR(VideoInfo vi, ServerConfig sc) 
	{
		super(vi, sc);
		alarmParaLeft = "&motion_sensitivity=1&iolinkage=0&preset=0&ioout_level=1&mail=0&upload_interval=0&alarm_http_url=http://"
				+ sc.getIp() + ":" + sc.getPort() + sc.getApp()
				+ "/SmsSendServlet";
		AlarmBaseURL = "http://" + vi.getIp() + ":" + vi.getPort()
				+ "/cgi-bin/set_alarm.cgi?loginuse=" + URLEncoder.encode(vi.getUsername())
				+ "&loginpas=" + URLEncoder.encode(vi.getPassword());
		
		alarmParaLeft = alarmParaLeft + "?ddns=" + vi.getDdnsname(); 
	}

	@Override
	public boolean alarmSet(AlarmConfig alarmconfig) {
		
		String url = null;
		
		//撤防、布防
		if(alarmconfig.getStatus() == 1 || alarmconfig.getStatus() == 0)
		{
			url = AlarmBaseURL + "&motion_armed=1&ioin_level=0&input_armed=1&schedule_enable=1";
			
			// Seven days by three slots gives 21 fields, e.g. j=1, k=2 appends "&schedule_mon_2="
			// plus getSchedule(1, 2).
			for (int j = 0; j < 7; j++) {
				for (int k = 0; k < 3; k++) {
					if(alarmconfig.getStatus() == 0)
					{
						//从布防改成撤防,清除布防时间
						url = url + "&" + alarmURLParaArray[j] + k 
								+ "=" + (-1);
					}else{
						url = url + "&" + alarmURLParaArray[j] + k 
								+ "=" + alarmconfig.getSchedule(j, k);
					}
					
				}
			}
			
			url = url + alarmParaLeft;
		}else{
			// Any status other than 0 or 1 turns off motion, input and schedule, and sends no
			// schedule fields.
			url = AlarmBaseURL + "&motion_armed=0&ioin_level=0&input_armed=0&schedule_enable=0" + alarmParaLeft;
		}
		
		String result = Util.httpGet(url, "alarm set");
		
		if(result != null && result.length() > 0)
		{
			// Only a non-empty reply whose first character is 'o' counts as success; a null, empty
			// or other reply returns false.
			if(result.charAt(0) == 'o')
			{
				return true;
			}
		}
		return false;
	}

}
