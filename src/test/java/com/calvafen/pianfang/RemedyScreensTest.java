/*
 * Follows the remedy screens by starting each activity by hand with the intent the previous screen
 * started: category lists, the remedy view with favorite and share, the favorites list with
 * swipe-to-delete, and live search. The static helpers are shared with PianFangActivityTest. Every
 * start builds a new visible activity over the same database, so favorites added in one step are
 * seen by screens started later in the same test.
 */
package com.calvafen.pianfang;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvafen.internet.http.HttpClientRunner;
import com.calvafen.pianfang.entity.PianFang;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(HttpClientRunner.class)
public class RemedyScreensTest {

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup runs create, start and resume, and visible attaches the window so that lists lay
		// out their rows and getChildAt has views to return.
		return Robolectric.buildActivity(type, intent).setup().visible().get();
	}

	static Intent next(Activity activity) {
		// Each call takes the next recorded intent off the queue, so it gives null once none are
		// left.
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Sends only a down and an up, 100 ms apart, with no moves between them; idling for one second
	 * lets the row's removal run its course.
	 */
	static void swipe(View view, float y, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static String titles(ListView list) {
		// Each title is followed by a semicolon, so an empty adapter reads as an empty string and
		// two titles read a;b;.
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			s.append(((PianFang) list.getAdapter().getItem(i)).getTitle()).append(';');
		}
		return s.toString();
	}

	/** Main screen, category, row: the remedy as ViewItemActivity gets it. */
	static ViewItemActivity openRemedy(int button, int row) {
		// Every call starts a new main screen and a new list; performItemClick needs the row laid
		// out, which start ensures.
		PianFangActivity main = start(PianFangActivity.class, null);
		main.findViewById(button).performClick();
		ListItemActivity list = start(ListItemActivity.class, next(main));
		ListView items = (ListView) list.findViewById(R.id.listView_Item);
		items.performItemClick(items.getChildAt(row), row, 0);
		return start(ViewItemActivity.class, next(list));
	}

	static int favoriteIcon(Activity activity) {
		// Reads which drawable resource the favorite button's background was created from.
		return shadowOf(activity.findViewById(R.btn.favorite).getBackground()).getCreatedFromResId();
	}

	@Test
	public void categoryListsExactlyItsRemedies() {
		PianFangActivity main = start(PianFangActivity.class, null);
		main.findViewById(R.id.imageButton9).performClick();
		ListView items = (ListView) start(ListItemActivity.class, next(main)).findViewById(R.id.listView_Item);
		// Category nine holds exactly these two remedies, in id order.
		assertEquals("痱子苦瓜擦;蚊虫叮咬肥皂水;", titles(items));
		// Row 1 shows the second title, as written there by PianFangAdapter.
		assertEquals("蚊虫叮咬肥皂水", ((TextView) items.getChildAt(1)).getText());
	}

	@Test
	public void rowOpensTheRemedyContent() {
		ViewItemActivity view = openRemedy(R.id.imageButton6, 1);
		// Row 1 of category six opens showing its full content text.
		assertEquals("鲜芹菜洗净榨汁，每日饮一小杯，辅助降压。", ((TextView) view.findViewById(R.id.textView_Text)).getText());
	}

	@Test
	public void favoriteButtonTogglesTheStoredState() {
		ViewItemActivity view = openRemedy(R.id.imageButton1, 0);
		// The remedy is not a favorite at first, so the plain icon shows.
		assertEquals(R.drawable.icon_favorite, favoriteIcon(view));
		view.findViewById(R.btn.favorite).performClick();
		assertEquals("已将此偏方添加至收藏夹！", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.icon_favorite_light, favoriteIcon(view));
		// A new screen started with the same intent also shows the lit icon, so the state was
		// stored and not just drawn.
		assertEquals(R.drawable.icon_favorite_light, favoriteIcon(start(ViewItemActivity.class, view.getIntent())));

		view.findViewById(R.btn.favorite).performClick();
		assertEquals("此偏方已从收藏夹中移除！", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.icon_favorite, favoriteIcon(view));
		// The removal is stored as well.
		assertEquals(R.drawable.icon_favorite, favoriteIcon(start(ViewItemActivity.class, view.getIntent())));
	}

	@Test
	public void shareSendsTitleAndContentThroughAChooser() {
		ViewItemActivity view = openRemedy(R.id.imageButton16, 0);
		view.findViewById(R.btn.share).performClick();
		Intent chooser = next(view);
		// Sharing goes through a chooser that wraps a plain-text send, with the title as subject
		// and the content as text.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("白醋去水垢", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("水壶中加白醋浸泡一夜，水垢即可去除。", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void favoritesScreenListsOpensAndSwipesAway() {
		PianFangActivity main = start(PianFangActivity.class, null);
		main.findViewById(R.btn.favorite).performClick();
		FavoriteActivity empty = start(FavoriteActivity.class, next(main));
		// With no favorites, the prompt shows and the list is hidden.
		assertEquals(View.VISIBLE, empty.findViewById(R.id.prompt).getVisibility());
		assertEquals(View.GONE, empty.findViewById(R.id.listFavorite).getVisibility());

		openRemedy(R.id.imageButton5, 1).findViewById(R.btn.favorite).performClick();
		openRemedy(R.id.imageButton7, 0).findViewById(R.btn.favorite).performClick();
		// A new screen started with the first intent sees both favorites added since.
		FavoriteActivity fav = start(FavoriteActivity.class, empty.getIntent());
		assertEquals(View.GONE, fav.findViewById(R.id.prompt).getVisibility());
		ListView favs = (ListView) fav.findViewById(R.id.listView_Item);
		// Favorites are listed by id, not in the order they were added.
		assertEquals("小儿腹泻苹果泥;扭伤先冷敷后热敷;", titles(favs));

		favs.performItemClick(favs.getChildAt(1), 1, 0);
		assertEquals("扭伤先冷敷后热敷", ((PianFang) next(fav).getSerializableExtra("pianFang")).getTitle());

		View row = favs.getChildAt(1);
		// The swipe runs along the row's middle; 160 pixels left to right removes the row.
		swipe(favs, row.getTop() + row.getHeight() / 2, 100, 260);
		assertEquals("小儿腹泻苹果泥;", titles(favs));
		// A swipe opens no screen.
		assertNull(next(fav));
		row = favs.getChildAt(0);
		// A 100-pixel move keeps the row, while the 150-pixel swipe below removes it, so the
		// threshold lies between the two.
		swipe(favs, row.getTop() + row.getHeight() / 2, 300, 200);
		assertEquals("小儿腹泻苹果泥;", titles(favs));
		swipe(favs, row.getTop() + row.getHeight() / 2, 300, 150);
		assertEquals("", titles(favs));

		// A new screen shows the prompt again, so the swipes deleted the favorites from the
		// database.
		FavoriteActivity again = start(FavoriteActivity.class, empty.getIntent());
		assertEquals(View.VISIBLE, again.findViewById(R.id.prompt).getVisibility());
	}

	@Test
	public void searchFollowsEveryKeystroke() {
		PianFangActivity main = start(PianFangActivity.class, null);
		main.findViewById(R.btn.search).performClick();
		SearchActivity search = start(SearchActivity.class, next(main));
		EditText key = (EditText) search.findViewById(R.id.key);
		ListView results = (ListView) search.findViewById(R.id.listView_Item);

		// Results follow every text change with no button press: 冰 matches three remedies in title
		// or content, listed in id order.
		key.setText("冰");
		assertEquals("白萝卜汁止咳;扭伤先冷敷后热敷;茶叶除冰箱异味;", titles(results));
		// Appending a character narrows the list to remedies that hold the two characters together
		// in that order.
		key.append("糖");
		assertEquals("白萝卜汁止咳;", titles(results));
		key.setText("鼻塞");
		assertEquals("葱白豆豉汤治鼻塞;", titles(results));
		// Whitespace alone lists nothing rather than everything.
		key.setText("  ");
		assertEquals("", titles(results));

		key.setText("蜂蜜");
		assertEquals(3, results.getAdapter().getCount());
		// Close empties both the key and the result list.
		search.findViewById(R.btn.close).performClick();
		assertEquals("", key.getText().toString());
		assertEquals("", titles(results));
	}
}
