/*
 * Robolectric checks of BLEService against the Ring test class, where ring writes are seen as
 * Phone's WRITE broadcasts. The service connects to the stored address, answers status queries and
 * reconnects after a drop. It enables QPP notifications and sends the clock. It raises and clears
 * the lost-ring alert from the link's RSSI and alerts on SMS and on ringing calls, and each
 * matching toggle on the main screen stops its alert.
 */
package com.pelvivan.healthring.x3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothGattDescriptor;
import android.telephony.TelephonyManager;

import com.pelvivan.healthring.x3.service.BLEService;
import com.pelvivan.healthring.x3.utils.ConfigInfo;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BLEServiceTest {
	/**
	 * These are status broadcasts from the service; besides writes, Phone records only the actions
	 * passed to its constructor.
	 */
	private static final String CONNECT = "com.pelvivan.ble.RETURN_BLE_CONNECT";
	private static final String CONNECTED = "com.pelvivan.ble.RETURN_BLE_CONNECTED";
	private static final String DISCONNECT = "com.pelvivan.ble.RETURN_BLE_DISCONNECT";
	private static final String DISCOVER = "com.pelvivan.ble.RETURN_BLE_DISCOVER";
	private static final String FARAWAY = "com.pelvivan.ble.RETURN_BLE_FARAWAY";
	private static final String DEVICE_INFO = "com.pelvivan.ble.RETURN_BLE_DEVICE_INFO";

	@Test
	public void ringServiceConnectsAnswersAndReconnects() {
		Phone phone = new Phone(CONNECT, CONNECTED, DISCONNECT);
		phone.prefs.setBLEDeviceAddress(Ring.ADDRESS);
		Ring ring = new Ring(Ring.ADDRESS, 100, -50);
		BLEService service = phone.startService();
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		// Creating the service alone opens the GATT link to the stored address.
		assertTrue(shadowOf(ring.gatt).isConnected());
		phone.send("com.pelvivan.ble.ACTION_ASK_CONNECT_STATUS");
		assertEquals(1, phone.count(CONNECTED));

		ring.drop();
		Phone.idle();
		assertEquals(1, phone.count(DISCONNECT));
		// After the drop the service tries again: one CONNECT broadcast came at the start and a
		// second comes for the reconnect.
		assertEquals(2, phone.count(CONNECT));
		phone.unbind();
	}

	@Test
	public void ringInfoReachesTheRingAndTheMainScreen() {
		Phone phone = new Phone();
		// A battery level of 6 shows as the low text "不足" on the main screen.
		Ring ring = new Ring(Ring.ADDRESS, 6, -50);
		MainActivity main = phone.startBound();
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
				ring.notify.getDescriptor(ConfigInfo.UUID_NOTIFY_DESCRIPTOR_QPP).getValue());

		// The time packet is not there after one looper pass, so the test polls for it.
		Phone.waitFor(() -> phone.lastData(20) != null);
		assertTrue(phone.wrote(1));
		assertEquals("不足", Phone.text(main, R.id.tv_power));
		byte[] p = phone.lastData(20);
		assertEquals(0x5A, p[0]);
		assertEquals(1, p[1]);
		// Bytes 2 to 7 are the year minus 2000, the month from 1 to 12, the day, the hour, the
		// minute and the second, checked against now to within 10 s.
		Calendar sent = new GregorianCalendar(2000 + p[2], p[3] - 1, p[4], p[5], p[6], p[7]);
		assertTrue(Math.abs(System.currentTimeMillis() - sent.getTimeInMillis()) < 10000);
		// Monday 1 .. Sunday 7
		assertEquals((sent.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1, p[8]);
		phone.unbind();
	}

	/**
	 * Passes if the time packet still arrives when discovery finds no set-lost service; otherwise
	 * waitFor fails after 10 s.
	 */
	@Test
	public void aRingWithoutTheSetLostServiceStillGetsTheTime() {
		Phone phone = new Phone();
		Ring ring = new Ring(Ring.ADDRESS, 100, -50);
		ring.lostService = false;
		phone.startBound();
		Phone.waitFor(() -> phone.lastData(20) != null);
		phone.unbind();
	}

	@Test
	public void guardAlertsWhenTheRingIsFarAndNotOnceTurnedOff() {
		Phone phone = new Phone(FARAWAY, DISCOVER, DEVICE_INFO);
		Ring ring = new Ring(Ring.ADDRESS, 100, -90);
		MainActivity main = phone.startBound();
		NotificationManager notifications = phone.app.getSystemService(NotificationManager.class);
		// At -90 the service writes 0xA0, broadcasts FARAWAY once and posts notification 131586.
		Phone.waitFor(() -> phone.wrote(0xA0));
		assertEquals(1, phone.count(FARAWAY));
		assertNotNull(shadowOf(notifications).getNotification(131586));

		ring.setRssi(-50);
		Phone.waitFor(() -> phone.wrote(0xA2));
		// Back at -50 it writes 0xA2, DISCOVER has now been heard twice, and the notification is
		// gone.
		assertEquals(2, phone.count(DISCOVER));
		assertNull(shadowOf(notifications).getNotification(131586));

		main.findViewById(R.id.ll_guard_lost).performClick();
		Phone.idle();
		// Clearing heard keeps earlier writes from satisfying wrote and resets the counts.
		phone.heard.clear();
		ring.setRssi(-90);
		// Eight device-info broadcasts give the guard several rounds in which to react; with the
		// guard off, none of them brings FARAWAY or 0xA0.
		Phone.waitFor(() -> phone.count(DEVICE_INFO) >= 8);
		assertEquals(0, phone.count(FARAWAY));
		assertFalse(phone.wrote(0xA0));
		phone.unbind();
	}

	@Test
	public void smsAlertWhileTheMessageToggleIsOn() {
		Phone phone = new Phone();
		new Ring(Ring.ADDRESS, 100, -50);
		MainActivity main = phone.startBound();
		phone.send("android.provider.Telephony.SMS_RECEIVED");
		// A received SMS becomes a single 0xA1 write.
		assertTrue(phone.wrote(0xA1));

		main.findViewById(R.id.ll_message).performClick();
		Phone.idle();
		phone.heard.clear();
		phone.send("android.provider.Telephony.SMS_RECEIVED");
		assertFalse(phone.wrote(0xA1));
		phone.unbind();
	}

	@Test
	public void callAlertWhileTheCallToggleIsOn() {
		Phone phone = new Phone();
		new Ring(Ring.ADDRESS, 100, -50);
		MainActivity main = phone.startBound();
		TelephonyManager telephony = phone.app.getSystemService(TelephonyManager.class);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		Phone.idle();
		// A ringing call writes 0xA0, and going idle writes 0xA2.
		assertTrue(phone.wrote(0xA0));
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		Phone.idle();
		assertTrue(phone.wrote(0xA2));

		main.findViewById(R.id.ll_call).performClick();
		Phone.idle();
		phone.heard.clear();
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		Phone.idle();
		assertFalse(phone.wrote(0xA0));
		phone.unbind();
	}
}
