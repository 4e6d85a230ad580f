/*
 * Side-menu fragment that shows the remembered account name and opens two screens. onCreateView
 * inflates the layout, keeps the account TextView and registers the fragment as click listener on
 * the two rows. onResume refills the name from MySharedPreferences each time the fragment returns
 * to view. onClick picks the target activity by view id and hands it to jump.
 */
package com.cyritro.haascloudfingerprintlock.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyritro.haascloudfingerprintlock.R;
import com.cyritro.haascloudfingerprintlock.activity.AboutActivity;
import com.cyritro.haascloudfingerprintlock.activity.account.AccountInfoActivity;
import com.cyritro.haascloudfingerprintlock.spconfig.MySharedPreferences;
import com.cyritro.haascloudfingerprintlock.utils.StringUtils;

/**
 * 主界面侧滑菜单：登录账户、账户信息、关于
 */
public class AccountInfoFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onCreateView, which runs before onResume, so onResume can use it.
     */
    private TextView tv_account;

    public static AccountInfoFragment newInstance() {
        return new AccountInfoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_info, container, false);
        //登陆账户
        tv_account = (TextView) view.findViewById(R.id.tv_account);

        view.findViewById(R.id.tv_account_info).setOnClickListener(this);
        view.findViewById(R.id.tv_about).setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shown through StringUtils.cipherDisplay, as on AccountInfoActivity, and again after a change of phone.
        tv_account.setText(StringUtils.cipherDisplay(MySharedPreferences.getRememberUserName()));
    }

    @Override
    public void onClick(View v) {
        // Any other id falls through the switch and does nothing.
        switch (v.getId()) {
            case R.id.tv_account_info:
                jump(AccountInfoActivity.class);
                break;
            case R.id.tv_about:
                jump(AboutActivity.class);
                break;
        }
    }

    /**
     * Needs the fragment attached, since getActivity() supplies the Intent's context.
     */
    private void jump(Class cls) {
        Intent intent = new Intent(getActivity(), cls);
        startActivity(intent);
    }
}
