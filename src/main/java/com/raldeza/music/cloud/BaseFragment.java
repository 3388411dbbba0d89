/*
 * Base fragment that keeps the attached activity in a field. When its view is created, it restores
 * any saved state, inflates the subclass's layout and hands the root to initViews.
 */
package com.raldeza.music.cloud;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFragment extends Fragment {
    protected Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restoring first lets initViews use the restored fields.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }

        View root = inflater.inflate(getLayoutId(), container, false);
        initViews(root);

        return root;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        activity = context;
    }

    protected void restoreState(Bundle savedInstanceState) {

    }

    protected abstract int getLayoutId();

    protected abstract void initViews(View root);

}
