package com.renratia.mobile.symphony.ui.impl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.model.IPTZPreset;

import java.util.List;

/**
 * The list adapter for PTZ presets
 */
public class PTZPresetListAdapter extends ArrayAdapter<IPTZPreset> {

	
	// member variables
	List<IPTZPreset> m_presets = null;



	/**
	 * 
	 * Create a new PTZ Preset adapter for holding presets
	 * 
	 * @param context
	 *          A {@link PTZCameraActivityBase} to work with.
	 * @param presets
	 *          The presets to show.
	 */
	public PTZPresetListAdapter(PTZCameraActivityBase context, List<IPTZPreset> presets) {
		// getView reads m_presets, the same list the ArrayAdapter counts rows from.
		super(context, R.layout.ptz_preset_list_adapter, presets);
		m_presets = presets;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PTZPresetListItemWidget widget;

		// Prepare the inflator
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			// The widget is cached in the tag so that recycled rows skip the findViewById lookup.
			convertView = inflater.inflate(R.layout.ptz_preset_list_adapter, null);
			widget = new PTZPresetListItemWidget((TextView)convertView.findViewById(R.id.title));
			convertView.setTag(widget);
			
		} else {
			widget = (PTZPresetListItemWidget)convertView.getTag();
		}

		// Load the data to the view
		IPTZPreset preset = m_presets.get(position);
		// A null entry leaves a recycled row showing whatever it showed before.
		if (preset != null) {
			
			TextView tv = widget.getTitle();
			if (tv != null) {
				tv.setText(preset.getName());
			}
			
			widget.setPreset(preset);
		}

		return convertView;
	}
}
