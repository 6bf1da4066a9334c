/*
 * Checks how AlarmConfig packs hourly flags into quarter-hour schedule words, and turns its
 * 168-character text into flags and back.
 */
package com.selvenex.ipcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AlarmConfigTest {

	@Test
	public void scheduleWordHasFourBitsAnHourOfItsPart() {
		AlarmConfig c = new AlarmConfig(1);
		assertEquals(0, c.getSchedule(0, 0));
		c.setScheduled(2, 8, true);
		c.setScheduled(2, 15, true);
		// Part 1 is hours 8 to 15. Hour 8 sets bits 0 to 3 (0xF) and hour 15 sets bits 28 to 31
		// (0xF0000000).
		assertEquals(0xF000000F, c.getSchedule(2, 1));
		assertEquals(0, c.getSchedule(2, 0));
		assertEquals(0, c.getSchedule(1, 1));
		for (int h = 16; h < 24; h++) {
			c.setScheduled(6, h, true);
		}
		// With all eight hours of part 2 set, all 32 bits are set, which is the int -1.
		assertEquals(-1, c.getSchedule(6, 2));
	}

	@Test
	public void scheduleTextGoesBothWays() {
		AlarmConfig c = new AlarmConfig(0);
		c.setScheduled(0, 0, true);
		c.setScheduled(6, 23, true);
		String text = c.getScheduleStr();
		assertEquals(168, text.length());
		assertEquals("1" + "0".repeat(166) + "1", text);
		AlarmConfig back = new AlarmConfig(1, text);
		assertEquals(1, back.getStatus());
		assertEquals(text, back.getScheduleStr());
	}

	@Test
	public void shortOrEmptyTextLeavesTheRestOff() {
		// Characters 8 and 9 are Sunday hours 8 and 9; the other 158 hours stay off.
		AlarmConfig c = new AlarmConfig(1, "0000000011");
		assertTrue(c.isScheduled(0, 8));
		assertTrue(c.isScheduled(0, 9));
		assertFalse(c.isScheduled(0, 10));
		assertEquals("0".repeat(168), new AlarmConfig(-1, "").getScheduleStr());
	}
}
