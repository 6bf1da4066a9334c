/*
 * Lists the video sources the server reports for the phone serial stored in the account, and opens
 * a different screen for a tapped row depending on the integer "type" extra. onCreate reads the
 * type, sets the header icon, builds the server address from CC.config and fetches the rows with
 * Util.getVideoList. A null or empty result shows a toast and closes the screen. Each row is a map
 * whose "title" fills the row text and whose "vi" VideoInfo sets the row colors in getView and is
 * what choose passes on.
 */
package com.selvenex.ipcam.act;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.selvenex.ipcam.R;
import com.selvenex.ipcam.Util;
import com.selvenex.ipcam.VideoInfo;
import com.selvenex.ipcam.act.util.CC;
import com.selvenex.ipcam.act.util.ServiceForAccount;

import java.util.List;
import java.util.Map;

public class VideoListActivity extends Activity {
	private ListView m_ListView = null;
	private List<Map<String, Object>> list = null;
	/**
	 * Selects both the header icon and the tap action: 0 opens the alarm list for the camera, 1
	 * opens live video, and any other value opens AlarmActivity.
	 */
	private int type = 0;
	
	private String serial;
	private String ip_port;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_video_list);
		
		type = getIntent().getIntExtra("type", 0);
		refreshTitle();
		
		// 获取当前的用户序列号
		ServiceForAccount account = new ServiceForAccount(this);
		serial = account.getValueByKey("PhoneSerial");

		// 获取当前的服务器地址
		ip_port = CC.config.getIp() + ":" + CC.config.getPort() + CC.config.getApp();
				
		// Every row must carry a VideoInfo under "vi", because getView and choose cast it and call
		// it without a null check.
		list = Util.getVideoList(ip_port, serial, "");
		// The list view and click listener are only set up when there are rows, so choose can
		// always index into a non-empty list.
		if(list != null && list.size() > 0){
			m_ListView = (ListView) findViewById(R.id.listView_Videos);
			m_ListView.setDividerHeight(0);
			
			m_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View view, int index, long id) {
					choose(index);
				}
			});
			
			SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.video_list_element, new String[] { "title" },new int[] { R.id.video_name_list }){
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View v = super.getView(position, convertView, parent);
					
					Map<String, Object> map = list.get(position);
					VideoInfo vi = (VideoInfo)map.get("vi");
					
					TextView tv = (TextView)v.findViewById(R.id.video_name_list);
					ImageView iv1 = (ImageView)v.findViewById(R.id.video_list_state);
					ImageView iv2 = (ImageView)v.findViewById(R.id.video_list_arrow);
					
					// Status 0 rows are drawn gray, the same status that choose treats as not
					// online in live-video mode; every other status gets white text, a green
					// bullet and a blue arrow.
					if(vi.getStatus() == 0){
						tv.setTextColor(Color.GRAY);
						iv1.setBackgroundResource(R.drawable.bullet_gray);
						iv2.setBackgroundResource(R.drawable.arrow_right_gray);
					}else{
						tv.setTextColor(Color.WHITE);
						iv1.setBackgroundResource(R.drawable.bullet_green);
						iv2.setBackgroundResource(R.drawable.arrow_right_blue);
					}
					
					return v;
				}
			};
			m_ListView.setAdapter(adapter);
		}else{
			Toast.makeText(this, "当前没有可用资源，请稍后重试...", Toast.LENGTH_SHORT).show();
			// Closing right after the toast returns the user to the previous screen instead of
			// leaving an empty list open.
			finish();
		}
	}

	private void refreshTitle() {
		ImageView image = (ImageView)findViewById(R.id.video_list_img);
		
		if(type == 0){
			image.setImageResource(R.drawable.alarm);
		}else if(type == 1){
			image.setImageResource(R.drawable.video_control);
		}else{
			image.setImageResource(R.drawable.video_arrow_right_gray);
		}
	}	

	private void choose(int index) {
		Map<String, Object> map = list.get(index);
		VideoInfo vi = (VideoInfo)map.get("vi");

		// In live-video mode a status 0 camera only shows a toast and nothing is opened; otherwise
		// the whole VideoInfo goes to VideoActivity, which putExtra accepts only for a
		// Serializable or Parcelable type.
		if(type == 1){
			if(vi.getStatus() == 0){
				vi.getId();
				vi.getHomeinfo();
				Toast.makeText(this, "当前摄像头不在线...请稍后退出重试", Toast.LENGTH_SHORT).show();
			}else{
        		Intent intent = new Intent();
        		intent.setClass(this, VideoActivity.class);
        		intent.putExtra("vi", vi);
        		startActivity(intent);
			}
		}else if(type == 0){
			Intent intent = new Intent();
			intent.setClass(this, AlarmListActivity.class);
			intent.putExtra("ddns", vi.getDdnsname());
			intent.putExtra("title", vi.getTitle());
			startActivity(intent);
		}else{
			Intent intent = new Intent();
    		intent.setClass(this, AlarmActivity.class);
    		intent.putExtra("vi", vi);
    		startActivity(intent);
		}
	}
}
