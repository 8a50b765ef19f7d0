/*
 * Lists the servers found by LocatorClient and returns the one the user picks. onCreate registers
 * this activity as the locator's listener and uses the list it gets back as the adapter's data.
 * Each later notifyNewItemAdd appends to that list on the UI thread, refreshes the view and
 * forwards the item to an optional second listener. Back with a selection returns RESULT_OK with
 * the server's IP and name. The more button opens DetectedServerDetailsActivity with every field
 * as an extra.
 */
package com.renratia.mobile.symphony.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.locator.ILocatorClientListener;
import com.renratia.mobile.symphony.locator.LocatorClient;
import com.renratia.mobile.symphony.locator.LocatorInfo;
import com.renratia.mobile.symphony.ui.impl.DetectedServersAdaprer;

import java.util.List;

public class DetectedServersActivity extends HomeAtActionBarActivity implements ILocatorClientListener {
	private LocatorClient _locator;
	private List<LocatorInfo> _detectedServers;
	private ListView _listView;
	private DetectedServersAdaprer _adapter;

	private ILocatorClientListener _listener;
	/**
	 * Intent extra keys, shared with DetectedServerDetailsActivity and with whoever reads this
	 * activity's result.
	 */
	public static String ServerIpKey = "Server_Ip";
	public static String MobileServerNameKey = "Mobile_Server_Name";
	public static String MobileServerVersionKey = "Mobile_Server_Version";
	
	public static String HostNameKey = "Host_Name";
	public static String FarmIdKey = "Farm_Id";
	public static String SerialKey = "Serial";
	public static String SymphonyVersionKey = "Version";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detected_servers);
		_locator = LocatorClient.getInstance(getApplicationContext());
		// The list returned by setListener is the same object notifyNewItemAdd appends to and the
		// adapter displays.
		_detectedServers = _locator.setListener(this);

		_listView = (ListView) findViewById(R.id.detectedServersListView);
		_adapter = new DetectedServersAdaprer(this, _detectedServers, _listView);
		_listView.setAdapter(_adapter);
	}

	@Override
	public void onBackPressed() {
		// Back acts as the confirm action: with a server selected it returns that server and
		// finishes, and with none it falls through to the normal back behaviour.
		LocatorInfo selectedServer =   _adapter.GetSelectedServer();
		if (selectedServer != null ){
			Intent result = new Intent();
			result.putExtra(ServerIpKey, selectedServer.IP);
			// Falls back to the host name when the server name is empty, e.g. ServerName "" with
			// HostName "pc1" returns "pc1".
			if (!selectedServer.ServerName.isEmpty()){
				result.putExtra(MobileServerNameKey, selectedServer.ServerName);
			}
			else {
				result.putExtra(MobileServerNameKey, selectedServer.HostName);
			}
			setResult(RESULT_OK, result);
			finish();
		}
		else
			super.onBackPressed();
	}
	
	/**
	 * position indexes the adapter's items, the same list shown on screen.
	 */
	public void onMoreButtonClicked(int position){
		LocatorInfo selectedServer =   (LocatorInfo)_adapter.getItem(position);
		Intent result = new Intent(this,DetectedServerDetailsActivity.class);
		result.putExtra(ServerIpKey, selectedServer.IP);
		result.putExtra(HostNameKey, selectedServer.HostName);
		result.putExtra(MobileServerNameKey, selectedServer.ServerName);
		result.putExtra(FarmIdKey, selectedServer.FarmID);
		result.putExtra(MobileServerVersionKey, selectedServer.Model);
		result.putExtra(SerialKey, selectedServer.Serial);
		result.putExtra(SymphonyVersionKey, selectedServer.Version);
		startActivity(result);
	}
	
	/**
	 * Optional second listener; notifyNewItemAdd forwards each new server to it after updating the
	 * list.
	 */
	public void setListener(ILocatorClientListener listener) {
		_listener = listener;
	}

	@Override
	public void notifyNewItemAdd(final LocatorInfo serverInfo) {
		// Posted with runOnUiThread so the list is changed and redrawn on the UI thread. Items are
		// appended as reported, with no duplicate check here.
		runOnUiThread(new Runnable() {
			public void run() {
				_detectedServers.add(serverInfo);
				_adapter.notifyDataSetChanged();
				if (_listener != null) {
					_listener.notifyNewItemAdd(serverInfo);
				}
			}
		});
	}
}
