// Stand-in for Google's ad SDK (com.google.android.gms.ads), which is not to be had here:
// the listener of an interstitial ad, with nothing to do by default.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdClosed() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdLeftApplication() {
	}
}
