/*
 * Shows three device alarm clocks stored in SharePreHelper and lets the user edit or switch each
 * one. Tapping a row opens SetClockActivity for that clock. Tapping its toggle flips the stored
 * status at once. After a toggle, or an edit that comes back with RESULT_OK, sendToDevice packs
 * all three clocks into one 20-byte array and broadcasts it. The activity keeps no alarm data of
 * its own: initForm, run on every resume, and sendToDevice both read straight from the shared
 * preference helper, so the screen and the packet always reflect the stored values.
 */
package com.pelvivan.healthring.x3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvivan.healthring.x3.utils.BroadCastAction;
import com.pelvivan.healthring.x3.utils.CommonInfo;
import com.pelvivan.healthring.x3.utils.SharePreHelper;

public class AlarmClockActivity  extends Activity {
    private String TAG = "11111111117777";

    private Context appContext;
    /**
     * Single store for each clock's hour, minute, repeat and status, plus the shared duration;
     * every read in this class goes back to it, so writes made by SetClockActivity are seen on
     * return.
     */
    private SharePreHelper sharedPrefHelper;

    private ImageView iv_alarm_back;

    private RelativeLayout rl_clock_1;
    private TextView tv_clock1_time;
    private TextView tv_clock1_date;
    private ImageView iv_clock1_flag;

    private RelativeLayout rl_clock_2;
    private TextView tv_clock2_time;
    private TextView tv_clock2_date;
    private ImageView iv_clock2_flag;

    private RelativeLayout rl_clock_3;
    private TextView tv_clock3_time;
    private TextView tv_clock3_date;
    private ImageView iv_clock3_flag;

