/*
 * Shows a help list that is cached on disk and refreshed from the "GetHelpList" API. loadHelpList
 * reads the cached items plus their updateDate and lastReadDate from a Bundle file and shows
 * progress. It then requests the list, passing updateDate when one is known. onHelpListResponse
 * finishes on error and keeps the cache when the reply is empty. Otherwise it replaces the items,
 * sorts them by seq, saves them with the current server time as the new read mark, and rebuilds
 * the adapter. Rows get a "new" dot when their regDate is later than the read mark loaded at
 * startup.
 */
package com.qualavik.mylittlepet.ui.etc;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.data.HelpItem;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.ServerTimeUtil;
import com.qualavik.mylittlepet.ui.common.BaseActivity;

import app.command.ApiRequest;
import app.command.Command;
import util.Dialogs;
import util.FileUtils;
import util.JsonUtil;
import util.UrlUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class HelpListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * This can become null when the cache file lacks the "help" entry; updateAdapter then shows
	 * nothing.
	 */
	ArrayList<HelpItem> helpItems = new ArrayList<HelpItem>();

	ListView listView;

	/**
	 * Keeps the value loaded from the cache for the whole visit; the time saved by saveHelpList
	 * only affects the next visit.
	 */
	long lastReadDate;
	String getListFilePath() {
		return getFilesDir() + "/HelpList.dat";
	}

	void onHelpListResponse(ApiRequest apiRequest) {
		if (apiRequest.getErrorCode() != 0) {
			Dialogs.showAlertOK(this, apiRequest.getErrorMsg(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			return;
		}
		// A missing or empty "help" array keeps whatever loadHelpList restored from the cache and
		// just displays it.
		JSONArray jsonList = JsonUtil.getJsonArray(apiRequest.getBody(), "help");
		if (jsonList == null || jsonList.length() == 0) {
			// 데이터가 없거나
			updateAdapter();
			return;
		}
		helpItems = new ArrayList<HelpItem>();
		int nHelpItems = jsonList.length();
		for (int i = 0; i < nHelpItems; i++) {
			JSONObject jHelpItem = JsonUtil.getJsonObject(jsonList, i);
			HelpItem helpItem = new HelpItem(jHelpItem);
			helpItems.add(helpItem);
		}
		// Sorts ascending by seq; ties return 0, and Collections.sort is stable, so equal seq
		// values keep the server's order.
		Collections.sort(helpItems, new Comparator<HelpItem>() {
			@Override
			public int compare(HelpItem p1, HelpItem p2) {
				if (p1.getSeq() < p2.getSeq())
					return -1;
				if (p1.getSeq() > p2.getSeq())
					return 1;
				return 0;
			}
		});
		// A missing updateDate is stored as 0, which the next loadHelpList treats as no known date
		// and so omits the parameter.
		long updateDate = JsonUtil.getJsonLong(apiRequest.getBody(), "updateDate", 0);
		saveHelpList(helpItems, updateDate);
		updateAdapter();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_close:
				finish();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_list);

		initViews();
		loadHelpList();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		HelpItem item = helpItems.get(position);
		UrlUtil.executeUrl(this, item.getLink());
	}


	void initViews() {
		listView = (ListView) findViewById(R.id.list_view);
		listView.setEmptyView(findViewById(R.id.tv_empty_list));

		listView.setOnItemClickListener(this);
		findViewById(R.id.btn_close).setOnClickListener(this);
	}

	void bindRow(View rootView, HelpItem item) {
		//게시물 타이틀
		ViewAnimationHelper.setTextView(rootView, R.id.tv_row_title, item.getTitle());
		ViewAnimationHelper.setTextView(rootView, R.id.tv_row_regdate, item.getRegDateStr());
		// With no cache, lastReadDate is 0, so every item with a positive regDate shows the dot.
		boolean showNewDot = item.getRegDate() > lastReadDate;
		rootView.findViewById(R.id.view_new_dot).setVisibility(showNewDot ? View.VISIBLE : View.GONE);
	}

	void loadHelpList() {
		long updateDate = 0;
		lastReadDate = 0;
		String fileName = getListFilePath();
		ClassLoader classLoader = HelpItem.class.getClassLoader();
		Bundle data = FileUtils.readBundleFromFile(classLoader, fileName);
		// Without a readable cache, the request goes out with no updateDate and the list stays
		// empty until the reply arrives.
		if (data != null) {
			updateDate = data.getLong("updateDate", 0);
			helpItems = data.getParcelableArrayList("help");
			lastReadDate = data.getLong("lastReadDate");
		}
		Dialogs.showProgress(this);

		ApiRequest apiRequest = new ApiRequest(this, PetUtils.getAPIUrl("GetHelpList"));
		if (updateDate != 0) {
			apiRequest.addPostBodyVariable("updateDate", "" + updateDate);
		}
		apiRequest.setOnCommandResult(new Command.CommandListener() {
			@Override
			public void onCommandCompleted(Command cmd) {
				// Returns early when the inherited destroyed flag is set, before dismissing
				// dialogs or touching views.
				if (destroyed) return;

				Dialogs.hideProgress(HelpListActivity.this);
				ApiRequest apiRequest = (ApiRequest)cmd;
				onHelpListResponse(apiRequest);
			}
		});
		apiRequest.execute();
	}

	void saveHelpList(ArrayList<HelpItem> helpItems, long updateDate) {
		String fileName = getListFilePath();

		Bundle data = new Bundle();
		data.putLong("updateDate", updateDate);
		data.putParcelableArrayList("help", helpItems);
		// Marks everything fetched so far as read from now on, so a reopened list shows dots only
		// for items registered later.
		data.putLong("lastReadDate", ServerTimeUtil.getCurrentServerTime());

		FileUtils.saveBundleToFile(data, fileName);
	}

	void updateAdapter() {
		if (helpItems == null) {
			return;
		}

		// Resource id 0 is never inflated because getView is overridden. getCount and getItem read
		// the helpItems field directly instead of the adapter's own empty array.
		ArrayAdapter<HelpItem> adapter = new ArrayAdapter<HelpItem>(this, 0) {
			public int getCount() {
				return helpItems.size();
			}
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = convertView;
				// A recycled convertView is reused as is, and bindRow resets every field,
				// including the dot's visibility.
				if (v == null) {
					// 새로 생성
					v = ViewAnimationHelper.safeInflate(HelpListActivity.this, R.layout.row_help_item, parent);
				}
				HelpItem item = helpItems.get(position);
				bindRow(v, item);

				return v;
			}

			public HelpItem getItem(int i) {return helpItems.get(i); }
		};

		listView.setAdapter(adapter);
	}

	@Override
	protected String getTrackingName() {
		return "도움말";
	}
}
