/*
 * Drives the app's store features against a local stub store under Robolectric: the offer wall and
 * ad answers, the app list dialog with icon caching and install, download counts, version checks
 * and file downloads. Listener callbacks land in the results queue, which tests poll with a
 * timeout. UI work that background threads post to the main looper is run by await, which idles
 * the looper until a condition holds. setUp starts the stub before building the activity, and
 * fetch lets a test read the store directly and compare that with what the app did.
 */
package com.calvafen.function;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calvafen.database.AppDbHandler;
import com.calvafen.function.app.App;
import com.calvafen.function.app.AppFactory;
import com.calvafen.function.app.ShowAdFunction;
import com.calvafen.function.version.CheckVersionFunction;
import com.calvafen.internet.IFileDownloadTaskListener;
import com.calvafen.internet.http.HttpClientRunner;
import com.calvafen.internet.http.HttpFileDownloadTask;
import com.calvafen.pianfang.PianFangActivity;
import com.calvafen.pianfang.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(HttpClientRunner.class)
public class AppStoreTest {
	/**
	 * Base address for the test's own direct requests to the stub store.
	 */
	static final String			SERVER	= "http://www.appstore.example/app/";

	PianFangActivity			activity;
	/**
	 * A fresh queue for each test, since JUnit makes a new instance per test method; callbacks
	 * from any thread can add to it.
	 */
	BlockingQueue<Object>		results	= new LinkedBlockingQueue<Object>();

	/** Records in results what reaches a Function's listener. */
	abstract class Recorder implements IFunctionListener {
		public void onException(Exception exception) {
			results.add(exception);
		}

		public void onError(int errorCode, String errMsg) {
			results.add(errorCode);
		}

		public void onTimeOut() {
			results.add("timeout");
		}
	}

	class AdRecorder extends Recorder implements ShowAdFunction.OnShowAdListener {
		public void onShow(boolean isShow) {
			results.add(isShow);
		}
	}

	class VersionRecorder extends Recorder implements CheckVersionFunction.OnCheckVersionListener {
		public void onResult(String version, String desc, String url) {
			// Joining the three parts into one string lets a single assert check the version, the
			// description and the URL together.
			results.add(version + "|" + desc + "|" + url);
		}
	}

	@Before
	public void setUp() throws Exception {
		appstore.AppStoreServer.serveOnce();
		activity = Robolectric.buildActivity(PianFangActivity.class).setup().visible().get();
	}

