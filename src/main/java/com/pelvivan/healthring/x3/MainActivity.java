/*
 * Main screen for a Bluetooth ring: it starts BLEService, listens for the service's status
 * broadcasts, and shows the connection state, battery and signal strength. On startup it first
 * asks the user to enable Bluetooth (request 8193). It then opens ScanBLEActivity (8194) if no
 * ring address is stored; otherwise it broadcasts a status request and waits for the answer.
 * Guard, SMS and call toggles and the sensitivity dialog persist their values through
 * SharePreHelper and then broadcast ACTION_BLE_UPDATE_SETTING. Three render methods
 * (noConnectState, disconnectState, connectState) repaint the shared views from those stored
 * settings.
 */
package com.pelvivan.healthring.x3;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.pelvivan.healthring.x3.service.BLEService;
import com.pelvivan.healthring.x3.utils.BroadCastAction;
import com.pelvivan.healthring.x3.utils.CommonInfo;
import com.pelvivan.healthring.x3.utils.SharePreHelper;

public class MainActivity extends Activity {

	/**
	 * Used only as the log tag passed to CommonInfo.ALog in onActivityResult.
	 */
	private String TAG = "11111111112222";
	private Context appContext;
	/**
	 * Single preference store read by every render method and written by every toggle and by the
	 * sensitivity dialog, so the screen and the service see the same values.
	 */
	private SharePreHelper sharedPrefHelper;
	private TextView tv_title_hint, tv_title_unbundling, tv_main_state,
			tv_power, tv_rssi;
	private LinearLayout ll_ring_info, ll_guard_lost, ll_camera, ll_message,
			ll_call;
	private ImageView iv_ring_signal, iv_guard_lost, iv_camera, iv_message,
			iv_call, iv_alarmclock;
	private TextView tv_guard_open, tv_guard_close, tv_camera, tv_message_open,
			tv_message_close, tv_call_open, tv_call_close;
	/**
	 * Spinner shown while a connection is pending; most status broadcasts hide it again.
	 */
	private ProgressBar pb_main_progress;
	/****** 设置防丢器的控制 ***/
	private LinearLayout ll_select_rssi, ll_select_duration;
	/**
	 * These dialog views are reassigned each time the sensitivity dialog is opened, so the dialog
	 * listeners always act on the most recently inflated dialog.
	 */
	private TextView tv_select_rssi, tv_select_duration;
	private SeekBar sb_select_rssi, sb_select_duration;
	private LinearLayout ll_rssi_high, ll_rssi_middle, ll_rssi_low,
			ll_rssi_custom;
	private RadioButton rb_rssi_high, rb_rssi_middle, rb_rssi_low,
			rb_rssi_custom;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before content is set, so this call
		// must stay above setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		appContext = this.getApplicationContext();
		sharedPrefHelper = SharePreHelper.getInstance(appContext);

		// All lookups must finish before the listeners below are attached and before
		// noConnectState touches these views, or those calls would hit null fields.
		tv_title_unbundling = (TextView) findViewById(R.id.tv_title_unbundling);
		tv_main_state = (TextView) findViewById(R.id.tv_main_state);
		ll_ring_info = (LinearLayout) findViewById(R.id.ll_ring_info);
		tv_power = (TextView) findViewById(R.id.tv_power);
		iv_ring_signal = (ImageView) findViewById(R.id.iv_ring_signal);

		iv_guard_lost = (ImageView) findViewById(R.id.iv_guard_lost);
		tv_guard_open = (TextView) findViewById(R.id.tv_guard_open);
		tv_guard_close = (TextView) findViewById(R.id.tv_guard_close);

		iv_camera = (ImageView) findViewById(R.id.iv_camera);
		tv_camera = (TextView) findViewById(R.id.tv_camera);

		iv_message = (ImageView) findViewById(R.id.iv_message);
		tv_message_open = (TextView) findViewById(R.id.tv_message_open);
		tv_message_close = (TextView) findViewById(R.id.tv_message_close);

		iv_call = (ImageView) findViewById(R.id.iv_call);
		tv_call_open = (TextView) findViewById(R.id.tv_call_open);
		tv_call_close = (TextView) findViewById(R.id.tv_call_close);

