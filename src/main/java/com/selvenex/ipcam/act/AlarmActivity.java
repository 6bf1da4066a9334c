/*
 * Edits a camera's alarm settings: an on/off state, a scheduled mode, and an hours-by-weekday
 * schedule shown as seven rows. onCreate loads the AlarmConfig with Util.getAlarmConfig, builds
 * the weekday list and paints the buttons from the config's status. The buttons and the hour
 * dialog only change the in-memory config. Tapping a row opens a dialog of 24 hour cells; taps are
 * tracked in editedHours and written into config for that day only when OK is pressed. The right
 * title button sends the config first to the device through AlarmSet and then, on success, to the
 * server.
 */
package com.selvenex.ipcam.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.selvenex.ipcam.AlarmConfig;
import com.selvenex.ipcam.AlarmSet;
import com.selvenex.ipcam.R;
import com.selvenex.ipcam.Util;
import com.selvenex.ipcam.VideoInfo;
import com.selvenex.ipcam.act.util.CC;
import com.selvenex.ipcam.act.util.ServiceForAccount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlarmActivity extends Activity {
	private Button openButton = null;
	private Button scheduleButton = null;

	private String serial, ip_port;
	private AlarmConfig config = null;
	private List<Map<String, Object>> list = null;
	private SimpleAdapter adapter = null;
	/**
	 * Index 0 is Sunday; the day index passed to config.isScheduled and the list row position use
	 * this same order, so row 0 holds Sunday's schedule.
	 */
	private int[] weekResArray = { R.string.Sunday, R.string.Monday,
			R.string.Tuesday, R.string.Wednesday, R.string.Thursday,
			R.string.Friday, R.string.Saturday };

	private ListView listView = null;
	private View textBoxView = null;
	/**
	 * Day row whose dialog is open; set in changeSchedule and read by updateSchedule when OK is
	 * pressed.
	 */
	private int curIndex = 0;
	private TextView dlgTitleView = null;
	/**
	 * One view per hour cell, indexed 0 to 23, filled once by initTextBoxView.
	 */
	private View[] dlgViewArray = new View[24];

	/**
	 * Per-hour state of the day being edited: openedHours is the value when the dialog opened,
	 * editedHours the value after taps; only hours where they differ are written back.
	 */
	private boolean[] openedHours = new boolean[24];
	private boolean[] editedHours = new boolean[24];
	private String domain;
	private AlarmSet alarmSet = null;
	private VideoInfo vi;

	private void myfinish() {
		this.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_alarm);

		vi = (VideoInfo) getIntent().getSerializableExtra("vi");
		domain = vi.getDdnsname();
		// A null AlarmSet makes the activity show a toast and finish before any view, listener or
		// config is set up.
		alarmSet = AlarmSet.getAlarmSet(vi, CC.config);
		if (alarmSet != null) {
			initUI(vi.getTitle());
			ServiceForAccount account = new ServiceForAccount(this);
			serial = account.getValueByKey("PhoneSerial");
			ip_port = new StringBuilder().append(CC.config.getIp()).append(":")
					.append(CC.config.getPort()).append(CC.config.getApp())
					.toString();

			// config must be loaded here, before initList and refreshStatus, because both read it.
			config = Util.getAlarmConfig(ip_port, serial, domain);
			initList();
			refreshStatus();
		} else {
			Toast.makeText(this, "该设备不支持告警设置", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	private void initUI(String title) {
		((TextView) findViewById(R.id.tv_title)).setText(title);
		findViewById(R.id.tv_rightButton).setOnClickListener(listener);
		findViewById(R.id.tv_leftButton).setOnClickListener(listener);
		openButton = (Button) findViewById(R.id.btn_open);
		scheduleButton = (Button) findViewById(R.id.btn_schedule);
		openButton.setOnClickListener(listener);
		scheduleButton.setOnClickListener(listener);
	}

	private void initList() {
		list = new ArrayList<Map<String, Object>>(7);

		for (int i = 0; i < 7; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("day", getResources().getString(weekResArray[i]));
			// Counts day i's scheduled hours to pick the row text: one text for none, one for all
			// 24, otherwise a text holding the count.
			int count = 0;
			for (int j = 0; j < 24; j++) {
				if (config.isScheduled(i, j)) {
					count++;
				}
			}
			if (count == 0) {
				map.put("title", "暂未选择任何时间段");
			} else if (count == 24) {
				map.put("title", "已选择全天时段");
			} else {
				map.put("title", "已选择" + count + "小时的时间段");
			}
			list.add(map);
		}

		listView = (ListView) findViewById(R.id.lv_alarm_sc);
		listView.setDividerHeight(0);
		// SimpleAdapter keeps this list, so updateSchedule edits a row's map in place and calls
		// notifyDataSetChanged instead of rebuilding the adapter.
		adapter = new SimpleAdapter(this, list, R.layout.item_alarm_sc,
				new String[] { "day", "title" }, new int[] { R.id.item_tv_day,
						R.id.tv_title });
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int index, long id) {
				changeSchedule(index);
			}
		});
	}

	private void refreshStatus() {
		Log.d("status", "s=" + config.getStatus());
		// -1 shows both buttons off, 0 only the open button on, 1 both on; the weekday list is
		// visible only at 1. Any other value leaves the views as they were.
		switch (config.getStatus()) {
		case -1:
			openButton.setBackgroundResource(R.drawable.btn_off);
			scheduleButton.setBackgroundResource(R.drawable.btn_off);
			listView.setVisibility(View.INVISIBLE);
			break;
		case 0:
			openButton.setBackgroundResource(R.drawable.btn_on);
			scheduleButton.setBackgroundResource(R.drawable.btn_off);
			listView.setVisibility(View.INVISIBLE);
			break;
		case 1:
			openButton.setBackgroundResource(R.drawable.btn_on);
			scheduleButton.setBackgroundResource(R.drawable.btn_on);
			listView.setVisibility(View.VISIBLE);
			break;
		}
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_open:
				openClick();
				break;
			case R.id.btn_schedule:
				scheduleClick();
				break;

			case R.id.tv_leftButton:
				myfinish();
				break;
			case R.id.tv_rightButton:
				set();
				break;
			}
		}
	};

	private void openClick() {
		// From -1 goes to 0; from 0 or 1 goes to -1, which also leaves scheduled mode.
		if (config.getStatus() == -1) {
			// 打开
			config.setStatus(0);
		} else {
			// 关闭
			config.setStatus(-1);
		}
		refreshStatus();
	}

	private void scheduleClick() {
		// Toggles between 1 and 0; from -1 it goes straight to 1, which also lights the open
		// button.
		if (config.getStatus() == 1) {
			config.setStatus(0);
		} else {
			config.setStatus(1);
		}
		refreshStatus();
	}

	private void changeSchedule(int index) {
		curIndex = index;
		// The dialog from showDialog(0) is created once and cached by the activity with this one
		// view, so the view is inflated only once and initDlgData repaints it for each day.
		if (textBoxView == null) {
			initTextBoxView();
		}

		initDlgData(index);
		showDialog(0);
	}

	private void initDlgData(int index) {
		dlgTitleView.setText(weekResArray[index]);
		// Loads the day into both arrays and repaints every cell, which drops any taps left over
		// from a cancelled dialog.
		for (int i = 0; i < 24; i++) {
			if (config.isScheduled(index, i)) {
				dlgViewArray[i].setBackgroundColor(getResources().getColor(R.color.time_selected));
				openedHours[i] = editedHours[i] = true;
			} else {
				dlgViewArray[i].setBackgroundColor(Color.TRANSPARENT);
				openedHours[i] = editedHours[i] = false;
			}
		}
	}

	private void initTextBoxView() {

		LayoutInflater factory = LayoutInflater.from(this);
		textBoxView = factory.inflate(R.layout.dialog_time_table, null);
		dlgTitleView = (TextView) textBoxView.findViewById(R.id.tv_title);
		dlgViewArray[0] = textBoxView.findViewById(R.id.v_t0);
		dlgViewArray[1] = textBoxView.findViewById(R.id.v_t1);
		dlgViewArray[2] = textBoxView.findViewById(R.id.v_t2);
		dlgViewArray[3] = textBoxView.findViewById(R.id.v_t3);
		dlgViewArray[4] = textBoxView.findViewById(R.id.v_t4);
		dlgViewArray[5] = textBoxView.findViewById(R.id.v_t5);
		dlgViewArray[6] = textBoxView.findViewById(R.id.v_t6);
		dlgViewArray[7] = textBoxView.findViewById(R.id.v_t7);
		dlgViewArray[8] = textBoxView.findViewById(R.id.v_t8);
		dlgViewArray[9] = textBoxView.findViewById(R.id.v_t9);
		dlgViewArray[10] = textBoxView.findViewById(R.id.v_t10);
		dlgViewArray[11] = textBoxView.findViewById(R.id.v_t11);
		dlgViewArray[12] = textBoxView.findViewById(R.id.v_t12);
		dlgViewArray[13] = textBoxView.findViewById(R.id.v_t13);
		dlgViewArray[14] = textBoxView.findViewById(R.id.v_t14);
		dlgViewArray[15] = textBoxView.findViewById(R.id.v_t15);
		dlgViewArray[16] = textBoxView.findViewById(R.id.v_t16);
		dlgViewArray[17] = textBoxView.findViewById(R.id.v_t17);
		dlgViewArray[18] = textBoxView.findViewById(R.id.v_t18);
		dlgViewArray[19] = textBoxView.findViewById(R.id.v_t19);
		dlgViewArray[20] = textBoxView.findViewById(R.id.v_t20);
		dlgViewArray[21] = textBoxView.findViewById(R.id.v_t21);
		dlgViewArray[22] = textBoxView.findViewById(R.id.v_t22);
		dlgViewArray[23] = textBoxView.findViewById(R.id.v_t23);
		// The tag carries the hour index so the shared scheduleTimeClick listener knows which hour
		// was tapped.
		for (int i = 0; i < 24; i++) {
			dlgViewArray[i].setTag(i);
			dlgViewArray[i].setOnClickListener(scheduleTimeClick);
		}
	}

	private View.OnClickListener scheduleTimeClick = new View.OnClickListener() {
		public void onClick(View v) {
			int i = (Integer) v.getTag();
			// Only editedHours changes here; config is touched later in updateSchedule, and only
			// after OK.
			editedHours[i] = !editedHours[i];
			if (editedHours[i]) {
				v.setBackgroundColor(getResources().getColor(R.color.time_selected));
			} else {
				v.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	};

	private void set() {
		
		// The device is written first; the server call runs only if that returns true, and each
		// failure shows its own toast. Status and schedule edits leave this activity only through
		// this method.
		if (this.alarmSet.alarmSet(config)) {
			// 设置
			if(Util.setAlarmConfig(this.ip_port, this.serial, domain, config))
			{
			
			
				Toast.makeText(this, "设置成功...", Toast.LENGTH_SHORT).show();
			}
			else
			{
				
				Toast.makeText(this, "连接服务器出错，请重试...", Toast.LENGTH_SHORT).show();
			}	
			
		} else {
			Toast.makeText(this, "连接设备出错，请重试...", Toast.LENGTH_SHORT).show();
		}

	}

	private void updateSchedule() {
		boolean changed = false;
		// Example: the day had hours 8 and 9; the user taps 9 off and 10 on. Only hours 9 and 10
		// differ, so only they are written, and the recount gives 2.
		for (int i = 0; i < 24; i++) {
			if (openedHours[i] != editedHours[i]) {
				config.setScheduled(curIndex, i, editedHours[i]);
				changed = true;
			}
		}

		// If nothing changed, or taps cancelled each other out, the recount and redraw are
		// skipped.
		if (changed) {
			int count = 0;
			for (int j = 0; j < 24; j++) {
				if (config.isScheduled(curIndex, j)) {
					count++;
				}
			}
			Map<String, Object> map = list.get(curIndex);
			if (count == 0) {
				map.put("title", "暂未选择任何时间段");
			} else if (count == 24) {
				map.put("title", "已选择全天时段");
			} else {
				map.put("title", "已选择" + count + "小时的时间段");
			}

			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Cancel does nothing, so tapped hours stay only in editedHours until initDlgData resets them
	 * the next time the dialog opens.
	 */
	protected Dialog onCreateDialog(int id) {
		// Built once for id 0; OK applies the edits to curIndex's day through updateSchedule.
		return new AlertDialog.Builder(this)

				.setTitle("设置布防时间段").setView(textBoxView)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								updateSchedule();
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).create();
	}
}
