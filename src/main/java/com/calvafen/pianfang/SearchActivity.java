/*
 * Runs a live search screen. Each edit to the key field queries the database with the full current
 * text and refills the list adapter. Tapping a result opens the detail screen, passing the chosen
 * entry as a serializable extra under "pianFang". The close button only clears the field, and the
 * text listener then empties the list.
 */
package com.calvafen.pianfang;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.calvafen.pianfang.adapter.PianFangAdapter;
import com.calvafen.pianfang.db.DbHandler;
import com.calvafen.pianfang.entity.PianFang;
import com.calvafen.utils.StringUtils;

import java.util.List;

public class SearchActivity extends PFAppActivity implements TextWatcher {
	private EditText key;
	private PianFangAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		
		key = (EditText) findViewById(R.id.key);
		key.addTextChangedListener(this);
		findViewById(R.btn.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting empty text fires onTextChanged with a blank string, which clears the
				// results.
				key.setText("");
			}
		});
		
		adapter = new PianFangAdapter(this, R.layout.list_item, null);
		
		ListView list = (ListView) findViewById(R.id.listView_Item);
		list.setAdapter(adapter);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				PianFang p = adapter.getItem(position);
				Bundle bundle = new Bundle();
				bundle.putSerializable("pianFang", p);
				Intent intent = new Intent(SearchActivity.this, ViewItemActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			
		});
		
		setAdLayout((LinearLayout) findViewById(R.id.linearLayout_Ad));
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// This local shadows the EditText field of the same name.
		String key = s.toString();
		if (StringUtils.isNullOrBlank(key)) {
			adapter.clear();
		} else {
			// A handler is opened and closed on every edit, so typing two characters runs two
			// separate searches.
			DbHandler dbHandler = new DbHandler(this);
			List<PianFang> ps = dbHandler.search(key);
			dbHandler.close();
			
			// Cleared first so results for the previous text don't remain alongside the new ones.
			adapter.clear();
			for (PianFang p : ps) {
				adapter.add(p);
			}
		}
		// Runs after both branches, so the blank case also refreshes the list.
		adapter.notifyDataSetChanged();
	}
}