		pb_main_progress = (ProgressBar) findViewById(R.id.pb_main_progress);

		ll_guard_lost = (LinearLayout) findViewById(R.id.ll_guard_lost);
		ll_camera = (LinearLayout) findViewById(R.id.ll_camera);
		ll_message = (LinearLayout) findViewById(R.id.ll_message);
		ll_call = (LinearLayout) findViewById(R.id.ll_call);

		tv_rssi = (TextView) findViewById(R.id.tv_rssi);
		tv_title_hint = (TextView) findViewById(R.id.tv_title_hint);
		iv_alarmclock = (ImageView)  findViewById(R.id.iv_alarmclock);

		// Image, row and both labels of each feature share one listener, so a tap anywhere on a
		// row runs the same action.
		iv_guard_lost.setOnClickListener(ocl_click);
		tv_guard_open.setOnClickListener(ocl_click);
		tv_guard_close.setOnClickListener(ocl_click);

		iv_camera.setOnClickListener(ocl_click);
		tv_camera.setOnClickListener(ocl_click);

		iv_message.setOnClickListener(ocl_click);
		tv_message_open.setOnClickListener(ocl_click);
		tv_message_close.setOnClickListener(ocl_click);

		iv_call.setOnClickListener(ocl_click);
		tv_call_open.setOnClickListener(ocl_click);
		tv_call_close.setOnClickListener(ocl_click);

		ll_guard_lost.setOnClickListener(ocl_click);
		ll_camera.setOnClickListener(ocl_click);
		ll_message.setOnClickListener(ocl_click);
		ll_call.setOnClickListener(ocl_click);

		tv_title_unbundling.setOnClickListener(ocl_click);
		iv_alarmclock.setOnClickListener(ocl_click);
		// The title hint opens the sensitivity dialog rather than going through ocl_click.
		tv_title_hint.setOnClickListener(ocl_setRSSI);

		// 设置连接状态
		noConnectState();

		// 注冊廣播
		this.registerReceiver(mBroadcastReceiver, makeGattIntentFilter(), BroadCastAction.PERMISSION, null);
		// The receiver is registered first, so any status broadcast the service sends after it
		// starts can reach this screen.
		startService(new Intent(appContext, BLEService.class));

