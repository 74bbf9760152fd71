/*
 * Checks the SharePreHelper of a new Phone: three toggles start on and flip on each no-argument
 * set call, other getters return fixed defaults, and clock 1 status keeps an on flag in bit 7 with
 * day bits below it.
 */
package com.pelvivan.healthring.x3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvivan.healthring.x3.utils.SharePreHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharePreHelperTest {
	@Test
	public void togglesStartOnAndFlipAndTheSensitivityDefaults() {
		SharePreHelper prefs = new Phone().prefs;
		assertTrue(prefs.getGuardStatus() && prefs.getSMSStatus() && prefs.getCallStatus());
		// Each no-argument call inverts the stored value, so two calls restore it.
		prefs.setGuardStatus();
		assertFalse(prefs.getGuardStatus());
		prefs.setGuardStatus();
		assertTrue(prefs.getGuardStatus());
		assertEquals("", prefs.getBLEDeviceAddress());
		assertEquals(0, prefs.getSensitivity());
		assertEquals(80, prefs.getRssi());
		assertEquals(2, prefs.getDuration());
		assertEquals(5, prefs.getClockDuration());
	}

	@Test
	public void clockStatusKeepsTheFlagAndTheDaysApart() {
		SharePreHelper prefs = new Phone().prefs;
		prefs.setClock1Status(true);
		assertEquals(0x9f, prefs.getClock1Status());
		// The flag stays set from the previous call, and the first and last booleans set bits 0
		// and 6, giving 0x80 | 0x40 | 0x01 = 0xc1.
		prefs.setClock1Status(true, false, false, false, false, false, true);
		assertEquals(0xc1, prefs.getClock1Status());
		assertEquals(0x10, prefs.getClock1Repeat());
		prefs.setClock1Status(false, false, false, false, false, false, false);
		assertEquals(0x80, prefs.getClock1Status());
		assertEquals(0, prefs.getClock1Repeat());
		prefs.setClock1Status(false);
		assertEquals(0, prefs.getClock1Status());
	}
}
