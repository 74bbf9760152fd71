/*
 * Runs as a foreground service that keeps one saved BLE band connected, polls its battery and
 * signal strength, and turns phone events into short writes to the band. Connection runs onCreate
 * → initialize → connect → onConnectionStateChange → discoverServices → onServicesDiscovered →
 * getGattService → readDeviceInfoThread. The status is set to RETURN_BLE_CONNECTED before the
 * polling loops start, and the loops stop once it changes. Other app components drive the service
 * through permission-guarded broadcasts, and it reports each state back as a RETURN_BLE_*
 * broadcast. mBluetoothGatt, mConnectStatus, mUnbundling and the characteristic fields are shared
 * by the main thread, the GATT callback thread and two polling threads.
 */
package com.pelvivan.healthring.x3.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.pelvivan.healthring.x3.MainActivity;
import com.pelvivan.healthring.x3.R;
import com.pelvivan.healthring.x3.utils.BroadCastAction;
import com.pelvivan.healthring.x3.utils.CommonInfo;
import com.pelvivan.healthring.x3.utils.ConfigInfo;
import com.pelvivan.healthring.x3.utils.SharePreHelper;

import java.util.Calendar;
import java.util.List;

/**
 * Bound clients get the instance through LocalBinder, but every state change shown here comes from
 * broadcasts, GATT callbacks, the phone listener or the polling threads.
 */
public class BLEService extends Service {

    private String TAG = "11111111115555";

    /**
     * Application context used for every broadcast and for connectGatt; it is set in onCreate, so
     * nothing here may broadcast before that.
     */
    private Context appContext;

    /**
     * Threshold and run length for the far-away check in onReadRemoteRssi: a stored value of 80
     * becomes -80 dBm, and a stored duration of 3 becomes 6 consecutive RSSI samples.
     */
    private int mSPH_Rssi;
    private int mSPH_Duration;
    /**
     * Battery and RSSI arrive in separate callbacks, so each is cached as a string and every
     * RETURN_BLE_DEVICE_INFO broadcast carries the latest of both.
     */
    private String mPower = "0";
    private String mRSSI = "0";
    private String mAddress = "";
    /**
     * Holds one of the RETURN_BLE_* action strings; ACTION_ASK_CONNECT_STATUS broadcasts it
     * verbatim, and both polling loops keep running only while it equals RETURN_BLE_CONNECTED.
     */
    private String mConnectStatus;
    private boolean mGuardStatus = false;
    private boolean mSMSStatus = false;
    private boolean mCallStatus = false;
    /**
     * Number of consecutive RSSI readings below mSPH_Rssi; the first reading at or above the
     * threshold resets it to 0.
     */
    private int rssiDisCount = 0;
    /**
     * Set by ACTION_BLE_UNBUNDLING and cleared only by startBLEScan; while true, disconnects do
     * not reconnect, lost-band notifications are suppressed and both polling loops exit.
     */
    private boolean mUnbundling = false;
    /**
     * While true, the next disconnect shows no lost-band notification; it is set on create and on
     * each scan, and cleared by the first disconnect or by any notification from the band.
     */
    private boolean mFirstFlag = true;
    /**
     * The battery/time loop checks on each pass that it is still this thread, so only the newest
     * one keeps running after a reconnect; volatile so a replaced thread sees the new value.
     */
    private volatile Thread mDeviceInfoThread;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    private BluetoothGatt mBluetoothGatt;

    /**
     * Filled by getGattService by matching ConfigInfo UUIDs; the first three must all be found
     * before polling starts, while setLostCharacteristic may stay null.
     */
    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic readCharacteristic;
    private BluetoothGattCharacteristic setLostCharacteristic;

