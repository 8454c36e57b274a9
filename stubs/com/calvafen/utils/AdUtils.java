package com.calvafen.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * STAND-IN for the ad service (banner and offer wall), which is not rebuilt here: the banner is a
 * plain placeholder with the word 广告, the offer wall a plain dialog. It shows nothing from a
 * network and earns nothing.
 */
public class AdUtils {

	public static void initYouMiOffer(Activity activity) { // the stand-in needs no set-up
	}

	public static void setYouMiAdView(Activity activity, LinearLayout layout) {
		TextView banner = new TextView(activity);
		banner.setText("广告");
		banner.setGravity(Gravity.CENTER);
		banner.setTextColor(Color.BLACK);
		banner.setBackgroundColor(Color.rgb(255, 224, 130));
		layout.addView(banner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 48));
	}

	/** May be called from any thread, as the ad service's own offer wall may. */
	public static void showYouMiOffer(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(activity).setTitle("积分墙").setMessage("广告服务的积分墙（替身）").setPositiveButton("关闭", null).show();
			}
		});
	}
}
