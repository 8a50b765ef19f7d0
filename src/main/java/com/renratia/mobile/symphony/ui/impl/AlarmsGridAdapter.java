package com.renratia.mobile.symphony.ui.impl;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.model.IAlarm;
import com.renratia.mobile.symphony.ui.activities.IGridActivity;

import org.joda.time.format.DateTimeFormat;

import java.util.List;

/**
 * The grid adapter of the alarms screen: one tile per alarm, with the alarm's name and time as its
 * title and the alarm's thumbnail as its image. Images are requested by GridAdapter.loadVisibleImages,
 * never from getView.
 */
public class AlarmsGridAdapter extends GridAdapter<IAlarm>
{
	/**
	 * Initializes a new instance of the AlarmsGridAdapter class.
	 * @param activity The grid activity using this adapter.
	 * @param alarms   The alarms placed within the grid; kept by reference.
	 */
	public AlarmsGridAdapter(IGridActivity activity, List<IAlarm> alarms)
	{
		super(activity, alarms);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		IAlarm alarm = getItem(position);
		View tile = getTile(position, convertView, parent, R.drawable.alarm);
		TextView title = ((GridItemWidget)tile.getTag()).getName();
		title.setText(alarm.getName() + " " + DateTimeFormat.shortTime().print(alarm.getDate()));
		// Alarms not yet viewed have a bold title.
		title.setTypeface(null, alarm.isViewed() ? Typeface.NORMAL : Typeface.BOLD);
		return tile;
	}
}
