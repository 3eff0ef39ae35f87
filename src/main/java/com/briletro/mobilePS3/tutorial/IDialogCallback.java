/*
 * Single-method callback; TutorialActivity passes one to loadAd and finishes in onClose.
 */
package com.briletro.mobilePS3.tutorial;

public interface IDialogCallback {
	void onClose();
}
