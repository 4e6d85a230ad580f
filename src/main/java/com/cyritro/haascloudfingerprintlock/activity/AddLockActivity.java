/*
 * Shows the add-lock screen by putting one AddLockFragment into the fl_lockinfo container and
 * handing activity results to it. onCreate sets the layout and then calls initview, which finds or
 * creates the fragment. onActivityResult depends on that field being set. It forwards every result
 * whose intent is non-null to the fragment and shows a toast when the intent is null.
 */
package com.cyritro.haascloudfingerprintlock.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.cyritro.haascloudfingerprintlock.R;
import com.cyritro.haascloudfingerprintlock.base.BaseActivity;
import com.cyritro.haascloudfingerprintlock.fragment.AddLockFragment;

public class AddLockActivity extends BaseActivity
{
    /**
     * Assigned in initview during onCreate and read in onActivityResult, so it is set before any
     * result can come back.
     */
    AddLockFragment mAddLockFragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addlock);
        initview();

    }

    private void initview()
    {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // The fragment must be set before onActivityResult runs, because results are handed to it
        // there.
        // After a recreation the restored fragment is taken again rather than a second one added.
        mAddLockFragment = (AddLockFragment) fm.findFragmentByTag("AddLockFragment");
        if (mAddLockFragment == null)
        {
            mAddLockFragment = AddLockFragment.newInstance();
        }

        // The transaction is committed only when there is a fragment to add; otherwise the begun
        // transaction is left unused.
        if (!mAddLockFragment.isAdded())
        {
            ft.add(R.id.fl_lockinfo, mAddLockFragment, "AddLockFragment");
            ft.commit();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A null intent never reaches the fragment, whatever the result code, including a
        // cancelled result that carries no data.
        if (data != null)
        {
            // All request codes are passed on unchanged, so the fragment decides which ones it
            // handles.
            mAddLockFragment.onActivityResult(requestCode, resultCode, data);
        } else
        {
            showToast(R.string.toast_qr_content_null);
        }


    }
}
