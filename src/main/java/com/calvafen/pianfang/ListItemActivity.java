/*
 * Lists the PianFang entries of one category and opens ViewItemActivity with the tapped entry as
 * the "pianFang" extra. The category key arrives as the "type" string extra, and the entries are
 * queried once through DbHandler.listPianFang when the activity is created, so the list does not
 * refresh on resume.
 */
package com.calvafen.pianfang;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.calvafen.pianfang.adapter.PianFangAdapter;
import com.calvafen.pianfang.db.DbHandler;
import com.calvafen.pianfang.entity.PianFang;

import java.util.List;

public class ListItemActivity extends PFAppActivity {

	private String			type;
	private PianFangAdapter	adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);

		Intent intent = getIntent();
		// getExtras() needs the starting intent to carry extras; PianFangActivity's category
		// buttons supply "type".
		type = intent.getExtras().getString("type");

		DbHandler dbHandler = new DbHandler(this);
		List<PianFang> ps = dbHandler.listPianFang(type);
		// The handler is closed right after the query; the adapter keeps the returned list.
		dbHandler.close();

		adapter = new PianFangAdapter(this, R.layout.list_item, ps);
		ListView list = (ListView) findViewById(R.id.listView_Item);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PianFang p = adapter.getItem(position);

				Bundle bundle = new Bundle();
				bundle.putSerializable("pianFang", p);

				Intent intent = new Intent(ListItemActivity.this, ViewItemActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		setAdLayout((LinearLayout) findViewById(R.id.linearLayout_Ad));
	}
}
