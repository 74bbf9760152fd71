/*
 * Robolectric checks of the main screen. On open it starts BLEService and then, depending on
 * state, asks to turn Bluetooth on (request 8193), opens the scan screen (8194) or shows the
 * connecting progress. It renders battery, RSSI and link-state broadcasts from the service and
 * stores the guard sensitivity that the service then uses. It unbinds the ring through
 * UnbundlingActivity (8196), after which the GATT link is closed.
 */
package com.pelvivan.healthring.x3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvivan.healthring.x3.service.BLEService;
import com.pelvivan.healthring.x3.utils.BroadCastAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void openTheApp() {
		// Recording the status query lets the test count how often the main screen asks the
		// service.
		Phone phone = new Phone("com.pelvivan.ble.ACTION_ASK_CONNECT_STATUS");
		// With Bluetooth off, the next activity started for a result is the system's enable
		// request.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		assertEquals(BLEService.class.getName(),
				shadowOf(phone.app).getNextStartedService().getComponent().getClassName());
		IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(8193, next.requestCode);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, next.intent.getAction());

		// A fresh install with Bluetooth on: the scan screen, and not connected.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		main = Robolectric.setupActivity(MainActivity.class);
		next = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(8194, next.requestCode);
		assertEquals(ScanBLEActivity.class.getName(), next.intent.getComponent().getClassName());
		assertEquals(main.getString(R.string.main_status_hint_1), Phone.text(main, R.id.tv_main_state));
		assertEquals(main.getString(R.string.title_btn_hint_1), Phone.text(main, R.id.tv_title_unbundling));

		// Opened again with a ring bound while the service is still connecting to it.
		phone.prefs.setBLEDeviceAddress(Ring.ADDRESS);
		phone.startService();
		main = Robolectric.setupActivity(MainActivity.class);
		assertEquals(View.VISIBLE, main.findViewById(R.id.pb_main_progress).getVisibility());
		Phone.idle();
		// Across the three opens, only one status query has been heard.
		assertEquals(1, phone.count("com.pelvivan.ble.ACTION_ASK_CONNECT_STATUS"));
		// No Ring exists at this address, so the service never connects and the state stays at
		// hint 5 after the looper runs.
		assertEquals(main.getString(R.string.main_status_hint_5), Phone.text(main, R.id.tv_main_state));
	}

	@Test
	public void connectionStatusFromTheService() {
		Phone phone = new Phone();
		phone.prefs.setBLEDeviceAddress(Ring.ADDRESS);
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		TextView power = main.findViewById(R.id.tv_power);
		// Each row holds the power extra, the expected text and the expected colour: "8" is
		// sufficient and green, "0" is empty and red, "3" is low and red, and "?", which is no
		// number, is sufficient and green.
		Object[][] levels = {{"8", "充足", Color.GREEN}, {"0", "", Color.RED}, {"3", "不足", Color.RED}, {"?", "充足", Color.GREEN}};
		for (Object[] level : levels) {
			Intent info = new Intent();
			info.putExtra("com.pelvivan.ble.EXTRA_DEVICE_POWER", (String) level[0]);
			info.putExtra("com.pelvivan.ble.DEVICE_RSSI", "-61");
			// The test sends these broadcasts itself in the service's form, so neither a Ring nor
			// the service is needed.
			BroadCastAction.broadcastUpdate(phone.app, "com.pelvivan.ble.RETURN_BLE_DEVICE_INFO", info);
			Phone.idle();
			assertEquals(level[1], power.getText().toString());
			assertEquals(level[2], power.getCurrentTextColor());
		}
		// The RSSI extra is shown as it came, with " DB" appended.
		assertEquals("-61 DB", Phone.text(main, R.id.tv_rssi));

		phone.send("com.pelvivan.ble.RETURN_BLE_FARAWAY");
		assertEquals(main.getString(R.string.main_status_hint_4), Phone.text(main, R.id.tv_main_state));
		// Each later status broadcast replaces the state text.
		phone.send("com.pelvivan.ble.RETURN_BLE_DISCONNECT");
		assertEquals(main.getString(R.string.main_status_hint_3), Phone.text(main, R.id.tv_main_state));
		assertEquals(Color.RED, ((TextView) main.findViewById(R.id.tv_main_state)).getCurrentTextColor());
	}

	/**
	 * The title hint opens the sensitivity dialog, which is returned so that the caller can pick
	 * an option and confirm.
	 */
	private static AlertDialog openSensitivity(MainActivity main) {
		main.findViewById(R.id.tv_title_hint).performClick();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void sensitivityIsStoredAndUsedByTheGuard() {
		Phone phone = new Phone();
		new Ring(Ring.ADDRESS, 100, -75);
		MainActivity main = phone.startBound();
		AlertDialog dialog = openSensitivity(main);
		dialog.findViewById(R.id.ll_rssi_middle).performClick();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idle();
		// The middle preset stores RSSI 90 and duration 3.
		assertEquals(90, phone.prefs.getRssi());
		assertEquals(3, phone.prefs.getDuration());

		dialog = openSensitivity(main);
		// Custom mode takes the seek bar's value: progress 40 is stored as RSSI 70, with
		// sensitivity 3.
		dialog.findViewById(R.id.ll_rssi_custom).performClick();
		((SeekBar) dialog.findViewById(R.id.sb_select_rssi)).setProgress(40);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idle();
		assertEquals(70, phone.prefs.getRssi());
		assertEquals(3, phone.prefs.getSensitivity());
		// -75 is weak only against the custom -70.
		Phone.waitFor(() -> phone.wrote(0xA0));
		phone.unbind();
	}

	@Test
	public void unbindTheRing() throws Exception {
		Phone phone = new Phone();
		Ring ring = new Ring(Ring.ADDRESS, 100, -50);
		MainActivity main = phone.startBound();
		// Another app's unbind request is not heard.
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		shadowOf(phone.app.getPackageManager()).installPackage(other);
		// This request comes from another package's context, unlike Phone.unbind, which sends from
		// the app itself.
		phone.app.createPackageContext(other.packageName, 0).sendBroadcast(new Intent("com.pelvivan.ble.ACTION_BLE_UNBUNDLING"));
		Phone.idle();
		// The GATT link stays open, so the request was ignored.
		assertFalse(shadowOf(ring.gatt).isClosed());
		main.findViewById(R.id.tv_title_unbundling).performClick();
		IntentForResult toUnbind = shadowOf(main).getNextStartedActivityForResult();
		// The title button opens the confirmation for a result under request code 8196.
		assertEquals(8196, toUnbind.requestCode);
		UnbundlingActivity cancelled = Robolectric.buildActivity(UnbundlingActivity.class, toUnbind.intent).setup().get();
		cancelled.findViewById(R.id.btn_cancel).performClick();
		// Cancel closes the confirmation and keeps the stored address.
		assertTrue(cancelled.isFinishing());
		assertEquals(Ring.ADDRESS, phone.prefs.getBLEDeviceAddress());

		UnbundlingActivity confirmed = Robolectric.buildActivity(UnbundlingActivity.class, toUnbind.intent).setup().get();
		confirmed.findViewById(R.id.btn_enter).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(confirmed).getResultCode());
		// Confirm clears the stored address to an empty string before main hears of it.
		assertEquals("", phone.prefs.getBLEDeviceAddress());
		shadowOf(main).receiveResult(toUnbind.intent, Activity.RESULT_OK, null);
		Phone.idle();
		assertEquals(main.getString(R.string.main_status_hint_1), Phone.text(main, R.id.tv_main_state));
		// On RESULT_OK, main goes back to the unbound state and the service's GATT link ends
		// closed and disconnected, so no unbind() call is needed at the end.
		assertTrue(shadowOf(ring.gatt).isClosed());
		assertFalse(shadowOf(ring.gatt).isConnected());
	}
}
