/*
 * Inflates the shared navigation layout and fills its image view with the navigatio1 picture;
 * NavigationSecondFragment differs only in the picture it shows.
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

public class NavigationFirstFragment extends Fragment {
    private View rootView;
    private ImageView iv_navigation;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, layout parameters declared on the layout's root element are dropped,
        // so the root gets default parameters when the pager attaches it.
        rootView = inflater.inflate(R.layout.fragment_navigation, null);
        initViews();
        return rootView;
    }

    private void initViews() {
        iv_navigation = (ImageView) rootView.findViewById(R.id.iv_navigation);
        iv_navigation.setImageResource(R.mipmap.navigatio1);
    }
}
