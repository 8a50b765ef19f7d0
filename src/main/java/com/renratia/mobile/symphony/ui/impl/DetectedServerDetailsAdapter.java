package com.renratia.mobile.symphony.ui.impl;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renratia.mobile.symphony.R;

import java.util.List;

/**
 * Read-only adapter of a detected server's details: one row per pair, showing the label (first)
 * above the value (second). A missing value shows as an empty text.
 */
public class DetectedServerDetailsAdapter extends BaseAdapter
{
	private List<Pair<String, String>> m_items;
	private LayoutInflater m_inflater;

	/**
	 * Creates the adapter.
	 * @param context The context used to inflate the rows.
	 * @param items   The label and value pairs to show.
	 */
	public DetectedServerDetailsAdapter(Context context, List<Pair<String, String>> items)
	{
		m_items = items;
		m_inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount()
	{
		return m_items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return m_items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = m_inflater.inflate(R.layout.detected_server_detail_row, parent, false);
		}

		Pair<String, String> item = m_items.get(position);

		((TextView)convertView.findViewById(R.id.detectedServerDetailLabel)).setText(item.first);
		((TextView)convertView.findViewById(R.id.detectedServerDetailValue)).setText(item.second == null ? "" : item.second);

		return convertView;
	}
}
