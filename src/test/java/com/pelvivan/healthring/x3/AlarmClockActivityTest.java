/*
 * Robolectric checks of the alarm screens against a fresh settings file. The list shows each of
 * the three stored alarms as a time and a day string built from its status bits. A flag tap flips
 * bit 7 and sends all alarms to the ring as one 20-byte packet. SetClockActivity saves the days,
 * the ring duration and the time, and the list resends the alarms once it gets the edit screen's
 * result.
 */
package com.pelvivan.healthring.x3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlarmClockActivityTest {
	/**
	 * Recording this action too lets lastData find the alarm packet in tests that create no
	 * BLEService.
	 */
	private static final String SEND_CLOCK = "com.pelvivan.ble.ACTION_SEND_CLOCK";

	/**
	 * Clicks the newest dialog's OK button and runs the main looper, so the settings writes and
	 * broadcasts it triggers have happened before the asserts.
	 */
	private static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idle();
	}

	@Test
	public void alarmListShowsTheAlarmsAndSendsAToggleToTheRing() {
		Phone phone = new Phone();
		new Ring(Ring.ADDRESS, 100, -50);
		MainActivity main = phone.startBound();
		main.findViewById(R.id.iv_alarmclock).performClick();
		AlarmClockActivity list = Robolectric.buildActivity(AlarmClockActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("06：50", Phone.text(list, R.id.tv_clock1_time));
		assertEquals("周一 周二 周三 周四 周五", Phone.text(list, R.id.tv_clock1_date));
		assertEquals("09：00", Phone.text(list, R.id.tv_clock2_time));
		assertEquals("周六 周日", Phone.text(list, R.id.tv_clock2_date));
		assertEquals("08：30", Phone.text(list, R.id.tv_clock3_time));
		assertEquals("", Phone.text(list, R.id.tv_clock3_date));
		ImageView flag = list.findViewById(R.id.iv_clock1_flag);
		// Alarm 1's fresh status is 0x1f: Monday to Friday are set and bit 7 is clear, so it
		// starts off.
		assertEquals(R.drawable.toggle_off, shadowOf(flag.getDrawable()).getCreatedFromResId());

		flag.performClick();
		Phone.idle();
		assertEquals(R.drawable.toggle_on, shadowOf(flag.getDrawable()).getCreatedFromResId());
		// 0x1f with bit 7 set gives 0x9f.
		assertEquals(0x9f, phone.prefs.getClock1Status());
		// The packet is 'Z', 2 and ring duration 5, then status, repeat, hour and minute for
		// alarms 1, 2 and 3 starting at bytes 3, 7 and 11, padded with zeros to 20 bytes.
		assertTrue(phone.wrote('Z', 2, 5, 0x9f, 0x10, 6, 50, 0x60, 0x10, 9, 0, 0, 0, 8, 30, 0, 0, 0, 0, 0));
		phone.unbind();
	}

	@Test
	public void statusByteOfAnAlarmOnWithoutRepeatIsFF() {
		Phone phone = new Phone(SEND_CLOCK);
		AlarmClockActivity list = Robolectric.setupActivity(AlarmClockActivity.class);
		list.findViewById(R.id.iv_clock3_flag).performClick();
		Phone.idle();
		// Alarm 3 has no days; once switched on, its status byte in the packet is 0xFF while its
		// repeat byte stays 0.
		assertEquals((byte) 0xFF, phone.lastData(20)[11]);
		assertEquals(0, phone.lastData(20)[12]);
	}

	@Test
	public void editAnAlarm() {
		Phone phone = new Phone(SEND_CLOCK);
		AlarmClockActivity list = Robolectric.setupActivity(AlarmClockActivity.class);
		list.findViewById(R.id.rl_clock_2).performClick();
		// The edit screen is opened for a result, and its intent must say which alarm to edit, as
		// the unnumbered case at the end shows.
		IntentForResult toEdit = shadowOf(list).getNextStartedActivityForResult();
		SetClockActivity edit = Robolectric.buildActivity(SetClockActivity.class, toEdit.intent).setup().get();
		TimePicker time = edit.findViewById(R.id.tp_clock_time);
		assertEquals(9, time.getHour());
		assertEquals("周六 周日", Phone.text(edit, R.id.tv_clock_date_hint));
		time.setHour(7);
		time.setMinute(15);

		edit.findViewById(R.id.ll_clock_date).performClick();
		AlertDialog days = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		days.findViewById(R.id.cb_repeat_monday).performClick();
		days.findViewById(R.id.cb_repeat_saturday).performClick();
		confirm();
		// Ticking Monday sets bit 0 and unticking Saturday clears bit 5 of 0x60, giving 0x41
		// before any save, with bit 7 still clear.
		assertEquals(0x41, phone.prefs.getClock2Status());
		assertEquals(0x10, phone.prefs.getClock2Repeat());
		assertEquals("周一 周日", Phone.text(edit, R.id.tv_clock_date_hint));
		// The unsaved time stays through both dialogs.
		assertEquals(7, time.getHour());

		edit.findViewById(R.id.ll_clock_duration).performClick();
		((NumberPicker) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.np_clock_duration)).setValue(12);
		confirm();
		assertEquals(12, phone.prefs.getClockDuration());
		assertEquals("12S", Phone.text(edit, R.id.tv_clock_duration_hint));
		assertEquals(15, time.getMinute());

		// Save stores the hour and minute at once; the packet goes out only after the list gets
		// the result below.
		edit.findViewById(R.id.tv_clock_save).performClick();
		assertEquals(7, phone.prefs.getClock2Hour());
		assertEquals(15, phone.prefs.getClock2Minute());
		shadowOf(list).receiveResult(toEdit.intent, shadowOf(edit).getResultCode(), null);
		Phone.idle();
		byte[] sent = phone.lastData(20);
		// Byte 2 carries the new duration, and bytes 7 to 10 carry alarm 2's status, repeat, hour
		// and minute.
		assertArrayEquals(new byte[] {12, 0x41, 0x10, 7, 15}, new byte[] {sent[2], sent[7], sent[8], sent[9], sent[10]});

		// When its intent holds no alarm number, the edit screen shows an error toast and
		// finishes.
		SetClockActivity unnumbered = Robolectric.buildActivity(SetClockActivity.class, new Intent()).setup().get();
		assertEquals("编辑闹钟异常！", ShadowToast.getTextOfLatestToast());
		assertTrue(unnumbered.isFinishing());
	}
}
