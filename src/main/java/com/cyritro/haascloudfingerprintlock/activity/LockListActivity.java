/*
 * Shows the signed-in user's door locks in a swipeable pull-to-refresh list and lets the user
 * open, activate, rename or delete each one. Lock data comes from the local database, which a
 * server request (httpGetLocks) merges into or fills before the list is reloaded from it. Every
 * reload follows the same order: readDBData refills the activity's locks list, then
 * LockListAdapter.notifyDataChanged copies it into the adapter. Row clicks, delete confirmations
 * and delayed refreshes go through MyHandler, so list and dialog work runs on the main thread. A
 * Bluetooth-state receiver and the enable-Bluetooth result together keep the "turn on Bluetooth"
 * banner in step with the adapter state.
 */
package com.cyritro.haascloudfingerprintlock.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.cyritro.haascloudfingerprintlock.R;
import com.cyritro.haascloudfingerprintlock.activity.login.LoginActivity;
import com.cyritro.haascloudfingerprintlock.base.BaseApplication;
import com.cyritro.haascloudfingerprintlock.base.BaseSlidingActivity;
import com.cyritro.haascloudfingerprintlock.bean.Event;
import com.cyritro.haascloudfingerprintlock.bean.Fingerprint;
import com.cyritro.haascloudfingerprintlock.bean.Lock;
import com.cyritro.haascloudfingerprintlock.bean.Password;
import com.cyritro.haascloudfingerprintlock.bean.TokenBean;
import com.cyritro.haascloudfingerprintlock.datasyncutils.DataSyncUtils;
import com.cyritro.haascloudfingerprintlock.db.DBFlag;
import com.cyritro.haascloudfingerprintlock.db.DBHelper;
import com.cyritro.haascloudfingerprintlock.device.BLEUtils;
import com.cyritro.haascloudfingerprintlock.eventbus.LoginOutEvent;
import com.cyritro.haascloudfingerprintlock.eventbus.TimeOutEvent;
import com.cyritro.haascloudfingerprintlock.eventbus.UpdateLockEvent;
import com.cyritro.haascloudfingerprintlock.fragment.AccountInfoFragment;
import com.cyritro.haascloudfingerprintlock.http.AndroidHttpURL;
import com.cyritro.haascloudfingerprintlock.http.HttpCallBack;
import com.cyritro.haascloudfingerprintlock.http.HttpErrorBean;
import com.cyritro.haascloudfingerprintlock.http.HttpMessageUtils;
import com.cyritro.haascloudfingerprintlock.http.HttpUtil;
import com.cyritro.haascloudfingerprintlock.http.NetUtils;
import com.cyritro.haascloudfingerprintlock.mywidgetview.AllTimeCountDown;
import com.cyritro.haascloudfingerprintlock.service.SyncService;
import com.cyritro.haascloudfingerprintlock.spconfig.MySharedPreferences;
import com.cyritro.haascloudfingerprintlock.utils.ActivityCollector;
import com.cyritro.haascloudfingerprintlock.utils.BarUtils;
import com.cyritro.haascloudfingerprintlock.utils.TimeUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * @Description:主界面
 */
