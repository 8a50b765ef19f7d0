package com.renratia.mobile.symphony.ui.impl;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.locator.LocatorInfo;
import com.renratia.mobile.symphony.ui.activities.DetectedServersActivity;

import java.util.List;

/**
 * Adapter of the detected servers list. Each row shows a server's name and IP address, and a
 * "more" button that opens the server's details. Tapping a row selects that server; the list is
 * in single-choice mode, so the selection is the list's checked item.
 */
public class DetectedServersAdaprer extends BaseAdapter
{
	private DetectedServersActivity m_activity;
	/** Kept by reference: the activity appends to this list and then notifies the adapter. */
	private List<LocatorInfo> m_servers;
	private ListView m_listView;
	private LayoutInflater m_inflater;

	/**
	 * Creates the adapter and puts the list in single-choice mode.
	 * @param activity The activity told about "more" button clicks.
	 * @param servers  The detected servers.
	 * @param listView The list showing the servers.
	 */
	public DetectedServersAdaprer(DetectedServersActivity activity, List<LocatorInfo> servers, ListView listView)
	{
		m_activity = activity;
		m_servers = servers;
		m_listView = listView;
		m_inflater = LayoutInflater.from(activity);

		m_listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}

	/**
	 * Gets the server the user selected.
	 * @return The selected server, or null when none is selected.
	 */
	public LocatorInfo GetSelectedServer()
	{
		int position = m_listView.getCheckedItemPosition();

		if (position == ListView.INVALID_POSITION || position >= m_servers.size())
		{
			return null;
		}

		return m_servers.get(position);
	}

	@Override
	public int getCount()
	{
		return m_servers.size();
	}

	@Override
	public Object getItem(int position)
	{
		return m_servers.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = m_inflater.inflate(R.layout.detected_server_row, parent, false);
		}

		LocatorInfo server = m_servers.get(position);

		// Same naming rule as the result of DetectedServersActivity: the server name, or the host
		// name when the server name is empty.
		String name = server.ServerName.isEmpty() ? server.HostName : server.ServerName;
		((TextView)convertView.findViewById(R.id.detectedServerName)).setText(name);
		((TextView)convertView.findViewById(R.id.detectedServerAddress)).setText(server.IP);

		// A fresh listener on each bind, so the position matches the row shown.
		Button moreButton = (Button)convertView.findViewById(R.id.detectedServerMoreButton);
		moreButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				m_activity.onMoreButtonClicked(position);
			}
		});

		return convertView;
	}
}
