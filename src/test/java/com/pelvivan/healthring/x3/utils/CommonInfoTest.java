/*
 * Checks how CommonInfo decodes a clock status byte: bit 7 is the on flag, bits 0 to 6 are days,
 * and it can also render them as text.
 */
package com.pelvivan.healthring.x3.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CommonInfoTest {

	@Test
	public void clockFlagIsBit7AndDayIndexIsItsBit() {
		assertTrue(CommonInfo.getClockFlag(0x80));
		assertFalse(CommonInfo.getClockFlag(0x7f));
		assertTrue(CommonInfo.getClockFlag(0x41, 0));
		assertTrue(CommonInfo.getClockFlag(0x41, 6));
		assertFalse(CommonInfo.getClockFlag(0x41, 1));
		assertFalse(CommonInfo.getClockFlag(0x80, 6));
	}

	@Test
	public void clockStringListsTheDaysMondayFirstAndNoneAsEmpty() {
		// 0x1f sets bits 0 to 4 and gives the first five names, while bit 7 alone, as in 0x80,
		// gives an empty string.
		assertEquals("周一 周二 周三 周四 周五", CommonInfo.getClockString(0x1f));
		assertEquals("周一 周日", CommonInfo.getClockString(0xc1));
		assertEquals("", CommonInfo.getClockString(0x80));
	}
}
