package com.renratia.mobile.symphony.ui.impl;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.model.ICamera;
import com.renratia.mobile.symphony.ui.activities.IGridActivity;

import java.util.List;

/**
 * The grid adapter of the cameras screen: one tile per camera, with the camera's name as its title and
 * the camera's thumbnail as its image. Images are requested by GridAdapter.loadVisibleImages, never
 * from getView; the controller marks stale and failed images through setStaleImage and setBadImage.
 */
public class CameraGridAdapter extends GridAdapter<ICamera>
{
	/**
	 * Initializes a new instance of the CameraGridAdapter class.
	 * @param activity The grid activity using this adapter.
	 * @param cameras  The cameras placed within the grid; kept by reference.
	 */
	public CameraGridAdapter(IGridActivity activity, List<ICamera> cameras)
	{
		super(activity, cameras);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ICamera camera = getItem(position);
		GridItemWidget widget;
		// True when the tile shows another camera than before, so its old image must not stay.
		boolean itemChanged = true;

		if (convertView == null)
		{
			convertView = getInflater().inflate(R.layout.grid_item, parent, false);

			TextView title = (TextView)convertView.findViewById(R.id.gridItemTitle);
			ImageView image = (ImageView)convertView.findViewById(R.id.gridItemImage);
			// The tile's image has the thumbnail size the controller requests.
			image.getLayoutParams().height = getImageHeight();

			// This constructor also sets the title to its normal colour.
			widget = new GridItemWidget(camera.getId(), title, image, position);
			convertView.setTag(widget);
		}
		else
		{
			widget = (GridItemWidget)convertView.getTag();

			if (widget.getId().equals(camera.getId()))
			{
				itemChanged = false;
			}
			else
			{
				// The recycled tile leaves its old camera: a pending image request for that camera
				// is no longer needed, and its status colour does not apply to the new one.
				int oldPosition = widget.getPosition();
				if (oldPosition < getCount() && getItem(oldPosition).getId().equals(widget.getId()))
				{
					cancelImage(getItem(oldPosition));
				}

				widget.setId(camera.getId());
				widget.normal();
			}

			widget.setPosition(position);
		}

		widget.getName().setText(camera.getName());

		Bitmap cachedImage = fastImageForWidget(camera);
		if (cachedImage != null)
		{
			widget.getImage().setImageBitmap(cachedImage);
		}
		else if (itemChanged)
		{
			widget.getImage().setImageDrawable(null);
		}

		return convertView;
	}
}
