// Stand-in for the StartApp ad SDK: no ad service here. What StartAppAd.loadAd reports.
package com.startapp.android.publish;

public interface AdEventListener {
	void onReceiveAd(Ad ad);

	void onFailedToReceiveAd(Ad ad);
}
