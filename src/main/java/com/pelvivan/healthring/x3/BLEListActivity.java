/*
 * Lists BLE devices found by a scan that runs elsewhere and returns the one the user picks. Scan
 * results arrive as broadcasts while the screen is in the foreground, and the launch intent is
 * also added as a row. Each result Intent is stored as it is in DeviceAdapter, which merges
 * entries by device address. Picking a row broadcasts a stop-scan request and hands the row's
 * name, address and RSSI back to the caller with RESULT_OK.
 */
package com.pelvivan.healthring.x3;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvivan.healthring.x3.utils.BroadCastAction;
import com.pelvivan.healthring.x3.utils.CommonInfo;

import java.util.ArrayList;

public class BLEListActivity extends Activity {
    private String TAG = "11111111114444";

    private Context appContext;

    /**
     * Backs the list view; its Intents are read again on click, so the extras used for display are
     * also what gets returned.
     */
    private DeviceAdapter adapter;
    private ListView lv_device_list;
    private ImageView iv_scan_back;
    private ProgressBar pb_scan_progress;

    private View.OnClickListener ocl_scan_back = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            finish();
        }
    };


    /**
     * Device results are added to the list, and the scan-over notice hides the progress bar. This
     * receiver is only registered between onResume and onPause.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("com.pelvivan.ble.RETURN_BLE_SCAN_DEVICE")) {
                CommonInfo.ALog(TAG, "BLEListActivity.Receiver." + "ACTION_SCAN_BLE");
                addItem(intent);
            }else if(action.equals("com.pelvivan.ble.RETURN_BLE_SCAN_OVER")){
                pb_scan_progress.setVisibility(View.INVISIBLE);
            }
        }
    };

    @Override
    protected  void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Must precede setContentView, as Android refuses window features once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_blelist);

        appContext = this.getApplicationContext();

        lv_device_list = (ListView) findViewById(R.id.lv_device_list);
        iv_scan_back = (ImageView)findViewById(R.id.iv_scan_back);
        pb_scan_progress = (ProgressBar)findViewById(R.id.pb_scan_progress);

        //注册触发器
        pb_scan_progress.setVisibility(View.VISIBLE);
        iv_scan_back.setOnClickListener(ocl_scan_back);

        adapter = new DeviceAdapter(this);
        lv_device_list.setAdapter(adapter);
        // The stop-scan broadcast goes out before the result is returned. The three extras are
        // copied from the stored Intent as strings, then the activity finishes with RESULT_OK.
        lv_device_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intentItem = (Intent) adapter.getItem(position);
                BroadCastAction.broadcastUpdate(appContext, "com.pelvivan.ble.ACTION_BLE_STOP_SCAN");

                //选择了某个选项
                Intent intent_return = new Intent();
                //传递名称、地址和信号强度
                intent_return.putExtra("com.pelvivan.ble.DEVICE_NAME", intentItem.getStringExtra("com.pelvivan.ble.DEVICE_NAME"));
                intent_return.putExtra("com.pelvivan.ble.DEVICE_ADDRESS", intentItem.getStringExtra("com.pelvivan.ble.DEVICE_ADDRESS"));
                intent_return.putExtra("com.pelvivan.ble.DEVICE_RSSI", intentItem.getStringExtra("com.pelvivan.ble.DEVICE_RSSI"));
                setResult(RESULT_OK, intent_return);
                finish();
            }
        });

        Intent intent = getIntent();
        // The launch intent goes through the same path as scan results, so if it carries device
        // extras it becomes the first row.
        addItem(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only senders holding BroadCastAction.PERMISSION can reach the receiver. It must stay
        // paired with the unregister in onPause, because unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        registerReceiver(mBroadcastReceiver,makeIntentFilter(), BroadCastAction.PERMISSION, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mBroadcastReceiver);
    }

    private static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelvivan.ble.RETURN_BLE_SCAN_DEVICE");
        intentFilter.addAction("com.pelvivan.ble.RETURN_BLE_SCAN_OVER");
        return intentFilter;
    }

    /**
     * Null input is ignored. notifyDataSetChanged is needed so the ListView asks getCount and
     * getView again and shows new or updated rows.
     */
    public void addItem(Intent item){
        if( item != null ) {
            adapter.addDevice(item);
            adapter.notifyDataSetChanged();
        }
    }

    private class DeviceAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        public ArrayList<Intent> deviceIntent;
        public DeviceAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            deviceIntent = new ArrayList<Intent>();
        }

        /**
         * Entries are matched by address: a repeat updates only the stored RSSI and keeps the list
         * order. For example, A at -60, then B, then A at -55 leaves the list as A, B, with A
         * showing -55.
         */
        public void addDevice(Intent intent){
            //需要判断是否已经添加
            boolean device_status = false;
            for(Intent intent_temp : deviceIntent ){
                if(intent_temp.getStringExtra("com.pelvivan.ble.DEVICE_ADDRESS").equals(intent.getStringExtra("com.pelvivan.ble.DEVICE_ADDRESS"))){
                    //已经在列表里了
                    intent_temp.putExtra("com.pelvivan.ble.DEVICE_RSSI", intent.getStringExtra("com.pelvivan.ble.DEVICE_RSSI"));
                    device_status = true;
                    break;
                }
            }
            if( device_status == false ){
                //并不在列表中
                deviceIntent.add(intent);
            }
        }

        @Override
        public int getCount() {
            return deviceIntent.size();
        }

        @Override
        public Object getItem(int position) {
            return deviceIntent.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the list position, since no stable id exists per device.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused and only their three texts are rewritten, which avoids
            // inflating a layout for each scroll.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listitem_device, null);
            }

            TextView tv_listitem_device_name = (TextView) convertView.findViewById(R.id.tv_listitem_device_name);
            TextView tv_listitem_device_address = (TextView) convertView.findViewById(R.id.tv_listitem_device_address);
            TextView tv_listitem_device_rssi = (TextView) convertView.findViewById(R.id.tv_listitem_device_rssi);

            Intent intent = deviceIntent.get(position);

            tv_listitem_device_name.setText(intent.getStringExtra("com.pelvivan.ble.DEVICE_NAME"));
            tv_listitem_device_address.setText(intent.getStringExtra("com.pelvivan.ble.DEVICE_ADDRESS"));
            tv_listitem_device_rssi.setText(intent.getStringExtra("com.pelvivan.ble.DEVICE_RSSI"));
            return convertView;
        }
    }
}
