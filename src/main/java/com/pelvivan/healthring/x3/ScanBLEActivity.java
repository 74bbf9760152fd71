/*
 * Drives the ring pairing screen. It asks the BLE side to scan by broadcast and reacts to the
 * result broadcasts it receives while resumed. Found devices are passed to BLEListActivity; once
 * the user selects one, it requests a connection, and after services are discovered it stores the
 * address and finishes with RESULT_OK. Three screen states are set by scanBLEState, scanOverState
 * and connectState. Background threads animate the icons by sending message codes to ui_handler,
 * and each loop runs only while mAnimationStatus holds its own value (18 for scanning, 19 for
 * connect and discover), so any other value such as 17 stops it.
 */
package com.pelvivan.healthring.x3;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvivan.healthring.x3.utils.BroadCastAction;
import com.pelvivan.healthring.x3.utils.CommonInfo;
import com.pelvivan.healthring.x3.utils.ConfigInfo;
import com.pelvivan.healthring.x3.utils.SharePreHelper;

public class ScanBLEActivity extends Activity{
	private Context appContext;
	private SharePreHelper sharedPrefHelper;
	
	private ImageView iv_scan_back;//返回
	private TextView  tv_scan_title;//标题
	private TextView  tv_scan_hint;//刷新设备提示
	private ImageView iv_scan_ring;//手环图标
	private ImageView iv_scan_progress;//加载进度条
	private ImageView btn_rescan;//重新扫描按钮
	private TextView  tv_question;//无法连接蓝牙？
	private ImageView iv_scan_phone;//手机图标
	
	/**
	 * Set in onActivityResult and cleared only by scanBLEState. While it is true, scan-found and
	 * scan-over broadcasts are ignored, so a late scan result cannot reopen the list or reset the
	 * screen during connecting.
	 */
	private boolean   mSelectReturn=false;//是否从选择设备返回
	private String    TAG="11111111113333"; //调试 log
	private String    mDeviceAddress;//ble 地址
	private String    mDeviceName;//ble 名称
	private String	  mDeviceRSSI;//ble 强度
	/**
	 * Stops several scan-found broadcasts from each launching BLEListActivity; it is cleared when
	 * that activity returns.
	 */
	private boolean   mBLEListOpen=false;//显示蓝牙设备列表（确保只开启一次）
	/**
	 * Written on the UI thread and polled by the animation threads, so volatile makes each new
	 * value visible to the running loops.
	 */
	private volatile int mAnimationStatus;//动画状态
	private volatile Thread mScanThread;//最新的扫描动画线程
	
	//返回点击监听
	private View.OnClickListener ocl_scan_back=new View.OnClickListener(){
		public void onClick(View v) {
			// Stops the scan before closing. tv_question uses this same listener, so tapping the
			// question text also stops the scan and closes the screen.
			BroadCastAction.broadcastUpdate(appContext,"com.pelvivan.ble.ACTION_BLE_STOP_SCAN");
			ScanBLEActivity.this.finish();
		}
	};
	
	//重新扫描点击监听
	private View.OnClickListener ocl_rescan=new View.OnClickListener(){
		public void onClick(View v) {
			// Order matters: scanBLEState clears mSelectReturn so the new scan's broadcasts are
			// handled again, and the status must be 18 before scanAnimation starts or its loop
			// would exit at once.
			BroadCastAction.broadcastUpdate(appContext,"com.pelvivan.ble.ACTION_BLE_START_SCAN");
			scanBLEState();
			mAnimationStatus=18;
			scanAnimation();
		}
	};

	//广播接收器
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			CommonInfo.ALog(TAG, "ScanBLEActivity.mBroadcastReceiver.onReceive action["+action+"]");

