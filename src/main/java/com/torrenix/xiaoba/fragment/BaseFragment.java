/*
 * Base for the app's fragments. onCreate sets LOG_TAG to the runtime class's simple name and takes
 * the login result from the application, and onDestroy clears isRunning, which background loops in
 * subclasses check so they can stop.
 */
package com.torrenix.xiaoba.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.torrenix.xiaoba.MiaoApplication;
import com.torrenix.xiaoba.dto.LoginResult;
import com.torrenix.xiaoba.util.MiaoUtils;

public abstract class BaseFragment extends Fragment {

    protected String LOG_TAG;
    /**
     * Object shared from MiaoApplication. Its token can be empty until login finishes, so
     * subclasses poll it.
     */
    protected LoginResult loginResult;
    /**
     * Volatile because worker threads read it while onDestroy writes it on the main thread.
     */
    protected volatile boolean isRunning = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LOG_TAG = this.getClass().getSimpleName();

        MiaoApplication miaoApp = (MiaoApplication) getActivity().getApplication();
        loginResult = miaoApp.getLoginResult();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
    }

    protected void mToast(String s) {
        MiaoUtils.mToast(s);
    }

    protected void mToast(int resID) {
        MiaoUtils.mToast(resID);
    }
}
