package com.renratia.mobile.symphony.ui.impl;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
		GridItemWidget widget;
		// True when the tile shows another alarm than before, so its old image must not stay.
		boolean itemChanged = true;

		if (convertView == null)
		{
			convertView = getInflater().inflate(R.layout.grid_item, parent, false);

			TextView title = (TextView)convertView.findViewById(R.id.gridItemTitle);
			ImageView image = (ImageView)convertView.findViewById(R.id.gridItemImage);
			// The tile's image has the thumbnail size the controller requests.
			image.getLayoutParams().height = getImageHeight();

			// This constructor also sets the title to its normal colour.
			widget = new GridItemWidget(alarm.getId(), title, image, position);
			convertView.setTag(widget);
		}
		else
		{
			widget = (GridItemWidget)convertView.getTag();

			if (widget.getId().equals(alarm.getId()))
			{
				itemChanged = false;
			}
			else
			{
				// The recycled tile leaves its old alarm: a pending image request for that alarm is
				// no longer needed, and its status colour does not apply to the new one.
				int oldPosition = widget.getPosition();
				if (oldPosition < getCount() && getItem(oldPosition).getId().equals(widget.getId()))
				{
					cancelImage(getItem(oldPosition));
				}

				widget.setId(alarm.getId());
				widget.normal();
			}

			widget.setPosition(position);
		}

		widget.getName().setText(alarm.getName() + " " + DateTimeFormat.shortTime().print(alarm.getDate()));
		// Alarms not yet viewed have a bold title.
		widget.getName().setTypeface(null, alarm.isViewed() ? Typeface.NORMAL : Typeface.BOLD);

		Bitmap cachedImage = fastImageForWidget(alarm);
		if (cachedImage != null)
		{
			widget.getImage().setImageBitmap(cachedImage);
		}
		else if (itemChanged)
		{
			widget.getImage().setImageResource(R.drawable.alarm);
		}

		return convertView;
	}
}
