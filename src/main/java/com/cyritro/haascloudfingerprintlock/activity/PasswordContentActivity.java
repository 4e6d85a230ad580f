/*
 * Shows one stored password of a lock, read with the lock from the EXTRA_PASSWORD and EXTRA_LOCK
 * intent extras, with its remark editable and its value shown read-only. Saving writes the new
 * remark through DBHelper.updatePassword, posts an UpdatePasswordEvent on the default EventBus and
 * closes the screen. readIntent must run before initView, which fills the fields from what it
 * read. A date and time picker dialog can write a timestamp built from the chosen values into an
 * EditText.
 */
package com.cyritro.haascloudfingerprintlock.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cyritro.haascloudfingerprintlock.R;
import com.cyritro.haascloudfingerprintlock.base.BaseActivity;
import com.cyritro.haascloudfingerprintlock.bean.Lock;
import com.cyritro.haascloudfingerprintlock.bean.Password;
import com.cyritro.haascloudfingerprintlock.db.DBHelper;
import com.cyritro.haascloudfingerprintlock.device.BLEDevice;
import com.cyritro.haascloudfingerprintlock.eventbus.UpdatePasswordEvent;
import com.cyritro.haascloudfingerprintlock.utils.TimeUtils;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.Calendar;

/**
 * 密码修改内容页
 */
public class PasswordContentActivity extends BaseActivity implements View.OnClickListener{
    private TextView mTitle_cap;
    private ImageButton mBtn_back;
    private EditText mEt_addpassword_passwordremark;//编辑密码备注
    private EditText mEt_addpwd_input;//修改测编辑密码
    private String extra_password_remark = "";
    private String extra_lock_mac = "";
    /**
     * Lock token read from EXTRA_LOCK.
     */
    private String mDevicecode = "";//设备编号
    /**
     * Start and end times of the password as read from EXTRA_PASSWORD.
     */
    private String mStrStart = "";
    private String mStrEnd = "";
    private Password extra_password;
    private String mOldPassword = "";
    private Button mBtn_modifypassword;
    private Lock extra_lock;
    private BLEDevice device = null;
    private final Handler mHandler = new MyHandler(this);
    private class MyHandler extends Handler {
        private final WeakReference<PasswordContentActivity> mActivityReference;

        public MyHandler(PasswordContentActivity activity) {
            mActivityReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_content);
        readIntent();
        initView();
    }

    private void readIntent() {
        Intent intent = getIntent();
        // The lock and password extras are read independently; whichever is absent leaves its
        // fields as empty strings.
        extra_lock = (Lock) intent.getSerializableExtra("EXTRA_LOCK");
        if (null != extra_lock) {
            extra_lock_mac = extra_lock.getBluetooth_mac();
            mDevicecode = extra_lock.getLock_token();
        }
        extra_password = (Password) intent.getSerializableExtra("EXTRA_PASSWORD");
        if (null != extra_password) {
            extra_password_remark = extra_password.getRemark();
            // Kept so the unchanged password value can be shown in the disabled input.
            mOldPassword = extra_password.getPassword();
            mStrStart = extra_password.getStart_time();
            mStrEnd = extra_password.getEnd_time();
        }
    }
    private void initView(){
        mTitle_cap = (TextView) findViewById(R.id.title_cap);
        mTitle_cap.setText(R.string.title_passwordcontent);
        mBtn_back = (ImageButton) findViewById(R.id.btn_left);
        mBtn_back.setBackgroundResource(R.mipmap.return_back);
        mBtn_back.setOnClickListener(this);
        mEt_addpassword_passwordremark = (EditText) findViewById(R.id.et_addpassword_passwordremark);
        mEt_addpassword_passwordremark.setText(extra_password_remark);
        // Places the cursor after the existing remark text.
        mEt_addpassword_passwordremark.setSelection(extra_password_remark.length());
        mEt_addpwd_input = (EditText) findViewById(R.id.et_addpwd_input);
        // Disabled, so only the remark can be changed here; the password value is shown only.
        mEt_addpwd_input.setEnabled(false);
        mEt_addpwd_input.setText(mOldPassword);
        mBtn_modifypassword = (Button) findViewById(R.id.btn_addpassword);
        mBtn_modifypassword.setOnClickListener(this);//监听修改密码按钮
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_left:
                finish();
                break;
            case R.id.btn_addpassword:
                // The remark is trimmed before saving.
                String newPasswordremark = mEt_addpassword_passwordremark.getText().toString().trim();
                // Without a password extra nothing is written, but the event is still posted and
                // the screen still closes.
                if (null != extra_password) {
                    extra_password.setRemark(newPasswordremark);
                    DBHelper.getInstance().updatePassword(extra_password);
                }
                UpdatePasswordEvent upe = new UpdatePasswordEvent();
                // Posted after the database update, so subscribers that reload from the database
                // find the new remark.
                EventBus.getDefault().post(upe);
                finish();//返回上一页
                break;
        }
    }

    //显示日期和时间的方法
    private void showDateTimePicker(View v) {

        View view = View.inflate(getApplicationContext(), R.layout.date_time_picker, null);
        final DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_picker);
        final TimePicker timePicker = (TimePicker) view.findViewById(R.id.time_picker);
        Calendar c = Calendar.getInstance();
        // Both pickers start at the current date and time, with the clock in 24-hour form.
        datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), null);
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
        AlertDialog.Builder builder = new AlertDialog.Builder(PasswordContentActivity.this);
        builder.setView(view);
        builder.setTitle(R.string.str_dt);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int year = datePicker.getYear();
                // DatePicker months are zero-based, so picking March gives 2 and is stored as 3.
                int month = datePicker.getMonth() + 1;
                int day = datePicker.getDayOfMonth();
                int hour = timePicker.getCurrentHour();
                int minute = timePicker.getCurrentMinute();
                // Month, day, hour and minute go through TimeUtils.intTimeToString, then are
                // joined as year-month-day hour:minute with seconds fixed at 00 and written into
                // the EditText passed as v.
                String str_month = TimeUtils.intTimeToString(month);
                String str_day = TimeUtils.intTimeToString(day);
                String str_hour = TimeUtils.intTimeToString(hour);
                String str_minute = TimeUtils.intTimeToString(minute);
                ((EditText) v).setText(year + "-" + str_month + "-" + str_day + " " +
                        str_hour + ":" + str_minute + ":00");
            }
        });
        builder.show();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears any queued messages so nothing runs after destruction.
        mHandler.removeCallbacksAndMessages(null);
    }
}
