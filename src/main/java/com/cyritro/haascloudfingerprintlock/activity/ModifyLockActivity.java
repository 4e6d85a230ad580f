/*
 * Lets the user change a lock's remark and saves it to the server, then to the local database. The
 * save click trims the edited text and closes the screen without a request when the text is
 * unchanged. Empty text is rejected with a toast. Otherwise the whole lock is sent as JSON in a
 * PUT request. On success, the local record is updated, an UpdateLockEvent is posted on the
 * default EventBus and the activity closes. On failure, a message derived from the error body is
 * shown.
 */
package com.cyritro.haascloudfingerprintlock.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cyritro.haascloudfingerprintlock.R;
import com.cyritro.haascloudfingerprintlock.base.BaseActivity;
import com.cyritro.haascloudfingerprintlock.base.BaseApplication;
import com.cyritro.haascloudfingerprintlock.bean.Lock;
import com.cyritro.haascloudfingerprintlock.db.DBHelper;
import com.cyritro.haascloudfingerprintlock.eventbus.UpdateLockEvent;
import com.cyritro.haascloudfingerprintlock.http.AndroidHttpURL;
import com.cyritro.haascloudfingerprintlock.http.HttpCallBack;
import com.cyritro.haascloudfingerprintlock.http.HttpErrorBean;
import com.cyritro.haascloudfingerprintlock.http.HttpMessageUtils;
import com.cyritro.haascloudfingerprintlock.http.NetUtils;
import com.cyritro.haascloudfingerprintlock.spconfig.MySharedPreferences;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyLockActivity extends BaseActivity implements View.OnClickListener{

    private TextView mTitle_cap;
    private ImageButton mBtn_back;
    private EditText mEt_lockinfo_remark;
    /**
     * Remark as it was when the screen opened. The save click compares the edited text against it.
     */
    private String mLockRemark;
    private EditText mEt_lockinfo_address;
    private Button mBtn_lockinfo_save;
    private Lock mExtraLock;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_modify_lock);

        readIntent();

        initView();
    }

    private void readIntent(){
        // The lock extra is required here, because getRemark is called on it straight away.
        mExtraLock = (Lock) getIntent().getSerializableExtra("EXTRA_LOCK");
        mLockRemark = mExtraLock.getRemark();
    }

    private void initView(){
        mTitle_cap = (TextView)findViewById(R.id.title_cap);
        mTitle_cap.setText(R.string.title_lockinfo);
        mBtn_back = (ImageButton)findViewById(R.id.btn_left);
        mBtn_back.setBackgroundResource(R.mipmap.return_back);
        mBtn_back.setOnClickListener(this);
        mEt_lockinfo_remark = (EditText)findViewById(R.id.et_lockinfo_remark);
        if (!TextUtils.isEmpty(mLockRemark)) {
            mEt_lockinfo_remark.setText(mLockRemark);
        }
        mBtn_lockinfo_save = (Button)findViewById(R.id.btn_lockinfo_save);
        mBtn_lockinfo_save.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_lockinfo_save:
            String new_remark = mEt_lockinfo_remark.getText().toString().trim();
            // The unchanged check comes before the empty check. If the original remark was "" and
            // the field is left blank, the screen simply closes. If the original was null, blank
            // input reaches the empty check and gets a toast.
            if (new_remark.equals(mLockRemark)) {
                finish();
                return;
            }
            if (TextUtils.isEmpty(new_remark)) {
                showToast(R.string.toast_complete_info);
                return;
            }

            // The new remark is set on the lock object before the request, so lockToJson and the
            // later database update both carry it.
            mExtraLock.setRemark(new_remark);
            httpModifyLock(mExtraLock);

            break;
        case R.id.btn_left:
            finish();
            break;

        default:
            break;
        }
    }

    private void httpModifyLock(final Lock lock) {
        if (lock != null) {
            // Without a network connection, nothing is sent and the screen stays open.
            if (!NetUtils.canNetworking()) {
                showNoNetwork();
                return;
            }
            String lockToJson = lockToJson(lock);
            // The lock is addressed by its id under the LOCKS path and sent with the stored HTTP
            // token.
            String url = AndroidHttpURL.LOCKS + "/" + lock.getLock_id();
            AndroidHttpURL.put(url, MySharedPreferences.getRememberHttpToken(), lockToJson, new HttpCallBack() {

                @Override
                public void onSuccess(int statusCode, String result) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // The database is updated only after the server accepts the change,
                            // and the event is posted before the activity finishes.
                            DBHelper.getInstance().updateLock(lock);
                            EventBus.getDefault().post(new UpdateLockEvent());
                            finish();
                        }
                    });

                }

                @Override
                public void onFailure(int statusCode, final HttpErrorBean error) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            String errors=error.getErrors();
                            String message=error.getMessage();
                            // The errors field is preferred. The message field is used only when
                            // errors is empty.
                            if(!TextUtils.isEmpty(errors)){
                                String errorMessage=HttpMessageUtils.getErrorMessage(errors);
                                showToast(errorMessage);
                            }else{
                                String errorMessage=HttpMessageUtils.getErrorMessage(message);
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

    private String lockToJson(Lock lock) {
        // Starts as "" so that, if a JSONException is thrown, an empty body is returned instead of
        // null.
        String jsonString = "";
        JSONObject jsonObject = new JSONObject();
        try {
            // Sends lock_code, bluetooth_mac, remark and address together, so the request carries
            // all four values, not just the edited remark.
            jsonObject.put("lock_code", lock.getLock_code());
            jsonObject.put("bluetooth_mac", lock.getBluetooth_mac());
            jsonObject.put("remark", lock.getRemark());
            // The stored address is sent back unchanged.
            jsonObject.put("address", lock.getAddress());
            jsonString = jsonObject.toString();
            BaseApplication.LogI(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonString;

    }
}
