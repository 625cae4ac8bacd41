/*
 * Routes each message to onActiveMessage or onInactiveMessage depending on the active flag. It
 * holds its fragment through WeakHandler, and subclasses override the two hooks and read the
 * fragment via currentFragment.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;

public class FragmentHandler<T extends Fragment> extends WeakHandler<T> {

	public FragmentHandler(T fragmentObj) {
		super(fragmentObj);

	}

	public FragmentHandler(T fragmentObj, Looper looper) {
		super(fragmentObj, looper);
	}

	private boolean active;

	protected T currentFragment() {
		return (T) getReference();
	}

	protected void onActiveMessage(Message msg) {
	}

	protected void onInactiveMessage(Message msg) {
	}

	@Override
	public final void handleMessage(Message msg) {
		if (active) {
			onActiveMessage(msg);
		} else {
			onInactiveMessage(msg);
		}
	}
}
