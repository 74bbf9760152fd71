/*
 * Holds app-wide constants: timings in milliseconds, a file path fragment, and the Bluetooth LE
 * service, characteristic and descriptor UUIDs. It also has a logging helper that writes at info
 * level while DEBUG is true.
 */
package com.pelvivan.healthring.x3.utils;

import android.util.Log;

import java.util.UUID;

public class ConfigInfo {
	private static boolean DEBUG = true;

	/**
	 * DEBUG is private and nothing in this class assigns it, so every call here is logged.
	 */
	public static void ALog(String TAG, String MSG) {
		if (DEBUG) {
			Log.i(TAG, MSG);
		}
	}

	public static final int TIME_WELCOME_WAIT = 1500;										//欢迎界面不动等待时间
	public static final int TIME_ANIMATION = 1000;												//View的动画过渡时间
	public static final int TIME_READ_RSSI = 500;												//读取RSSI的时间间隔
	public static final int TIME_SCAN_BLE = 20000;												//扫描设备的时间
	/**
	 * 1000*60*60 is 3,600,000 ms, one hour, which fits easily in an int.
	 */
	public static final int TIME_READ_POWER = 1000*60*60;											//读取手环电量的时间间隔

	public static final boolean FLAG_BIN_VERSION = false;								//检测BIN文件的版本
	
	public static final String IMAGE_FILE_PATH = "/healthRing/";
	
	/**
	 * This value is the same as UUID_NOTIFY_DESCRIPTOR_LOST and UUID_SET_RING_LOST_CHARACTERISTIC.
	 */
	public static final UUID UUID_NOTIFY_CHARACTERISTIC_LOST = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb"); // Lost usually for disconnecting bluetooth.
	public static final UUID UUID_NOTIFY_CHARACTERISTIC_QPP = UUID.fromString("d44bc439-abfd-45a2-b575-925416129601"); // QPP usually for normal communication.
	public static final UUID UUID_WRITE_CHARACTERISTIC_LOST = UUID.fromString("00002a1b-0000-1000-8000-00805f9b34fb"); // Lost
	/**
	 * The QPP write and notify characteristic UUIDs differ only in their last digit, 0 against 1.
	 */
	public static final UUID UUID_WRITE_CHARACTERISTIC_QPP = UUID.fromString("d44bc439-abfd-45a2-b575-925416129600"); // QPP
	public static final UUID UUID_NOTIFY_DESCRIPTOR_LOST = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb"); // Lost
	public static final UUID UUID_NOTIFY_DESCRIPTOR_QPP = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"); // QPP
	public static final UUID UUID_READ_CHARACTERISTIC_QPP = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

	public static final UUID UUID_SET_RING_LOST_SERVICE = UUID.fromString("00001803-0000-1000-8000-00805f9b34fb"); 
	public static final UUID UUID_SET_RING_LOST_CHARACTERISTIC = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb"); 
}
