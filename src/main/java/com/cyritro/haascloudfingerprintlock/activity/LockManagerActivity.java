/*
 * Management screen for a bound lock: it shows the lock's remark above a grid whose titles come
 * from a string array and whose icons come from PNG. Tapping grid positions 0 to 5 opens the
 * matching screen, passing the current Lock as EXTRA_LOCK. onResume reloads the Lock from the
 * database by its MAC, so the screens opened later get the stored copy rather than the one passed
 * in.
 */
package com.cyritro.haascloudfingerprintlock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyritro.haascloudfingerprintlock.R;
import com.cyritro.haascloudfingerprintlock.base.BaseActivity;
import com.cyritro.haascloudfingerprintlock.bean.Lock;
import com.cyritro.haascloudfingerprintlock.db.DBHelper;
import com.cyritro.haascloudfingerprintlock.mywidgetview.MyGridView;

/**
 * 已经绑定过门锁之后的管理界面
 */
public class LockManagerActivity extends BaseActivity {

    /**
     * Set from the EXTRA_LOCK intent extra; the MAC is the key used to reload the lock.
     */
    private String extra_lock_mac = null;
    private Lock extra_lock = null;
    private String extra_lock_remark = null;

    private TextView title_cap;
    private ImageButton btn_back;

    private TextView tv_lockmanager_remark;
    private MyGridView gv_lockmanager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lockmanager);

        readIntent();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes only extra_lock. If the database has no match, the intent copy is kept, and
        // the remark text shown on screen is not updated.
        Lock lock = DBHelper.getInstance().getLock(extra_lock_mac);
        if (lock != null) {
            extra_lock = lock;
        }
    }

    private void readIntent() {
        Lock lock = (Lock) getIntent().getSerializableExtra("EXTRA_LOCK");
        if (lock != null) {
            extra_lock = lock;
            extra_lock_mac = extra_lock.getBluetooth_mac();
            extra_lock_remark = extra_lock.getRemark();
        }
    }

    private void initView() {
        title_cap = (TextView) findViewById(R.id.title_cap);
        title_cap.setText(R.string.title_lockmanager);

        btn_back = (ImageButton) findViewById(R.id.btn_left);
        btn_back.setBackgroundResource(R.mipmap.return_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tv_lockmanager_remark = (TextView) findViewById(R.id.tv_lockmanager_remark);
        // Set once when the screen is created, from the remark in the intent's Lock.
        tv_lockmanager_remark.setText(extra_lock_remark);

        gv_lockmanager = (MyGridView) findViewById(R.id.gv_lockmanager);
        gv_lockmanager.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the order of the lockmanager string array and the PNG icons; a
                // position outside 0 to 5 does nothing.
                switch (position) {
                    case 0:
                        //密码管理
                        jump(PasswordListActivity.class);
                        break;
                    case 1:
                        //Token管理
                        jump(TokenListActivity.class);
                        break;
                    case 2:
                        //开锁记录
                        jump(EventListActivity.class);
                        break;
                    case 3:
                        //电量状态
                        jump(LockStatusActivity.class);
                        break;
                    case 4:
                        //指纹列表
                        jump(FingerprintListActivity.class);
                        break;
                    case 5:
                        //NFC卡
                        jump(CreateNFCCardActivity.class);
                        break;
                }
            }
        });
        LockManagerGridAdapter lockManagerGridAdapter = new LockManagerGridAdapter(gv_lockmanager);
        gv_lockmanager.setAdapter(lockManagerGridAdapter);
    }

    /**
     * Opens the given screen and passes it the most recently loaded Lock.
     */
    private void jump(Class activity) {
        Intent i = new Intent(this, activity);
        i.putExtra("EXTRA_LOCK", extra_lock);
        startActivity(i);
    }

    public class LockManagerGridAdapter extends BaseAdapter {

        private TextView tv_title;
        private ImageView iv_image;

        private GridView gv;

        /**
         * getCount uses this array's length, so PNG needs at least as many entries or getView will
         * index past its end.
         */
        private final String[] FLAG = getResources().getStringArray(R.array.lockmanager);

        private final int[] PNG = {
                R.mipmap.ic_pwdmanager,
                R.mipmap.ic_token_manager,
                R.mipmap.ic_openrecord,
                R.mipmap.ic_battery,
                R.mipmap.ic_battery,
                R.mipmap.ic_battery};

        public LockManagerGridAdapter(GridView view) {
            gv = view;
        }

        @Override
        public int getCount() {
            return FLAG.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each cell takes half the grid width and a third of its height, giving 2 columns by 3
            // rows. A 720 by 900 grid, for example, gives 360 by 300 cells; before layout both
            // sizes are 0.
            AbsListView.LayoutParams param = new AbsListView.LayoutParams(gv.getWidth() / 2, gv.getHeight() / 3);
            // A new cell is inflated on every call; convertView is not reused.
            View view = View.inflate(getApplicationContext(), R.layout.item_lockmanager_grid, null);
            view.setLayoutParams(param);
            tv_title = (TextView) view.findViewById(R.id.itemtitle);
            iv_image = (ImageView) view.findViewById(R.id.itemimage);

            tv_title.setText(FLAG[position]);
            iv_image.setBackgroundResource(PNG[position]);

            return view;
        }

        class ViewHolder {
            TextView tv_title;
            ImageView iv_image;
        }
    }
}
