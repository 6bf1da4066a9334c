package com.selvenex.ipcam;

/**
 * A camera's alarm status (-1 off, 0 on without schedule, 1 on with schedule) and its weekly
 * schedule: 7 days, day 0 Sunday, of 24 hourly flags.
 */
public class AlarmConfig {
	private int status;
	private boolean[][] scheduled = new boolean[7][24];

	public AlarmConfig(int status) {
		this.status = status;
	}

	/**
	 * text is the platform's "content": 168 characters '0'/'1', Sunday hour 0 first; a short text
	 * leaves the remaining hours off.
	 */
	public AlarmConfig(int status, String text) {
		this(status);
		// The loop stops at 168 characters even when the text is longer. Null or empty text leaves
		// every hour off, and any character other than '1' reads as off.
		for (int i = 0; text != null && i < text.length() && i < 7 * 24; i++) {
			scheduled[i / 24][i % 24] = text.charAt(i) == '1';
		}
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * day runs 0..6 and hour 0..23; anything outside throws ArrayIndexOutOfBoundsException.
	 */
	public boolean isScheduled(int day, int hour) {
		return scheduled[day][hour];
	}

	public void setScheduled(int day, int hour, boolean flag) {
		scheduled[day][hour] = flag;
	}

	/**
	 * The cameras' schedule word for hours 8*part .. 8*part+7 of a day: one bit a quarter hour,
	 * hour h at bits 4*(h-8*part) .. +3, so all 8 hours give -1.
	 */
	public int getSchedule(int day, int part) {
		int value = 0;
		for (int i = 0; i < 8; i++) {
			if (scheduled[day][part * 8 + i]) {
				// For example, hours 8 and 15 set in part 1 give 0xF000000F. At i = 7 the shift
				// reaches the sign bit, so a fully set part is -1.
				value |= 0xF << (4 * i);
			}
		}
		return value;
	}

	public String getScheduleStr() {
		StringBuilder sb = new StringBuilder(7 * 24);
		for (int i = 0; i < 7; i++) {
			for (int j = 0; j < 24; j++) {
				sb.append(scheduled[i][j] ? '1' : '0');
			}
		}
		return sb.toString();
	}
}
