package com.prilatec.tcb.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Implemented by the host to receive a fragment's result and its bundle.
 */
public interface FragmentCallback {

	/**
	 * 回调
	 * @param fragment
	 * @param msgFrom
	 * @param bundle
	 */
	void onFragmentCallback(Fragment fragment, int msgFrom, Bundle bundle);
}
