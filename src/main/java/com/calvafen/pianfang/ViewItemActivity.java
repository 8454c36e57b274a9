/*
 * Shows one entry received under the "pianFang" extra, and lets the user toggle it as a favorite
 * or share it as plain text. The favorite button's background mirrors the stored state and is
 * re-read from the database after each toggle.
 */
package com.calvafen.pianfang;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvafen.pianfang.db.DbHandler;
import com.calvafen.pianfang.entity.PianFang;

public class ViewItemActivity extends PFAppActivity implements View.OnClickListener {
	private PianFang p;
	private ImageButton favorite;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_item);
		
		Intent intent = getIntent();
		// The launching intent must carry extras holding this key; if getExtras() returns null
		// this line throws.
		p = (PianFang) intent.getExtras().getSerializable("pianFang");
		
		TextView text = (TextView) findViewById(R.id.textView_Text);
		text.setText(p.getContent());
		
		favorite = (ImageButton) findViewById(R.btn.favorite);
		favorite.setOnClickListener(this);
		setFavoriteBg();
		
		findViewById(R.btn.share).setOnClickListener(this);
		
		setAdLayout((LinearLayout) findViewById(R.id.linearLayout_Ad));
	}

	/**
	 * Opens and closes its own handler, so it still works when onClick has already closed one.
	 */
	private void setFavoriteBg() {
		DbHandler dbHandler = new DbHandler(this);
		if (dbHandler.hasFavorite(p.getId())) {
			favorite.setBackgroundResource(R.drawable.icon_favorite_light);
		} else {
			favorite.setBackgroundResource(R.drawable.icon_favorite);
		}
		dbHandler.close();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.btn.favorite:
			DbHandler dbHandler = new DbHandler(this);
			// Checks and then deletes or adds by id, so two taps restore the original state.
			if (dbHandler.hasFavorite(p.getId())) {
				dbHandler.delFavorite(p.getId());
				String prompt = "此偏方已从收藏夹中移除！";
				handler.showMessage(prompt);
			} else {
				dbHandler.addFavorite(p.getId());
				String prompt = "已将此偏方添加至收藏夹！";
				handler.showMessage(prompt);
			}
			dbHandler.close();
			// Re-reads the database instead of flipping the icon locally, so the icon matches what
			// was stored.
			setFavoriteBg();
			break;
		case R.btn.share:
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TITLE, p.getTitle());
			// The title goes into both the title and the subject extras, so a receiver that reads
			// either one gets it.
			intent.putExtra(Intent.EXTRA_SUBJECT, p.getTitle());
			intent.putExtra(Intent.EXTRA_TEXT, p.getContent());
			startActivity(Intent.createChooser(intent, "偏方分享"));
			break;
		}
	}
}
