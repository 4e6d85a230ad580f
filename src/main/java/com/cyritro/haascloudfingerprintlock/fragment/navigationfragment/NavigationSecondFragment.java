/*
 * Same shared navigation layout as NavigationFirstFragment, showing the navigatio2 picture instead
 * of navigatio1.
 */
package com.cyritro.haascloudfingerprintlock.fragment.navigationfragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyritro.haascloudfingerprintlock.R;

public class NavigationSecondFragment extends Fragment {
    private View root_view;
    private ImageView iv_navigation;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // root_view must be assigned before initViews runs, because the lookup there searches
        // inside it and would hit a null reference otherwise.
        root_view = inflater.inflate(R.layout.fragment_navigation, null);
        initViews();
        return root_view;
    }

    private void initViews() {
        iv_navigation = (ImageView) root_view.findViewById(R.id.iv_navigation);
        iv_navigation.setImageResource(R.mipmap.navigatio2);
    }
}
