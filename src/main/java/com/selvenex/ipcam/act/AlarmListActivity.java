/*
 * Shows alarm records for the device named by the "ddns" extra, seven per page. refresh empties
 * the list and lets Util.getAlarmList fill it for curPage and return the total record count. It
 * then redraws the list and the page label. The buttons move curPage, reload, or clear the records
 * and go back to page 1.
 */
package com.selvenex.ipcam.act;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.selvenex.ipcam.R;
import com.selvenex.ipcam.Util;
import com.selvenex.ipcam.act.util.CC;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AlarmListActivity extends Activity {
	private ListView m_ListView = null;
	/**
	 * Bound to the adapter; refresh empties and refills this same list so the adapter sees the new
	 * rows.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private String ddns = null;

	private int total = 0;
	private static int pageSize = 7;
	private SimpleAdapter adapter = null;
	private int pageCount = 1;
	private int curPage = 1;
	private String ip_port;
	private TextView pageText = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_alarm_list);

		ddns = getIntent().getStringExtra("ddns");
		((TextView) findViewById(R.id.tv_title)).setText("报警记录-"
				+ getIntent().getStringExtra("title"));

		ip_port = new StringBuilder().append(CC.config.getIp()).append(":")
				.append(CC.config.getPort()).append(CC.config.getApp())
				.toString();

		m_ListView = (ListView) this.findViewById(R.id.lv_alarm_sc);
		m_ListView.setDividerHeight(0);
		adapter = new SimpleAdapter(this, list, R.layout.item_alarm,
				new String[] { "show" }, new int[] { R.id.tv_title });
		m_ListView.setAdapter(adapter);

		pageText = (TextView) findViewById(R.id.tv_page);
		findViewById(R.id.tv_left).setOnClickListener(listener);
		findViewById(R.id.tv_right).setOnClickListener(listener);
		findViewById(R.id.tv_refresh).setOnClickListener(listener);
		findViewById(R.id.tv_clear).setOnClickListener(listener);

		this.refresh();
	}

	private void updatePageShow() {
		// Rounds up with at least one page: total 15 gives 14/7+1 = 3; total 7 gives 1; total 0
		// gives (-1)/7, which Java truncates to 0, so 1.
		pageCount = (total - 1) / pageSize + 1;
		pageText.setText(curPage + "/" + pageCount);
	}

	private void refresh() {
		list.clear();
		// total comes from this call, and pageCount is recomputed only after it.
		total = Util.getAlarmList(ip_port, ddns, list, curPage, pageSize);
		adapter.notifyDataSetChanged();
		updatePageShow();
	}

	private void previous() {
		// At page 1 the page stays the same but is still reloaded.
		if (curPage > 1) {
			--curPage;
		}
		refresh();
	}

	private void next() {
		// pageCount is from the last refresh; on the last page nothing is reloaded.
		if (curPage < pageCount) {
			++curPage;
			refresh();
		}
	}

	private void clear() {
		if (Util.clearAlarmList(ip_port, ddns)) {
			Toast.makeText(this, "清除记录成功...", Toast.LENGTH_SHORT).show();
			// Returns to page 1 after clearing, since the old page may no longer exist.
			curPage = 1;
			refresh();
		} else {
			Toast.makeText(this, "清除记录失败，请稍后重试...", Toast.LENGTH_SHORT).show();
		}
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_left:
				previous();
				break;
			case R.id.tv_right:
				next();
				break;
			case R.id.tv_clear:
				clear();
				break;
			case R.id.tv_refresh:
				myrefresh();
				break;

			}
		}
	};
	private void myrefresh()
	{
		refresh();
		// The toast shows after any reload, whether or not rows came back.
		Toast.makeText(this, "刷新记录成功...", Toast.LENGTH_SHORT).show();
	}
}
