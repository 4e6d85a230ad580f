/*
 * Shows the about screen: a title, the app name followed by the current version, and two rows that
 * act on the text shown in their TextViews. One row opens that text as an http address and the
 * other starts a call to it as a phone number. All clicks go through onClick and are told apart by
 * view id.
 */
package com.cyritro.haascloudfingerprintlock.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cyritro.haascloudfingerprintlock.R;
import com.cyritro.haascloudfingerprintlock.base.BaseActivity;
import com.cyritro.haascloudfingerprintlock.base.BaseApplication;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    private TextView title_cap;
    private ImageButton btn_back;

    private TextView tv_version;

    private TextView tv_cyritro;
    private TextView tv_service;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        initViews();
    }

    private void initViews() {
        title_cap = (TextView) findViewById(R.id.title_cap);
        title_cap.setText(R.string.title_about);

        btn_back = (ImageButton) findViewById(R.id.btn_left);
        btn_back.setBackgroundResource(R.mipmap.return_back);
        btn_back.setOnClickListener(this);

        tv_version = (TextView) findViewById(R.id.tv_version);
        // The version is appended to the app name with no separator, so a name "Lock" and a
        // version "1.2" display as "Lock1.2".
        tv_version.setText(getResources().getString(R.string.app_name).concat(BaseApplication.getAppCurrentVersion()));

        tv_cyritro = (TextView) findViewById(R.id.tv_cyritro);
        tv_service = (TextView) findViewById(R.id.tv_service);

        // The listeners are set on the row layouts, not on the TextViews, so a tap anywhere in a
        // row triggers its action.
        findViewById(R.id.layout_about).setOnClickListener(this);
        findViewById(R.id.layout_service).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                finish();
                break;

            case R.id.layout_about:
                // The displayed text itself is the target, and an empty text makes the row do
                // nothing.
                String cyritro_text = tv_cyritro.getText().toString();
                if (!TextUtils.isEmpty(cyritro_text)) {
                    // The scheme is prepended so that Uri.parse gives an http URI that ACTION_VIEW
                    // can hand to a browser.
                    String url = "http://".concat(cyritro_text);
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
                break;

            case R.id.layout_service:
                String phone = tv_service.getText().toString();
                if (!TextUtils.isEmpty(phone)) {
                    // ACTION_CALL places the call directly and needs the CALL_PHONE permission;
                    // without it the dialer opens with the number.
                    String action = ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                            == PackageManager.PERMISSION_GRANTED ? Intent.ACTION_CALL : Intent.ACTION_DIAL;
                    // Both ACTION_CALL and ACTION_DIAL take the number as a tel: URI.
                    startActivity(new Intent(action, Uri.parse("tel:".concat(phone))));
                }
                break;
        }
    }
}
