/*
 * Lists nearby Bluetooth LE locks and hands the one the user picks back to the rest of the app. A
 * Timer restarts the LE scan every 10 seconds and empties the found list each time. Scan callbacks
 * feed addDevice, which filters devices by name, drops duplicates by address and posts a delayed
 * refresh to the adapter. A broadcast receiver follows the Bluetooth state: when Bluetooth comes
 * on it starts the periodic scan, and when it goes off it stops scanning and closes the screen.
 * Tapping a row stops the scan, checks the database for that MAC under the remembered user, and
 * then either warns that the lock is already added or posts a SelectLockEvent and finishes.
 */
package com.cyritro.haascloudfingerprintlock.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyritro.haascloudfingerprintlock.R;
import com.cyritro.haascloudfingerprintlock.base.BaseActivity;
import com.cyritro.haascloudfingerprintlock.base.BaseApplication;
import com.cyritro.haascloudfingerprintlock.bean.Lock;
import com.cyritro.haascloudfingerprintlock.db.DBHelper;
import com.cyritro.haascloudfingerprintlock.device.BLEUtils;
import com.cyritro.haascloudfingerprintlock.eventbus.SelectLockEvent;
import com.cyritro.haascloudfingerprintlock.spconfig.MySharedPreferences;
import com.cyritro.haascloudfingerprintlock.utils.GPSUtils;
import com.cyritro.haascloudfingerprintlock.utils.StringUtils;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ScanLockActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Registered in onCreate and unregistered in onDestroy, so the two calls must stay paired.
	 */
	private BLEReceiver mBLEReceiver = null;
	private ImageButton mBtn_back;
	private TextView mTitle_cap;
	private TextView scan_empty = null;
	private TextView tv_search_remind = null;
	private ImageView scanning = null;
	private AnimationDrawable animationDrawable;
	/**
	 * Holds the activity only weakly and is used only to post delayed list refreshes; onDestroy
	 * removes any that are still pending.
	 */
	private MyHandler handler = new MyHandler(this);
	private class MyHandler extends Handler {
		private final WeakReference<ScanLockActivity> mActivityReference;
		public MyHandler(ScanLockActivity activity) {
			mActivityReference = new WeakReference<ScanLockActivity>(activity);
		}
	}


    private ListView scan_list;
    /**
     * The activity's working list of found devices. The adapter keeps its own copy, so changes
     * here appear only after a posted refresh runs.
     */
    private List<BluetoothDevice> devices;
    private DeviceAdapter mDeviceAdapter;

	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Every reported device goes to addDevice; the signal strength and the raw advertisement are
	 * ignored.
	 */
	private BluetoothAdapter.LeScanCallback scan_callback = new BluetoothAdapter.LeScanCallback(){
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			addDevice(device);
		}
	};
	
	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Scanning stops before the lookup, even when the lock turns out to be added already.
			mBluetoothAdapter.stopLeScan(scan_callback);
            BluetoothDevice device = mDeviceAdapter.getItem(position);
			String find_mac = device.getAddress();			//找到的mac
			// The MAC is reformatted before the database lookup, and the same form is sent in the
			// event.
			String mac = StringUtils.splitMacToString(find_mac);
			// The lookup is keyed by the remembered user name and the MAC; a non-null result means
			// this user already has the lock, so the screen stays open.
			Lock findLock = DBHelper.getInstance().getLock(MySharedPreferences.getRememberUserName(),mac);	//找到已经添加的锁
			if(findLock != null){
				showToast(R.string.toast_lock_added);
			}else{
				// Subscribers receive the MAC, and finish() ends this screen along with its scan.
				SelectLockEvent event = new SelectLockEvent(mac);
				EventBus.getDefault().post(event);
				finish();
			}
        }
    };
	/**
	 * Records whether the timer's last startLeScan succeeded; onStop, onDestroy and STATE_OFF
	 * reset it to false.
	 */
	private boolean is_scanning = false;
	private Timer timer = new Timer();
	/**
	 * On each tick it stops and clears a running scan, then starts a new one, so the list shows
	 * only devices seen since the last restart. It runs on the Timer's own thread, not the UI
	 * thread.
	 */
	private TimerTask timerTask = new TimerTask() {
		@Override
		public void run() {
			if(mBluetoothAdapter != null){
				if(is_scanning) {
					BaseApplication.LogD("10s停止扫描");
					mBluetoothAdapter.stopLeScan(scan_callback);

					// For example, a lock that moves out of range drops off at the next tick,
					// because the list is rebuilt only from fresh callbacks.
					devices.clear();	//每10秒重置扫描结果的列表

					//清除 android 列表刷新导致的界面闪屏
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								mDeviceAdapter.notifyDataSetChanged(devices);
							}
						}, 100);
					}
				}
				BaseApplication.LogD("开始扫描");
				// startLeScan returns false when no scan could start; on the next tick the
				// stop-and-clear step is then skipped.
				is_scanning = mBluetoothAdapter.startLeScan(scan_callback);
			}
		}

	};
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanlock);

		mBLEReceiver = new BLEReceiver();
		// The receiver is registered before the scan starts, so a later STATE_ON can start the
		// scan if Bluetooth is off now.
		IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(mBLEReceiver, intentFilter);
        // initView must come first: it sets mBluetoothAdapter and devices, and the timer task can
        // run at once with a delay of 0.
        initView();
		startScanBLEDevice();
    }

    private void initView(){
		mTitle_cap = (TextView)findViewById(R.id.title_cap);
		mTitle_cap.setText(R.string.title_search_lock);
		mBtn_back = (ImageButton)findViewById(R.id.btn_left);
		mBtn_back.setBackgroundResource(R.mipmap.return_back);
		mBtn_back.setOnClickListener(this);

		// Returns null on hardware without Bluetooth, which is why every use below checks for
		// null.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		scanning = (ImageView) findViewById(R.id.iv_scanning);
		tv_search_remind = (TextView) findViewById(R.id.tv_search_remind);
		// The cast requires the background of iv_scanning in the layout to be an
		// AnimationDrawable.
		animationDrawable = (AnimationDrawable) scanning.getBackground();
		scan_empty =(TextView) findViewById(R.id.scan_empty);
		scan_empty.setText(R.string.scan_empty);
		devices=new ArrayList<BluetoothDevice>();
        mDeviceAdapter=new DeviceAdapter(getBaseContext());
        scan_list=(ListView) findViewById(R.id.scan_list);

		// The empty text shows whenever the adapter reports a count of 0.
		scan_list.setEmptyView(scan_empty);
        scan_list.setAdapter(mDeviceAdapter);
        scan_list.setOnItemClickListener(mDeviceClickListener);

		// Without GPS only a toast appears; with BLE and GPS both available, the searching text
		// and the animation start; with BLE off, the reminder to turn it on is shown.
		if (!GPSUtils.judgePhoneVersionToOpenGPS()) {
			showToast(R.string.please_open_gps);
		}else if (BLEUtils.canBLEEnable() && GPSUtils.judgePhoneVersionToOpenGPS()) {
			tv_search_remind.setText(R.string.searching_ble);
			animationDrawable.start();
		} else if (!BLEUtils.canBLEEnable()) {
			tv_search_remind.setText(R.string.open_ble_remind);
		} else if (!GPSUtils.judgePhoneVersionToOpenGPS()) {
			tv_search_remind.setText(R.string.open_gps_remind);
		}
    }

	@Override
	public void onClick(View v){
		switch (v.getId()){
		case R.id.btn_left:
			// The scan is stopped before finish so the callback does not outlive the screen.
			if(mBluetoothAdapter != null)
				mBluetoothAdapter.stopLeScan(scan_callback);

			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Runs for each advertisement the scan reports. Unnamed devices are dropped, and names are
	 * lowercased first, so "XLock-01" passes the "xlock" check.
	 */
	private void addDevice(BluetoothDevice device) {
		String device_name = device.getName();
		if(TextUtils.isEmpty(device_name)){
			return;
		}else{
			device_name = device_name.toLowerCase();
			if(device_name.contains("xlock")||device_name.contains("xtesth")){

			}else{
				return;
			}
		}

		//已在列表中的设备不重复添加
		boolean added = false;
		// The linear search by address keeps repeated advertisements from the same lock from
		// growing the list.
		for (BluetoothDevice d : devices) {
			if (d.getAddress().equals(device.getAddress())) {
				added = true;
				break;
			}
		}
		if (!added) {
			devices.add(device);

			//清除 android 列表刷新导致的界面闪屏
			if (handler != null) {
				// The refresh is posted only when a new device is actually added.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mDeviceAdapter.notifyDataSetChanged(devices);
					}
				}, 100);
			}
		}
	}

	/**
	 * Scheduling happens only when BLE can be enabled; otherwise the STATE_ON broadcast calls this
	 * again. Each start takes a new Timer, because onStop may have cancelled the old one.
	 * java.util.Timer still throws IllegalStateException if this task is already scheduled.
	 */
	private void startScanBLEDevice(){
		if(BLEUtils.canBLEEnable()){
			timer.cancel();
			timer = new Timer();
			timer.schedule(timerTask, 0, 10 * 1000);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Starts a scan with the same callback each time the screen comes to the foreground,
		// without touching is_scanning.
		if(mBluetoothAdapter != null){
			mBluetoothAdapter.startLeScan(scan_callback);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if(mBluetoothAdapter != null){
			// Stopping here and clearing the flag keeps the next timer tick from trying to stop a
			// scan that is no longer running.
			mBluetoothAdapter.stopLeScan(scan_callback);
			is_scanning = false;
		}
		// After cancel() the timer accepts no tasks, so the periodic rescan does not come back
		// after the screen is stopped, unless Bluetooth comes on and a new timer is started.
		timer.cancel();
	}

	@Override
	public void onDestroy(){
		if(mBluetoothAdapter != null){
			mBluetoothAdapter.stopLeScan(scan_callback);
			is_scanning = false;
		}
		// Cancelling the task, removing handler callbacks and unregistering the receiver stop
		// later work from reaching a destroyed activity.
		if(timerTask != null){
			timerTask.cancel();
		}

		handler.removeCallbacksAndMessages(null);
		unregisterReceiver(mBLEReceiver);
		super.onDestroy();
	}

	private class BLEReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// EXTRA_STATE defaults to ERROR when it is missing, and ERROR falls to the default
			// branch.
			if(intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED))
			{
				int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.ERROR);
				switch (blueState) {
					case BluetoothAdapter.STATE_TURNING_ON:
						BaseApplication.LogD("STATE_TURNING_ON 手机蓝牙正在开启");
						break;
					case BluetoothAdapter.STATE_ON:
						BaseApplication.LogD("STATE_ON 手机蓝牙开启");
						tv_search_remind.setText(R.string.searching_ble);
						// A missing GPS produces only a toast; the periodic scan starts anyway.
						if (!GPSUtils.judgePhoneVersionToOpenGPS()) {
							showToast(R.string.please_open_gps);
						}
						// Starts a fresh Timer, because onStop may have cancelled the old one.
						startScanBLEDevice();
						animationDrawable.start();
						break;
					case BluetoothAdapter.STATE_TURNING_OFF:
						BaseApplication.LogD("STATE_TURNING_OFF 手机蓝牙正在关闭");
						break;
					case BluetoothAdapter.STATE_OFF:
						BaseApplication.LogD("STATE_OFF 手机蓝牙关闭");
						if(mBluetoothAdapter != null){
							BaseApplication.LogD("停止扫描");
							mBluetoothAdapter.stopLeScan(scan_callback);
							is_scanning = false;
						}
						tv_search_remind.setText(R.string.open_ble_remind);
						animationDrawable.stop();
						// Losing Bluetooth closes the screen after the scan has been stopped.
						finish();
						break;
					default:
						break;
				}
			}
		}
	}

    /**
     * Shows a private copy of the device list that changes only through
     * notifyDataSetChanged(List). The copy is null until the first refresh, and getCount treats
     * that as 0.
     */
    private class DeviceAdapter extends BaseAdapter{
        LayoutInflater inflater;
        Context context;
        List<BluetoothDevice> devices;

        public DeviceAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(this.context);
        }

        /**
         * Replaces the contents instead of sharing the reference, so the timer can clear the
         * activity's list without changing the rows on screen. A null argument leaves the list
         * empty.
         */
        public void notifyDataSetChanged(List<BluetoothDevice> devices){
            if (this.devices == null) {
                this.devices = new ArrayList<BluetoothDevice>();
            } else {
                this.devices.clear();
            }

            if (devices != null) {
                this.devices.addAll(devices);
            }

            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.devices == null ? 0 : this.devices.size();
        }

        @Override
        public BluetoothDevice getItem(int position) {
            // Assumes the position is within the last copy; the click listener relies on this.
            return this.devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DeviceHolder holder;
            // Each recycled row keeps its holder in the tag, so the lookups by id run only once
            // per inflated row.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_scan_ble, null);
                holder = new DeviceHolder();
                holder.address = (TextView) convertView.findViewById(R.id.scan_device_mac);
                holder.name = (TextView) convertView.findViewById(R.id.scan_device_name);
                convertView.setTag(holder);
            } else {
                holder = (DeviceHolder) convertView.getTag();
            }
            BluetoothDevice device = this.devices.get(position);
            if (device != null) {
                String name = device.getName();
                String deviceAddr = device.getAddress();
                holder.name.setText(name);
                holder.address.setText(deviceAddr);
            }
            return convertView;
        }

        class DeviceHolder {
            TextView name;
            TextView address;
        }
    }
}
