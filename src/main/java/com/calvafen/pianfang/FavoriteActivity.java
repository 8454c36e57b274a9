/*
 * Shows the user's favorite PianFang entries in a list and opens ViewItemActivity with the tapped
 * entry, passed as the serializable "pianFang" extra. The adapter starts with no data, and
 * onResume refills it from DbHandler.listFavorite each time the screen returns to the front. A
 * horizontal swipe of more than 120 pixels over one row animates that row away, then removes the
 * entry from the adapter and deletes it with DbHandler.delFavorite. When there are no favorites,
 * the list container is hidden and a prompt view is shown instead.
 */
package com.calvafen.pianfang;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.calvafen.pianfang.adapter.PianFangAdapter;
import com.calvafen.pianfang.db.DbHandler;
import com.calvafen.pianfang.entity.PianFang;

import java.util.List;

public class FavoriteActivity extends PFAppActivity {

	private View prompt;
	private View favorite;
	private ListView list;

	private PianFangAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorite);

		prompt = findViewById(R.id.prompt);
		favorite = findViewById(R.id.listFavorite);

		// Created empty so the list can be attached at once; the rows come from onResume.
		adapter = new PianFangAdapter(this, R.layout.list_item, null);

		list = (ListView) findViewById(R.id.listView_Item);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PianFang p = adapter.getItem(position);

				Bundle bundle = new Bundle();
				bundle.putSerializable("pianFang", p);

				Intent intent = new Intent(FavoriteActivity.this, ViewItemActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		// a horizontal swipe over a single item removes it from the favorites
		list.setOnTouchListener(new View.OnTouchListener() {
			// Touch-down coordinates, kept between the down and up events of one gesture.
			private float	xo;
			private float	yo;

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					xo = event.getX();
					yo = event.getY();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// pointToPosition gives -1 when no row is under the point, so p1 >= 0 together
					// with p1 == p2 only accepts gestures that start and end on the same real row.
					final int p1 = list.pointToPosition((int) xo, (int) yo);
					int p2 = list.pointToPosition((int) event.getX(), (int) event.getY());
					if (p1 == p2 && p1 >= 0) {
						Animation animation = null;
						// Distance from touch-down to release; for example, down at x=300 and up
						// at x=150 gives 150 > 120, so the row slides out to the left.
						if (xo - event.getX() > 120) {
							animation = AnimationUtils.loadAnimation(FavoriteActivity.this, R.anim.slide_left_out);
						}
						if (xo - event.getX() < -120) {
							animation = AnimationUtils.loadAnimation(FavoriteActivity.this, R.anim.slide_right_out);
						}
						if (animation != null) {
							// getChildAt counts only the rows on screen, so the adapter position
							// is shifted by the first visible position; for example, position 12
							// with 10 as the first visible gives child 2.
							View row = list.getChildAt(p1 - list.getFirstVisiblePosition());
							row.setVisibility(View.GONE);
							row.startAnimation(animation);
							System.out.println(row);

							animation.setAnimationListener(new Animation.AnimationListener() {

								public void onAnimationStart(Animation animation) { // nothing
								}

								public void onAnimationRepeat(Animation animation) { // nothing
								}

								// Removal waits for the end of the animation and uses the position
								// recorded at touch-down to find the entry, then deletes it from
								// the database by id.
								public void onAnimationEnd(Animation animation) {
									PianFang p = adapter.getItem(p1);
									adapter.remove(p);
									adapter.notifyDataSetChanged();

									DbHandler dbHandler = new DbHandler(FavoriteActivity.this);
									dbHandler.delFavorite(p.getId());
									dbHandler.close();

									list.setFocusable(false);
									list.clearFocus();
								}
							});
							// Consuming the up event keeps the ListView from also treating the
							// swipe as an item click.
							return true;
						}
					}
				}
				// Any other event goes on to the ListView, so scrolling and taps still work.
				return false;
			}
		});

		setAdLayout((LinearLayout) findViewById(R.id.linearLayout_Ad));
	}

	protected void onResume() {
		super.onResume();

		DbHandler dbHandler = new DbHandler(this);
		List<PianFang> ps = dbHandler.listFavorite();
		dbHandler.close();

		if (!ps.isEmpty()) {
			favorite.setVisibility(View.VISIBLE);
			prompt.setVisibility(View.GONE);

			// Cleared before refilling so entries are not duplicated on each resume.
			adapter.clear();
			for (PianFang p : ps) {
				adapter.add(p);
			}
			adapter.notifyDataSetChanged();
		} else {
			favorite.setVisibility(View.GONE);
			prompt.setVisibility(View.VISIBLE);
		}
	}
}
