/*
 * Shows a two-page swipeable guide and, from its last page, sends the user on to login or straight
 * to the lock list. The fragments list feeds both the adapter and the page listener. Its size
 * therefore decides both how many pages exist and which index counts as last. The destination is
 * chosen from the remembered name and token at the moment the start button is pressed.
 */
package com.cyritro.haascloudfingerprintlock.activity.navigation;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.cyritro.haascloudfingerprintlock.R;
import com.cyritro.haascloudfingerprintlock.activity.LockListActivity;
import com.cyritro.haascloudfingerprintlock.activity.login.LoginActivity;
import com.cyritro.haascloudfingerprintlock.base.BaseActivity;
import com.cyritro.haascloudfingerprintlock.fragment.navigationfragment.NavigationFirstFragment;
import com.cyritro.haascloudfingerprintlock.fragment.navigationfragment.NavigationSecondFragment;
import com.cyritro.haascloudfingerprintlock.spconfig.MySharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导页
 */
public class NavigationActivity extends BaseActivity implements View.OnClickListener {
    private ViewPager vp_navigation;
    private Button btn_navigation_start;
    /**
     * Built once in initViews, and the list order is the page order.
     */
    private List<Fragment> fragments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_navigation);
        initViews();
    }

    /**
     * Left empty so this full-screen page sets up no toolbar.
     */
    @Override
    protected void initToolBar() {

    }

    private void initViews() {
        fragments = new ArrayList<>();
        fragments.add(new NavigationFirstFragment());
        fragments.add(new NavigationSecondFragment());

        btn_navigation_start = (Button) findViewById(R.id.btn_navigation_start);
        btn_navigation_start.setOnClickListener(this);

        vp_navigation = (ViewPager) findViewById(R.id.vp_navigation);
        vp_navigation.setAdapter(new NavigationAdapter());
        // onPageSelected is not called for the first page shown, so on page 0 the button keeps
        // whatever visibility the layout gives it until the user swipes.
        vp_navigation.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // With two fragments the last index is 1, so swiping to page 1 shows the button and
            // swiping back to 0 hides it.
            @Override
            public void onPageSelected(int position) {
                // The start button is shown only on the last page.
                btn_navigation_start.setVisibility(position == fragments.size() - 1 ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_navigation_start:
                String name = MySharedPreferences.getRememberUserName();
                String httpToken = MySharedPreferences.getRememberHttpToken();
                // Same test as SplashActivity: login only when name and token are both empty.
                if (TextUtils.isEmpty(name) && TextUtils.isEmpty(httpToken)) {
                    jump(LoginActivity.class);
                } else {
                    // Either value alone is enough: a stored name with an empty token still leads
                    // here.
                    jump(LockListActivity.class);
                }
                break;
        }
    }

    /**
     * Finishes this page so Back does not return to the guide.
     */
    private void jump(Class cls) {
        Intent intent = new Intent(this, cls);
        startActivity(intent);
        finish();
    }

    /**
     * getItem hands back the prebuilt instances from fragments instead of creating new ones. It is
     * called only for positions the fragment manager does not already hold.
     */
    private class NavigationAdapter extends FragmentPagerAdapter {

        public NavigationAdapter() {
            // As an inner class, the adapter uses the enclosing activity's fragment manager.
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            // position runs from 0 to getCount() - 1, which here is 0 or 1.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }
}
