/*
 * Shows one detected server's details as label and value rows. It reads seven strings from the
 * launching intent's extras, keyed by DetectedServersActivity's constants, and pairs each with a
 * localized label. The list is handed to DetectedServerDetailsAdapter; with no extras it stays
 * empty.
 */
package com.renratia.mobile.symphony.ui.activities;

import android.os.Bundle;
import android.util.Pair;
import android.widget.ListView;

import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.ui.impl.DetectedServerDetailsAdapter;

import java.util.List;
import java.util.Vector;

public class DetectedServerDetailsActivity extends HomeAtActionBarActivity {
	private ListView _listView;
	/**
	 * Label and value pairs in display order; created in the constructor, so it exists before
	 * onCreate fills it.
	 */
	private List<Pair<String, String>> _serverInfo;
	private DetectedServerDetailsAdapter _adapter;

	public DetectedServerDetailsActivity() {
		super();
		_serverInfo = new Vector<Pair<String, String>>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_info);

		Bundle extra = getIntent().getExtras();
		if (extra != null) {
			// A missing key yields a null value for that row; the row is still added.
			_serverInfo.add(new Pair<String, String>(getResources().getString(
					R.string.ipAddress), extra
					.getString(DetectedServersActivity.ServerIpKey)));
			_serverInfo.add(new Pair<String, String>(getResources().getString(
					R.string.hostName), extra
					.getString(DetectedServersActivity.HostNameKey)));
			_serverInfo.add(new Pair<String, String>(getResources().getString(
					R.string.farmId), extra
					.getString(DetectedServersActivity.FarmIdKey)));
			_serverInfo.add(new Pair<String, String>(getResources().getString(
					R.string.serial), extra
					.getString(DetectedServersActivity.SerialKey)));
			_serverInfo.add(new Pair<String, String>(getResources().getString(
					R.string.connectServerName), extra
					.getString(DetectedServersActivity.MobileServerNameKey)));
			// The value comes from LocatorInfo.Model, which onMoreButtonClicked stores under
			// MobileServerVersionKey.
			_serverInfo.add(new Pair<String, String>(getResources().getString(
					R.string.settingServerInfo), extra
					.getString(DetectedServersActivity.MobileServerVersionKey)));
			// The last row's label is built from the application name followed by the word for
			// version.
			String version = getResources().getString(R.string.app_name) + " "
					+ getResources().getString(R.string.versionWord);
			_serverInfo.add(new Pair<String, String>(version, extra
					.getString(DetectedServersActivity.SymphonyVersionKey)));
		}

		_listView = (ListView) findViewById(R.id.locationInfoListView);
		_adapter = new DetectedServerDetailsAdapter(this, _serverInfo);
		_listView.setAdapter(_adapter);
	}

}