    private SharePreHelper mSharePreHelper;
    /**
     * Handles only the scan-timeout message that startBLEScan posts; the no-argument Handler binds
     * to the looper of the thread that builds the service.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                // scan timeout
                case 196609:
                    // 196609 is the what-code startBLEScan posts after ConfigInfo.TIME_SCAN_BLE;
                    // stopBLEScan also broadcasts RETURN_BLE_SCAN_OVER, which tells listeners the
                    // scan ended by timeout.
                    stopBLEScan();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private final IBinder mBinder = new LocalBinder();

    /**
     * Gives a client bound in the same process a direct reference to this service.
     */
    public class LocalBinder extends Binder {
        public BLEService getService() {
            return BLEService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        CommonInfo.ALog(TAG,"=====BLEService.onCreate=====");
        super.onCreate();

        mFirstFlag = true;
        appContext = this.getApplicationContext();
        // App actions are accepted only from senders that hold BroadCastAction.PERMISSION; the SMS
        // filter below shares this same receiver object.
        this.registerReceiver(mServiceBroadcastReceiver, makeBroadcastIntentFilter(), BroadCastAction.PERMISSION, null);
        // 短信广播由系统电话进程发出，没有本应用的权限，单独注册
        IntentFilter smsFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        // Priority only changes the receiver's place in ordered delivery; it does not make the
        // broadcast reach the service any sooner when delivery is unordered.
        smsFilter.setPriority(1000);
        this.registerReceiver(mServiceBroadcastReceiver, smsFilter);

        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Call-state changes drive the band writes in psListener; onDestroy removes this listener
        // again with LISTEN_NONE.
        telephony.listen(psListener, PhoneStateListener.LISTEN_CALL_STATE);

        mSharePreHelper = SharePreHelper.getInstance(getApplicationContext());
        // An empty saved address means initialize stays at NOCONNECT and waits for a scan and
        // ACTION_BLE_CONNECT.
        mAddress = mSharePreHelper.getBLEDeviceAddress();
        mGuardStatus = mSharePreHelper.getGuardStatus();
        mSMSStatus = mSharePreHelper.getSMSStatus();
        mCallStatus = mSharePreHelper.getCallStatus();
        // Same two conversions as ACTION_BLE_UPDATE_SETTING performs, so both paths must stay in
        // step.
        mSPH_Rssi = 0-mSharePreHelper.getRssi();
        mSPH_Duration = mSharePreHelper.getDuration()*2;

        Intent intent = new Intent(this, MainActivity.class);
        // Tapping the foreground notification opens MainActivity.
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);

        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentIntent(pi)
                .setSmallIcon(R.drawable.icon)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),R.drawable.icon))
                .setTicker("XBAND手环")
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle("XBAND手环")
                .setContentText("XBAND手环，防丢功能开启！");

        // The notification built here is passed to startForeground, which keeps the service in the
        // foreground and shows it for as long as the service runs.
        Notification noti = builder.build();
        // 开始前台服务
        startForeground(0x10101,noti);

        // 设置为未连接
        mConnectStatus = "com.pelvivan.ble.RETURN_BLE_NOCONNECT";
        // Must run after mAddress is loaded, because it starts the connection to the saved
        // address.
        initialize();
    }

    @Override
    public void onDestroy() {
        CommonInfo.ALog(TAG,"=====BLEService.onDestroy=====");
        // Unregistering the shared receiver object removes both of its registrations, the
        // app-action filter and the SMS filter.
        this.unregisterReceiver(mServiceBroadcastReceiver);
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(psListener, PhoneStateListener.LISTEN_NONE);
        // stopBLEScan also broadcasts RETURN_BLE_SCAN_OVER, even if no scan was running.
        stopBLEScan();
        // Once the GATT is closed and set to null, each polling thread broadcasts RETURN_BLE_ERROR
        // on its next check and exits.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        super.onDestroy();
    }

    /**
     * Fetches the manager and adapter lazily and returns false when the device has no Bluetooth,
     * leaving the status at NOCONNECT; otherwise it starts connecting when an address is saved.
     */
    private boolean initialize() {
        CommonInfo.ALog(TAG,"=====BLEService.initialize=====");
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                return false;
            }
        }
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
            if (mBluetoothAdapter == null) {
                return false;
            }
        }

        if(mAddress.length() == 0)
            mConnectStatus = "com.pelvivan.ble.RETURN_BLE_NOCONNECT";
        else {
            mConnectStatus = "com.pelvivan.ble.RETURN_BLE_CONNECTING";
            connect(mAddress);
        }

        return true;
    }

