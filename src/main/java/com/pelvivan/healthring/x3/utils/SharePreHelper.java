/*
 * Stores the app's settings and three alarm clocks in one private SharedPreferences file, with a
 * get and set method for each key. Each getter passes its own default, so a key that was never
 * written reads as that default. A lazily built singleton opens the file. The SharedPreferences
 * handle is static and is assigned only in the constructor, so getInstance must run before any
 * other method. Each clock's status int packs day bits 0x01 (Monday) to 0x40 (Sunday) plus an
 * enable bit 0x80. Its repeat value is rewritten whenever the days are.
 */
package com.pelvivan.healthring.x3.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePreHelper {
	
	public static final String SHAREPREFERENCES_FILE_NAME = "HEALTHRING_X3_SHAREPREFERENCES";
	public static final String SHAREPREFERENCES_SETTING_DEVICE_ADDRESS = "com.pelvivan.healthring.x3.sp_setting_device_address";
	public static final String SHAREPREFERENCES_SETTING_GUARD_STATUS = "com.pelvivan.healthring.x3.sp_setting_guard_status";
	public static final String SHAREPREFERENCES_SETTING_SMS_STATUS = "com.pelvivan.healthring.x3.sp_setting_sms_status";
	public static final String SHAREPREFERENCES_SETTING_CALL_STATUS = "com.pelvivan.healthring.x3.sp_setting_call_status";
	public static final String SHAREPREFERENCES_SETTING_SENSITIVITY = "com.pelvivan.healthring.x3.sp_setting_sensitivity";
	public static final String SHAREPREFERENCES_SETTING_RSSI = "com.pelvivan.healthring.x3.sp_setting_rssi";
	public static final String SHAREPREFERENCES_SETTING_DURATION = "com.pelvivan.healthring.x3.sp_setting_duration";
	
	public static final String SHAREPREFERENCES_CLOCK_1_STATUS = "com.pelvivan.healthring.x3.sp_clock1_status";
	public static final String SHAREPREFERENCES_CLOCK_1_REPEAT = "com.pelvivan.healthring.x3.sp_clock1_repeat";
	public static final String SHAREPREFERENCES_CLOCK_1_HOUR = "com.pelvivan.healthring.x3.sp_clock1_hour";
	public static final String SHAREPREFERENCES_CLOCK_1_MINUTE = "com.pelvivan.healthring.x3.sp_clock1_minute";
	
	public static final String SHAREPREFERENCES_CLOCK_2_STATUS = "com.pelvivan.healthring.x3.sp_clock2_status";
	public static final String SHAREPREFERENCES_CLOCK_2_REPEAT = "com.pelvivan.healthring.x3.sp_clock2_repeat";
	public static final String SHAREPREFERENCES_CLOCK_2_HOUR = "com.pelvivan.healthring.x3.sp_clock2_hour";
	public static final String SHAREPREFERENCES_CLOCK_2_MINUTE = "com.pelvivan.healthring.x3.sp_clock2_minute";
	
	public static final String SHAREPREFERENCES_CLOCK_3_STATUS = "com.pelvivan.healthring.x3.sp_clock3_status";
	public static final String SHAREPREFERENCES_CLOCK_3_REPEAT = "com.pelvivan.healthring.x3.sp_clock3_repeat";
	public static final String SHAREPREFERENCES_CLOCK_3_HOUR = "com.pelvivan.healthring.x3.sp_clock3_hour";
	public static final String SHAREPREFERENCES_CLOCK_3_MINUTE = "com.pelvivan.healthring.x3.sp_clock3_minute";
	
	public static final String SHAREPREFERENCES_CLOCK_DURATION = "com.pelvivan.healthring.x3.sp_clock_duration";
	
	/**
	 * Created on the first getInstance call and never replaced afterwards.
	 */
	private static SharePreHelper sharedPrefHelper = null;
	private static SharedPreferences sharedPreferences;
	
	/**
	 * Synchronized so that two first calls racing cannot build two instances. After the first call
	 * the context argument is ignored.
	 */
	public static synchronized SharePreHelper getInstance(Context context){
		if(sharedPrefHelper == null){
			sharedPrefHelper = new SharePreHelper(context);
		}
		return sharedPrefHelper;
	}
	
	/**
	 * The context is used only to open the file and is not kept as a field.
	 */
	private SharePreHelper(Context mContext){
		sharedPreferences = mContext.getSharedPreferences(SHAREPREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
	}
	
	public void setBLEDeviceAddress(String address){
		// commit writes to storage before returning, on the caller's thread. Every setter in this
		// class does the same.
		sharedPreferences.edit().putString(SHAREPREFERENCES_SETTING_DEVICE_ADDRESS, address).commit();
	}
	
	public String getBLEDeviceAddress(){
		return sharedPreferences.getString(SHAREPREFERENCES_SETTING_DEVICE_ADDRESS, "");
	}
	
	/**
	 * Takes no argument: it flips the stored flag. On a fresh file it reads the default true and
	 * stores false. setSMSStatus and setCallStatus work the same way.
	 */
	public void setGuardStatus(){
		boolean status = sharedPreferences.getBoolean(SHAREPREFERENCES_SETTING_GUARD_STATUS, true);
		sharedPreferences.edit().putBoolean(SHAREPREFERENCES_SETTING_GUARD_STATUS, !status).commit();
	}
	
	public boolean getGuardStatus(){
		return sharedPreferences.getBoolean(SHAREPREFERENCES_SETTING_GUARD_STATUS, true);
	}
	
	public void setSMSStatus(){
		boolean status = sharedPreferences.getBoolean(SHAREPREFERENCES_SETTING_SMS_STATUS, true);
		sharedPreferences.edit().putBoolean(SHAREPREFERENCES_SETTING_SMS_STATUS, !status).commit();
	}
	
	public boolean getSMSStatus(){
		return sharedPreferences.getBoolean(SHAREPREFERENCES_SETTING_SMS_STATUS, true);
	}
	
	public void setCallStatus(){
		boolean status = sharedPreferences.getBoolean(SHAREPREFERENCES_SETTING_CALL_STATUS, true);
		sharedPreferences.edit().putBoolean(SHAREPREFERENCES_SETTING_CALL_STATUS, !status).commit();
	}
	
	public boolean getCallStatus(){
		return sharedPreferences.getBoolean(SHAREPREFERENCES_SETTING_CALL_STATUS, true);
	}
	
	public void setSensitivity(int sensitivity){
		sharedPreferences.edit().putInt(SHAREPREFERENCES_SETTING_SENSITIVITY, sensitivity).commit();
	}
	
	public int getSensitivity(){
		// Sensitivity reads 0 until something is stored.
		return sharedPreferences.getInt(SHAREPREFERENCES_SETTING_SENSITIVITY, 0);
	}
	
	public void setRssi(int rssi){
		sharedPreferences.edit().putInt(SHAREPREFERENCES_SETTING_RSSI, rssi).commit();
	}
	
	public int getRssi(){
		// RSSI reads 80 until something is stored.
		return sharedPreferences.getInt(SHAREPREFERENCES_SETTING_RSSI, 80);
	}
	
	public void setDuration(int duration){
		sharedPreferences.edit().putInt(SHAREPREFERENCES_SETTING_DURATION, duration).commit();
	}
	
	public int getDuration(){
		// Duration reads 2 until something is stored.
		return sharedPreferences.getInt(SHAREPREFERENCES_SETTING_DURATION, 2);
	}
	
	/**
	 * Changes only the enable bit and keeps the day bits. For example, the default 0x1f with true
	 * becomes 0x9f, and false turns it back into 0x1f.
	 */
	public void setClock1Status(boolean flag){
		// The default 0x1f has the Monday to Friday bits set and the enable bit clear. It must
		// match the default in getClock1Status so that both read the same value for an unset key.
		int status = sharedPreferences.getInt(SHAREPREFERENCES_CLOCK_1_STATUS, 0x1f);
		if(flag){
			status |= 0x80;
		} else{
			status &= 0x7f;
		}
		sharedPreferences.edit().putInt(SHAREPREFERENCES_CLOCK_1_STATUS, status).commit();
	}
	
	/**
	 * Rewrites all seven day bits from the arguments and keeps the enable bit. For example, stored
	 * 0x9f with only sat and sun true: clearing Monday to Friday leaves 0x80, then setting 0x20
	 * and 0x40 gives 0xe0.
	 */
	public void setClock1Status(boolean mon, boolean tue, boolean wed, boolean thu, boolean fri, boolean sat, boolean sun){
		int status = sharedPreferences.getInt(SHAREPREFERENCES_CLOCK_1_STATUS, 0x1f);
		if(mon) {
			status |= 0x01;
		} else {
			// The clearing masks are 8-bit, so they also drop any bit above 0x80. Values written
			// here always stay within 0 to 0xff.
			status &= 0xfe;
		}
		if(tue) {
			status |= 0x02;
		} else {
			status &= 0xfd;
		}
		if(wed) {
			status |= 0x04;
		} else {
			status &= 0xfb;
		}
		if(thu) {
			status |= 0x08;
		} else {
			status &= 0xf7;
		}
		if(fri) {
			status |= 0x10;
		} else {
			status &= 0xef;
		}
		if(sat) {
			status |= 0x20;
		} else {
			status &= 0xdf;
		}
		if(sun) {
			status |= 0x40;
		} else {
			status &= 0xbf;
		}
		sharedPreferences.edit().putInt(SHAREPREFERENCES_CLOCK_1_STATUS, status).commit();
		// Repeat becomes 0x10 if any day is selected and 0 if none is. It is saved in a second
		// commit, after the status.
		if(mon | tue | wed | thu | fri | sat | sun){
			sharedPreferences.edit().putInt(SHAREPREFERENCES_CLOCK_1_REPEAT, 0x10).commit();
		} else {
			sharedPreferences.edit().putInt(SHAREPREFERENCES_CLOCK_1_REPEAT, 0).commit();
		}
	}
	
	/**
	 * Hour and minute are stored as given, with no range check.
	 */
	public void setClock1Hour(int hour){
		sharedPreferences.edit().putInt(SHAREPREFERENCES_CLOCK_1_HOUR, hour).commit();
	}
	
	public void setClock1Minute(int minute){
		sharedPreferences.edit().putInt(SHAREPREFERENCES_CLOCK_1_MINUTE, minute).commit();
	}
	
	/**
	 * On a fresh file, clock 1 reads as 06:50 on weekdays, disabled, with repeat 0x10, which
	 * matches its non-empty default day set.
	 */
	public int getClock1Status(){
		return sharedPreferences.getInt(SHAREPREFERENCES_CLOCK_1_STATUS, 0x1f);
	}
	
	public int getClock1Repeat(){
		return sharedPreferences.getInt(SHAREPREFERENCES_CLOCK_1_REPEAT, 0x10);
	}
	
	public int getClock1Hour(){
		return sharedPreferences.getInt(SHAREPREFERENCES_CLOCK_1_HOUR, 6);
	}
	
	public int getClock1Minute(){
		return sharedPreferences.getInt(SHAREPREFERENCES_CLOCK_1_MINUTE, 50);
	}
	
	public void setClock2Status(boolean flag){
		// Clock 2 defaults to 0x60, the Saturday and Sunday bits, with the enable bit clear. This
		// default appears here, in the other status setter and in getClock2Status, and all three
		// must agree.
		int status = sharedPreferences.getInt(SHAREPREFERENCES_CLOCK_2_STATUS, 0x60);
		if(flag){
			status |= 0x80;
		} else{
			status &= 0x7f;
		}
		sharedPreferences.edit().putInt(SHAREPREFERENCES_CLOCK_2_STATUS, status).commit();
	}
	
	public void setClock2Status(boolean mon, boolean tue, boolean wed, boolean thu, boolean fri, boolean sat, boolean sun){
		int status = sharedPreferences.getInt(SHAREPREFERENCES_CLOCK_2_STATUS, 0x60);
		if(mon) {
			status |= 0x01;
		} else {
			status &= 0xfe;
		}
		if(tue) {
			status |= 0x02;
		} else {
			status &= 0xfd;
		}
		if(wed) {
			status |= 0x04;
		} else {
			status &= 0xfb;
		}
		if(thu) {
			status |= 0x08;
		} else {
			status &= 0xf7;
		}
		if(fri) {
			status |= 0x10;
		} else {
			status &= 0xef;
		}
		if(sat) {
			status |= 0x20;
		} else {
			status &= 0xdf;
		}
		if(sun) {
			status |= 0x40;
		} else {
			status &= 0xbf;
		}
		sharedPreferences.edit().putInt(SHAREPREFERENCES_CLOCK_2_STATUS, status).commit();
		if(mon | tue | wed | thu | fri | sat | sun){
			sharedPreferences.edit().putInt(SHAREPREFERENCES_CLOCK_2_REPEAT, 0x10).commit();
		} else {
			sharedPreferences.edit().putInt(SHAREPREFERENCES_CLOCK_2_REPEAT, 0).commit();
		}
	}
	
	public void setClock2Hour(int hour){
		sharedPreferences.edit().putInt(SHAREPREFERENCES_CLOCK_2_HOUR, hour).commit();
	}
	
	public void setClock2Minute(int minute){
		sharedPreferences.edit().putInt(SHAREPREFERENCES_CLOCK_2_MINUTE, minute).commit();
	}
	
	public int getClock2Status(){
		return sharedPreferences.getInt(SHAREPREFERENCES_CLOCK_2_STATUS, 0x60);
	}
	
	public int getClock2Repeat(){
		// Clock 2 reads as 09:00 with repeat 0x10 until set.
		return sharedPreferences.getInt(SHAREPREFERENCES_CLOCK_2_REPEAT, 0x10);
	}
	
	public int getClock2Hour(){
		return sharedPreferences.getInt(SHAREPREFERENCES_CLOCK_2_HOUR, 9);
	}
	
	public int getClock2Minute(){
		return sharedPreferences.getInt(SHAREPREFERENCES_CLOCK_2_MINUTE, 0);
	}
	
	public void setClock3Status(boolean flag){
		// Clock 3 defaults to 0x00: no days and disabled. Its repeat default is also 0, matching
		// the empty day set.
		int status = sharedPreferences.getInt(SHAREPREFERENCES_CLOCK_3_STATUS, 0x00);
		if(flag){
			status |= 0x80;
		} else{
			status &= 0x7f;
		}
		sharedPreferences.edit().putInt(SHAREPREFERENCES_CLOCK_3_STATUS, status).commit();
	}
	
	public void setClock3Status(boolean mon, boolean tue, boolean wed, boolean thu, boolean fri, boolean sat, boolean sun){
		int status = sharedPreferences.getInt(SHAREPREFERENCES_CLOCK_3_STATUS, 0x00);
		if(mon) {
			status |= 0x01;
		} else {
			status &= 0xfe;
		}
		if(tue) {
			status |= 0x02;
		} else {
			status &= 0xfd;
		}
		if(wed) {
			status |= 0x04;
		} else {
			status &= 0xfb;
		}
		if(thu) {
			status |= 0x08;
		} else {
			status &= 0xf7;
		}
		if(fri) {
			status |= 0x10;
		} else {
			status &= 0xef;
		}
		if(sat) {
			status |= 0x20;
		} else {
			status &= 0xdf;
		}
		if(sun) {
			status |= 0x40;
		} else {
			status &= 0xbf;
		}
		sharedPreferences.edit().putInt(SHAREPREFERENCES_CLOCK_3_STATUS, status).commit();
		if(mon | tue | wed | thu | fri | sat | sun){
			sharedPreferences.edit().putInt(SHAREPREFERENCES_CLOCK_3_REPEAT, 0x10).commit();
		} else {
			sharedPreferences.edit().putInt(SHAREPREFERENCES_CLOCK_3_REPEAT, 0).commit();
		}
	}
	
	public void setClock3Hour(int hour){
		sharedPreferences.edit().putInt(SHAREPREFERENCES_CLOCK_3_HOUR, hour).commit();
	}
	
	public void setClock3Minute(int minute){
		sharedPreferences.edit().putInt(SHAREPREFERENCES_CLOCK_3_MINUTE, minute).commit();
	}
	
	public int getClock3Status(){
		return sharedPreferences.getInt(SHAREPREFERENCES_CLOCK_3_STATUS, 0x00);
	}
	
	public int getClock3Repeat(){
		return sharedPreferences.getInt(SHAREPREFERENCES_CLOCK_3_REPEAT, 0x00);
	}
	
	public int getClock3Hour(){
		// Clock 3 reads as 08:30 until set.
		return sharedPreferences.getInt(SHAREPREFERENCES_CLOCK_3_HOUR, 8);
	}
	
	public int getClock3Minute(){
		return sharedPreferences.getInt(SHAREPREFERENCES_CLOCK_3_MINUTE, 30);
	}
	
	/**
	 * This is one duration shared by all three clocks; it reads 5 until something is stored.
	 */
	public void setClockDuration(int duration){
		
		sharedPreferences.edit().putInt(SHAREPREFERENCES_CLOCK_DURATION, duration).commit();
	}
	
	public int getClockDuration(){
		
		return sharedPreferences.getInt(SHAREPREFERENCES_CLOCK_DURATION, 5);
	}
}
