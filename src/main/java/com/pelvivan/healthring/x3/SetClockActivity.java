/*
 * Edits one of three alarms, chosen by the EXTRA_CLOCK_NUMBER intent extra and backed by
 * SharePreHelper. initForm loads the stored time, repeat days and duration into the views on every
 * resume. The repeat and duration dialogs write their values straight to storage on confirm, then
 * reload the form through initFormKeepingTime. The picker's hour and minute are stored only when
 * save is tapped, which finishes with RESULT_OK, and ClockNumber picks which of the three sets of
 * getters and setters is used throughout.
 */
package com.pelvivan.healthring.x3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.pelvivan.healthring.x3.utils.CommonInfo;
import com.pelvivan.healthring.x3.utils.SharePreHelper;

public class SetClockActivity extends Activity{
	private Context 	  appContext;
	private SharePreHelper  sharedPrefHelper;
	                                                   
	private ImageView	iv_clock_back;//返回
	private TextView 	tv_clock_save;//保存
	private TimePicker 	tp_clock_time;//日期时间
	private LinearLayout ll_clock_date;//重复日期
	private TextView 	tv_clock_date_hint;//日期提示
	private LinearLayout ll_clock_duration;//持续时间
	private TextView 	tv_clock_duration_hint;//持续提示
	
	private String TAG="11111111118888"; //调试 log
	/**
	 * Holds the per-day repeat flags returned by the getClockNStatus getters; it is read day by
	 * day through CommonInfo.getClockFlag with indices 0 to 6.
	 */
	int clockStatus=0;//重复日期状态
	int clockHour=0;//闹钟小时
	int clockMinute=0;//闹钟分钟
	/**
	 * Loaded from a single stored value shared by all clocks, unlike the hour, minute and status.
	 */
	int clockDuration=0;//闹钟持续时间
	/**
	 * Defaults to 0 when the extra is missing, which makes initForm take its default branch and
	 * close the screen.
	 */
	private int ClockNumber=0;//点击了第几个闹钟
	
	//重复日期弹出框组件
	private CheckBox cb_repeat_monday;
	private CheckBox cb_repeat_tuesday;
	private CheckBox cb_repeat_wednesday;
	private CheckBox cb_repeat_thursday;
	private CheckBox cb_repeat_friday;
	private CheckBox cb_repeat_saturday;
	private CheckBox cb_repeat_sunday;
	//持续时间弹出框组件
	private NumberPicker np_clock_duration;
	
	//返回点击监听
	private View.OnClickListener ocl_clock_back=new View.OnClickListener(){
		public void onClick(View v) {
			// Leaves without storing the picker time, but repeat days or a duration already
			// confirmed in the dialogs stay stored.
			SetClockActivity.this.finish();
		}
	};
	
	//保存点击监听
	private View.OnClickListener ocl_clock_save=new View.OnClickListener(){
		public void onClick(View v) {
			//保存设置
			switch(ClockNumber){
				case 1:
					sharedPrefHelper.setClock1Hour(tp_clock_time.getCurrentHour());
					sharedPrefHelper.setClock1Minute(tp_clock_time.getCurrentMinute());
					break;
				case 2:
					sharedPrefHelper.setClock2Hour(tp_clock_time.getCurrentHour());
					sharedPrefHelper.setClock2Minute(tp_clock_time.getCurrentMinute());
					break;
				case 3:
					sharedPrefHelper.setClock3Hour(tp_clock_time.getCurrentHour());
					sharedPrefHelper.setClock3Minute(tp_clock_time.getCurrentMinute());
					break;
			}
			//返回重复闹钟界面
			SetClockActivity.this.setResult(RESULT_OK);
			SetClockActivity.this.finish();
		}
	};
	
