package com.pelvivan.healthring.x3;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.TextView;

import com.pelvivan.healthring.x3.service.BLEService;
import com.pelvivan.healthring.x3.utils.SharePreHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone's part in the tests: Bluetooth on, a fresh settings file, BLEService created as Android
 * creates it, and the app's broadcasts heard.
 */
class Phone {
	/**
	 * Always in the filter, so wrote() works whatever actions a test asks for.
	 */
	static final String WRITE = "com.pelvivan.ble.RETURN_BLE_WRITE_DATA";

	final Application app = RuntimeEnvironment.getApplication();
	final List<Intent> heard = new ArrayList<Intent>();
	final SharePreHelper prefs;

	Phone(String... actions) {
		try {
			// SharePreHelper keeps the first context for the whole process.
			Field instance = SharePreHelper.class.getDeclaredField("sharedPrefHelper");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		prefs = SharePreHelper.getInstance(app);
		// Some tests turn Bluetooth off after this.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		IntentFilter filter = new IntentFilter(WRITE);
		for (String action : actions) {
			filter.addAction(action);
		}
		// Records every matching broadcast in arrival order. Only clear() removes them.
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter);
	}

	BLEService startService() {
		// Runs onCreate only and no start command; Launch does both.
		return Robolectric.buildService(BLEService.class).create().get();
	}

	/** The ring bound, the service started, the main screen open. */
	MainActivity startBound() {
		// The address must be stored before the service is created. The Ring for it must already
		// exist, or the connection finds no interceptor.
		prefs.setBLEDeviceAddress(Ring.ADDRESS);
		startService();
		return Robolectric.setupActivity(MainActivity.class);
	}

	void send(String action) {
		app.sendBroadcast(new Intent(action));
		// Runs the main looper so that receivers have run before this returns.
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most 10 s. */
	static void waitFor(BooleanSupplier condition) {
		// The service works on other threads, so the main looper is run again every 20 ms until
		// the condition holds.
		long end = System.currentTimeMillis() + 10000;
		for (idle(); !condition.getAsBoolean(); idle()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	int count(String action) {
		int n = 0;
		for (Intent intent : heard) {
			if (intent.getAction().equals(action)) {
				n++;
			}
		}
		return n;
	}

	/** Whether the service wrote these bytes to the ring. */
	boolean wrote(int... value) {
		byte[] bytes = new byte[value.length];
		for (int i = 0; i < value.length; i++) {
			// Narrowing to byte lets 0xA0 match the stored -96.
			bytes[i] = (byte) value[i];
		}
		// Any matching write since the last clear counts, not only the latest one.
		for (Intent intent : heard) {
			if (intent.getAction().equals(WRITE)
					&& Arrays.equals(bytes, intent.getByteArrayExtra("com.pelvivan.ble.BROADCAST_DATA"))) {
				return true;
			}
		}
		return false;
	}

	/** The last byte data of this length that the app broadcast. */
	byte[] lastData(int length) {
		byte[] last = null;
		for (Intent intent : heard) {
			byte[] data = intent.getByteArrayExtra("com.pelvivan.ble.BROADCAST_DATA");
			// Only data of this length counts, because other broadcasts carry data of other
			// lengths. The tests ask for 20-byte frames.
			if (data != null && data.length == length) {
				last = data;
			}
		}
		return last;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Unbinds the ring the app's own way, so that the service's polling threads end. */
	void unbind() {
		// Sent as a broadcast from the app itself, so the app's receivers hear it.
		send("com.pelvivan.ble.ACTION_BLE_UNBUNDLING");
	}
}
