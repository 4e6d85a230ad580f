/*
 * Shows a confirmation screen with a title and a return button, and the fragment itself handles
 * that button's clicks. Tapping the button starts LockListActivity and finishes the hosting
 * activity.
 */
package com.cyritro.haascloudfingerprintlock.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cyritro.haascloudfingerprintlock.R;
import com.cyritro.haascloudfingerprintlock.activity.LockListActivity;
import com.cyritro.haascloudfingerprintlock.base.BaseFragment;

/**
 * 添加锁 绑定成功后的界面
 */
public class SuccessFragment extends BaseFragment implements View.OnClickListener {

    private TextView mTitle_cap;
    private Button mBtn_return;
    private TextView mTv_success_remind;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // to container itself; passing true would add it twice.
        View view = inflater.inflate(R.layout.fragment_success, container, false);
        mTitle_cap = (TextView) view.findViewById(R.id.title_cap);
        mTitle_cap.setText(R.string.add_success);
        mBtn_return = (Button) view.findViewById(R.id.btn_return);
        mTv_success_remind = (TextView) view.findViewById(R.id.tv_success_remind);

        mBtn_return.setText(R.string.return_lock_list);
        mBtn_return.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_return://返回锁列表
                Intent i = new Intent(getActivity(), LockListActivity.class);
                // CLEAR_TOP closes any activities above an existing LockListActivity in its task,
                // so the list is not stacked a second time on top of them.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getActivity().startActivity(i);
                // 销毁当前的活动
                getActivity().finish();
                break;
        }
    }
}
