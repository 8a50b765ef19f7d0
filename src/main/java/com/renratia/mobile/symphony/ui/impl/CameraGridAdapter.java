package com.renratia.mobile.symphony.ui.impl;

import android.view.View;
import android.view.ViewGroup;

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
		View tile = getTile(position, convertView, parent, 0);
		((GridItemWidget)tile.getTag()).getName().setText(getItem(position).getName());
		return tile;
	}
}
