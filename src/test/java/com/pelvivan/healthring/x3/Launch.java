package com.pelvivan.healthring.x3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.widget.TextView;

import com.pelvivan.healthring.x3.service.BLEService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: `mvn -B -q test -Dtest=Launch`. Does the phone's part and no more (Bluetooth on, the
 * launcher's intent, the service that the app starts created as Android creates it, the main
 * looper run), then prints what a person would see.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() {
		Phone phone = new Phone();
		Intent launcher = phone.app.getPackageManager().getLaunchIntentForPackage(phone.app.getPackageName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		// The service the main screen started is created and started by hand, as Android would.
		Intent started = shadowOf(phone.app).getNextStartedService();
		// Flags 0 and start id 1.
		BLEService service = Robolectric.buildService(BLEService.class, started).create().startCommand(0, 1).get();
		// Lets the broadcasts and posted work run before anything is printed.
		Phone.idle();

		System.out.println("Main screen:   " + ((TextView) main.findViewById(R.id.tv_main_state)).getText()
				+ "   [" + ((TextView) main.findViewById(R.id.tv_title_unbundling)).getText() + "]");
		// getNextStartedActivity returns null when no screen was started, and this line then
		// throws.
		System.out.println("Next screen:   " + shadowOf(main).getNextStartedActivity().getComponent().getShortClassName());
		// The notification the service put up for running in the foreground.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		System.out.println("Notification:  " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
	}
}