			if (action.equals("com.pelvivan.ble.RETURN_BLE_SCAN_DEVICE")) {
				//扫描到设备，打开设备列表
				if(!mSelectReturn&&!mBLEListOpen){
					mBLEListOpen=true;
					// Setting 17 ends the scan animation loop while the list is shown.
					mAnimationStatus=17;
					// The received intent itself is redirected to BLEListActivity, so any extras
					// the scan broadcast carried are passed on unchanged; 8195 is matched again in
					// onActivityResult.
					intent.setClass(appContext, BLEListActivity.class);
					startActivityForResult(intent, 8195);
				}
				
			}
			else if (action.equals("com.pelvivan.ble.RETURN_BLE_SCAN_OVER")) {
				//扫描结束
				if(!mSelectReturn){
					// Shows the rescan button and stops the ring from blinking.
					scanOverState();
					mAnimationStatus=17;
				}
			}
			else if (action.equals("com.pelvivan.ble.RETURN_BLE_CONNECT")) {
				//连接成功
				CommonInfo.ALog(TAG, "======connect======");
				// Starts the phone icon blinking alongside the connect loop that is already
				// running; both loops poll for status 19.
				discoverAnimation();
			}
			else if (action.equals("com.pelvivan.ble.RETURN_BLE_DISCOVER")) {
				//发现服务，保存设备地址并返回
				sharedPrefHelper.setBLEDeviceAddress(mDeviceAddress);
				
				// The address stored above is the one taken from the list result in
				// onActivityResult; the caller gets RESULT_OK with no data.
				ScanBLEActivity.this.setResult(RESULT_OK);
				ScanBLEActivity.this.finish();
			}
		}
	};
	
	//UI handler
	@SuppressLint("HandlerLeak")
	private Handler ui_handler = new Handler(){
		public void handleMessage(Message msg)
		{
			// Messages still reach the views after finish, while a loop keeps sending.
			switch(msg.what){
				// Each code maps to one drawable, as sent by the animation loops: 273 to 276 set
				// the progress bar, 277 and 278 the phone icon, and 257 and 258 the ring icon.
				case 273:
					iv_scan_progress.setImageResource(R.drawable.progress_disconnect);
					break;
				case 274:
					iv_scan_progress.setImageResource(R.drawable.progress_left);
					break;
				case 275:
					iv_scan_progress.setImageResource(R.drawable.progress_middle);
					break;
				case 276:
					iv_scan_progress.setImageResource(R.drawable.progress_right);
					break;
				case 277:
					iv_scan_phone.setImageResource(R.drawable.phone);
					break;
				case 278:
					iv_scan_phone.setImageResource(R.drawable.phone_color);
					break;
				case 257:
					iv_scan_ring.setImageResource(R.drawable.ring_gray);
					break;
				case 258:
					iv_scan_ring.setImageResource(R.drawable.ring_color);
					break;
			}
		}
	};
   
    protected void onCreate(Bundle savedInstanceState) { 
    	super.onCreate(savedInstanceState);
        // Must run before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_scan);
        appContext=getApplicationContext();
        sharedPrefHelper=SharePreHelper.getInstance(appContext);
           
        //注册控件        
        iv_scan_back=(ImageView)findViewById(R.id.iv_scan_back);		
		tv_scan_title=(TextView)findViewById(R.id.tv_scan_title);		
        tv_scan_hint=(TextView)findViewById(R.id.tv_scan_hint);		
        iv_scan_ring=(ImageView)findViewById(R.id.iv_scan_ring);
        iv_scan_progress=(ImageView)findViewById(R.id.iv_scan_progress);       
        btn_rescan=(ImageView)findViewById(R.id.btn_rescan);		
        tv_question=(TextView)findViewById(R.id.tv_question);
        iv_scan_phone=(ImageView)findViewById(R.id.iv_scan_phone);
        
        //设置点击事件        
		iv_scan_back.setOnClickListener(ocl_scan_back);		
		btn_rescan.setOnClickListener(ocl_rescan);	
		tv_question.setOnClickListener(ocl_scan_back);
		
		//初始化UI
		mAnimationStatus=17;
		// scanBLEState overwrites every view set here two steps later, so the first state the user
		// sees is the scanning one.
		scanOverState();
		BroadCastAction.broadcastUpdate(appContext,"com.pelvivan.ble.ACTION_BLE_START_SCAN");
		scanBLEState();
		mAnimationStatus=18;
		scanAnimation();
    }
    
    protected void onDestroy() {
		// Sent on every destroy, so the scan is stopped even when the screen closes by a path
		// other than the back listener.
		BroadCastAction.broadcastUpdate(appContext,"com.pelvivan.ble.ACTION_BLE_STOP_SCAN");
        super.onDestroy();
    }
    
	protected void onResume() {
		//注册广播接收器
		registerReceiver(mBroadcastReceiver, makeIntentFilter(), BroadCastAction.PERMISSION, null);
		super.onResume();
	}

	protected void onPause() {
		//解除注册广播接收器
		mAnimationStatus=17;
		unregisterReceiver(mBroadcastReceiver);
		super.onPause();
	}
	
	private static IntentFilter makeIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.pelvivan.ble.RETURN_BLE_SCANING");
		intentFilter.addAction("com.pelvivan.ble.RETURN_BLE_SCAN_DEVICE");
		intentFilter.addAction("com.pelvivan.ble.RETURN_BLE_SCAN_OVER");
		intentFilter.addAction("com.pelvivan.ble.RETURN_BLE_CONNECT");
		intentFilter.addAction("com.pelvivan.ble.RETURN_BLE_DISCOVER");
		return intentFilter;
	}

    //返回事件处理
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Set for every result, before the request code is checked, so scan broadcasts stay
		// ignored until a rescan.
		mSelectReturn=true;
		mBLEListOpen=false;
		if (requestCode == 8195) {
			// Any other result code, such as the list being backed out of, closes this screen as
			// well.
			if (resultCode == RESULT_OK) {
				//用户选择设备
				BroadCastAction.broadcastUpdate(appContext,"com.pelvivan.ble.ACTION_BLE_CONNECT",data);
				mDeviceAddress=data.getStringExtra("com.pelvivan.ble.DEVICE_ADDRESS");
				mDeviceName=data.getStringExtra("com.pelvivan.ble.DEVICE_NAME");
				mDeviceRSSI=data.getStringExtra("com.pelvivan.ble.DEVICE_RSSI");
				CommonInfo.ALog(TAG, "ScanBLEActivity.onActivityResult  selectDevice["+mDeviceName+"]["+mDeviceAddress+"]("+mDeviceRSSI+")");
				connectState();
				// Status 19 starts the progress bar cycle; the scan loop, already stopped by 17 in
				// onPause, stays stopped.
				mAnimationStatus=19;
				connectAnimation();
			} else {
				//用户取消返回
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	//初始扫描页状态
	private void scanBLEState(){
		// Clearing the flag here is what re-enables scan-found and scan-over handling after a
		// device was selected.
		mSelectReturn=false;
		tv_scan_title.setText(R.string.scan_title_1);
		tv_scan_hint.setText(R.string.scan_hint_1);
		iv_scan_ring.setImageResource(R.drawable.ring_gray);
		iv_scan_progress.setImageResource(R.drawable.progress_disconnect);
		// The rescan button is visible only in the scan-over state.
		btn_rescan.setVisibility(View.INVISIBLE);
		tv_question.setText(R.string.scan_question_1);
		iv_scan_phone.setImageResource(R.drawable.phone);
	}
	
	//扫描结束页状态
	private void scanOverState(){
		tv_scan_title.setText(R.string.scan_title_2);
		tv_scan_hint.setText(R.string.scan_hint_2);
		iv_scan_ring.setImageResource(R.drawable.ring_gray);
		iv_scan_progress.setImageResource(R.drawable.progress_disconnect);
		btn_rescan.setVisibility(View.VISIBLE);
		tv_question.setText(R.string.scan_question_2);
		iv_scan_phone.setImageResource(R.drawable.phone);
	}
	
	//连接提示页状态
	private void connectState(){
		tv_scan_title.setText(R.string.scan_title_3);
		tv_scan_hint.setText(R.string.scan_hint_3);
		// The colored ring marks the chosen device while the bar animates the connection.
		iv_scan_ring.setImageResource(R.drawable.ring_color);
		iv_scan_progress.setImageResource(R.drawable.progress_disconnect);
		btn_rescan.setVisibility(View.INVISIBLE);
		tv_question.setText(R.string.scan_question_3);
		iv_scan_phone.setImageResource(R.drawable.phone);
	}
	
	//扫描时动画
	private void scanAnimation(){	
		// A new thread is started on every call. An older loop stops once it wakes, since only the
		// latest thread keeps running while the status stays 18.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				boolean picflag = true;
				// On each wake the loop rechecks both conditions, so it ends within one
				// TIME_ANIMATION sleep after the status changes.
				while(mAnimationStatus==18&&Thread.currentThread()==mScanThread){		
					// picflag flips on each pass, so frames alternate between 258 (colored ring)
					// and 257 (gray ring), starting with colored.
					if(picflag)
						ui_handler.sendEmptyMessage(258);
					else
						ui_handler.sendEmptyMessage(257);	
					if(picflag)
						picflag=false;
					else
						picflag=true;
					try{
						// An interrupt only prints the trace; the loop carries on and rechecks its
						// condition.
						Thread.sleep(ConfigInfo.TIME_ANIMATION);
					}catch(InterruptedException e){
						e.printStackTrace();
					}
				}
			}
		});
		// Published before start so the new thread's first check already sees itself as the
		// newest; otherwise it could read the previous thread and exit at once.
		mScanThread=thread;
		thread.start(); 
	}
	
	//连接时动画
	private void connectAnimation(){
		Thread thread = new Thread(new Runnable() {
			public void run() {
				int picflag = 0;
				// Unlike the scan loop, this one has no thread identity check, so it stops only
				// when the status leaves 19.
				while(mAnimationStatus==19){		
					// picflag goes 1, 2, 3 and is reset to 0 after 3, so the next pass gives 1
					// again, cycling left, middle, right, left.
					picflag++;
					if(picflag==1)
						ui_handler.sendEmptyMessage(274);
					else if(picflag==2)
						ui_handler.sendEmptyMessage(275);
					else if(picflag==3){
						ui_handler.sendEmptyMessage(276);
						picflag=0;
					}

					try{
						Thread.sleep(ConfigInfo.TIME_ANIMATION);
					}catch(InterruptedException e){
						e.printStackTrace();
					}
				}
			}
		});
		thread.start(); 
	}
	
	//发现时动画
	private void discoverAnimation(){	
		Thread thread = new Thread(new Runnable() {
			public void run() {
				boolean picflag = true;
				// Runs as long as the connect loop, since both test for status 19; until the
				// screen pauses or finishes, both keep updating their icons.
				while(mAnimationStatus==19){		
					// Alternates between 278 (colored phone) and 277 (plain phone), starting with
					// colored.
					if(picflag)
						ui_handler.sendEmptyMessage(278);
					else
						ui_handler.sendEmptyMessage(277);	
					if(picflag)
						picflag=false;
					else
						picflag=true;
					try{
						Thread.sleep(ConfigInfo.TIME_ANIMATION);
					}catch(InterruptedException e){
						e.printStackTrace();
					}
				}
			}
		});
		thread.start(); 
	}
}