public class LockListActivity extends BaseSlidingActivity implements View.OnClickListener {
    /**
     * Request code sent with the Bluetooth enable request; onActivityResult reacts to any
     * RESULT_OK without checking it.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private TextView title_cap;
    private ImageButton btn_left;
    private Button btn_right;
    private SlidingMenu slidingMenu;
    private AccountInfoFragment account_info_fragment;
    private PullToRefreshListView lv_lockmanage_lock;
    private LockListAdapter lock_list_adapter;
    private TextView tv_lock_empty;// 开锁界面没有门锁显示的文本
    /**
     * Activity-side copy of the user's locks, reused across reloads; the adapter keeps its own
     * list, so clearing this one does not change the rows until notifyDataChanged is called.
     */
    private ArrayList<Lock> locks;
    private Intent serviceIntent;
    /**
     * Created during construction on the main thread, so it is bound to the main looper; all
     * delayed refreshes, the service start and the list reloads run through it and are dropped
     * together in onDestroy.
     */
    private MyHandler handler = new MyHandler(this);
    private BLEReceiver BLEReceiver;
    private RelativeLayout layout_remind;
    private TextView tv_remind;
    /**
     * Countdown for Bluetooth connection attempts; on finish it dismisses the progress dialog and
     * reports a timeout.
     */
    private MyTimeCountDown myTimeCountDown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the receiver is registered first so no Bluetooth state change is missed,
        // the sliding menu must exist before initView wires the left button to toggle it, the sync
        // service starts 500 ms later through the handler, and stale tokens are pruned last.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locklist);
        BLEReceiver = new BLEReceiver();
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);// 监听蓝牙开启关闭
        registerReceiver(BLEReceiver, intentFilter);
        initSlidingMenu();
        initView();
        boolVersion();
        startSyncService();
        refreshToken();
    }

    /**
     * @Description:读取本地数据库数据
     */
    private void readDBData() {
        // Loads the current account's locks into the shared list in place; an empty or null
        // database result leaves the list empty rather than null, so callers can always pass it to
        // the adapter.
        List<Lock> DBLocks = DBHelper.getInstance().getLocksList(MySharedPreferences.getRememberUserName());
        if (locks == null) {
            locks = new ArrayList<>();
        } else {
            locks.clear();
        }
        // 读取本地数据库已经拥有的锁的信息
        if (DBLocks != null && !DBLocks.isEmpty()) {
            locks.addAll(DBLocks);
        }
    }

    /**
     * @Description:获取数据库和网络数据
     */
    private void readDBDataAndGetHttpData() {
        // Same reload as readDBData, except that an empty database triggers a server fetch through
        // MSG_HTTP_GET_LOCKS instead of leaving the list empty.
        List<Lock> DBLocks = DBHelper.getInstance().getLocksList(MySharedPreferences.getRememberUserName());
        if (this.locks == null) {
            this.locks = new ArrayList<>();
        } else {
            this.locks.clear();
        }
        // 读取本地数据库已经拥有的锁的信息
        if (DBLocks != null && !DBLocks.isEmpty()) {
            this.locks.addAll(DBLocks);
        } else {
            handler.sendEmptyMessage(MyHandler.MSG_HTTP_GET_LOCKS);
        }
    }

    /**
     * @Description:初始化Views
     */
    private void initView() {
        // Built with the application's connection timeout and tick interval; it is only
        // constructed here, not started.
        myTimeCountDown = new MyTimeCountDown(BaseApplication.BLE_CONNECT_TIMEOUT, BaseApplication.BLE_CONNECT_COUNTDOWN);
        title_cap = (TextView) findViewById(R.id.title_cap);
        title_cap.setText(R.string.title_locklist);
        btn_left = (ImageButton) findViewById(R.id.btn_left);
        // The icon is shown at its own size rather than stretched to the layout's fixed button
        // size.
        ViewGroup.LayoutParams layoutParams = btn_left.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        btn_left.setLayoutParams(layoutParams);
        btn_left.setBackgroundResource(R.mipmap.ic_mine);
        btn_left.setOnClickListener(this);
        btn_right = (Button) findViewById(R.id.btn_right);
        btn_right.setText(R.string.add_lock);
        btn_right.setOnClickListener(this);
        layout_remind = (RelativeLayout) findViewById(R.id.locklist_ble_remind);
        // The banner starts visible only when BLEUtils reports Bluetooth cannot be used;
        // BLEReceiver and onActivityResult update it later.
        layout_remind.setVisibility(BLEUtils.canBLEEnable() ? View.GONE : View.VISIBLE);
        layout_remind.setOnClickListener(this);
        tv_remind = (TextView) findViewById(R.id.tv_remind);
        tv_remind.setText(R.string.open_ble_remind);
        View empty = findViewById(R.id.empty);
        tv_lock_empty = (TextView) findViewById(R.id.tv_empty);
        tv_lock_empty.setText(R.string.locklist_empty);
        lv_lockmanage_lock = (PullToRefreshListView) findViewById(R.id.lv_lockmanage_lock);
        // The empty view holds tv_lock_empty and is shown by the list whenever the adapter count
        // is zero.
        lv_lockmanage_lock.setEmptyView(empty);
        lv_lockmanage_lock.setOnRefreshListener(new RefreshListener());
        lock_list_adapter = new LockListAdapter();
        lv_lockmanage_lock.setAdapter(lock_list_adapter);
        // Any change of scroll state closes every open swipe row, so a half-open row never scrolls
        // away with its buttons exposed.
        lv_lockmanage_lock.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 内存引用不为空且开启列表数量大于0才关闭所有打开的列表
                if (lock_list_adapter != null && lock_list_adapter.getOpenItems().size() > 0) {
                    lock_list_adapter.closeAllExcept(null);// 参数填null表示关闭当前
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        // Online, a refresh is triggered 300 ms after onCreate, which requests the locks from the
        // server. Offline, only the database copy is shown.
        if (NetUtils.canNetworking()) {
            // 有网络时自动下拉刷新获取数据
            handler.sendEmptyMessageDelayed(MyHandler.MSG_REFRESHING_LV, 300);
        } else {
            readDBData();
            lock_list_adapter.notifyDataChanged(locks);
        }
    }

    /**
     * @Description:沉浸式状态栏适配
     */
    public void boolVersion() {
        // Sizes a placeholder view to the system status bar so the translucent bar does not cover
        // the title.
        TextView tv_statusBar_mian = (TextView) findViewById(R.id.tv_statusBar_mian);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 透明状态栏
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            int statusbarHeight = BarUtils.getStatusBarHeight(this);// 沉浸式自定义状态栏高度
            // The cast requires tv_statusBar_mian to sit inside a RelativeLayout in
            // activity_locklist.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tv_statusBar_mian.getLayoutParams();
            params.height = statusbarHeight;
            tv_statusBar_mian.setLayoutParams(params);
        } else {
            // 4.4以下设备隐藏自定义状态栏
            tv_statusBar_mian.setVisibility(View.GONE);
        }
    }

    /**
     * @Description:初始化SlidingMenu
     */
    private void initSlidingMenu() {
        // 左侧边框
        account_info_fragment = AccountInfoFragment.newInstance();
        // The behind view must be set first because it contains id_left_menu_frame, the container
        // the fragment replace below needs.
        setBehindContentView(R.layout.sliding_left_frame);
        getFragmentManager().beginTransaction().replace(R.id.id_left_menu_frame, account_info_fragment).commit();
        slidingMenu = getSlidingMenu();
        slidingMenu.setMode(SlidingMenu.LEFT);
        // The menu opens only by dragging from the screen edge, which leaves horizontal swipes on
        // list rows to the SwipeLayout.
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        slidingMenu.setBehindOffsetRes(R.dimen.sliding_menu_offset);
        slidingMenu.setFadeDegree(0.35f);
        slidingMenu.setShadowDrawable(R.drawable.shadow);
    }

    /**
     * @Description:后台启动同步数据 - Service
     */
    private void startSyncService() {
        // Kept in a field so onDestroy can stop the same service; if the activity is destroyed
        // within 500 ms, the pending start is removed with the handler callbacks.
        serviceIntent = new Intent(this, SyncService.class);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startService(serviceIntent);
            }
        }, 500);
    }

    /**
     * @Description:刷新token
     */
    private void refreshToken() {
        // Deletes every stored token whose create_time string does not contain today's date string
        // from TimeUtils, so only tokens created today survive, e.g. one created the previous day
        // is removed while one created this morning is kept.
        List<TokenBean> tokenBeanList = DBHelper.getInstance().getAllTokenBeansList();
        if (tokenBeanList != null && !tokenBeanList.isEmpty()) {
            String currentDate = TimeUtils.getStringCurrentDate();
            for (TokenBean tokenBean : tokenBeanList) {
                String create_time = tokenBean.getCreate_time();
                if (!create_time.contains(currentDate)) {
                    // 删除不是今天创建的token
                    DBHelper.getInstance().deleteTokenBean(tokenBean);
                }
            }
        }
    }

    @Subscribe
    public void onEvent(UpdateLockEvent event) {
        // 收到门锁更新事件后刷新数据
        readDBData();
        // Reloads from the database rather than using event data, so the list always shows exactly
        // what is stored.
        lock_list_adapter.notifyDataChanged(locks);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reached after the system enable-Bluetooth dialog; a cancel leaves the banner visible.
        if (Activity.RESULT_OK == resultCode) {
            // 成功开启
            layout_remind.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        // Stops the sync service, drops all pending handler work so no delayed reload touches
        // destroyed views, and unregisters the receiver registered in onCreate.
        if (serviceIntent != null) {
            BaseApplication.LogI("停止服务");
            stopService(serviceIntent);
        }
        handler.removeCallbacksAndMessages(null);
        unregisterReceiver(BLEReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.locklist_ble_remind:
                // 请求打开手机蓝牙
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                break;
            case R.id.btn_right:
                // Open swipe rows are closed before leaving so the list is not left with exposed
                // buttons on return.
                lock_list_adapter.closeAllItems();// 关闭列表的滑动
                Intent intent = new Intent(this, AddLockActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_left:
                slidingMenu.toggle();
                break;
        }
    }

    /**
     * @Description:激活设备
     */
    private void showActiveLockDialog(final Lock lock) {
        // Offers only a positive button; declining means dismissing the dialog, and the lock stays
        // unusable until ActiveLockActivity activates it.
        new AlertDialog.Builder(this).setTitle(R.string.aler_title_active_lock).setMessage(R.string.aler_msg_active_lock).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(LockListActivity.this, ActiveLockActivity.class);
                intent.putExtra("EXTRA_LOCK", lock);
                startActivity(intent);
            }
        }).show();
    }

    /**
     * @Description:显示对话框
     */
    private void showDialog(final Lock lock) {
        // Confirms before deletion; local rows are removed only after the server accepts the
        // delete in httpDeleteLock.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.aler_title_delete_lock);
        builder.setMessage(R.string.aler_msg_delete_lock);
        builder.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The device closes itself once it reports disconnected, so the main thread does
                // not wait for that before the server delete.
                if (BaseApplication.getDevice().isConnected()) {
                    BaseApplication.getDevice().disconnect();
                }
                // A connection to the device is dropped first so it is not left open for a lock
                // that is being removed.
                httpDeleteLock(lock);
            }
        });
        builder.setNegativeButton(R.string.button_cancal, null);
        builder.show();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onEventMainThread(LoginOutEvent event) {
        // 其他地方登陆该账号后，关闭所有界面
        ActivityCollector.finishAll();
        // All tracked activities are finished before the login screen starts, so back does not
        // return to the lock list.
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onEventMainThread(TimeOutEvent event) {
        // showNetworkTimeOut comes from the base activity; this subscriber only routes the event
        // to it on the main thread.
        showNetworkTimeOut();
    }

    /**
     * @Description:获取服务器门锁数据
     */
    private void httpGetLocks() {
        // Offline, only a notice is shown and any running refresh indicator is left to the caller;
        // online, the server list is merged into the database and the list is then reloaded from
        // it.
        if (!NetUtils.canNetworking()) {
            showNoNetwork();
        } else {
            // Requests a single page of at most 100 locks; locks beyond that are not fetched by
            // this call.
            String path = AndroidHttpURL.LOCKS.concat("?per_page=100");
            String http_token = MySharedPreferences.getRememberHttpToken();
            AndroidHttpURL.get(path, http_token, new HttpCallBack() {

                @Override
                public void onSuccess(int statusCode, String responseBody) {
                    ArrayList<Lock> http_locks = HttpUtil.parseJsonGetLocks(responseBody);
                    if (http_locks != null && !http_locks.isEmpty()) {
                        // 设置用户名称以及添加门锁的步骤
                        for (Lock http_lock : http_locks) {
                            // Marks server locks as belonging to the current account and already
                            // synced, so later database reads by account name find them.
                            http_lock.setAccount(MySharedPreferences.getRememberUserName());
                            http_lock.setAdd_step(DBFlag.LOCK_SYNCED);
                        }
                        // 将网络请求到的数据和本地数据进行差异比较合并同步
                        List<Lock> DBLocks = DBHelper.getInstance().getLocksList(MySharedPreferences.getRememberUserName());
                        // With existing rows, DataSyncUtils reconciles the two lists; with none,
                        // the server locks are inserted directly. An empty server response writes
                        // nothing.
                        if (DBLocks != null && !DBLocks.isEmpty()) {
                            DataSyncUtils.syncLocksData(DBLocks, http_locks);
                        } else {
                            // 存储到本地
                            DBHelper.getInstance().addLocks(http_locks);
                        }
                    }
                    // The reload runs through the main-thread handler after 100 ms, so the adapter
                    // is only touched on the UI thread.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            readDBData();
                            lock_list_adapter.notifyDataChanged(locks);
                        }
                    }, 100);
                }

                @Override
                public void onFailure(int statusCode, final HttpErrorBean error) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The stored locks are still listed.
                            readDBData();
                            lock_list_adapter.notifyDataChanged(locks);
                            // The errors field is preferred for the toast; message is used only
                            // when errors is empty or null.
                            String errors = error.getErrors();
                            String message = error.getMessage();
                            if (!TextUtils.isEmpty(errors)) {
                                String errorMessage = HttpMessageUtils.getErrorMessage(errors);
                                showToast(errorMessage);
                            } else {
                                String errorMessage = HttpMessageUtils.getErrorMessage(message);
                                showToast(errorMessage);
                            }
                        }
                    }, 100);
                }

                @Override
                public void onAllFinish() {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // onAllFinish runs after success or failure, so the pull-to-refresh
                            // spinner stops in both cases.
                            if (lv_lockmanage_lock.isRefreshing()) {
                                lv_lockmanage_lock.onRefreshComplete();
                            }
                        }
                    }, 100);
                }
            });
        }
    }

    /**
     * @Description:删除门锁
     */
    private void httpDeleteLock(final Lock lock) {
        // A null lock does nothing; otherwise the server delete is sent to LOCKS/lock_id with an
        // empty body.
        if (lock != null) {
            String path = AndroidHttpURL.LOCKS + "/" + lock.getLock_id();
            AndroidHttpURL.delete(path, MySharedPreferences.getRememberHttpToken(), "", new HttpCallBack() {

                @Override
                public void onSuccess(int statusCode, String responseBody) {
                    // 数据库中对应的数据也删除掉
                    String mac = lock.getBluetooth_mac();
                    // 删除门锁
                    DBHelper.getInstance().deleteLock(lock);
                    // 删除该门锁的密码
                    List<Password> DBPasswords = DBHelper.getInstance().getPasswordsList(mac);
                    // Passwords, tokens, events and fingerprints are keyed by the lock's Bluetooth
                    // MAC; each group is deleted only when the lookup finds rows for it.
                    if (DBPasswords != null && !DBPasswords.isEmpty()) {
                        DBHelper.getInstance().deletePasswords(mac);
                    }
                    // 删除该门锁的token
                    List<TokenBean> DBTokens = DBHelper.getInstance().getTokenBeansList(mac);
                    if (DBTokens != null && !DBTokens.isEmpty()) {
                        DBHelper.getInstance().deleteTokenBeans(mac);
                    }
                    // 删除该门锁的事件
                    List<Event> DBEvents = DBHelper.getInstance().getEventsList(mac);
                    if (DBEvents != null && !DBEvents.isEmpty()) {
                        DBHelper.getInstance().deleteEvents(mac);
                    }
                    // 删除该门锁的指纹信息
                    List<Fingerprint> DBFingerprints = DBHelper.getInstance().getFingersList(mac);
                    if (DBFingerprints != null && !DBFingerprints.isEmpty()) {
                        DBHelper.getInstance().deleteFingerprints(mac);
                    }
                    // Posted to the main-thread handler because the adapter must be updated on the
                    // UI thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            readDBData();
                            lock_list_adapter.notifyDataChanged(locks);
                        }
                    });
                }

                @Override
                public void onFailure(int statusCode, final HttpErrorBean error) {
                    // Nothing local is deleted on failure; the toast picks errors over message as
                    // in httpGetLocks.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            String errors = error.getErrors();
                            String message = error.getMessage();
                            if (!TextUtils.isEmpty(errors)) {
                                String errorMessage = HttpMessageUtils.getErrorMessage(errors);
                                showToast(errorMessage);
                            } else {
                                String errorMessage = HttpMessageUtils.getErrorMessage(message);
                                showToast(errorMessage);
                            }
                        }
                    });
                }

                @Override
                public void onAllFinish() {
                }
            });
        }
    }


    /**
     * Swipe adapter whose rows reveal modify and delete actions; its list is a private copy filled
     * only by notifyDataChanged.
     */
    private class LockListAdapter extends BaseSwipeAdapter implements View.OnClickListener {
        private ArrayList<Lock> locks;

        public LockListAdapter() {
        }

        /**
         * 区分一下老的数据源和新来的刷新数据源
         */
        public void notifyDataChanged(ArrayList<Lock> data) {
            // Here locks is the adapter's own field, which shadows the activity's. The data is
            // copied, so later clears of the activity list leave the rows intact; null data gives
            // an empty list.
            if (locks == null) {
                locks = new ArrayList<>();
            } else {
                locks.clear();
            }
            if (data != null) {
                locks.addAll(data);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            // Each row's SwipeLayout is found by this id in item_locklist_new.
            return R.id.item_ll_locklist;
        }

        @Override
        public View generateView(int position, ViewGroup parent) {
            // Tapping an open row closes it instead of passing the click through.
            View v = View.inflate(getApplicationContext(), R.layout.item_locklist_new, null);
            SwipeLayout swipeLayout = (SwipeLayout) v.findViewById(getSwipeLayoutResourceId(position));
            swipeLayout.setClickToClose(true);
            return v;
        }

        @Override
        public void fillValues(int position, View convertView) {
            View ll_content = convertView.findViewById(R.id.ll_content);
            TextView tv_locklist_lockremark = (TextView) convertView.findViewById(R.id.tv_locklist_lockremark);
            TextView tv_locklist_modify = (TextView) convertView.findViewById(R.id.tv_locklist_modify);
            TextView tv_locklist_delete = (TextView) convertView.findViewById(R.id.tv_locklist_delete);
            // Each clickable view is tagged with the row's Lock so onClick can recover it without
            // a position; views are refilled on reuse, so the tags always match the current row.
            ll_content.setOnClickListener(this);
            tv_locklist_modify.setOnClickListener(this);
            tv_locklist_delete.setOnClickListener(this);
            Lock item = (Lock) getItem(position);
            if (item != null) {
                ll_content.setTag(item);
                tv_locklist_modify.setTag(item);
                tv_locklist_delete.setTag(item);
                String remark = item.getRemark();
                // Locks without a remark are shown by their Bluetooth MAC.
                if (TextUtils.isEmpty(remark)) {
                    tv_locklist_lockremark.setText(item.getBluetooth_mac());
                } else {
                    tv_locklist_lockremark.setText(remark);
                }
            }
        }

        @Override
        public int getCount() {
            // Both getCount and getItem treat a list not yet filled as empty.
            return locks == null ? 0 : locks.size();
        }

        @Override
        public Object getItem(int position) {
            if (locks != null) {
                return locks.get(position);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change when rows are removed.
            return position;
        }

        @Override
        public void onClick(View v) {
            // Every branch closes open rows first. Modify and delete are handed to MyHandler; a
            // row tap checks activation and opens either the activation prompt or
            // OpenDoorActivity.
            switch (v.getId()) {
                case R.id.tv_locklist_modify:
                    closeAllItems();
                    Lock modify_lock = (Lock) v.getTag();
                    handler.obtainMessage(MyHandler.MSG_MODIFY_LOCK, modify_lock).sendToTarget();
                    break;
                case R.id.tv_locklist_delete:
                    closeAllItems();
                    Lock delete_lock = (Lock) v.getTag();
                    handler.obtainMessage(MyHandler.MSG_DELETE_LOCK, delete_lock).sendToTarget();
                    break;
                case R.id.ll_content:
                    closeAllItems();
                    Lock select_lock = (Lock) v.getTag();
                    // 需要判断门锁是否激活,没激活不能使用
                    if (select_lock.getIs_active() == DBFlag.NOT_ACTIVE) {
                        // A lock flagged NOT_ACTIVE cannot be opened until it is activated.
                        showActiveLockDialog(select_lock);
                    } else {
                        Intent intent = new Intent(LockListActivity.this, OpenDoorActivity.class);
                        intent.putExtra("EXTRA_LOCK", select_lock);
                        startActivity(intent);
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * @Description:处理获取数据、修改和删除门锁等消息
     */
    private class MyHandler extends Handler {
        /**
         * handleMessage acts only on MSG_HTTP_GET_LOCKS, MSG_MODIFY_LOCK, MSG_DELETE_LOCK and
         * MSG_REFRESHING_LV; any other what value passes through the switch with no effect.
         */
        public static final int MSG_HTTP_GET_LOCKS = 0;
        public static final int MSG_CONNECT_BLE = 1;
        public static final int MSG_LOGIN_PACKAGE = 2;
        public static final int MSG_MODIFY_LOCK_TOKEN = 3;
        public static final int MSG_ACTIVE_LOCK = 4;
        public static final int MSG_MODIFY_LOCK = 5;
        public static final int MSG_DELETE_LOCK = 6;
        public static final int MSG_SELECT_LOCK = 7;


        public static final int MSG_MODIFY_LOCK_TOKEN_FAIL = 10;
        public static final int MSG_MODIFY_LOCK_TOKEN_SUCCESS = 11;
        public static final int MSG_REFRESHING_LV = 100;
        /**
         * Held as a weak reference so the handler itself keeps no strong reference to the
         * activity.
         */
        private final WeakReference<LockListActivity> reference;

        public MyHandler(LockListActivity activity) {
            reference = new WeakReference<LockListActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // MSG_MODIFY_LOCK and MSG_DELETE_LOCK expect the Lock in msg.obj, as sent by the
            // adapter's onClick.
            switch (msg.what) {
                case MSG_HTTP_GET_LOCKS:
                    // 从服务器获取数据
                    httpGetLocks();
                    break;
                case MSG_MODIFY_LOCK:
                    Lock modify_lock = (Lock) msg.obj;
                    Intent modifyintent = new Intent(LockListActivity.this, ModifyLockActivity.class);
                    modifyintent.putExtra("EXTRA_LOCK", modify_lock);
                    startActivity(modifyintent);
                    break;
                case MSG_DELETE_LOCK:
                    Lock delete_lock = (Lock) msg.obj;
                    showDialog(delete_lock);
                    break;
                case MSG_REFRESHING_LV:
                    // Shows the refresh indicator, then loads directly; httpGetLocks' onAllFinish
                    // hides the indicator again.
                    lv_lockmanage_lock.setRefreshing();
                    // The served pull-to-refresh 2.1.1 does not call RefreshListener from setRefreshing
                    httpGetLocks();
                    break;
            }
        }
    }

    private class RefreshListener implements PullToRefreshBase.OnRefreshListener {
        @Override
        public void onRefresh(PullToRefreshBase refreshView) {
            // Called when the user pulls the list. Offline, after 500 ms it shows the no-network
            // notice and stops the spinner, since no request will end it.
            if (!NetUtils.canNetworking()) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showNoNetwork();
                        if (lv_lockmanage_lock.isRefreshing()) {
                            lv_lockmanage_lock.onRefreshComplete();
                        }
                    }
                }, 500);
            } else {
                // Online, the fetch is queued on the handler so it starts on the main thread.
                handler.sendEmptyMessage(MyHandler.MSG_HTTP_GET_LOCKS);
            }
        }
    }

    private class BLEReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the steady states change the banner: off shows it, on hides it. Transitional
            // states are just logged, and a missing state extra reads as ERROR, which matches no
            // case.
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        BaseApplication.LogD("STATE_OFF 手机蓝牙关闭");
                        layout_remind.setVisibility(View.VISIBLE);
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        BaseApplication.LogD("STATE_TURNING_OFF 手机蓝牙正在关闭");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        BaseApplication.LogD("STATE_ON 手机蓝牙开启");
                        layout_remind.setVisibility(View.GONE);
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        BaseApplication.LogD("STATE_TURNING_ON 手机蓝牙正在开启");
                        break;
                }
            }
        }
    }

    private class MyTimeCountDown extends AllTimeCountDown {
        /**
         * millisInFuture is the total wait and countDownInterval the tick spacing; onTick does
         * nothing, so only the end of the wait matters.
         */
        public MyTimeCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // On timeout the progress dialog is closed and the countdown cancelled before the
            // timeout toast is shown.
            dismissIngDialog();
            if (myTimeCountDown != null) {
                myTimeCountDown.cancel();
            }
            showToast(R.string.ble_timeout);
        }
    }

}
