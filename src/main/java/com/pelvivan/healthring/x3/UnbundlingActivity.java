/*
 * Shows a confirmation screen for dropping the remembered device. The back image and the cancel
 * button close the screen without changing anything. The enter button clears the stored device
 * address, returns RESULT_OK to the caller and closes the screen. The preferences helper is
 * fetched in onCreate, so the enter listener relies on onCreate having run before any click.
 */
package com.pelvivan.healthring.x3;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;

import com.pelvivan.healthring.x3.utils.SharePreHelper;

public class UnbundlingActivity extends Activity {

	private Context appContext;
	public SharePreHelper sharedPrefHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_unbundling);
		appContext = getApplicationContext();
		sharedPrefHelper = SharePreHelper.getInstance(appContext);
		
		iv_unbund_back = (ImageView)findViewById(R.id.iv_unbund_back);
		btn_enter = (ImageView)findViewById(R.id.btn_enter);
		btn_cancel = (ImageView)findViewById(R.id.btn_cancel);
		
		iv_unbund_back.setOnClickListener(ocl_cancel);
		btn_enter.setOnClickListener(ocl_enter);
		btn_cancel.setOnClickListener(ocl_cancel);
	}

	private ImageView iv_unbund_back;
	private ImageView btn_enter;
	private ImageView btn_cancel;
	
	private OnClickListener ocl_cancel = new OnClickListener(){
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	private OnClickListener ocl_enter = new OnClickListener(){
		@Override
		public void onClick(View v) {
			// An empty address is also what getBLEDeviceAddress returns when nothing was ever
			// saved, so after this the app reads the same value as on a fresh install.
			sharedPrefHelper.setBLEDeviceAddress("");
			// Closing through cancel or back sets no result, so the caller gets RESULT_CANCELED
			// and can tell the two paths apart.
			setResult(RESULT_OK);
			finish();
		}
	};
}
