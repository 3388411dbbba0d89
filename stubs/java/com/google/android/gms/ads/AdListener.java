// Stand-in for the AdMob ad SDK: no ad service here. The callbacks an InterstitialAd reports; each
// does nothing until overridden.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdClosed() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
