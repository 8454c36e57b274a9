/*
 * Base activity for the screens: it removes the title bar, creates the shared MessageHandler and
 * sets up the YouMi offer through AdUtils. Subclasses call setAdLayout with their ad container.
 */
package com.calvafen.pianfang;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;

import com.calvafen.utils.AdUtils;
import com.calvafen.utils.MessageHandler;

public class PFAppActivity extends Activity {

	public static final String	LOG_TAG								= "pf";

	/**
	 * Passed to AppFactory.checkShowAd by the about dialog in PianFangActivity.
	 */
	public static final String	appId								= "7";

	public MessageHandler		handler;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; subclasses call super.onCreate first, which keeps that
		// order.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		handler = new MessageHandler(this);

		AdUtils.initYouMiOffer(this);
	}

	public final void setAdLayout(LinearLayout layout) {
		AdUtils.setYouMiAdView(this, layout);
	}
}
