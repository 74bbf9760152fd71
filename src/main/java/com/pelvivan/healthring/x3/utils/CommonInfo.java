package com.pelvivan.healthring.x3.utils;

/**
 * Log helper and the reading of the stored alarm status: bit 7 (0x80) is the on/off flag, bits 0
 * to 6 are the repeat days Monday to Sunday, as SharePreHelper.setClockNStatus writes them.
 */
public class CommonInfo {

	/**
	 * Position i names bit i of the status, so this order must follow the bit order of the stored
	 * days.
	 */
	private static final String[] CLOCK_DAYS = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};

	public static void ALog(String TAG, String MSG) {
		ConfigInfo.ALog(TAG, MSG);
	}

	public static boolean getClockFlag(int status) {
		return (status & 0x80) != 0;
	}

	/**
	 * index 0 is Monday up to 6 for Sunday.
	 */
	public static boolean getClockFlag(int status, int index) {
		// Index 7 would read the on/off flag, not a day.
		return (status & (1 << index)) != 0;
	}

	/**
	 * The set days, Monday first and space separated; "" when no day is set.
	 */
	public static String getClockString(int status) {
		StringBuilder days = new StringBuilder();
		for (int i = 0; i < CLOCK_DAYS.length; i++) {
			if (getClockFlag(status, i)) {
				// The space goes only between names, so there is never a leading or trailing
				// space. Status 0x60 (bits 5 and 6) gives the last two names.
				if (days.length() > 0) {
					days.append(" ");
				}
				days.append(CLOCK_DAYS[i]);
			}
		}
		return days.toString();
	}
}