	/** Runs the main looper until the condition holds, as the app's threads post to it. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// At most 100 rounds of 100 ms, about ten seconds. Each round sleeps so background threads
		// can finish, then idle runs whatever they have posted.
		for (int i = 0; !condition.getAsBoolean(); i++) {
			assertTrue("timed out", i < 100);
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static String fetch(String url) throws Exception {
		InputStream is = new URL(url).openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		is.transferTo(out);
		// The counter reply is read as GB2312; for plain digits this gives the same text as ASCII
		// would.
		return out.toString("GB2312");
	}

	/**
	 * Walks depth first, taking a view's own text before its children's in order, so get(0) of a
	 * row is that row's first TextView.
	 */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}

	@Test
	public void supportAsksTheStoreAndOpensTheOfferWall() throws Exception {
		// The info button opens the about dialog, whose positive button is support.
		activity.findViewById(R.btn.info).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The stored showAd flag is the first sign that the store has answered; the offer-wall
		// dialog follows later on the main looper.
		await(() -> activity.getSharedPreferences("com.calvafen", Context.MODE_PRIVATE).getBoolean("showAd", false));
		await(() -> "积分墙".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));

		// The queue is polled without waiting, so the answer must arrive during the call. The
		// store answers no for id 1, so this true can only come from the flag stored above.
		new AppFactory(activity).checkShowAd("1", new AppFactory.OnShowListener() {
			public void onShow(boolean show) {
				results.add(show);
			}
		});
		assertEquals(true, results.poll());
	}

	@Test
	public void adAnswerRules() throws Exception {
		ShowAdFunction.OnShowAdListener listener = new AdRecorder();
		new ShowAdFunction(listener).doShow("1");
		// poll gives null if no callback comes within ten seconds, and null fails the equality
		// check.
		assertEquals(false, results.poll(10, TimeUnit.SECONDS));
		new ShowAdFunction(listener).doShow("7");
		assertEquals(true, results.poll(10, TimeUnit.SECONDS));
		// an unknown id gets "no such app", which is no number: that counts as yes
		new ShowAdFunction(listener).doShow("99");
		assertEquals(true, results.poll(10, TimeUnit.SECONDS));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void appListShowsBundledThenStoreAppsAndInstalls() throws Exception {
		activity.findViewById(R.btn.info).performClick();
		// Idling first lets the about dialog finish showing before its negative button is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// just the button's own message: the store's answer waits in the queue behind it
		shadowOf(Looper.getMainLooper()).runOneTask();
		// This is the app-list dialog that the negative button opens.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("我们的应用", shadowOf(dialog).getTitle());
		final LinearLayout rows = (LinearLayout) ((ScrollView) shadowOf(dialog).getView()).getChildAt(0);
		assertEquals("健康小贴士", texts(rows.getChildAt(0)).get(0));
		// These two rows are the bundled apps alone, before the store's answer has been handled.
		assertEquals(2, rows.getChildCount());

		// The store's answer adds a third row.
		await(() -> rows.getChildCount() == 3);
		assertEquals("民间偏方", texts(rows.getChildAt(2)).get(0));
		AppDbHandler db = new AppDbHandler(activity);
		App stored = db.getAppByPackage("com.calvafen.pianfang");
		db.close();
		// The stored icon stays the store-relative path, while the image file itself is saved
		// under external storage.
		assertEquals("/app/icon/pianfang.png", stored.getIcon());
		// The cache path is the external storage folder, then com.calvafen, then the icon's path.
		final File icon = new File(Environment.getExternalStorageDirectory(), "com.calvafen/app/icon/pianfang.png");
		// The row's image view is found by this fixed id. The wait ends once the file exists and
		// the view holds a BitmapDrawable.
		await(() -> icon.exists() && ((ImageView) rows.getChildAt(2).findViewById(123456789)).getDrawable() instanceof BitmapDrawable);
		// The cached file must match the stub's file byte for byte.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/appstore/files/app/icon/pianfang.png")), Files.readAllBytes(icon.toPath()));

		rows.getChildAt(2).performClick();
		AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("民间偏方", shadowOf(details).getTitle());
		// The details dialog's positive button starts the install as a view intent on the apk's
		// URL.
		details.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("https://www.appserver.example/app/apk/pianfang.apk", install.getDataString());

		// a cached icon that is no image leaves its row without one, from storage and from the store's answer
		Files.write(icon.toPath(), "not found".getBytes());
		// Builds a fresh dialog over the same storage, whose rows are first filled from the cache.
		final LinearLayout again = (LinearLayout) ((ScrollView) shadowOf(new AppFactory(activity).buildAppDialog()).getView()).getChildAt(0);
		final View first = again.getChildAt(0);
		// Row 0 becoming a new view shows that the rows were rebuilt from the store's answer.
		await(() -> again.getChildAt(0) != first);
		// The image view still holds a BitmapDrawable, but its bitmap is null because the cached
		// bytes are not an image.
		assertNull(((BitmapDrawable) ((ImageView) again.getChildAt(2).findViewById(123456789)).getDrawable()).getBitmap());
	}

	@Test
	public void pullAppFillsAppButtonRows() throws Exception {
		final LinearLayout layout = new LinearLayout(activity);
		// Bundled app rows appear at once, so child 1 can be read without waiting.
		new AppFactory(activity).pullApp(layout, AppFactory.HORIZONTAL);
		assertEquals("家常菜谱", ((TextView) layout.getChildAt(1).findViewById(R.txt.name)).getText());

		// The third row and its icon come only after the store answers.
		await(() -> layout.getChildCount() == 3 && ((ImageView) layout.getChildAt(2).findViewById(R.id.icon)).getDrawable() != null);
		assertEquals("民间偏方", ((TextView) layout.getChildAt(2).findViewById(R.txt.name)).getText());
	}

	@Test
	public void updateDownloadsCountsOneForThatId() throws Exception {
		// Every request to update.asp adds one to the count itself; suppose this first one returns
		// 10.
		int before = Integer.parseInt(fetch(SERVER + "update.asp?id=2"));
		new AppFactory(activity).updateDownloads("2");
		// each look counts one too: wait until the app's own one is in
		for (int looks = 1; Integer.parseInt(fetch(SERVER + "update.asp?id=2")) != before + looks + 1; looks++) {
			assertTrue("timed out", looks < 50);
			Thread.sleep(100);
		}
	}

	@Test
	public void checkVersionGivesTheStoresVersion() throws Exception {
		new CheckVersionFunction(new VersionRecorder()).doCheck("7");
		// The recorder joins version, description and URL with |, so the whole answer is checked
		// at once.
		assertEquals("1.3|新增收藏夹滑动删除。|https://www.appserver.example/app/apk/pianfang.apk", results.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void fileDownloadReportsProgressAndBytes() throws Exception {
		final List<Long> progress = new ArrayList<Long>();
		// onReciveResponse gets the whole body at the end, and onDownload reports the total and
		// downloaded lengths as the transfer goes on.
		new HttpFileDownloadTask().execute(30, "https://www.appserver.example/app/apk/pianfang.apk", new IFileDownloadTaskListener() {
			public void onReciveResponse(String sessionId, byte[] data) {
				results.add(data);
			}

			public void onDownload(long totalLength, long downloadLength) {
				progress.add(totalLength);
				progress.add(downloadLength);
			}

			public void onTimeOut() {
				results.add("timeout");
			}

			public void onException(Exception e) {
				results.add(e);
			}

			public void onStopTask() {
				results.add("stop");
			}
		});
		byte[] apk = Files.readAllBytes(Paths.get("stubs/appstore/files/app/apk/pianfang.apk"));
		assertArrayEquals(apk, (byte[]) results.poll(10, TimeUnit.SECONDS));
		// Entries come in pairs of total then downloaded, so the last entry is the final
		// downloaded count and the first is the total; both must equal the file's size.
		assertEquals(Long.valueOf(apk.length), progress.get(progress.size() - 1));
		assertEquals(Long.valueOf(apk.length), progress.get(0));
	}
}
