/*
 * Wraps the activity's support FragmentManager for a single container view. addFragment places a
 * fragment over the current one and replaceFragment swaps the current one out; either can record
 * the change on the back stack so goBack can undo it. Any exception thrown while building or
 * committing a transaction is printed and dropped, so callers get no sign of failure.
 */
package com.raldeza.music.cloud;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

public class FragmentHelper {

	private static String TAG = "FragmentTransactionHelper";
	private int containerId;
	private FragmentActivity activity;
	private FragmentManager fragmentManager;

	public FragmentHelper(FragmentActivity activity, int containerId) {
		this.activity = activity;
		this.containerId = containerId;
		// Cached once here. The null checks below ask the activity again, but every transaction
		// goes through this instance.
		this.fragmentManager = activity.getSupportFragmentManager();
	}

	public void addFragment(Fragment fragment, boolean stack) {
		try {
			if (activity.getSupportFragmentManager() != null) {
				if (stack) {
					// addToBackStack(null) records the change without a name, so goBack or the
					// Back key removes the fragment again.
					fragmentManager.beginTransaction().add(containerId, fragment).addToBackStack(null).commit();
				} else {
					Log.i(TAG, "addFragmentToView - not stack");
					fragmentManager.beginTransaction().add(containerId, fragment).commit();
				}

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void replaceFragment(Fragment fragment, boolean stack) {

		try {
			if (activity.getSupportFragmentManager() != null) {

				if (stack) {
					fragmentManager.beginTransaction().replace(containerId, fragment).addToBackStack(null).commit();
				} else {
					Log.i(TAG, "addFragmentToView - not stack");
					fragmentManager.beginTransaction().replace(containerId, fragment).commit();
				}

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void goBack() {
		try {
			if (activity.getSupportFragmentManager() != null) {
				// With an empty back stack nothing is popped, so the first fragment stays.
				if (fragmentManager.getBackStackEntryCount() > 0) {
					fragmentManager.popBackStack();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
