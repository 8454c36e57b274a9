/*
 * Builds lists of promoted apps inside one Activity and keeps them current. Each list is first
 * drawn from rows stored by AppDbHandler; then a daemon thread asks PullAppFunction for a fresh
 * list. On the UI thread it swaps in the new rows, stores each app back, and shows each icon from
 * the icon directory or downloads it with HttpImageTask and saves it there. Vertical lists use
 * rows built in code and horizontal ones use an inflated app_button view; tapping either opens a
 * dialog whose install button views the app's apk address. The class also reports downloads
 * through UpdateDownloadsFunction and asks ShowAdFunction whether to show ads, storing the answer
 * in SharedPreferences under "showAd".
 */
package com.calvafen.function.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calvafen.database.AppDbHandler;
import com.calvafen.function.IFunctionListener;
import com.calvafen.function.app.PullAppFunction.OnPullListener;
import com.calvafen.function.app.ShowAdFunction.OnShowAdListener;
import com.calvafen.internet.ITaskListener;
import com.calvafen.internet.http.HttpImageTask;
import com.calvafen.pianfang.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class AppFactory {
	/**
	 * Style values for pullApp(LinearLayout, int): HORIZONTAL picks the inflated button views,
	 * VERTICAL the rows built in code, and any other value adds nothing.
	 */
	public final static int HORIZONTAL = 0;
	public final static int VERTICAL = 1;
	/**
	 * Serves both as the SharedPreferences file name and as a directory name inside iconPath.
	 */
	private final String APP_KEY = "com.calvafen";
	/**
	 * Downloaded icons are saved here under the part of the icon path from its last slash on, so
	 * "/img/a.png" is stored as iconPath plus "/a.png"; readers and writers must derive the name
	 * the same way to find the file.
	 */
	String iconPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + APP_KEY + "/app/icon/";
	/**
	 * Id given to the icon view of every code-built row, so pullApp can find it with findViewById
	 * and the text column can be placed RIGHT_OF it; sharing one id is fine because each lookup
	 * searches a single row.
	 */
	int imageId = 123456789;
	Activity activity;
	/**
	 * Target size for the scaled bitmaps of vertical rows; the horizontal style shows decoded
	 * bitmaps at their own size.
	 */
	int imageWidth = 80;
	int imageHeight = 80;

	/**
	 * The activity must stay usable while background threads run, because their results are posted
	 * back to it with runOnUiThread.
	 */
	public AppFactory(Activity activity) {
		this.activity = activity;
	}

	/**
	 * 更新下载量
	 * 
	 * @param id
	 */
	public void updateDownloads(final String id) {
		// Fire-and-forget report: a daemon thread calls doUpdate and the listener ignores every
		// failure, so the caller gets no result.
		new Thread() {
			private String id;

			public void startThread(String id) {
				// startThread copies the id into a field before start(), so run() reads the field.
				this.id = id;
				super.setDaemon(true);
				super.start();
			}

			public void run() {
				UpdateDownloadsFunction updateDownloadsFunction = new UpdateDownloadsFunction(new IFunctionListener() {

					@Override
					public void onTimeOut() {
					}

					@Override
					public void onException(Exception e) {
					}

					@Override
					public void onError(int errorCode, String errorMsg) {
					}
				});
				updateDownloadsFunction.doUpdate(id);
			};
		}.startThread(id);
	}

	/**
	 * Called with the ad decision, either on the caller's thread (stored true) or on the
	 * background thread, so an implementation that touches views must switch to the UI thread
	 * itself.
	 */
	public interface OnShowListener {
		void onShow(boolean bulShow);
	}

	/**
	 * 检测是否显示广告
	 * 
	 * @param id
	 * @param listener
	 */
	public void checkShowAd(final String id, final OnShowListener listener) {
		// Defaults to false when nothing is stored yet, which sends the first call to the network.
		boolean bulShow = activity.getSharedPreferences(APP_KEY, Context.MODE_PRIVATE).getBoolean("showAd", false);
		if (!bulShow) {
			new Thread() {
				private String id;
				private OnShowListener listener;
				private Activity activity;

				public void startThread(Activity activity, String id, OnShowListener listener) {
					this.id = id;
					this.listener = listener;
					this.activity = activity;
					super.setDaemon(true);
					super.start();
				};

				// Stores the answer before notifying; every failure path stores false, so the next
				// call asks the network again, while a stored true is answered at once in the else
				// branch.
				private void showAd(boolean bulShow) {
					SharedPreferences preference = activity.getSharedPreferences(APP_KEY, Context.MODE_PRIVATE);
					Editor editor = preference.edit();
					editor.putBoolean("showAd", bulShow);
					// commit writes synchronously, which is acceptable here because this runs on
					// the background thread.
					editor.commit();
					listener.onShow(bulShow);
				}

				@Override
				public void run() {
					ShowAdFunction showAdFunction = new ShowAdFunction(new OnShowAdListener() {

						@Override
						public void onTimeOut() {
							showAd(false);
						}

						@Override
						public void onException(Exception e) {
							showAd(false);
						}

						@Override
						public void onError(int errorCode, String errorMsg) {
							showAd(false);
						}

						@Override
						public void onShow(boolean bulShow) {
							showAd(bulShow);
						}
					});
					showAdFunction.doShow(id);
				}
			}.startThread(activity, id, listener);

		} else {
			listener.onShow(bulShow);
		}
	}

	/**
	 * 显示app对话框
	 * 
	 * @return
	 */
	public AlertDialog buildAppDialog() {
		// The list is wrapped in a ScrollView so a long list can scroll inside the dialog.
		LinearLayout ll = new LinearLayout(activity);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		ll.setLayoutParams(lp);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(5, 5, 5, 5);
		// Fills the layout with stored rows now; the pull thread keeps changing it after the
		// dialog is returned.
		pullApp(ll, AppFactory.VERTICAL);
		ScrollView scrollView = new ScrollView(activity);
		scrollView.addView(ll);
		// The dialog is only created; the caller must show it.
		AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("我们的应用").setView(scrollView).create();
		return dialog;
	}

	/**
	 * app列表布局
	 * 
	 * @param layout
	 * @param style
	 */
	public void pullApp(LinearLayout layout, int style) {
		switch (style) {
		case HORIZONTAL:
			pullApp(layout);
			break;
		case VERTICAL:

			// 读取本地数据
			AppDbHandler dbHandler = new AppDbHandler(activity);
			List<App> apps = dbHandler.list();
			dbHandler.close();
			for (final App app : apps) {
				View row = buildAppRowView(app);
				layout.addView(row);
			}

			// Pulls the fresh list off the UI thread; the layout is handed in through startThread
			// and kept in a field for the callbacks.
			new Thread() {
				private LinearLayout layout;

				public void startThread(LinearLayout layout) {
					this.layout = layout;
					super.setDaemon(true);
					super.start();
				};

				public void run() {
					PullAppFunction pullAppFunction = new PullAppFunction(new OnPullListener() {

						@Override
						public void onTimeOut() {
						}

						@Override
						public void onException(Exception e) {
						}

						@Override
						public void onError(int errorCode, String errorMsg) {

						}

						@Override
						public void onPull(final List<App> apps) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// An empty pull keeps the stored rows; otherwise every view is
									// removed and rebuilt, so stored rows are replaced only by a
									// non-empty server list.
									if (!apps.isEmpty()) {
										layout.removeAllViews();
										AppDbHandler dbHandler = new AppDbHandler(activity);
										for (final App app : apps) {
											// Each pulled app is written back so the next call's
											// stored rows come from this list.
											dbHandler.insert(app);
											View row = buildAppRowView(app);
											// buildAppRowView has already tried the icon file;
											// this repeats the check and starts a download when
											// the file is missing.
											final ImageView icon = (ImageView) row.findViewById(imageId);
											File path = new File(iconPath);
											if (!path.exists()) {
												path.mkdirs();
											}
											// Takes the icon path from its last slash on, so
											// "/img/a.png" gives "/a.png", which matches the name
											// the download thread saves under.
											String name = app.getIcon().substring(app.getIcon().lastIndexOf("/"), app.getIcon().length());
											File file = new File(path + name);
											// A file saved earlier is decoded here on the UI
											// thread and scaled to imageWidth by imageHeight.
											if (file.exists()) {
												FileInputStream fis;
												try {
													fis = new FileInputStream(file);
													Bitmap bitmap = BitmapFactory.decodeStream(fis);
													if (bitmap != null)
														bitmap = Bitmap.createScaledBitmap(bitmap, imageWidth, imageHeight, true);
													icon.setImageBitmap(bitmap);
													fis.close();
												} catch (FileNotFoundException e) {
												} catch (IOException e) {
												}
											} else {
												// One download thread per missing icon; the
												// ImageView is passed in so the result lands in this
												// row even though the loop has moved on.
												new Thread() {
													String url;
													ImageView icon;
													Bitmap bitmap;

													public void startThread(ImageView icon, String url) {
														this.icon = icon;
														// The icon path is appended to the server base; the
														// saved file name is later taken after the last
														// slash of this url, giving the same name as above.
														this.url = "http://www.appserver.example" + url;
														super.setDaemon(true);
														super.start();
													};

													public void run() {
														HttpImageTask httpImageTask = new HttpImageTask();
														httpImageTask.execute(30, url, new ITaskListener() {

															@Override
															public void onTimeOut() {
															}

															@Override
															public void onStopTask() {
															}

															@Override
															public void onReciveResponse(String id, byte[] data) {
																/**
																 * 保存图片
																 */
																File path = new File(iconPath);
																// The directory is created again because this
																// callback runs independently of the UI-thread
																// check.
																if (!path.exists()) {
																	path.mkdirs();
																}
																String name = url.substring(url.lastIndexOf("/"), url.length());
																File file = new File(path + name);
																// An existing file is never overwritten; on a write
																// IOException the stream is closed and the partial
																// file deleted so a later lookup does not find it.
																if (!file.exists()) {
																	/**
																	 * 写入文件
																	 */
																	FileOutputStream fos = null;
																	try {
																		fos = new FileOutputStream(file);
																		fos.write(data, 0, data.length);
																		fos.flush();
																		fos.close();
																	} catch (FileNotFoundException e) {
																	} catch (IOException e) {
																		try {
																			fos.close();
																		} catch (IOException e1) {
																		}
																		file.delete();
																	}
																}
																// The bitmap is decoded from the downloaded bytes
																// whether or not saving worked, then posted to the
																// UI thread because views may only be changed there.
																bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
																if (bitmap != null)
																	bitmap = Bitmap.createScaledBitmap(bitmap, imageWidth, imageHeight, true);
																activity.runOnUiThread(new Runnable() {
																	@Override
																	public void run() {
																		icon.setImageBitmap(bitmap);
																	}
																});
															}

															@Override
															public void onException(Exception e) {
															}
														});
													};
												}.startThread(icon, app.getIcon());
											}
											// Rows are added in the order of the pulled list,
											// after their icon has been set or its download
											// started.
											layout.addView(row);
										}
										dbHandler.close();
									}
								}
							});
						}
					});
					pullAppFunction.doPull();
				};
			}.startThread(layout);
			break;
		}
	}

	/**
	 * 构造app布局控件
	 * 
	 * @param app
	 * @return
	 */
	final View buildAppRowView(final App app) {
		// Row layout: icon on the left, vertically centred, with a column of name and a two-line
		// description to its right; the list selector background gives touch feedback.
		RelativeLayout row = new RelativeLayout(activity);
		row.setBackgroundResource(android.R.drawable.list_selector_background);
		ImageView icon = new ImageView(activity);
		// addView(icon, param) below replaces these params with WRAP_CONTENT, so the icon's size
		// comes from the scaled bitmap and its padding.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(50, 50);
		icon.setLayoutParams(lp);
		icon.setScaleType(ScaleType.FIT_XY);
		icon.setId(imageId);
		icon.setPadding(5, 5, 5, 5);
		try {
			// An icon value containing a slash is read from the saved file under iconPath,
			// otherwise from the bundled assets under app/icon/; a missing file throws
			// FileNotFoundException, which is caught, leaving the icon empty but the row intact.
			if (app.getIcon().lastIndexOf("/") >= 0) {
				String iconName = app.getIcon().substring(app.getIcon().lastIndexOf("/"), app.getIcon().length());
				File file = new File(iconPath + iconName);
				FileInputStream fis = new FileInputStream(file);
				Bitmap bitmap = BitmapFactory.decodeStream(fis);
				if (bitmap != null)
					bitmap = Bitmap.createScaledBitmap(bitmap, imageWidth, imageHeight, true);
				icon.setImageBitmap(bitmap);
				fis.close();
			} else {
				InputStream is = activity.getResources().getAssets().open("app/icon/" + app.getIcon());
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				bitmap = Bitmap.createScaledBitmap(bitmap, imageWidth, imageHeight, true);
				icon.setImageBitmap(bitmap);
				is.close();
			}
		} catch (IOException e) {
		}
		LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param.addRule(RelativeLayout.CENTER_VERTICAL);
		row.addView(icon, param);

		LinearLayout textLayout = new LinearLayout(activity);
		textLayout.setOrientation(LinearLayout.VERTICAL);
		param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param.addRule(RelativeLayout.CENTER_VERTICAL);
		// Relies on the icon id set above; without it RIGHT_OF would have nothing to anchor to.
		param.addRule(RelativeLayout.RIGHT_OF, icon.getId());
		textLayout.setPadding(0, 5, 5, 5);
		row.addView(textLayout, param);
		TextView name = new TextView(activity);
		name.setText(app.getName());
		name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		name.setTextColor(Color.WHITE);
		textLayout.addView(name);
		TextView content = new TextView(activity);
		content.setText(app.getContent());
		content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		content.setTextColor(Color.WHITE);
		// Fixes the description at two lines so all rows keep the same height.
		content.setLines(2);
		textLayout.addView(content);

		row.setClickable(true);
		row.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The dialog shows name, version and description; setCancelable(false)
						// means it closes only through its two buttons.
						AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(app.getName()).setMessage("应用名称:" + app.getName() + "\n当前版本:" + app.getVersion() + "\n\n" + app.getContent()).setPositiveButton("安装", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								Intent intent = new Intent();
								intent.setAction("android.intent.action.VIEW");
								// The apk path is appended to the server base and opened with a
								// VIEW intent, leaving Android to choose the handling app.
								Uri contentUrl = Uri.parse("https://www.appserver.example" + app.getApk());
								intent.setData(contentUrl);
								activity.startActivity(intent);
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).setCancelable(false).create();
						dialog.show();
					}
				});

			}
		});
		return row;
	}

	/**
	 * Horizontal style: same flow as the vertical branch of pullApp, with buildAppView, the
	 * R.id.icon view from the layout, and no bitmap scaling.
	 */
	public void pullApp(LinearLayout layout) {
		// 读取本地数据
		AppDbHandler dbHandler = new AppDbHandler(activity);
		List<App> apps = dbHandler.list();
		dbHandler.close();
		for (final App app : apps) {
			View v = buildAppView(app);
			layout.addView(v);
		}

		new Thread() {
			private LinearLayout layout;

			public void startThread(LinearLayout layout) {
				this.layout = layout;
				super.setDaemon(true);
				super.start();
			};

			public void run() {
				PullAppFunction pullAppFunction = new PullAppFunction(new OnPullListener() {

					@Override
					public void onTimeOut() {

					}

					@Override
					public void onException(Exception e) {

					}

					@Override
					public void onError(int errorCode, String errorMsg) {

					}

					@Override
					public void onPull(final List<App> apps) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// As in the vertical style, an empty pull leaves the stored views
								// in place.
								if (!apps.isEmpty()) {
									layout.removeAllViews();
									AppDbHandler dbHandler = new AppDbHandler(activity);
									for (final App app : apps) {
										dbHandler.insert(app);
										View v = buildAppView(app);
										final ImageView icon = (ImageView) v.findViewById(R.id.icon);
										File path = new File(iconPath);
										if (!path.exists()) {
											path.mkdirs();
										}
										// Same last-slash naming as the download thread, so a
										// saved icon is found on the next pull.
										String name = app.getIcon().substring(app.getIcon().lastIndexOf("/"), app.getIcon().length());
										File file = new File(path + name);
										if (file.exists()) {
											FileInputStream fis;
											try {
												fis = new FileInputStream(file);
												Bitmap bitmap = BitmapFactory.decodeStream(fis);
												icon.setImageBitmap(bitmap);
												fis.close();
											} catch (FileNotFoundException e) {
											} catch (IOException e) {
											}
										} else {
											// Downloads a missing icon and saves it under iconPath
											// before showing it unscaled in the captured view.
											new Thread() {
												String url;
												ImageView icon;
												Bitmap bitmap;

												public void startThread(ImageView icon, String url) {
													this.icon = icon;
													this.url = "http://www.appserver.example" + url;
													super.setDaemon(true);
													super.start();
												};

												public void run() {
													HttpImageTask httpImageTask = new HttpImageTask();
													httpImageTask.execute(30, url, new ITaskListener() {

														@Override
														public void onTimeOut() {
														}

														@Override
														public void onStopTask() {
														}

														@Override
														public void onReciveResponse(String id, byte[] data) {
															/**
															 * 保存图片
															 */
															File path = new File(iconPath);
															if (!path.exists()) {
																path.mkdirs();
															}
															String name = url.substring(url.lastIndexOf("/"), url.length());
															File file = new File(path + name);
															// Keeps the first saved copy; a failed write deletes
															// the partial file.
															if (!file.exists()) {
																/**
																 * 写入文件
																 */
																FileOutputStream fos = null;
																try {
																	fos = new FileOutputStream(file);
																	fos.write(data, 0, data.length);
																	fos.flush();
																	fos.close();
																} catch (FileNotFoundException e) {
																} catch (IOException e) {
																	try {
																		fos.close();
																	} catch (IOException e1) {
																	}
																	file.delete();
																}
															}
															// Decoded from the bytes in memory, so the icon
															// appears even if saving failed.
															bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
															activity.runOnUiThread(new Runnable() {
																@Override
																public void run() {
																	icon.setImageBitmap(bitmap);
																}
															});
														}

														@Override
														public void onException(Exception e) {
														}
													});
												};
											}.startThread(icon, app.getIcon());
										}
										layout.addView(v);
									}
									dbHandler.close();
								}
							}
						});
					}
				});
				pullAppFunction.doPull();
			};
		}.startThread(layout);
	}

	/**
	 * 构造app布局控件
	 * 
	 * @param app
	 * @return
	 */
	final View buildAppView(final App app) {
		// Inflated from app_button; the views are found by the ids R.txt.name and R.id.icon.
		View v = activity.getLayoutInflater().inflate(R.layout.app_button, null);
		TextView name = (TextView) v.findViewById(R.txt.name);
		name.setText(app.getName());
		/**
		 * 设置图片
		 */
		ImageView icon = (ImageView) v.findViewById(R.id.icon);
		try {
			// Same source choice as buildAppRowView: saved file for paths with a slash, bundled
			// asset otherwise, with read failures leaving the icon empty.
			if (app.getIcon().lastIndexOf("/") >= 0) {
				String iconName = app.getIcon().substring(app.getIcon().lastIndexOf("/"), app.getIcon().length());
				File file = new File(iconPath + iconName);
				FileInputStream fis = new FileInputStream(file);
				Bitmap bitmap = BitmapFactory.decodeStream(fis);
				icon.setImageBitmap(bitmap);
				fis.close();
			} else {
				InputStream is = activity.getResources().getAssets().open("app/icon/" + app.getIcon());
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				icon.setImageBitmap(bitmap);
				is.close();
			}
		} catch (IOException e) {
		}
		v.setClickable(true);
		// Tapping opens the same install dialog as the vertical rows.
		v.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(app.getName()).setMessage("应用名称:" + app.getName() + "\n当前版本:" + app.getVersion() + "\n\n" + app.getContent()).setPositiveButton("安装", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								Intent intent = new Intent();
								intent.setAction("android.intent.action.VIEW");
								Uri contentUrl = Uri.parse("https://www.appserver.example" + app.getApk());
								intent.setData(contentUrl);
								activity.startActivity(intent);
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).setCancelable(false).create();
						dialog.show();
					}
				});

			}
		});
		return v;
	}
}