//    需要BLUETOOTH_ADMIN权限
    private boolean startBLEScan() {
        CommonInfo.ALog(TAG,"=====BLEService.startBLEScan=====");
        // Scanning means a new band may be bound, so mFirstFlag suppresses the first lost hint
        // again and mUnbundling is cleared to re-enable reconnects and notifications.
        mFirstFlag = true;
        if (mBluetoothAdapter != null) {
            // Removing any pending timeout first means a repeated start restarts the full
            // TIME_SCAN_BLE window instead of letting an older timer stop the new scan early.
            mHandler.removeMessages(196609);
            mHandler.sendEmptyMessageDelayed(196609, ConfigInfo.TIME_SCAN_BLE);
            mUnbundling = false;
            return mBluetoothAdapter.startLeScan(mBLEScanCallback);
        }
        return false;
    }

    /**
     * Forwards each reported scan result as a broadcast with address, name and the RSSI as a
     * decimal string; no filtering by name or signal is done here.
     */
    private BluetoothAdapter.LeScanCallback mBLEScanCallback = new BluetoothAdapter.LeScanCallback() {

        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {

            Intent intentAction = new Intent("com.pelvivan.ble.RETURN_BLE_SCAN_DEVICE");
            intentAction.putExtra("com.pelvivan.ble.DEVICE_ADDRESS", device.getAddress());
            intentAction.putExtra("com.pelvivan.ble.DEVICE_NAME", device.getName());
            intentAction.putExtra("com.pelvivan.ble.DEVICE_RSSI", "" + rssi);

            BroadCastAction.broadcastUpdate(appContext, "com.pelvivan.ble.RETURN_BLE_SCAN_DEVICE", intentAction);
        }
    };

    private void stopBLEScan() {
        CommonInfo.ALog(TAG,"=====BLEService.stopBLEScan=====");
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mBLEScanCallback);
            BroadCastAction.broadcastUpdate(appContext, "com.pelvivan.ble.RETURN_BLE_SCAN_OVER");
        }
    }

    /**
     * Three cases: the same address with a live GATT reuses it through gatt.connect(); a different
     * address closes the old GATT and opens a new one with autoConnect false; an empty address or
     * no adapter broadcasts RETURN_BLE_ERROR and returns false.
     */
    private boolean connect(String address) {
        // 换了设备：关闭旧设备的连接，下面为新地址新建连接
        if (mBluetoothGatt != null && !mAddress.equals(address)) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        if (mBluetoothGatt != null) {
            CommonInfo.ALog(TAG,"=====BLEService.connect("+address+") re conn=====");
            final boolean ret = mBluetoothGatt.connect();
            if(ret)
                CommonInfo.ALog(TAG,"=====BLEService.connect("+address+") re conn OK=====");
            else
                CommonInfo.ALog(TAG,"=====BLEService.connect("+address+") re conn ERR=====");
            return ret;
        } else {
            CommonInfo.ALog(TAG,"=====BLEService.connect("+address+") new conn=====");
            if ( address.length() == 0)
                BroadCastAction.broadcastUpdate(appContext, "com.pelvivan.ble.RETURN_BLE_ERROR");
            else if (mBluetoothAdapter == null)
                BroadCastAction.broadcastUpdate(appContext, "com.pelvivan.ble.RETURN_BLE_ERROR");
            else {
                final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                if (device == null)
                    BroadCastAction.broadcastUpdate(appContext, "com.pelvivan.ble.RETURN_BLE_NOCONNECT");
                else {
                    // mAddress changes only here, after the device is obtained, so a failed
                    // attempt keeps the previous address for reconnects.
                    mAddress = address;
                    mBluetoothGatt = device.connectGatt(appContext, false, mGattCallback);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * These callbacks run on a Bluetooth binder thread, not the main thread, alongside the two
     * polling threads.
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            CommonInfo.ALog(TAG,"=====BLEService.mGattCallback.onConnectionStateChange=====");

            // Each connect first clears any lost-band notification, then discovers services;
            // characteristic lookup and polling wait for onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                BroadCastAction.broadcastUpdate(appContext, "com.pelvivan.ble.RETURN_BLE_CONNECT");
                clearLostRingHint();
                if (mBluetoothGatt == null)
                    mBluetoothGatt = gatt;
                mBluetoothGatt.discoverServices();

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Unbinding only records NOCONNECT and does not reconnect; any other disconnect
                // broadcasts, shows the lost hint unless it is the first disconnect, and then
                // immediately calls connect again, which reuses the same GATT.
                if (mUnbundling)
                    mConnectStatus = "com.pelvivan.ble.RETURN_BLE_NOCONNECT";
                else {
                    BroadCastAction.broadcastUpdate(appContext, "com.pelvivan.ble.RETURN_BLE_DISCONNECT");
                    if(mFirstFlag == false)
                        setLostRingHint(true);
                    mFirstFlag = false;
                    mConnectStatus = "com.pelvivan.ble.RETURN_BLE_DISCONNECTED";
                    connect(mAddress);
                }
            }
        }

        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            CommonInfo.ALog(TAG,"=====BLEService.mGattCallback.onServicesDiscovered=====");

            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Setting CONNECTED before getGattService lets the polling threads it starts pass
                // their status check; the address is saved only after a successful discovery.
                mConnectStatus = "com.pelvivan.ble.RETURN_BLE_CONNECTED";
                BroadCastAction.broadcastUpdate(appContext, "com.pelvivan.ble.RETURN_BLE_DISCOVER");
                mSharePreHelper.setBLEDeviceAddress(mAddress);
                getGattService();
            }
        }

        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic
                                                 characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] data = characteristic.getValue();
                // The first byte is read as the battery value; Java bytes are signed, so 0x64
                // gives "100" and anything above 0x7F shows as a negative number.
                mPower = "" + data[0];
                ConfigInfo.ALog(TAG,"=======read["+data[0]+"]==========");

                Intent intent = new Intent();
                intent.putExtra("com.pelvivan.ble.DEVICE_RSSI", mRSSI);
                intent.putExtra("com.pelvivan.ble.EXTRA_DEVICE_POWER", mPower);
                BroadCastAction.broadcastUpdate(appContext, "com.pelvivan.ble.RETURN_BLE_DEVICE_INFO", intent);
            }
        }

        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {

            // The written value is broadcast only on GATT_SUCCESS but logged in every case, as
            // hex, so {0x5A, 0x01} logs "5A 01 ".
            byte[] data = characteristic.getValue();

            if (status == BluetoothGatt.GATT_SUCCESS) {
                BroadCastAction.broadcastUpdate(appContext, "com.pelvivan.ble.RETURN_BLE_WRITE_DATA", characteristic.getValue());
            }
            StringBuilder stringBuilder = new StringBuilder(data.length);
            for (byte byteChar : data)
                stringBuilder.append(String.format("%02X ", byteChar));
            CommonInfo.ALog(TAG, "write ["+stringBuilder.toString()+"]");

        }

        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();

            CommonInfo.ALog(TAG,"notify:"+data[0]);
            // Any notification proves the link once worked, so a later disconnect will show the
            // lost hint; only payloads whose first byte is 0x09 are forwarded, whole, as
            // RETURN_BLE_PHOTO.
            mFirstFlag = false;
            if(data[0] == 0x09)
                BroadCastAction.broadcastUpdate(appContext, "com.pelvivan.ble.RETURN_BLE_PHOTO", data);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // Every reading is broadcast first, then checked against the threshold. With mSPH_Rssi
            // -80 and mSPH_Duration 6, six readings of -85 bring the count to 6, and if guard mode
            // is on the service broadcasts FARAWAY, shows the hint and writes {-96}. Because the
            // test is ==, the alert fires once per weak run. The next reading of -70 then finds
            // count ≥ 6, broadcasts DISCOVER, clears the hint, writes {-94} and resets the count.
            mRSSI = "" + rssi;

            Intent intent = new Intent();
            intent.putExtra("com.pelvivan.ble.DEVICE_RSSI", mRSSI);
            intent.putExtra("com.pelvivan.ble.EXTRA_DEVICE_POWER", mPower);
            BroadCastAction.broadcastUpdate(appContext, "com.pelvivan.ble.RETURN_BLE_DEVICE_INFO", intent);

            if(rssi < mSPH_Rssi)
            {
                rssiDisCount++;
                if(rssiDisCount == mSPH_Duration && mGuardStatus)
                {
                    BroadCastAction.broadcastUpdate(appContext, "com.pelvivan.ble.RETURN_BLE_FARAWAY");
                    setLostRingHint(false);

                    byte[] myValue = {-96};
                    writeDevice(myValue);
                }
            }
            else
            {
                // This recovery branch does not check mGuardStatus; with a duration of 0 it runs
                // on every reading at or above the threshold, since 0 ≥ 0, while the alert branch
                // can never match.
                if(rssiDisCount >= mSPH_Duration)
                {
                    BroadCastAction.broadcastUpdate(appContext, "com.pelvivan.ble.RETURN_BLE_DISCOVER");
                    clearLostRingHint();
                    byte[] myValue = {-94};
                    writeDevice(myValue);
                }
                rssiDisCount = 0;
            }
        }
    };

    /**
     * Uses the same notification id as setLostRingHint, so it removes only the lost-band hint and
     * leaves the foreground notification.
     */
    private void clearLostRingHint() {
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(131586);
    }

    /**
     * The flag picks the text: true for a lost link, false for the band moving away. The
     * notification appears only when not unbinding and guard mode is on. It reuses one id, so a
     * newer hint replaces an older one.
     */
    private void setLostRingHint(boolean disconnected)
    {
        String string;

        if(disconnected)
            string = "已与手环失去连接，请注意！";
        else
            string = "手环已远离，请注意！";

        if (mUnbundling)
        {
            CommonInfo.ALog(TAG,"BLEService.setLostRingHint unbundling");
        }
        else if (mGuardStatus)
        {
            Intent intent = new Intent(this, MainActivity.class);
            PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);

            Notification.Builder builder = new Notification.Builder(this);
            builder.setContentIntent(pi)
                    .setSmallIcon(R.drawable.icon)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),R.drawable.icon))
                    .setTicker(string)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setContentTitle("健康手环")
                    .setContentText(string);

            Notification noti = builder.build();
            // DEFAULT_ALL adds the default sound, vibration and lights; FLAG_INSISTENT repeats the
            // sound until the notification is cancelled or the user opens the notification shade.
            noti.defaults = Notification.DEFAULT_ALL;
            noti.flags |= Notification.FLAG_INSISTENT;

            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(131586,noti);

        }
    }

    /**
     * Walks every characteristic of every service; if a UUID repeats, the last match wins.
     * setLostCharacteristic needs both the service UUID and the characteristic UUID to match. Any
     * missing notify, write or read characteristic broadcasts RETURN_BLE_ERROR and starts no
     * polling.
     */
    private void getGattService() {
        if (mBluetoothGatt == null) {
            BroadCastAction.broadcastUpdate(appContext, "com.pelvivan.ble.RETURN_BLE_ERROR");
            return;
        }

        List<BluetoothGattService> gattServices = mBluetoothGatt.getServices();
        if (gattServices == null) {
            BroadCastAction.broadcastUpdate(appContext, "com.pelvivan.ble.RETURN_BLE_ERROR");
            return;
        }

        for (BluetoothGattService gattService : gattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService
                    .getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                if (gattCharacteristic.getUuid().equals(ConfigInfo.UUID_NOTIFY_CHARACTERISTIC_QPP))
                    notifyCharacteristic = gattCharacteristic;

                if (gattCharacteristic.getUuid().equals(ConfigInfo.UUID_WRITE_CHARACTERISTIC_QPP))
                    writeCharacteristic = gattCharacteristic;

                if (gattCharacteristic.getUuid().equals(ConfigInfo.UUID_READ_CHARACTERISTIC_QPP))
                    readCharacteristic = gattCharacteristic;

                if (gattService.getUuid()
                        .equals(ConfigInfo.UUID_SET_RING_LOST_SERVICE)
                        && gattCharacteristic.getUuid()
                        .equals(ConfigInfo.UUID_SET_RING_LOST_CHARACTERISTIC))
                    setLostCharacteristic = gattCharacteristic;
            }
        }

        if (notifyCharacteristic == null || writeCharacteristic == null
                || readCharacteristic == null) {
            BroadCastAction.broadcastUpdate(appContext, "com.pelvivan.ble.RETURN_BLE_ERROR");
            return;
        }

        // Notifications need both the local setCharacteristicNotification call and the descriptor
        // write to the band; only after both does the polling start.
        mBluetoothGatt.setCharacteristicNotification(notifyCharacteristic, true);
        BluetoothGattDescriptor descriptor = notifyCharacteristic
                .getDescriptor(ConfigInfo.UUID_NOTIFY_DESCRIPTOR_QPP);
        descriptor
                .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);

        readDeviceInfoThread();
    }

