/*
 * Robolectric checks of the remote camera screen. Creating the surface opens the camera and starts
 * its preview. A shot asked for by the on-screen button, the camera key or ring notification 0x09
 * runs autofocus, then saves a JPEG under healthRing in external storage and shows a toast. One
 * shot is taken per preview frame, a failed save shows the failure text, and a camera that will
 * not open leaves the screen up.
 */
package com.pelvivan.healthring.x3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

	@Test
	public void remoteCameraTakesOnePicturePerPressOnceFocused() throws Exception {
		Phone phone = new Phone();
		Ring ring = new Ring(Ring.ADDRESS, 100, -50);
		MainActivity main = phone.startBound();
		main.findViewById(R.id.ll_camera).performClick();
		CameraActivity activity = Robolectric.buildActivity(CameraActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		// The fake holder calls no callbacks itself; calling surfaceCreated by hand is what opens
		// the camera.
		FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.camera_surfaceView)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// The activity keeps the opened camera in its private field camera, which is read here by
		// reflection.
		Field opened = CameraActivity.class.getDeclaredField("camera");
		opened.setAccessible(true);
		Camera camera = (Camera) opened.get(activity);
		assertTrue(shadowOf(camera).isPreviewing());

		activity.findViewById(R.id.takepicture).performClick();
		// A successful focus result is what leads to the picture being saved and the success
		// toast.
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		assertEquals(activity.getString(R.string.camera_success), ShadowToast.getTextOfLatestToast());
		File[] saved = new File(Environment.getExternalStorageDirectory(), "healthRing").listFiles();
		assertTrue(saved[0].getName().endsWith(".jpg"));
		// Before the next preview frame a press takes nothing.
		activity.findViewById(R.id.takepicture).performClick();
		assertFalse(shadowOf(camera).hasRequestedAutoFocus());

		// Each new preview frame allows one more shot: the camera key and then ring press 0x09,
		// each followed by focus success, bring the toast count to three.
		shadowOf(camera).invokePreviewCallback(new byte[0]);
		activity.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		shadowOf(camera).invokePreviewCallback(new byte[0]);
		ring.press(0x09);
		Phone.idle();
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		assertEquals(3, ShadowToast.shownToastCount());

		// A file where the folder should be: the save fails, and the user is told.
		File folder = saved[0].getParentFile();
		for (File file : folder.listFiles()) {
			file.delete();
		}
		// The files are deleted first because File.delete does not remove a folder that still
		// holds files.
		folder.delete();
		folder.createNewFile();
		shadowOf(camera).invokePreviewCallback(new byte[0]);
		activity.findViewById(R.id.takepicture).performClick();
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		assertEquals(activity.getString(R.string.camera_fail), ShadowToast.getTextOfLatestToast());
		phone.unbind();
	}

	/** The camera held by another app: Android's Camera.open throws then. */
	@Implements(Camera.class)
	public static class BusyCamera extends ShadowCamera {
		@Implementation
		protected static Camera open() {
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	@Test
	@Config(shadows = BusyCamera.class)
	public void aBusyCameraLeavesTheScreenOpen() {
		CameraActivity activity = Robolectric.setupActivity(CameraActivity.class);
		FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.camera_surfaceView)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			// surfaceChanged is sent too, so both surface callbacks run with no camera open.
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 176, 144);
		}
		activity.findViewById(R.id.takepicture).performClick();
		// A shutter press with no camera must leave the activity open.
		assertFalse(activity.isFinishing());
	}
}