		// 判断是否绑定戒指
		if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// 8193: 请求打开蓝牙
			startActivityForResult(enableIntent, 8193);
		} else {
			// An empty stored address means no ring is bound yet, so the scanner opens; otherwise
			// the spinner is shown and the service is asked to report the current status, which
			// arrives through mBroadcastReceiver.
			if (0 == sharedPrefHelper.getBLEDeviceAddress().length()) {
				Intent intent = new Intent(appContext, ScanBLEActivity.class);
				// 8194: 扫描戒指
				startActivityForResult(intent, 8194);
			} else {
				connectingState();
				BroadCastAction.broadcastUpdate(appContext,"com.pelvivan.ble.ACTION_ASK_CONNECT_STATUS");
			}
		}

	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate, so the receiver lives exactly as long as this
		// activity.
		this.unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}

	/**
	 * Continues the startup chain: an accepted Bluetooth request (8193) leads to a scan or a
	 * status query, a scan result (8194) sets the screen state, and 8196 handles unbinding; a
	 * refused Bluetooth request leaves the no-connect view from onCreate in place.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 8193:
			if (Activity.RESULT_OK == resultCode) {
				if (0 == sharedPrefHelper.getBLEDeviceAddress().length()) {
					Intent intent = new Intent(appContext,
							ScanBLEActivity.class);
					startActivityForResult(intent,
							8194);
				} else {
					connectingState();
					BroadCastAction.broadcastUpdate(appContext,
							"com.pelvivan.ble.ACTION_ASK_CONNECT_STATUS");
				}
			}
			break;
		case 8194:
			if (Activity.RESULT_OK == resultCode) {
				CommonInfo
						.ALog(TAG,
								"MainActivity.onActivityResult.REQUEST_SCAN_BLE return RESULT_OK");
				// A successful scan paints the connected view at once instead of waiting for a
				// service broadcast.
				connectState();
			} else {
				CommonInfo
						.ALog(TAG,
								"MainActivity.onActivityResult.REQUEST_SCAN_BLE return RESULT_CANCEL");
				noConnectState();
			}
			break;
		case 8196:
			// 解除绑定
			if (Activity.RESULT_OK == resultCode) {
				// The view is reset before the service is told to drop the ring; a cancelled
				// unbind changes nothing.
				noConnectState(); 
				BroadCastAction.broadcastUpdate(appContext,
						"com.pelvivan.ble.ACTION_BLE_UNBUNDLING");
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// 控件的监听
	private View.OnClickListener ocl_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Dispatches on the tapped view's id; ids not listed here fall through without effect.
			switch (v.getId()) {
			case R.id.tv_title_unbundling:
				// The title button does double duty: it scans when nothing is bound and opens the
				// unbind screen when a ring address exists.
				if (0 == sharedPrefHelper.getBLEDeviceAddress().length()) {
					Intent intent = new Intent(appContext,	ScanBLEActivity.class);
					startActivityForResult(intent, 8194);
				} else {
					Intent intent = new Intent(appContext,UnbundlingActivity.class);
					startActivityForResult(intent, 8196);
				}
				break;
			case R.id.iv_guard_lost:
			case R.id.ll_guard_lost:
			case R.id.tv_guard_open:
			case R.id.tv_guard_close:
				// The stored guard flag is changed first, the service is notified, and the flag is
				// read back to recolour the labels, so the colours follow what was actually
				// stored.
				sharedPrefHelper.setGuardStatus();
				BroadCastAction.broadcastUpdate(appContext,
						"com.pelvivan.ble.ACTION_BLE_UPDATE_SETTING");
				if (sharedPrefHelper.getGuardStatus()) {
					// White marks the active label and black the inactive one; the same scheme is
					// used for SMS and call below.
					tv_guard_open.setTextColor(Color.WHITE);
					tv_guard_close.setTextColor(Color.BLACK);
				} else {
					tv_guard_open.setTextColor(Color.BLACK);
					tv_guard_close.setTextColor(Color.WHITE);
				}
				break;

			case R.id.iv_camera:
			case R.id.ll_camera:
			case R.id.tv_camera:
				// Camera and alarm clock open plain activities without a result code.
				Intent intent = new Intent(appContext, CameraActivity.class);
				startActivity(intent);
				break;

			case R.id.iv_message:
			case R.id.ll_message:
			case R.id.tv_message_open:
			case R.id.tv_message_close:
				// Same store, notify and recolour sequence as the guard toggle, applied to the SMS
				// flag.
				sharedPrefHelper.setSMSStatus();
				BroadCastAction.broadcastUpdate(appContext,
						"com.pelvivan.ble.ACTION_BLE_UPDATE_SETTING");
				if (sharedPrefHelper.getSMSStatus()) {
					tv_message_open.setTextColor(Color.WHITE);
					tv_message_close.setTextColor(Color.BLACK);
				} else {
					tv_message_open.setTextColor(Color.BLACK);
					tv_message_close.setTextColor(Color.WHITE);
				}
				break;

			case R.id.iv_call:
			case R.id.ll_call:
			case R.id.tv_call_open:
			case R.id.tv_call_close:
				// Same sequence again, applied to the call flag.
				sharedPrefHelper.setCallStatus();
				BroadCastAction.broadcastUpdate(appContext,
						"com.pelvivan.ble.ACTION_BLE_UPDATE_SETTING");
				if (sharedPrefHelper.getCallStatus()) {
					tv_call_open.setTextColor(Color.WHITE);
					tv_call_close.setTextColor(Color.BLACK);
				} else {
					tv_call_open.setTextColor(Color.BLACK);
					tv_call_close.setTextColor(Color.WHITE);
				}
				break;
			case R.id.iv_alarmclock:
				Intent intent_clock = new Intent(appContext, AlarmClockActivity.class);
				startActivity(intent_clock);
				break;
			}
		}
	};

	// 设置戒指的灵敏和
	private View.OnClickListener ocl_setRSSI = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// A new dialog view is inflated on every tap, and the fields are pointed at it before
			// any listener can use them.
			AlertDialog.Builder builder = new AlertDialog.Builder(
					MainActivity.this);
			final View view = LayoutInflater.from(MainActivity.this).inflate(
					R.layout.dialog_setrssi, null);
			ll_rssi_high = (LinearLayout) view.findViewById(R.id.ll_rssi_high);
			rb_rssi_high = (RadioButton) view.findViewById(R.id.rb_rssi_high);

			ll_rssi_middle = (LinearLayout) view
					.findViewById(R.id.ll_rssi_middle);
			rb_rssi_middle = (RadioButton) view
					.findViewById(R.id.rb_rssi_middle);

			ll_rssi_low = (LinearLayout) view.findViewById(R.id.ll_rssi_low);
			rb_rssi_low = (RadioButton) view.findViewById(R.id.rb_rssi_low);

			ll_rssi_custom = (LinearLayout) view
					.findViewById(R.id.ll_rssi_custom);
			rb_rssi_custom = (RadioButton) view
					.findViewById(R.id.rb_rssi_custom);

			ll_select_rssi = (LinearLayout) view
					.findViewById(R.id.ll_select_rssi);
			tv_select_rssi = (TextView) view.findViewById(R.id.tv_select_rssi);
			sb_select_rssi = (SeekBar) view.findViewById(R.id.sb_select_rssi);

			ll_select_duration = (LinearLayout) view
					.findViewById(R.id.ll_select_duration);
			tv_select_duration = (TextView) view
					.findViewById(R.id.tv_select_duration);
			sb_select_duration = (SeekBar) view
					.findViewById(R.id.sb_select_duration);

			// 设置监听
			ll_rssi_high.setOnClickListener(ocl_dialog_click);
			rb_rssi_high.setOnClickListener(ocl_dialog_click);

			ll_rssi_middle.setOnClickListener(ocl_dialog_click);
			rb_rssi_middle.setOnClickListener(ocl_dialog_click);

			ll_rssi_low.setOnClickListener(ocl_dialog_click);
			rb_rssi_low.setOnClickListener(ocl_dialog_click);

			ll_rssi_custom.setOnClickListener(ocl_dialog_click);
			rb_rssi_custom.setOnClickListener(ocl_dialog_click);

			// Listeners are attached before the stored state is applied, so any progress change
			// made below also goes through the shared label code.
			sb_select_rssi.setOnSeekBarChangeListener(osbcl_dialog);
			sb_select_duration.setOnSeekBarChangeListener(osbcl_dialog);

			// 0: 高, 1: 中, 2: 低, 3: 自定义
			switch (sharedPrefHelper.getSensitivity()) {
			// Restores the saved mode: 0 to 2 are presets with the sliders hidden, and 3 reveals
			// the sliders filled from the stored values.
			case 0:
				rb_rssi_high.setChecked(true);
				rb_rssi_middle.setChecked(false);
				rb_rssi_low.setChecked(false);
				rb_rssi_custom.setChecked(false);
				ll_select_rssi.setVisibility(View.GONE);
				ll_select_duration.setVisibility(View.GONE);
				break;

			case 1:
				rb_rssi_high.setChecked(false);
				rb_rssi_middle.setChecked(true);
				rb_rssi_low.setChecked(false);
				rb_rssi_custom.setChecked(false);
				ll_select_rssi.setVisibility(View.GONE);
				ll_select_duration.setVisibility(View.GONE);
				break;

			case 2:
				rb_rssi_high.setChecked(false);
				rb_rssi_middle.setChecked(false);
				rb_rssi_low.setChecked(true);
				rb_rssi_custom.setChecked(false);
				ll_select_rssi.setVisibility(View.GONE);
				ll_select_duration.setVisibility(View.GONE);
				break;

			case 3:
				rb_rssi_high.setChecked(false);
				rb_rssi_middle.setChecked(false);
				rb_rssi_low.setChecked(false);
				rb_rssi_custom.setChecked(true);
				ll_select_rssi.setVisibility(View.VISIBLE);
				ll_select_duration.setVisibility(View.VISIBLE);
				tv_select_rssi.setText(appContext
						.getString(R.string.rssi_select_rssi_hint)
						+ "-"
						+ sharedPrefHelper.getRssi() + " DB");
				// The slider holds the magnitude minus 30; a stored value of 90 gives progress 60,
				// and the label shows "-90 DB".
				sb_select_rssi.setProgress(sharedPrefHelper.getRssi() - 30);
				tv_select_duration.setText(appContext
						.getString(R.string.rssi_select_duration_hint)
						+ sharedPrefHelper.getDuration() + " 秒");
				sb_select_duration.setProgress(sharedPrefHelper.getDuration());
				break;

			// Any value outside 0 to 3 is shown as custom, using the same slider setup as case 3.
			default:
				rb_rssi_high.setChecked(false);
				rb_rssi_middle.setChecked(false);
				rb_rssi_low.setChecked(false);
				rb_rssi_custom.setChecked(true);
				ll_select_rssi.setVisibility(View.VISIBLE);
				ll_select_duration.setVisibility(View.VISIBLE);
				// 设置显示
				tv_select_rssi.setText(appContext
						.getString(R.string.rssi_select_rssi_hint)
						+ "-"
						+ sharedPrefHelper.getRssi() + " DB");
				sb_select_rssi.setProgress(sharedPrefHelper.getRssi() - 30);
				tv_select_duration.setText(appContext
						.getString(R.string.rssi_select_duration_hint)
						+ sharedPrefHelper.getDuration() + " 秒");
				sb_select_duration.setProgress(sharedPrefHelper.getDuration());
				break;
			}
			builder.setTitle("设置灵敏度");
			builder.setView(view);
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Reads the radio state when OK is pressed. Presets save fixed pairs:
							// high is 80 and 2, middle 90 and 3, low 100 and 5. Custom saves
							// slider progress plus 30 (progress 55 stores 85) and the raw duration
							// progress. If no button is checked nothing is saved, but the
							// broadcast below still fires.
							if (rb_rssi_high.isChecked()) {
								sharedPrefHelper
										.setSensitivity(0);
								sharedPrefHelper
										.setRssi(80);
								sharedPrefHelper
										.setDuration(2);
							} else if (rb_rssi_middle.isChecked()) {
								sharedPrefHelper
										.setSensitivity(1);
								sharedPrefHelper
										.setRssi(90);
								sharedPrefHelper
										.setDuration(3);
							} else if (rb_rssi_low.isChecked()) {
								sharedPrefHelper
										.setSensitivity(2);
								sharedPrefHelper
										.setRssi(100);
								sharedPrefHelper
										.setDuration(5);
							} else if (rb_rssi_custom.isChecked()) {
								sharedPrefHelper
										.setSensitivity(3);
								sharedPrefHelper.setRssi(30
										+ sb_select_rssi.getProgress());
								sharedPrefHelper.setDuration(sb_select_duration
										.getProgress());
							}
							// Sent after the values are stored, so whoever handles it reads the
							// new settings.
							BroadCastAction.broadcastUpdate(appContext, "com.pelvivan.ble.ACTION_BLE_UPDATE_SETTING");
						}

					});
			// Cancel only dismisses the dialog; slider moves and radio choices made in it are not
			// saved.
			builder.setNegativeButton("取消", null);
			// Show Dialog
			builder.create().show();

		}
	};

	// dilaog 点击监听
	private View.OnClickListener ocl_dialog_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each branch sets all four buttons explicitly, so exactly one stays checked whichever
			// row or button was tapped.
			switch (v.getId()) {
			case R.id.ll_rssi_high:
			case R.id.rb_rssi_high:
				rb_rssi_high.setChecked(true);
				rb_rssi_middle.setChecked(false);
				rb_rssi_low.setChecked(false);
				rb_rssi_custom.setChecked(false);

				ll_select_rssi.setVisibility(View.GONE);
				ll_select_duration.setVisibility(View.GONE);
				break;

			case R.id.ll_rssi_middle:
			case R.id.rb_rssi_middle:
				rb_rssi_high.setChecked(false);
				rb_rssi_middle.setChecked(true);
				rb_rssi_low.setChecked(false);
				rb_rssi_custom.setChecked(false);

				ll_select_rssi.setVisibility(View.GONE);
				ll_select_duration.setVisibility(View.GONE);
				break;

			case R.id.ll_rssi_low:
			case R.id.rb_rssi_low:
				rb_rssi_high.setChecked(false);
				rb_rssi_middle.setChecked(false);
				rb_rssi_low.setChecked(true);
				rb_rssi_custom.setChecked(false);

				ll_select_rssi.setVisibility(View.GONE);
				ll_select_duration.setVisibility(View.GONE);
				break;

			case R.id.ll_rssi_custom:
			case R.id.rb_rssi_custom:
				rb_rssi_high.setChecked(false);
				rb_rssi_middle.setChecked(false);
				rb_rssi_low.setChecked(false);
				rb_rssi_custom.setChecked(true);

				ll_select_rssi.setVisibility(View.VISIBLE);
				ll_select_duration.setVisibility(View.VISIBLE);
				// 设置显示
				tv_select_rssi.setText(appContext
						.getString(R.string.rssi_select_rssi_hint)
						+ "-"
						+ sharedPrefHelper.getRssi() + " DB");
				// Choosing custom resets both sliders to the stored values, so unsaved slider
				// moves are lost when switching away and back.
				sb_select_rssi.setProgress(sharedPrefHelper.getRssi() - 30);
				tv_select_duration.setText(appContext
						.getString(R.string.rssi_select_duration_hint)
						+ sharedPrefHelper.getDuration() + " 秒");
				sb_select_duration.setProgress(sharedPrefHelper.getDuration());
				break;
			}
		}
	};

	// 滚动条监听
	private OnSeekBarChangeListener osbcl_dialog = new OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Mirrors the save formula so the label matches what OK will store: progress 60 shows
			// "-90 DB", and duration progress is shown unchanged in seconds.
			switch (seekBar.getId()) {
			case R.id.sb_select_duration:
				tv_select_duration.setText(appContext
						.getString(R.string.rssi_select_duration_hint)
						+ progress + " 秒");
				break;

			case R.id.sb_select_rssi:
				tv_select_rssi.setText(appContext
						.getString(R.string.rssi_select_rssi_hint)
						+ "-" + (30 + progress) + " DB");
				break;
			}
		}

		// Touch start and stop are not needed; labels update on each progress change.
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	// 未连接戒指
	private void noConnectState() {
		// Top Button
		tv_title_unbundling.setText(R.string.title_btn_hint_1);
		// Main status
		tv_main_state.setText(R.string.main_status_hint_1);
		// Baseline unbound view: the title shows the bind hint, ring info is hidden, power and
		// signal are zeroed, and the spinner is hidden. Toggle colours still come from stored
		// settings.
		tv_main_state.setTextColor(Color.BLACK);
		// 设备电量,距离
		ll_ring_info.setVisibility(View.INVISIBLE);
		// Zeroed values and the empty signal icon keep stale readings from showing while no ring
		// is bound.
		tv_power.setText("0");
		tv_rssi.setText("0");
		iv_ring_signal.setImageResource(R.drawable.signal0);
		// 防丢器
		if (sharedPrefHelper.getGuardStatus()) {
			tv_guard_open.setTextColor(Color.WHITE);
			tv_guard_close.setTextColor(Color.BLACK);
		} else {
			tv_guard_open.setTextColor(Color.BLACK);
			tv_guard_close.setTextColor(Color.WHITE);
		}
		// 拍照
		tv_camera.setTextColor(Color.BLACK);
		// 短信
		if (sharedPrefHelper.getSMSStatus()) {
			tv_message_open.setTextColor(Color.WHITE);
			tv_message_close.setTextColor(Color.BLACK);
		} else {
			tv_message_open.setTextColor(Color.BLACK);
			tv_message_close.setTextColor(Color.WHITE);
		}
		// 通话
		if (sharedPrefHelper.getCallStatus()) {
			tv_call_open.setTextColor(Color.WHITE);
			tv_call_close.setTextColor(Color.BLACK);
		} else {
			tv_call_open.setTextColor(Color.BLACK);
			tv_call_close.setTextColor(Color.WHITE);
		}
		// Progressbar
		pb_main_progress.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Only reveals the spinner; the status text is left for later broadcasts to set.
	 */
	private void connectingState() {
		pb_main_progress.setVisibility(View.VISIBLE);
	}

	// 断开戒指
	private void disconnectState() {
		// Top Button
		tv_title_unbundling.setText(R.string.title_btn_hint_2);
		// Main status
		tv_main_state.setText(R.string.main_status_hint_3);
		// Differs from noConnectState in the title text and red status, and it leaves the spinner
		// alone; callers hide it themselves.
		tv_main_state.setTextColor(Color.RED);
		// 设备电量,距离
		ll_ring_info.setVisibility(View.INVISIBLE);
		// Readings are cleared because they no longer describe a linked ring.
		tv_power.setText("0");
		tv_rssi.setText("0");
		iv_ring_signal.setImageResource(R.drawable.signal0);
		// 防丢器
		if (sharedPrefHelper.getGuardStatus()) {
			tv_guard_open.setTextColor(Color.WHITE);
			tv_guard_close.setTextColor(Color.BLACK);
		} else {
			tv_guard_open.setTextColor(Color.BLACK);
			tv_guard_close.setTextColor(Color.WHITE);
		}
		// 拍照
		tv_camera.setTextColor(Color.BLACK);
		// 短信
		if (sharedPrefHelper.getSMSStatus()) {
			tv_message_open.setTextColor(Color.WHITE);
			tv_message_close.setTextColor(Color.BLACK);
		} else {
			tv_message_open.setTextColor(Color.BLACK);
			tv_message_close.setTextColor(Color.WHITE);
		}
		// 通话
		if (sharedPrefHelper.getCallStatus()) {
			tv_call_open.setTextColor(Color.WHITE);
			tv_call_close.setTextColor(Color.BLACK);
		} else {
			tv_call_open.setTextColor(Color.BLACK);
			tv_call_close.setTextColor(Color.WHITE);
		}
	}

	// 连接戒指
	private void connectState() {
		// Top Button
		tv_title_unbundling.setText(R.string.title_btn_hint_2);
		// Main status
		tv_main_state.setText(R.string.main_status_hint_2);
		// Connected view: ring info becomes visible with blank readings until a DEVICE_INFO
		// broadcast fills them.
		tv_main_state.setTextColor(Color.BLACK);
		// 设备电量,距离
		ll_ring_info.setVisibility(View.VISIBLE);
		tv_power.setText("");
		tv_rssi.setText("");
		// Shows the full-signal icon; nothing in this file changes it from the measured RSSI.
		iv_ring_signal.setImageResource(R.drawable.signal5);
		// 防丢器
		if (sharedPrefHelper.getGuardStatus()) {
			tv_guard_open.setTextColor(Color.WHITE);
			tv_guard_close.setTextColor(Color.BLACK);
		} else {
			tv_guard_open.setTextColor(Color.BLACK);
			tv_guard_close.setTextColor(Color.WHITE);
		}
		// 拍照
		tv_camera.setTextColor(Color.BLACK);
		// 短信
		if (sharedPrefHelper.getSMSStatus()) {
			tv_message_open.setTextColor(Color.WHITE);
			tv_message_close.setTextColor(Color.BLACK);
		} else {
			tv_message_open.setTextColor(Color.BLACK);
			tv_message_close.setTextColor(Color.WHITE);
		}
		// 通话
		if (sharedPrefHelper.getCallStatus()) {
			tv_call_open.setTextColor(Color.WHITE);
			tv_call_close.setTextColor(Color.BLACK);
		} else {
			tv_call_open.setTextColor(Color.BLACK);
			tv_call_close.setTextColor(Color.WHITE);
		}
	}

	/**
	 * Lists the nine service actions the receiver reacts to; a new action needs both an entry here
	 * and a branch in onReceive.
	 */
	private IntentFilter makeGattIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.pelvivan.ble.RETURN_BLE_CONNECT");
		intentFilter.addAction("com.pelvivan.ble.RETURN_BLE_DISCONNECT");
		intentFilter.addAction("com.pelvivan.ble.RETURN_BLE_CONNECTED");
		intentFilter.addAction("com.pelvivan.ble.RETURN_BLE_DISCONNECTED");
		intentFilter.addAction("com.pelvivan.ble.RETURN_BLE_DISCOVER");
		intentFilter.addAction("com.pelvivan.ble.RETURN_BLE_DEVICE_INFO");
		intentFilter.addAction("com.pelvivan.ble.RETURN_BLE_NOCONNECT");
		intentFilter.addAction("com.pelvivan.ble.RETURN_BLE_FARAWAY");
		intentFilter.addAction("com.pelvivan.ble.RETURN_BLE_CONNECTING");
		return intentFilter;
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each branch repaints the state and sets the spinner; actions in the filter but not
			// matched here are ignored.
			String action = intent.getAction();
			if (action.equals("com.pelvivan.ble.RETURN_BLE_CONNECT")) {
				connectState();
				// CONNECT keeps the spinner visible, while CONNECTED and DISCOVER draw the same
				// view with it hidden.
				pb_main_progress.setVisibility(View.VISIBLE);
			} else if (action.equals("com.pelvivan.ble.RETURN_BLE_CONNECTED")) {
				connectState();
				pb_main_progress.setVisibility(View.INVISIBLE);
			} else if (action.equals("com.pelvivan.ble.RETURN_BLE_DISCONNECT")) {
				disconnectState();
				pb_main_progress.setVisibility(View.INVISIBLE);
			} else if (action
					.equals("com.pelvivan.ble.RETURN_BLE_DISCONNECTED")) {
				disconnectState();
				pb_main_progress.setVisibility(View.INVISIBLE);
			} else if (action.equals("com.pelvivan.ble.RETURN_BLE_DISCOVER")) {
				connectState();
				pb_main_progress.setVisibility(View.INVISIBLE);
			} else if (action
					.equals("com.pelvivan.ble.RETURN_BLE_DEVICE_INFO")) {
				pb_main_progress.setVisibility(View.INVISIBLE);
				// Power and RSSI arrive as string extras and are shown without further conversion,
				// apart from the power parse below.
				String mPower = intent.getStringExtra("com.pelvivan.ble.EXTRA_DEVICE_POWER");
				String mRSSI = intent.getStringExtra("com.pelvivan.ble.DEVICE_RSSI");
				// A missing or unparsable power value keeps this default of 100, so it is shown as
				// sufficient.
				int iPower = 100;
				try {
					iPower = Integer.parseInt(mPower);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Battery level classes: above 7 is green "充足", exactly 0 clears the text, and
				// anything else (for example 5, or a negative value) is red "不足".
				if (iPower > 7) {
					tv_power.setText("充足");
					tv_power.setTextColor(Color.GREEN);
				} else if (iPower ==0){
					tv_power.setText("");
					tv_power.setTextColor(Color.RED);
				} else {
					tv_power.setText("不足");
					tv_power.setTextColor(Color.RED);
				}
				// The RSSI extra is shown as received with a " DB" suffix; the dialog uses the
				// same unit.
				tv_rssi.setText(mRSSI + " DB");
			} else if (action
					.equals("com.pelvivan.ble.RETURN_BLE_NOCONNECT")) {
				noConnectState();
			} else if (action
					.equals("com.pelvivan.ble.RETURN_BLE_FARAWAY")) {
				// Far-away keeps the ring info visible and only swaps in a red warning, so the
				// last readings stay on screen.
				tv_main_state.setText(R.string.main_status_hint_4);
				tv_main_state.setTextColor(Color.RED);
				ll_ring_info.setVisibility(View.VISIBLE);
				pb_main_progress.setVisibility(View.INVISIBLE);
			} else if (action
					.equals("com.pelvivan.ble.RETURN_BLE_CONNECTING")){
				// Only the status text changes; the spinner and the other views keep their current
				// state.
				tv_main_state.setText(R.string.main_status_hint_5);
				tv_main_state.setTextColor(Color.BLACK);
			}
		}
	};

}