//   读取手环信息
    private void readDeviceInfoThread() {

        // Each pass reads the battery, writes the lost-mode flag {1}, then writes the 20-byte time
        // packet, one second apart, and then sleeps TIME_READ_POWER. The gaps let each GATT
        // operation finish first, because a BluetoothGatt runs only one pending operation at a
        // time.
        final Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // 重新连接后只有最新的线程继续
                while (Thread.currentThread() == mDeviceInfoThread)
                {
                    // The loop exits when unbinding starts, when the GATT or a required
                    // characteristic is missing, or when the status leaves CONNECTED; the next
                    // successful discovery starts it again.
                    if (mUnbundling) {
                        CommonInfo.ALog(TAG,"BLEService.getPower unbundling");
                        break;
                    }

                    // Copying the field into a local keeps the null check and the read on the same
                    // object while other threads may null the field.
                    final BluetoothGatt gatt = mBluetoothGatt;
                    if (mBluetoothAdapter == null || gatt == null
                            || readCharacteristic == null || writeCharacteristic == null)
                    {
                        BroadCastAction.broadcastUpdate(appContext, "com.pelvivan.ble.RETURN_BLE_ERROR");
                        CommonInfo.ALog(TAG,"BLEService.getPower ERROR");
                        break;
                    }

                    if (!mConnectStatus.equals("com.pelvivan.ble.RETURN_BLE_CONNECTED"))
                    {
                        CommonInfo.ALog(TAG,"BLEService.getPower not connected");
                        break;
                    }

                    // 读取电量
                    gatt.readCharacteristic(readCharacteristic);

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    ConfigInfo.ALog(TAG,"=======set lost start=======================");
                    // 防丢开关状态
                    byte[] myValue = {1};
                    // 手环没有防丢服务(0x1803)时跳过，电量和时间照常
                    if (setLostCharacteristic != null) {
                        setLostCharacteristic.setValue(myValue);
                        try {
                            mBluetoothGatt.writeCharacteristic(setLostCharacteristic);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            break;
                        }
                    }

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    ConfigInfo.ALog(TAG,"=======set sync time=======================");
                    Calendar c = Calendar.getInstance();
                    byte []setTimeValue = new byte[20];
                    // The first two bytes are fixed, then year minus 2000, month made 1-based
                    // (Calendar.MARCH, 2, becomes 3), day, hour, minute and second; bytes 9 to 19
                    // stay zero.
                    setTimeValue[0] = 0x5A;
                    setTimeValue[1] = 1;
                    setTimeValue[2] = (byte) (c.get(Calendar.YEAR) - 2000);
                    setTimeValue[3] = (byte) (c.get(Calendar.MONTH) + 1);
                    setTimeValue[4] = (byte) c.get(Calendar.DAY_OF_MONTH);
                    setTimeValue[5] = (byte) c.get(Calendar.HOUR_OF_DAY);
                    setTimeValue[6] = (byte) c.get(Calendar.MINUTE);
                    setTimeValue[7] = (byte) c.get(Calendar.SECOND);
                    // Calendar counts Sunday=1 to Saturday=7, so subtracting 1 and mapping 0 to 7
                    // gives Monday=1 through Sunday=7.
                    int tmpWeek = c.get(Calendar.DAY_OF_WEEK) - 1;
                    if (tmpWeek == 0) {
                        tmpWeek = 7;
                    }
                    setTimeValue[8] = (byte) (tmpWeek);

                    writeCharacteristic.setValue(setTimeValue);
                    try {
                        mBluetoothGatt.writeCharacteristic(writeCharacteristic);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        break;
                    }

                    try {
                        Thread.sleep(ConfigInfo.TIME_READ_POWER);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
        });
        // Replacing the field makes the old loop fail its identity check on its next pass; the
        // interrupt cuts short whatever sleep it is in.
        if (mDeviceInfoThread != null)
            mDeviceInfoThread.interrupt();
        mDeviceInfoThread = thread;
        thread.start();


        // Untracked RSSI poller: it calls readRemoteRssi every TIME_READ_RSSI, the results arrive
        // in onReadRemoteRssi, and it exits on unbinding, a null GATT, a status other than
        // CONNECTED, or an interrupt.
        final Thread rssiThread = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                while (true)
                {
                    if (mUnbundling) {
                        CommonInfo.ALog(TAG,"BLEService.getRSSI unbundling");
                        break;
                    }

                    final BluetoothGatt gatt = mBluetoothGatt;
                    if (gatt == null) {
                        BroadCastAction.broadcastUpdate(appContext, "com.pelvivan.ble.RETURN_BLE_ERROR");
                        CommonInfo.ALog(TAG,"BLEService.getRSSI ERROR");
                        break;
                    }

                    if (!mConnectStatus.equals("com.pelvivan.ble.RETURN_BLE_CONNECTED"))
                    {
                        CommonInfo.ALog(TAG,"BLEService.getRSSI not connected");
                        break;
                    }

                    gatt.readRemoteRssi();
                    try {
                        Thread.sleep(ConfigInfo.TIME_READ_RSSI);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
        });
        rssiThread.start();


    }

    private void writeDevice(byte[] value) {
        // Snapshots the GATT so a concurrent unbind cannot null it between the check and the
        // write; when not ready, it broadcasts RETURN_BLE_ERROR and skips the write.
        final BluetoothGatt gatt = mBluetoothGatt;
        if (mBluetoothAdapter == null || gatt == null
                || writeCharacteristic == null) {
            BroadCastAction.broadcastUpdate(appContext, "com.pelvivan.ble.RETURN_BLE_ERROR");
            CommonInfo.ALog(TAG,"BLEService.getPower ERROR");
            return;
        }
        writeCharacteristic.setValue(value);
        gatt.writeCharacteristic(writeCharacteristic);
    }
    /**
     * Only when call alerts are enabled: ringing writes {-96} and returning to idle writes {-94};
     * off-hook is only logged.
     */
    private PhoneStateListener psListener = new PhoneStateListener()
    {
        public void onCallStateChanged(int state, String incomingNumber)
        {
            switch(state)
            {
                case TelephonyManager.CALL_STATE_IDLE:
                    CommonInfo.ALog(TAG,"BLEService.psListener.onCallStateChanged 电话挂断:"+incomingNumber);
                    if(mCallStatus)
                    {
                        byte[] myValue = {-94};
                        writeDevice(myValue);
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    CommonInfo.ALog(TAG,"BLEService.psListener.onCallStateChanged 等待接电话:"+incomingNumber);
                    if(mCallStatus)
                    {
                        byte[] myValue = {-96};
                        writeDevice(myValue);
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    CommonInfo.ALog(TAG,"BLEService.psListener.onCallStateChanged 通话中:"+incomingNumber);
                    break;
            }

            super.onCallStateChanged(state, incomingNumber);
        }
    };

    private BroadcastReceiver mServiceBroadcastReceiver = new BroadcastReceiver() {

        // Reacts to both app actions and the SMS broadcast; each branch reads or changes the
        // shared connection state on the main thread.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            CommonInfo.ALog(TAG,"BLEService.BroadcastReceiver.onReceive action["+action+"]");
            if (action.equals("com.pelvivan.ble.ACTION_ASK_CONNECT_STATUS")) {
                BroadCastAction.broadcastUpdate(appContext, mConnectStatus);
                // A status query also acts as a reconnect trigger: if the last state was
                // DISCONNECTED and an address is known, it retries right away.
                if (mConnectStatus.equals("com.pelvivan.ble.RETURN_BLE_DISCONNECTED")) {
                    if(mAddress.length() != 0)
                        connect(mAddress);
                }
            }
            else if(action.equals("com.pelvivan.ble.ACTION_BLE_CONNECT"))
            {
                connect(intent.getStringExtra("com.pelvivan.ble.DEVICE_ADDRESS"));
            }
            else if(action.equals("com.pelvivan.ble.ACTION_BLE_START_SCAN"))
                startBLEScan();
            else if(action.equals("com.pelvivan.ble.ACTION_BLE_STOP_SCAN"))
                stopBLEScan();
            else if(action.equals("com.pelvivan.ble.ACTION_BLE_UPDATE_SETTING"))
            {
                // Reloads the same preference fields as onCreate, with the same negate and double
                // conversions; rssiDisCount is not reset, so a weak run already in progress counts
                // against the new threshold.
                mGuardStatus = mSharePreHelper.getGuardStatus();
                mSMSStatus = mSharePreHelper.getSMSStatus();
                mCallStatus = mSharePreHelper.getCallStatus();
                mSPH_Rssi = 0-mSharePreHelper.getRssi();
                mSPH_Duration = mSharePreHelper.getDuration()*2;
            }
            else if(action.equals("android.provider.Telephony.SMS_RECEIVED"))
            {
                if(mSMSStatus)
                {
                    byte[] myValue = {-95};
                    writeDevice(myValue);
                }
            }
            else if(action.equals("com.pelvivan.ble.ACTION_BLE_UNBUNDLING"))
            {
                // mUnbundling is set before the disconnect so any disconnect callback takes the
                // no-reconnect branch; only the in-memory address is cleared here, and the saved
                // preference is not touched.
                mAddress = "";
                mUnbundling = true;
                if (mBluetoothGatt == null) {
                    BroadCastAction.broadcastUpdate(appContext,"com.pelvivan.ble.RETURN_BLE_ERROR");
                    return;
                }
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
            else if(action.equals("com.pelvivan.ble.ACTION_SEND_CLOCK"))
            {
                // Writes the raw byte array from the extra unchanged to the write characteristic
                // through writeDevice.
                byte[] myValue = intent.getByteArrayExtra("com.pelvivan.ble.BROADCAST_DATA");
                writeDevice(myValue);
            }
        }
    };

    private IntentFilter makeBroadcastIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        // Same priority as the SMS filter; each action added here is handled by a branch of
        // mServiceBroadcastReceiver above.
        intentFilter.setPriority(1000);
        intentFilter.addAction("com.pelvivan.ble.ACTION_ASK_CONNECT_STATUS");
        intentFilter.addAction("com.pelvivan.ble.ACTION_BLE_CONNECT");
        intentFilter.addAction("com.pelvivan.ble.ACTION_BLE_SEND_DATA");
        intentFilter.addAction("com.pelvivan.ble.ACTION_BLE_START_SCAN");
        intentFilter.addAction("com.pelvivan.ble.ACTION_BLE_STOP_SCAN");
        intentFilter.addAction("com.pelvivan.ble.ACTION_BLE_UPDATE_SETTING");
        intentFilter.addAction("com.pelvivan.ble.ACTION_BLE_UNBUNDLING");
        intentFilter.addAction("com.pelvivan.ble.ACTION_SEND_CLOCK");
        return intentFilter;
    }

}
