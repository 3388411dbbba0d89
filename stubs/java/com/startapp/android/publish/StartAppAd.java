// Stand-in for the StartApp ad SDK: no ad service here. No ad is ever ready: loadAd(listener)
// reports onFailedToReceiveAd, showAd and onBackPressed show nothing.
package com.startapp.android.publish;

import android.content.Context;

public class StartAppAd extends Ad {
	public StartAppAd(Context context) {
	}

	public static void init(Context context, String developerId, String appId) {
	}

	public boolean isReady() {
		return false;
	}

	public void loadAd() {
	}

	public void loadAd(AdEventListener listener) {
		if (listener != null) {
			listener.onFailedToReceiveAd(this);
		}
	}

	public void showAd() {
	}

	public void onBackPressed() {
	}
}
