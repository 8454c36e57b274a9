/*
 * Tests the remedies app's main screen: the launch and splash logo, the sixteen category buttons,
 * the favorites panel, the slide menu, the back-key sequence and the about dialog. Most tests
 * start the activity through RemedyScreensTest's helpers and read the intents it starts with next,
 * rather than running the following screen. back and touch send full key and touch pairs through
 * the activity's dispatch methods, as a user's input would arrive.
 */
package com.calvafen.pianfang;

import static com.calvafen.pianfang.RemedyScreensTest.next;
import static com.calvafen.pianfang.RemedyScreensTest.openRemedy;
import static com.calvafen.pianfang.RemedyScreensTest.start;
import static com.calvafen.pianfang.RemedyScreensTest.swipe;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvafen.internet.http.HttpClientRunner;
import com.calvafen.pianfang.entity.PianFang;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

@RunWith(HttpClientRunner.class)
public class PianFangActivityTest {

	/** The README's start command: the launcher activity, as the manifest names it, saved to target/pianfang.png. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void startsFromLauncherAndSavesScreen() throws Exception {
		// Starts the stub store before the launch, as AppStoreTest's setUp does.
		appstore.AppStoreServer.serveOnce();
		// The manifest's launcher entry decides which class is started; it is loaded by name so
		// the test follows the manifest.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.calvafen.pianfang");
		Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().visible().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.logo).getVisibility());
		// A real wait past the logo's display time, after which idle runs whatever has been posted
		// by then.
		Thread.sleep(3300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, activity.findViewById(R.id.logo).getVisibility());
		// Once the logo is gone, the category buttons show their labels, from 推荐一 on the first
		// button to 生活 on the sixteenth.
		assertEquals("推荐一", ((TextView) activity.findViewById(R.id.imageButton1)).getText());
		assertEquals("生活", ((TextView) activity.findViewById(R.id.imageButton16)).getText());
		// With no favorites stored, the prompt shows.
		assertEquals(View.VISIBLE, activity.findViewById(R.txt.favoritePrompt).getVisibility());
		assertEquals("广告", ((TextView) ((LinearLayout) activity.findViewById(R.id.linearLayout_Ad)).getChildAt(0)).getText());

		View decor = activity.getWindow().getDecorView();
		// Native graphics mode makes draw produce real pixels, and the bitmap takes the decor
		// view's laid-out size.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so the target folder must already exist
		// there.
		FileOutputStream out = new FileOutputStream("target/pianfang.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	@Test
	public void eachCategoryButtonOpensItsType() {
		PianFangActivity main = start(PianFangActivity.class, null);
		Set<String> types = new HashSet<String>();
		for (int i = 1; i <= 16; i++) {
			// The buttons are looked up by name, imageButton1 through imageButton16.
			main.findViewById(main.getResources().getIdentifier("imageButton" + i, "id", main.getPackageName())).performClick();
			Intent intent = next(main);
			assertEquals(ListItemActivity.class.getName(), intent.getComponent().getClassName());
			types.add(intent.getStringExtra("type"));
		}
		// Sixteen distinct types means no two buttons share a category.
		assertEquals(16, types.size());
		main.findViewById(R.id.imageButton5).performClick();
		// The fifth button's type, children, pins one mapping exactly.
		assertEquals("children", next(main).getStringExtra("type"));
	}

	@Test
	public void favoritesPanelFollowsTheDatabase() {
		// The controller is kept so the activity can be paused and resumed later.
		ActivityController<PianFangActivity> controller = Robolectric.buildActivity(PianFangActivity.class).setup().visible();
		PianFangActivity main = controller.get();
		LinearLayout panel = (LinearLayout) main.findViewById(R.id.myFavorite);
		assertEquals(View.GONE, panel.getVisibility());

		// Favorites the first remedy of the twelfth category on a screen opened by openRemedy.
		openRemedy(R.id.imageButton12, 0).findViewById(R.btn.favorite).performClick();

		// After pause and resume, the panel reflects the favorite that was stored on the other
		// screen.
		controller.pause().resume();
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(View.GONE, main.findViewById(R.txt.favoritePrompt).getVisibility());
		assertEquals(1, panel.getChildCount());
		View row = panel.getChildAt(0);
		assertEquals("黄瓜片敷脸", ((TextView) row.findViewById(R.id.TextView_Title)).getText());

		row.performClick();
		// Tapping a panel row opens that remedy, passed whole as the pianFang extra.
		assertEquals("黄瓜片敷脸", ((PianFang) next(main).getSerializableExtra("pianFang")).getTitle());

		// A right-to-left swipe of 150 pixels along the row removes the favorite: the prompt shows
		// at once and no screen opens.
		swipe(row, 10, 300, 150);
		assertEquals(View.VISIBLE, main.findViewById(R.txt.favoritePrompt).getVisibility());
		assertNull(next(main));
		// After the next resume, the now empty panel is hidden.
		controller.pause().resume();
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void menuButtonAndTouchSlideTheMenu() {
		PianFangActivity main = start(PianFangActivity.class, null);
		View menu = main.findViewById(R.id.menu);
		main.findViewById(R.btn.menu).performClick();
		assertEquals(View.VISIBLE, menu.getVisibility());
		main.findViewById(R.btn.menu).performClick();
		assertEquals(View.GONE, menu.getVisibility());

		main.findViewById(R.btn.menu).performClick();
		// A touch at x 10, y 400, outside the menu, closes it.
		touch(main);
		assertEquals(View.GONE, menu.getVisibility());
	}

	@Test
	public void backClosesMenuThenAsksThenFinishes() {
		PianFangActivity main = start(PianFangActivity.class, null);
		main.findViewById(R.btn.menu).performClick();
		// With the menu open, back only closes the menu and shows no toast.
		back(main);
		assertEquals(View.GONE, main.findViewById(R.id.menu).getVisibility());
		assertNull(ShadowToast.getLatestToast());

		// The next back shows the exit prompt instead of finishing.
		back(main);
		assertEquals(main.getString(R.string.str_exit), ShadowToast.getTextOfLatestToast());
		// A touch between the two backs clears the pending exit, so this back asks again and only
		// the one after it finishes.
		touch(main);
		back(main);
		assertFalse(main.isFinishing());
		back(main);
		assertTrue(main.isFinishing());
	}

	@Test
	public void infoShowsAboutWithSupportAndAppList() {
		PianFangActivity main = start(PianFangActivity.class, null);
		main.findViewById(R.btn.info).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(main.getString(R.string.str_about_title), shadowOf(dialog).getTitle());
		// The about text starts with the app's name.
		assertTrue(((TextView) shadowOf(dialog).getView()).getText().toString().startsWith("民间偏方"));
		assertEquals(main.getString(R.string.btn_support), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals(main.getString(R.string.btn_app_list), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
	}

	/**
	 * Both a down and an up are sent, since the activity may act on either.
	 */
	static void back(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	static void touch(Activity activity) {
		// The down and the up share one time and one point, so they make a tap rather than a move.
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 400, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 400, 0));
	}
}
