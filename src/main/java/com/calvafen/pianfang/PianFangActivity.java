/*
 * Main screen. Sixteen category buttons each open ListItemActivity with a category key, and
 * further buttons open search, favorites, a sliding menu and an about dialog. The user's favorites
 * are rebuilt inline from DbHandler on every resume. Each favorite row opens ViewItemActivity on a
 * tap or is deleted on a horizontal swipe. The back key closes the menu if it is open, and
 * otherwise needs two presses to exit; any touch in between clears the exit flag in
 * dispatchTouchEvent. A background thread hides the logo three seconds after creation.
 */
package com.calvafen.pianfang;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvafen.function.app.AppFactory;
import com.calvafen.pianfang.db.DbHandler;
import com.calvafen.pianfang.entity.PianFang;
import com.calvafen.utils.AdUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PianFangActivity extends PFAppActivity implements View.OnClickListener {

	/**
	 * Maps each category button id to the key sent to ListItemActivity; its key set also decides
	 * which views get the shared listener.
	 */
	private Map<Integer, String>	typeMap	= new ConcurrentHashMap<Integer, String>();
	private View					menu;

	private LinearLayout			favorite;
	private TextView				favoritePrompt;

	/**
	 * Set by the first back press; a second press while it is still true finishes the activity.
	 */
	private boolean					exit	= false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		typeMap.put(R.id.imageButton1, "recommend1_");
		typeMap.put(R.id.imageButton2, "recommend2_");
		typeMap.put(R.id.imageButton3, "recommend3_");
		typeMap.put(R.id.imageButton4, "recommend4_");
		typeMap.put(R.id.imageButton5, "children");
		typeMap.put(R.id.imageButton6, "internal");
		typeMap.put(R.id.imageButton7, "surgical");
		typeMap.put(R.id.imageButton8, "face");
		typeMap.put(R.id.imageButton9, "skin");
		typeMap.put(R.id.imageButton10, "male");
		typeMap.put(R.id.imageButton11, "female");
		typeMap.put(R.id.imageButton12, "beautify");
		typeMap.put(R.id.imageButton13, "health");
		typeMap.put(R.id.imageButton14, "tumour");
		typeMap.put(R.id.imageButton15, "subject");
		typeMap.put(R.id.imageButton16, "dailylife");

		ItemClickListener listener = new ItemClickListener();
		// One listener serves all buttons, because it looks up the key by the clicked view's id.
		for (int id : typeMap.keySet()) {
			findViewById(id).setOnClickListener(listener);
		}

		setAdLayout((LinearLayout) findViewById(R.id.linearLayout_Ad));

		menu = findViewById(R.id.menu);
		// 180 out of 255 leaves the menu background about 70% opaque.
		menu.getBackground().setAlpha(180);

		findViewById(R.btn.menu).setOnClickListener(this);
		findViewById(R.btn.favorite).setOnClickListener(this);
		findViewById(R.btn.search).setOnClickListener(this);
		findViewById(R.btn.info).setOnClickListener(this);

		// hide the logo after three seconds
		new Thread() {

			public void run() {
				try {
					// An interruption is ignored, so the logo is still hidden, just sooner.
					sleep(3000);
				} catch (InterruptedException e) { // nothing
				}
				// The sleep runs off the UI thread, but the view change must run on it.
				PianFangActivity.this.runOnUiThread(new Runnable() {

					public void run() {
						findViewById(R.id.logo).setVisibility(View.GONE);
					}
				});
			}
		}.start();

	}

	/**
	 * Every touch cancels a pending exit and closes an open menu. The event is still dispatched
	 * normally afterwards, so the touched view also receives it.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		exit = false;

		if (menu.getVisibility() == View.VISIBLE) {
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
			menu.setVisibility(View.GONE);
			menu.startAnimation(animation);
		}
		return super.dispatchTouchEvent(ev);
	}

	private void initFavorite() {
		favorite = (LinearLayout) findViewById(R.id.myFavorite);
		favoritePrompt = (TextView) findViewById(R.txt.favoritePrompt);

		DbHandler dbHandler = new DbHandler(this);
		List<PianFang> ps = dbHandler.listFavorite();
		dbHandler.close();
		// A null or empty result both show the prompt instead of the list.
		if (ps != null && !ps.isEmpty()) {
			favoritePrompt.setVisibility(View.GONE);
			favorite.setVisibility(View.VISIBLE);
			// Rows are rebuilt from scratch on every resume, so old rows are removed first to
			// avoid duplicates.
			favorite.removeAllViews();

			// A divider line goes under every row except the last.
			for (int i = 0; i < ps.size(); i++) {
				PianFang p = ps.get(i);

				View view = getLayoutInflater().inflate(R.layout.list_item, null);
				TextView name = (TextView) view.findViewById(R.id.TextView_Title);
				name.setText(p.getTitle());

				LinearLayout ll = new LinearLayout(this);
				ll.setOrientation(LinearLayout.VERTICAL);
				LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lp1.topMargin = 10;
				ll.setLayoutParams(lp1);
				ll.addView(view);
				ll.setPadding(2, 2, 2, 2);
				ll.setBackgroundResource(android.R.drawable.list_selector_background);

				// With three favorites, i+1 is 1, 2 and 3, so rows 0 and 1 get a divider and row 2
				// does not.
				if (i + 1 < ps.size()) {
					ImageView iv = new ImageView(this);
					iv.setImageResource(R.drawable.line);
					LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					iv.setLayoutParams(lp2);
					iv.setScaleType(ImageView.ScaleType.FIT_XY);
					ll.addView(iv);
				}

				// The tag carries the entry, so the click and swipe handlers read it from the view
				// they receive.
				ll.setTag(p);
				ll.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(PianFangActivity.this, ViewItemActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("pianFang", (PianFang) v.getTag());
						intent.putExtras(bundle);
						startActivity(intent);
					}
				});

				// a horizontal swipe removes the item from the favorites
				ll.setOnTouchListener(new View.OnTouchListener() {
					// Only the horizontal start point is kept; coordinates are relative to the row
					// itself because the listener sits on the row.
					private float xo;

					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							xo = event.getX();
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							Animation animation = null;
							// With the same 120-pixel threshold as FavoriteActivity, a press at
							// x=200 and release at x=50 gives 150, so the row slides left.
							if (xo - event.getX() > 120) {
								animation = AnimationUtils.loadAnimation(PianFangActivity.this, R.anim.slide_left_out);
								v.startAnimation(animation);
							}
							if (xo - event.getX() < -120) {
								animation = AnimationUtils.loadAnimation(PianFangActivity.this, R.anim.slide_right_out);
								v.startAnimation(animation);
							}
							if (animation != null) {
								animation.setAnimationListener(new Animation.AnimationListener() {
									public void onAnimationStart(Animation animation) { // nothing
									}

									public void onAnimationRepeat(Animation animation) { // nothing
									}

									// The row is only hidden, not detached. The entry is deleted
									// by id, and favorites are queried again to decide whether to
									// switch to the empty prompt.
									public void onAnimationEnd(Animation animation) {
										v.setVisibility(View.GONE);

										PianFang p = (PianFang) v.getTag();
										DbHandler dbHandler = new DbHandler(PianFangActivity.this);
										dbHandler.delFavorite(p.getId());

										if (dbHandler.listFavorite().isEmpty()) {
											favoritePrompt.setVisibility(View.VISIBLE);
											favorite.setVisibility(View.GONE);
										}

										dbHandler.close();
									}
								});
								// Consuming the up event stops the row from also firing its click
								// listener after a swipe.
								return true;
							}
						}
						// Other events fall through to the row's own handling, so a plain tap
						// still becomes a click.
						return false;
					}
				});

				favorite.addView(ll);
			}
		} else {
			favoritePrompt.setVisibility(View.VISIBLE);
			favorite.setVisibility(View.GONE);
		}
	}

	protected void onResume() {
		super.onResume();

		// Rebuilt on each resume so that favorites changed while another screen was in front
		// appear here.
		initFavorite();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.btn.menu:
			Animation animation;
			// Toggles the menu, using the slide-in or slide-out animation to match the new state.
			if (menu.getVisibility() == View.VISIBLE) {
				animation = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
				menu.setVisibility(View.GONE);
			} else {
				animation = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
				menu.setVisibility(View.VISIBLE);
			}
			menu.startAnimation(animation);
			break;
		case R.btn.search:
			Intent intent = new Intent(this, SearchActivity.class);
			startActivity(intent);
			break;
		case R.btn.favorite:
			intent = new Intent(this, FavoriteActivity.class);
			startActivity(intent);
			break;
		case R.btn.info:
			// The positive button asks AppFactory.checkShowAd with appId and shows the YouMi offer
			// only when the callback reports true; the negative button shows AppFactory's app-list
			// dialog.
			AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.str_about_title).setView(getLayoutInflater().inflate(R.layout.about, null))
					.setPositiveButton(R.string.btn_support, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							AppFactory appFactory = new AppFactory(PianFangActivity.this);
							appFactory.checkShowAd(appId, new AppFactory.OnShowListener() {

								public void onShow(boolean show) {
									if (show) {
										AdUtils.showYouMiOffer(PianFangActivity.this);
									}
								}
							});
						}
					}).setNegativeButton(R.string.btn_app_list, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							AppFactory appFactory = new AppFactory(PianFangActivity.this);
							appFactory.buildAppDialog().show();
						}
					}).create();
			dialog.show();
			break;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With the menu open, back only closes it and leaves the exit flag unchanged.
			if (menu.getVisibility() == View.VISIBLE) {
				menu.setVisibility(View.GONE);
			} else if (!exit) {
				// The first back press arms the exit and shows the str_exit message; the next one
				// finishes, unless a touch clears the flag first.
				exit = true;
				handler.showMessage(R.string.str_exit);
			} else {
				this.finish();
			}
		} else {
			// Keys other than back get the default handling, and its result is returned.
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Opens ListItemActivity with the category key mapped to the clicked button's id in typeMap.
	 */
	private class ItemClickListener implements View.OnClickListener {

		public void onClick(View v) {
			Intent intent = new Intent(PianFangActivity.this, ListItemActivity.class);
			intent.putExtra("type", typeMap.get(v.getId()));
			startActivity(intent);
		}
	}

}
