/*
 * Robolectric checks of binding a ring. The main screen opens ScanBLEActivity, and the first
 * device heard opens BLEListActivity. The list keeps one row per address with the latest RSSI.
 * Picking a row stores its address and finishes the scan screen with RESULT_OK, which main shows
 * as bound, and a scan that hears nothing shows the rescan button.
 */
package com.pelvivan.healthring.x3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class ScanBLEActivityTest {

	/** The phone's scan hears a ring. */
	private static void found(String address, int rssi) {
		// Calls the one scan callback the app registered, as Bluetooth would for an advertisement,
		// then runs the looper so the screens update.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice(address), rssi, new byte[0]);
		Phone.idle();
	}

	@Test
	public void findAndBindARing() {
		Phone phone = new Phone();
		new Ring(Ring.ADDRESS, 100, -50);
		phone.startService();
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		Intent toScan = shadowOf(main).getNextStartedActivityForResult().intent;
		ActivityController<ScanBLEActivity> scan = Robolectric.buildActivity(ScanBLEActivity.class, toScan).setup();
		Phone.idle();
		found(Ring.ADDRESS, -60);
		// The first device heard is enough for the scan screen to open the device list for a
		// result.
		IntentForResult toList = shadowOf(scan.get()).getNextStartedActivityForResult();
		assertEquals(BLEListActivity.class.getName(), toList.intent.getComponent().getClassName());
		BLEListActivity list = Robolectric.buildActivity(BLEListActivity.class, toList.intent).setup().get();
		found(Ring.ADDRESS, -55);
		found("C8:FD:19:00:00:02", -70);

		ListView rows = list.findViewById(R.id.lv_device_list);
		shadowOf(rows).populateItems();
		// The ring heard twice makes one row, showing its newer -55, beside the second ring.
		assertEquals(2, rows.getChildCount());
		assertEquals("-55", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_listitem_device_rssi)).getText().toString());
		shadowOf(rows).performItemClick(0);
		ShadowActivity chosen = shadowOf(list);
		shadowOf(scan.get()).receiveResult(toList.intent, chosen.getResultCode(), chosen.getResultIntent());
		Phone.idle();
		// Once the list's result reaches the scan screen, the chosen address is found stored.
		assertEquals(Ring.ADDRESS, phone.prefs.getBLEDeviceAddress());
		assertTrue(scan.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(scan.get()).getResultCode());
		scan.pause();

		shadowOf(main).receiveResult(toScan, Activity.RESULT_OK, null);
		// Main shows the bound state when the scan screen returns RESULT_OK.
		assertEquals(main.getString(R.string.main_status_hint_2), Phone.text(main, R.id.tv_main_state));
		phone.unbind();
	}

	@Test
	public void aScanWithNoResultOffersARescan() {
		new Phone().startService();
		ActivityController<ScanBLEActivity> scan = Robolectric.buildActivity(ScanBLEActivity.class).setup();
		View rescan = scan.get().findViewById(R.id.btn_rescan);
		assertEquals(View.INVISIBLE, rescan.getVisibility());
		// idleFor moves the looper's clock on by 20 s without waiting in real time, and within
		// that span the rescan button is shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertEquals(View.VISIBLE, rescan.getVisibility());
		scan.pause();
	}
}
