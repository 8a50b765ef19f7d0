package com.renratia.mobile.symphony.ui.impl;

import android.widget.TextView;

import com.renratia.mobile.symphony.model.IPTZPreset;

/**
 * Group the title TextView with a preset name.
 */
public class PTZPresetListItemWidget {
	
	
	// used to identify template
	private TextView m_title;
	
	
	// the associated preset	 
	private IPTZPreset m_preset;
	
	
	/**
	 * Create a new preset list item widget.
	 * 
	 * @param title
	 *            The view showing the preset name.
	 */
	public PTZPresetListItemWidget(TextView title) {
		// Rejecting null here means getTitle never returns null.
		if (title == null) {
			throw new IllegalArgumentException("title");
		}

		m_title = title;
		m_preset = null;
	}


	/**
	 * Get the title or text for this preset.
	 * 
	 * @return title or text
	 */
	public TextView getTitle() {
		return m_title;
	}


	/**
	 * Set the preset bound to this widget.
	 * 
	 * @param preset
	 *            The preset to bind
	 */
	public void setPreset(IPTZPreset preset) {
		// Rebound on every getView, so a recycled row reports the preset it currently shows.
		m_preset = preset;
	}


	/**
	 * Get the preset item that is binded to this
	 * 
	 * @return the preset
	 */
	public IPTZPreset getPreset() {
		return m_preset;
	}
}