	//重复日期点击事件
	private View.OnClickListener ocl_clock_date=new View.OnClickListener(){
		public void onClick(View v) {
			//弹出日期 dialog
			AlertDialog.Builder dialog=new AlertDialog.Builder(SetClockActivity.this);
			LayoutInflater factory=LayoutInflater.from(SetClockActivity.this);  
			final View chlidView=factory.inflate(R.layout.dialog_clock_repeat, null);
			//注册 dialog 组件，设定状态
			cb_repeat_monday=(CheckBox)chlidView.findViewById(R.id.cb_repeat_monday);
			cb_repeat_tuesday=(CheckBox)chlidView.findViewById(R.id.cb_repeat_tuesday);
			cb_repeat_wednesday=(CheckBox)chlidView.findViewById(R.id.cb_repeat_wednesday);
			cb_repeat_thursday=(CheckBox)chlidView.findViewById(R.id.cb_repeat_thursday);
			cb_repeat_friday=(CheckBox)chlidView.findViewById(R.id.cb_repeat_friday);
			cb_repeat_saturday=(CheckBox)chlidView.findViewById(R.id.cb_repeat_saturday);
			cb_repeat_sunday=(CheckBox)chlidView.findViewById(R.id.cb_repeat_sunday);
			
			// Indices 0 to 6 run from Monday to Sunday, matching the argument order of the
			// setClockNStatus calls below.
			cb_repeat_monday.setChecked(CommonInfo.getClockFlag(clockStatus, 0));
			cb_repeat_tuesday.setChecked(CommonInfo.getClockFlag(clockStatus, 1));
			cb_repeat_wednesday.setChecked(CommonInfo.getClockFlag(clockStatus, 2));
			cb_repeat_thursday.setChecked(CommonInfo.getClockFlag(clockStatus, 3));
			cb_repeat_friday.setChecked(CommonInfo.getClockFlag(clockStatus, 4));
			cb_repeat_saturday.setChecked(CommonInfo.getClockFlag(clockStatus, 5));
			cb_repeat_sunday.setChecked(CommonInfo.getClockFlag(clockStatus, 6));
			//显示 dialog
			dialog.setTitle("选择重复日期");  
			dialog.setView(chlidView);
			//设置按钮
			dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {				
				public void onClick(DialogInterface dialog, int whichButton) {
					//确定重复处理
					switch(ClockNumber){
						case 1:
							sharedPrefHelper.setClock1Status(cb_repeat_monday.isChecked(), cb_repeat_tuesday.isChecked(),
									cb_repeat_wednesday.isChecked(),cb_repeat_thursday.isChecked(),
									cb_repeat_friday.isChecked(),cb_repeat_saturday.isChecked(),
									cb_repeat_sunday.isChecked());
							break;
						case 2:
							sharedPrefHelper.setClock2Status(cb_repeat_monday.isChecked(), cb_repeat_tuesday.isChecked(),
									cb_repeat_wednesday.isChecked(),cb_repeat_thursday.isChecked(),
									cb_repeat_friday.isChecked(),cb_repeat_saturday.isChecked(),
									cb_repeat_sunday.isChecked());
							break;
						case 3:
							sharedPrefHelper.setClock3Status(cb_repeat_monday.isChecked(), cb_repeat_tuesday.isChecked(),
									cb_repeat_wednesday.isChecked(),cb_repeat_thursday.isChecked(),
									cb_repeat_friday.isChecked(),cb_repeat_saturday.isChecked(),
									cb_repeat_sunday.isChecked());
							break;
					}
					//初始化数据
					initFormKeepingTime();
				}
			});  
			dialog.setNegativeButton("取消", null);
			dialog.create().show(); 		
		}
	};
	
	//持续时间点击事件
	private View.OnClickListener ocl_clock_duration=new View.OnClickListener(){
		public void onClick(View v) {
			//弹出时间 dialog
			AlertDialog.Builder dialog=new AlertDialog.Builder(SetClockActivity.this);
			LayoutInflater factory=LayoutInflater.from(SetClockActivity.this);  
			final View chlidView=factory.inflate(R.layout.dialog_clock_duration, null);
			np_clock_duration=(NumberPicker)chlidView.findViewById(R.id.np_clock_duration);
			//时间数据处理
			np_clock_duration.setMaxValue(100);
			np_clock_duration.setMinValue(0);
			np_clock_duration.setValue(clockDuration);
			//显示 dialog
			dialog.setTitle("选择持续时间");  
			dialog.setView(chlidView);
			//设置按钮
			dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {				
				public void onClick(DialogInterface dialog, int whichButton) {
					// Writes the one duration that all clocks share, whichever clock is being
					// edited.
					sharedPrefHelper.setClockDuration(np_clock_duration.getValue());
					// The time picker keeps the user's unsaved time, as after the repeat dialog.
					initFormKeepingTime();
				}
			});  
			dialog.setNegativeButton("取消", null);
			dialog.create().show(); 		
		}
	};
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setclock);
		
		//获取提醒闹钟号
		ClockNumber=getIntent().getIntExtra("com.pelvivan.ble.EXTRA_CLOCK_NUMBER", 0);
			
		//注册application全局函数
		appContext=getApplicationContext();
	    sharedPrefHelper=SharePreHelper.getInstance(appContext);
				
	    //注册控件        
	    iv_clock_back=(ImageView)findViewById(R.id.iv_clock_back);		
	    tv_clock_save=(TextView)findViewById(R.id.tv_clock_save);
	    tp_clock_time=(TimePicker)findViewById(R.id.tp_clock_time);
	    ll_clock_date=(LinearLayout)findViewById(R.id.ll_clock_date);		
	    tv_clock_date_hint=(TextView)findViewById(R.id.tv_clock_date_hint);		
	    ll_clock_duration=(LinearLayout)findViewById(R.id.ll_clock_duration);				    
	    tv_clock_duration_hint=(TextView)findViewById(R.id.tv_clock_duration_hint);		
	    
	    //设置点击事件        
	    iv_clock_back.setOnClickListener(ocl_clock_back);		
	    tv_clock_save.setOnClickListener(ocl_clock_save);		
	    ll_clock_date.setOnClickListener(ocl_clock_date);		
	    ll_clock_duration.setOnClickListener(ocl_clock_duration);				
		//设置Timepicker样式
		tp_clock_time.setIs24HourView(true);
		CommonInfo.ALog(TAG, "SetClockActivity.onCreate Clock["+ClockNumber+"]");
	}
	
	//恢复调用
	protected void onResume() {
		//初始化表单
		initForm();
		
		super.onResume();
	}
	
	//对话框确定后重新加载，时间控件保留尚未保存的时间
	private void initFormKeepingTime(){
		// Read before initForm, because initForm overwrites the picker with the stored hour and
		// minute.
		int hour=tp_clock_time.getCurrentHour();
		int minute=tp_clock_time.getCurrentMinute();
		initForm();
		tp_clock_time.setCurrentHour(hour);
		tp_clock_time.setCurrentMinute(minute);
	}
	
	//加载闹钟设置
	private void initForm(){
		// Read before the switch because it does not depend on the clock number.
		clockDuration=sharedPrefHelper.getClockDuration();
		
		switch(ClockNumber){
			case 1:
				clockStatus=sharedPrefHelper.getClock1Status();
				clockHour=sharedPrefHelper.getClock1Hour();
				clockMinute=sharedPrefHelper.getClock1Minute();
				break;
			case 2:
				clockStatus=sharedPrefHelper.getClock2Status();
				clockHour=sharedPrefHelper.getClock2Hour();
				clockMinute=sharedPrefHelper.getClock2Minute();
				break;
			case 3:
				clockStatus=sharedPrefHelper.getClock3Status();
				clockHour=sharedPrefHelper.getClock3Hour();
				clockMinute=sharedPrefHelper.getClock3Minute();
				break;
			// finish() only schedules closing, so the picker and hints below are still filled from
			// the fields' previous values.
			default:
				//不该出现
				Toast.makeText(appContext, "编辑闹钟异常！", Toast.LENGTH_LONG).show();
				finish();
				break;
		}
		//设置时间控件
		tp_clock_time.setCurrentHour(clockHour);
		tp_clock_time.setCurrentMinute(clockMinute);
		
		// An empty repeat string is shown as 永不.
		String strClockStatus=CommonInfo.getClockString(clockStatus);
		if(strClockStatus.length()==0)
			tv_clock_date_hint.setText("永不");
		else
			tv_clock_date_hint.setText(strClockStatus);
		// For example, a stored duration of 30 is shown as 30S.
		tv_clock_duration_hint.setText(clockDuration+"S");
	}
}