    private View.OnClickListener ocl_alarm_back = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            finish();
        }
    };
    
    /**
     * One listener serves all three rows and tells them apart by view id, passing clock number 1,
     * 2 or 3 to SetClockActivity. All three use the same request code, so onActivityResult cannot
     * tell which clock changed and resends all of them; a click from any other id starts nothing.
     */
    private View.OnClickListener ocl_setclock = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            CommonInfo.ALog(TAG,"=====AlarmClockActivity.ocl_setclock=====");
            Intent intent = new Intent(appContext, SetClockActivity.class);
            switch (v.getId()){
                case R.id.rl_clock_1:
                    //闹钟1
                    intent.putExtra("com.pelvivan.ble.EXTRA_CLOCK_NUMBER", 1);
                    AlarmClockActivity.this.startActivityForResult(intent, 8197);
                    break;
                case R.id.rl_clock_2:
                    //闹钟2
                    intent.putExtra("com.pelvivan.ble.EXTRA_CLOCK_NUMBER", 2);
                    AlarmClockActivity.this.startActivityForResult(intent, 8197);
                    break;
                case R.id.rl_clock_3:
                    //闹钟3
                    intent.putExtra("com.pelvivan.ble.EXTRA_CLOCK_NUMBER", 3);
                    AlarmClockActivity.this.startActivityForResult(intent, 8197);
                    break;
            }
        }
    };

    /**
     * Flips the tapped clock's stored status by reading it through getClockFlag and writing the
     * opposite boolean, then swaps the toggle icon by hand. The date text is not redrawn here; it
     * updates on the next onResume through initForm.
     */
    private View.OnClickListener ocl_setalarm = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            CommonInfo.ALog(TAG,"=====AlarmClockActivity.ocl_setalarm=====");
            switch (v.getId()){
                case R.id.iv_clock1_flag:
                    CommonInfo.ALog(TAG,"=====AlarmClockActivity.ocl_setalarm clock1status["+sharedPrefHelper.getClock1Status()+"]=====");
                    if( CommonInfo.getClockFlag(sharedPrefHelper.getClock1Status()) ){
                        //open -> close
                        iv_clock1_flag.setImageResource(R.drawable.toggle_off);
                        sharedPrefHelper.setClock1Status(false);
                    }else{
                        //close -> open
                        iv_clock1_flag.setImageResource(R.drawable.toggle_on);
                        sharedPrefHelper.setClock1Status(true);
                    }
                    CommonInfo.ALog(TAG,"=====AlarmClockActivity.ocl_setalarm clock1status["+sharedPrefHelper.getClock1Status()+"]=====");
                    break;
                case R.id.iv_clock2_flag:
                    if( CommonInfo.getClockFlag(sharedPrefHelper.getClock2Status()) ){
                        //open -> close
                        iv_clock2_flag.setImageResource(R.drawable.toggle_off);
                        sharedPrefHelper.setClock2Status(false);
                    }else{
                        //close -> open
                        iv_clock2_flag.setImageResource(R.drawable.toggle_on);
                        sharedPrefHelper.setClock2Status(true);
                    }
                    break;
                case R.id.iv_clock3_flag:
                    if( CommonInfo.getClockFlag(sharedPrefHelper.getClock3Status()) ){
                        //open -> close
                        iv_clock3_flag.setImageResource(R.drawable.toggle_off);
                        sharedPrefHelper.setClock3Status(false);
                    }else{
                        //close -> open
                        iv_clock3_flag.setImageResource(R.drawable.toggle_on);
                        sharedPrefHelper.setClock3Status(true);
                    }
                    break;
            }
            // Runs after the switch so the packet is built from the status just written; it is
            // reached even when the clicked id matched no case.
            sendToDevice();
        }
    };

    @Override
    protected  void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_alarmclock);

        // The application context is not tied to this activity's lifecycle and is what the helper
        // and the broadcasts receive.
        appContext = this.getApplicationContext();
        sharedPrefHelper = SharePreHelper.getInstance(appContext);

        iv_alarm_back = (ImageView)findViewById(R.id.iv_alarm_back);

        rl_clock_1 = (RelativeLayout)findViewById(R.id.rl_clock_1);
        tv_clock1_time = (TextView)findViewById(R.id.tv_clock1_time);
        tv_clock1_date = (TextView)findViewById(R.id.tv_clock1_date);
        iv_clock1_flag = (ImageView)findViewById(R.id.iv_clock1_flag);

        rl_clock_2 = (RelativeLayout)findViewById(R.id.rl_clock_2);
        tv_clock2_time = (TextView)findViewById(R.id.tv_clock2_time);
        tv_clock2_date = (TextView)findViewById(R.id.tv_clock2_date);
        iv_clock2_flag = (ImageView)findViewById(R.id.iv_clock2_flag);

        rl_clock_3 = (RelativeLayout)findViewById(R.id.rl_clock_3);
        tv_clock3_time = (TextView)findViewById(R.id.tv_clock3_time);
        tv_clock3_date = (TextView)findViewById(R.id.tv_clock3_date);
        iv_clock3_flag = (ImageView)findViewById(R.id.iv_clock3_flag);

        //注册触发器
        iv_alarm_back.setOnClickListener(ocl_alarm_back);

        rl_clock_1.setOnClickListener(ocl_setclock);
        rl_clock_2.setOnClickListener(ocl_setclock);
        rl_clock_3.setOnClickListener(ocl_setclock);

        iv_clock1_flag.setOnClickListener(ocl_setalarm);
        iv_clock2_flag.setOnClickListener(ocl_setalarm);
        iv_clock3_flag.setOnClickListener(ocl_setalarm);
    }

    @Override
    protected void onResume(){
        // Runs on every return to the screen, including after SetClockActivity closes, so edited
        // times show without extra code.
        updateClockFlag();
        initForm();
        super.onResume();
    }

    /**
     * 刷新屏幕显示
     */
    private void initForm(){
        //闹钟1
        tv_clock1_time.setText(String.format("%02d：%02d",sharedPrefHelper.getClock1Hour(),sharedPrefHelper.getClock1Minute()));
        // Each row's time is the zero-padded hour and minute joined by a full-width colon, so hour
        // 7 minute 5 reads 07：05; the date text and the toggle icon are both derived from the same
        // status value.
        tv_clock1_date.setText(CommonInfo.getClockString(sharedPrefHelper.getClock1Status()));
        if( CommonInfo.getClockFlag(sharedPrefHelper.getClock1Status()) ){
            iv_clock1_flag.setImageResource(R.drawable.toggle_on);
        }else{
            iv_clock1_flag.setImageResource(R.drawable.toggle_off);
        }
        //闹钟2
        tv_clock2_time.setText(String.format("%02d：%02d",sharedPrefHelper.getClock2Hour(),sharedPrefHelper.getClock2Minute()));
        tv_clock2_date.setText(CommonInfo.getClockString(sharedPrefHelper.getClock2Status()));
        if( CommonInfo.getClockFlag(sharedPrefHelper.getClock2Status()) ){
            iv_clock2_flag.setImageResource(R.drawable.toggle_on);
        }else{
            iv_clock2_flag.setImageResource(R.drawable.toggle_off);
        }
        //闹钟3
        tv_clock3_time.setText(String.format("%02d：%02d",sharedPrefHelper.getClock3Hour(),sharedPrefHelper.getClock3Minute()));
        tv_clock3_date.setText(CommonInfo.getClockString(sharedPrefHelper.getClock3Status()));
        if( CommonInfo.getClockFlag(sharedPrefHelper.getClock3Status()) ){
            iv_clock3_flag.setImageResource(R.drawable.toggle_on);
        }else{
            iv_clock3_flag.setImageResource(R.drawable.toggle_off);
        }
    }

    private void updateClockFlag(){}

    /**
     * 发送闹钟设置到设备
     */
    private void sendToDevice(){
        //发送到设备
        byte[] value = new byte[20];
        // Java zero-fills the new array, so bytes 15 to 19 stay 0 and the packet is always 20
        // bytes long; bytes 0 and 1 are a fixed header of the character 'Z' and 0x02.
        value[0] = 'Z';
        value[1] = 0x02;

        // Byte 2 carries the duration shared by all clocks; the cast keeps only its low 8 bits, as
        // it does for every field below.
        value[2] = (byte)sharedPrefHelper.getClockDuration();
        // Clock 1 fills bytes 3 to 6 as status, repeat, hour, minute. The status byte is the raw
        // status when the clock is off, or when it is on with repeat 0x10; when it is on with any
        // other repeat it becomes 0xFF. For example, on with repeat 0x10 sends the status itself,
        // while on with repeat 0x7F sends 0xFF.
        if( CommonInfo.getClockFlag(sharedPrefHelper.getClock1Status()) ){
            if(sharedPrefHelper.getClock1Repeat() == 0x10){
                //单次
                value[3] = (byte)sharedPrefHelper.getClock1Status();
            }else{
                //重复
                value[3] = (byte)0xFF;
            }
        }else{
            //闹钟关闭
            value[3] = (byte)sharedPrefHelper.getClock1Status();
        }
        value[4] = (byte)sharedPrefHelper.getClock1Repeat();
        value[5] = (byte)sharedPrefHelper.getClock1Hour();
        value[6] = (byte)sharedPrefHelper.getClock1Minute();

        // Clock 2 uses the same rule in bytes 7 to 10.
        if( CommonInfo.getClockFlag(sharedPrefHelper.getClock2Status()) ){
            if(sharedPrefHelper.getClock2Repeat() == 0x10){
                //单次
                value[7] = (byte)sharedPrefHelper.getClock2Status();
            }else{
                //重复
                value[7] = (byte)0xFF;
            }
        }else{
            //闹钟关闭
            value[7] = (byte)sharedPrefHelper.getClock2Status();
        }
        value[8] = (byte)sharedPrefHelper.getClock2Repeat();
        value[9] = (byte)sharedPrefHelper.getClock2Hour();
        value[10] = (byte)sharedPrefHelper.getClock2Minute();

        // Clock 3 uses the same rule in bytes 11 to 14.
        if( CommonInfo.getClockFlag(sharedPrefHelper.getClock3Status()) ){
            if(sharedPrefHelper.getClock3Repeat() == 0x10){
                //单次
                value[11] = (byte)sharedPrefHelper.getClock3Status();
            }else{
                //重复
                value[11] = (byte)0xFF;
            }
        }else{
            //闹钟关闭
            value[11] = (byte)sharedPrefHelper.getClock3Status();
        }
        value[12] = (byte)sharedPrefHelper.getClock3Repeat();
        value[13] = (byte)sharedPrefHelper.getClock3Hour();
        value[14] = (byte)sharedPrefHelper.getClock3Minute();

        // The packet is only broadcast here under ACTION_SEND_CLOCK; whichever receiver handles
        // that action does the actual sending, and nothing here waits for a reply.
        BroadCastAction.broadcastUpdate(this.appContext, "com.pelvivan.ble.ACTION_SEND_CLOCK", value);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Only a RESULT_OK return resends; a cancelled edit sends nothing, and onResume redraws
        // from the store either way.
        if( requestCode == 8197 ){
            if( resultCode == Activity.RESULT_OK){
                sendToDevice();
            }
        }
        super.onActivityResult(requestCode,resultCode,data);
    }
}
