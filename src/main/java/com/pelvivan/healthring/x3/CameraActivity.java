/*
 * Shows a live camera preview and captures a photo when the user taps a button or presses the
 * hardware camera key, or when a "com.pelvivan.ble.RETURN_BLE_PHOTO" broadcast arrives while the
 * activity is resumed. The surface callback opens the camera and starts the preview once the
 * surface exists, and releases the camera when the surface goes away. A capture runs autofocus
 * first, then takePicture. The picture callback restarts the preview and saves the JPEG under
 * external storage, using a timestamp as the name. The takeing flag is shared by the capture path
 * and the preview callback, which together allow only one capture at a time.
 */
package com.pelvivan.healthring.x3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelvivan.healthring.x3.utils.BroadCastAction;
import com.pelvivan.healthring.x3.utils.ConfigInfo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CameraActivity extends Activity {

	private SurfaceView camera_surfaceView;
	private ImageView iv_camera_back;
	private Button takepicture;
	private Camera camera;
	private Parameters parameters = null;
	/**
	 * True from the start of a capture until camera_pcallback sees the next preview frame.
	 */
	private boolean takeing = false; 
	private String TAG = "11111111116666";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_camera);
		camera_surfaceView = (SurfaceView) findViewById(R.id.camera_surfaceView);
		iv_camera_back = (ImageView) findViewById(R.id.iv_camera_back);
		takepicture = (Button) findViewById(R.id.takepicture);
		// Fixes the surface buffer at 176 by 144 pixels, which are the dimensions surfaceChanged
		// then receives.
		camera_surfaceView.getHolder().setFixedSize(176, 144); 
		camera_surfaceView.getHolder().setKeepScreenOn(true);
		camera_surfaceView.getHolder().addCallback(new SurfaceCallback());
		
		iv_camera_back.setOnClickListener(ocl_camera_back);
		takepicture.setOnClickListener(ocl_takepicture);
	}
	
	@Override
	protected void onResume() {
		// Registered in onResume and unregistered in onPause, so the capture broadcast only acts
		// while this activity is in the foreground. Senders must hold BroadCastAction.PERMISSION.
		registerReceiver(mBroadcastReceiver, makeIntentFilter(), BroadCastAction.PERMISSION, null);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		unregisterReceiver(mBroadcastReceiver);
		super.onPause();
	}
	
	private OnClickListener ocl_camera_back = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	private OnClickListener ocl_takepicture = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			takepicture();
		}
	};
	
	/**
	 * Guarded by takeing so that repeated taps, camera key presses or broadcasts cannot start a
	 * second capture. Preview frames are not heard while autofocus runs. If autofocus fails,
	 * nothing is taken and the flag stays set until the next preview frame clears it.
	 */
	private void takepicture() {
		if(!takeing) {
			takeing = true;
			if(camera != null) {
				try {
					camera.autoFocus(new AutoFocusCallback() {			
						@Override
						public void onAutoFocus(boolean success, Camera camera) {
							if (success) {
								try {
									camera.takePicture(null, null, new MyPictureCallback());
									playCameraSound();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							// Reattached whether focus succeeded or not. After a successful
							// takePicture the camera has stopped its preview, so frames resume
							// only when onPictureTaken restarts it.
							camera.setPreviewCallback(camera_pcallback);
						}
					});
					camera.setPreviewCallback(null);
				} catch (Exception e) {
					e.printStackTrace();
					ConfigInfo.ALog(TAG, "camera error:"+e.getMessage());
				}
			}
		}
	}
	
	private final class SurfaceCallback implements SurfaceHolder.Callback2 {
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			// Camera.open failed in surfaceCreated (busy or absent): there is nothing to set up.
			if (camera == null)
				return;
			parameters = camera.getParameters();
			parameters.setPictureFormat(PixelFormat.JPEG);
			// Preview and picture sizes both come from the surface dimensions, for example 176 by
			// 144 with the fixed size set in onCreate.
			parameters.setPreviewSize(width, height);
			parameters.setPictureSize(width , height);
			parameters.setJpegQuality(80);
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			try {
				// Camera.open opens the first back-facing camera. If it throws, camera stays null,
				// and every later use checks for that.
				camera = Camera.open();
				camera.setPreviewDisplay(holder);
				camera.setDisplayOrientation(getPreviewDegree(CameraActivity.this));
				camera.startPreview();
				// The preview callback is installed last, so the first frame clears takeing and
				// enables capture.
				camera.setPreviewCallback(camera_pcallback);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			if (camera != null) {
				// Focus and preview are stopped before release. The field is then nulled so that
				// takepicture and surfaceChanged do nothing until the surface is created again.
				camera.cancelAutoFocus();
				camera.stopPreview();
				camera.setAutoFocusMoveCallback(null);
				camera.setPreviewCallback(null);
				camera.release();
				camera = null;
			}
		}
		
		@Override
		public void surfaceRedrawNeeded(SurfaceHolder holder) { }
	}
	
	// Any preview frame allows the next picture to be taken
	private Camera.PreviewCallback camera_pcallback = new PreviewCallback() {
		
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			takeing = false;
		}
	};
	
	
	private final class MyPictureCallback implements PictureCallback {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			try {
				// Preview is restarted after a capture, saved or not. Its frames are what clear takeing.
				camera.startPreview();
				// The current configuration decides whether the saved image gets rotated for
				// portrait.
				String path = saveToSDCard(data, getResources().getConfiguration());
				ConfigInfo.ALog(TAG, "photo success: ["+path+"]");
				Toast.makeText(getApplicationContext(), R.string.camera_success, Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), R.string.camera_fail, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private IntentFilter makeIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.pelvivan.ble.RETURN_BLE_PHOTO");
		return intentFilter;
	}
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.pelvivan.ble.RETURN_BLE_PHOTO")) {
				takepicture();
			}
		}
	};
	
	@SuppressLint("SimpleDateFormat")
	public static String saveToSDCard(byte[] data, Configuration config) throws Exception {
		Date date = new Date();
		SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyyMMddHHmmss");
		// The name is a 14-digit year-to-second stamp plus ".jpg". Two captures in the same second
		// get the same name, and the later write replaces the earlier file.
		String savePath = simpledateformat.format(date) + ".jpg";
		// mkdir creates only the last folder level, so the parent folders under the storage root
		// must already exist for the write to succeed.
		File fileFolder = new File(Environment.getExternalStorageDirectory() + ConfigInfo.IMAGE_FILE_PATH);
		if (!fileFolder.exists()) {
			fileFolder.mkdir();
		}
		File jpgFile = new File(fileFolder, savePath);
		FileOutputStream outputstream = new FileOutputStream(jpgFile);
		try {
			// The raw JPEG bytes are written first, so the file exists even if the decode or
			// rotation below fails.
			outputstream.write(data);
		} finally {
			outputstream.close();
		}
		
		try {
			Bitmap bMap = BitmapFactory.decodeByteArray(data, 0, data.length);
			// In portrait the bitmap is turned 90 degrees, so a 640 by 480 capture becomes 480 by
			// 640.
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				Matrix matrix = new Matrix();
				matrix.reset();
				matrix.postRotate(90);
				bMap = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(), bMap.getHeight(), matrix, true);
			}
			// The re-encoded image, at quality 100, overwrites the same file. Exceptions in this
			// block are only printed, so the method still returns the name.
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(jpgFile));
			try {
				bMap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				bos.flush();
			} finally {
				bos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns only the file name, not the folder path.
		return savePath;
	}
	
	public static int getPreviewDegree(Activity activity) {
		// Converts the display rotation into the preview orientation the camera expects.
		// ROTATION_0 gives 90, and a display at ROTATION_270 gives 180.
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degree = 0;
        switch (rotation) {
            case Surface.ROTATION_0: degree = 90; break;
            case Surface.ROTATION_90: degree = 0; break;
            case Surface.ROTATION_180: degree = 270; break;
            case Surface.ROTATION_270: degree = 180; break;
        }
        return degree;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_CAMERA:
			takepicture();
			break;
		}
		// The camera key still goes to the default handling after the capture is started.
		return super.onKeyDown(keyCode, event);
	}
	
	// Plays the shutter sound through a notification
	private void playCameraSound() {
		NotificationManager manger = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification();
        // The notification carries only a sound. Posting with id 1 each time replaces the previous
        // shutter notification instead of adding another.
        notification.sound = Uri.parse("file:///system/media/audio/ui/camera_click.ogg");
        manger.notify(1, notification);
	}
}
