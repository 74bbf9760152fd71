package com.pelvivan.healthring.x3.utils;

import android.content.Context;
import android.content.Intent;

/**
 * App broadcasts between the activities and BLEService; byte data travels as the extra
 * com.pelvivan.ble.BROADCAST_DATA.
 */
public class BroadCastAction {

	/** The permission that a sender needs for the app's receivers to hear it (the manifest's, signature level). */
	public static final String PERMISSION = "com.pelvivan.healthring.x3.permission.BROADCAST";

	/**
	 * A new Intent carries no extras, so receivers find no byte data under this action.
	 */
	public static void broadcastUpdate(Context context, String action) {
		broadcastUpdate(context, action, new Intent());
	}

	/**
	 * Sends the given intent, extras kept, under the given action.
	 */
	public static void broadcastUpdate(Context context, String action, Intent intent) {
		// Any action already on the intent is replaced; its extras go out unchanged.
		intent.setAction(action);
		context.sendBroadcast(intent);
	}

	public static void broadcastUpdate(Context context, String action, byte[] data) {
		Intent intent = new Intent();
		// Receivers read byte data under this key, and the tests' Phone looks for it there too.
		intent.putExtra("com.pelvivan.ble.BROADCAST_DATA", data);
		broadcastUpdate(context, action, intent);
	}
}
