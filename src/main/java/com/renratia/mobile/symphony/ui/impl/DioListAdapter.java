package com.renratia.mobile.symphony.ui.impl;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.renratia.mobile.symphony.R;
import com.renratia.mobile.symphony.model.IDIO;
import com.renratia.mobile.symphony.ui.controllers.impl.DioController;

import java.util.List;

/**
 * Implementation of a {@link BaseAdapter} used to represent a list of {@link IDIO}s. Each row shows
 * the name, the direction (input or output) and a toggle button with the state of the point.
 */
public class DioListAdapter extends BaseAdapter implements Filterable {

	/** The list of {@link IDIO}s to show. */
	private List<IDIO> m_items;

	/** The inflater used to instantiate the list item layout. */
	private LayoutInflater m_inflater;

	/**
	 * The {@link DioController} that will handle toggle button events on the {@link IDIO}s.
	 */
	private DioController m_controller;

	/**
	 * Create a new DIO adapter for holding DIOs.
	 * 
	 * @throws IllegalArgumentException
	 *             An argument was null.
	 * @param activity
	 *            An {@link Activity} to work with.
	 * @param dios
	 *            The DIOs to show.
	 * @param controller
	 *            A {@link DioController} to work with.
	 */
	public DioListAdapter(Activity activity, List<IDIO> dios, DioController controller) {
		// Check parameters
		if (activity == null) {
			throw new IllegalArgumentException("activity");
		}
		if (dios == null) {
			throw new IllegalArgumentException("items");
		}
		if (controller == null) {
			throw new IllegalArgumentException("controller");
		}

		// Create a LayoutInflator out of the activity passed in
		m_inflater = LayoutInflater.from(activity.getBaseContext());
		m_items = dios;
		m_controller = controller;
	}

	@Override
	public int getCount() {
		// An empty list still shows one placeholder row with "No DIO".
		if (m_items.size() == 0) {
			return 1;
		} else {
			return m_items.size();
		}
	}

	@Override
	public IDIO getItem(int position) {
		// The placeholder row has no DIO behind it, so callers must handle null.
		if (m_items.size() == 0) {
			return null;
		}

		return m_items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0. Rows are told apart by position only.
		return 0;
	}

	protected LayoutInflater getInflater() {
		return m_inflater;
	}

	@Override
	synchronized public View getView(int position, View convertView, ViewGroup parent) {
		RulesListItemWidget widget;

		// If we have no DIOs, then write a "No DIO" into the first element
		if (m_items.size() == 0) {

			// View might be null, if it is, we'll have to make a new one
			if (convertView == null) {
				// The empty layout has no toggle button. The widget gets a null button, and "-" as
				// its id because empty ids are rejected.
				convertView = getInflater().inflate(R.layout.dio_row_adapter_empty, null);

				TextView name = (TextView) convertView.findViewById(R.id.dioName);
				widget = new RulesListItemWidget("-", name, (ToggleButton) null, position);

				convertView.setTag(widget);

			} else {
				widget = (RulesListItemWidget) convertView.getTag();
				widget.setId("-");
				widget.setPosition(position);
			}

			widget.getName().setText(R.string.noDio);

		} else {
			// Grab a handle to the DIO being bound to this row
			IDIO dio = this.getItem(position);

			// View might be null, if it is, we'll have to make a new one
			if (convertView == null) {
				convertView = getInflater().inflate(R.layout.dio_row_adapter, null);

				// The name and the state button are held by the widget; the direction text is
				// looked up from the row below.
				TextView name = (TextView) convertView.findViewById(R.id.dioName);
				ToggleButton state = (ToggleButton) convertView.findViewById(R.id.dioState);

				// dio.getId() must be non-empty, or the widget constructor throws.
				widget = new RulesListItemWidget(dio.getId(), name, state, position);

				convertView.setTag(widget);

			} else {
				widget = (RulesListItemWidget) convertView.getTag();
				widget.setId(dio.getId());
				widget.setPosition(position);
			}

			widget.getName().setText(dio.getName());

			TextView direction = (TextView) convertView.findViewById(R.id.dioDirection);
			if (dio.isInput()) {
				direction.setText(R.string.dioInput);
			} else if (dio.isOutput()) {
				direction.setText(R.string.dioOutput);
			} else {
				direction.setText("");
			}

			// Only an output the user may change can be toggled; setState refuses the others.
			widget.getStateButton().setEnabled(dio.canChange() && !dio.isInput());
			// This runs before the new listener is attached and can fire the previous one. That
			// listener ignores it because the button is not pressed.
			widget.getStateButton().setChecked(dio.isEnabled());

			// Add a listener to handle changes to the state button in the view
			widget.getStateButton().setOnCheckedChangeListener(new DioCheckedChangedListener(position));
		}
		return convertView;
	}

	@Override
	public Filter getFilter() {
		// Filtering is not supported.
		return null;
	}

	/**
	 * Holds the position captured at bind time. getView attaches a fresh listener on every bind,
	 * so the position matches the row shown.
	 */
	private class DioCheckedChangedListener implements CompoundButton.OnCheckedChangeListener {

		/** Position of the widget being tracked by this listener. */
		private int m_position;

		/** Create a new listener for checked changed actions. */
		public DioCheckedChangedListener(int position) {
			m_position = position;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			try {
				// Only react to changes made by the user
				if (buttonView.isPressed()) {
					IDIO dio = getItem(m_position);
					// For an input or a point that cannot change, setState throws, the controller
					// is not notified, and the error is only logged.
					dio.setState(isChecked);
					m_controller.onClicked(dio);
				}
			} catch (IllegalAccessException e) {
				Log.e("Symphony", "DioListAdapter::DioCheckedChangedListener::onCheckedChanged() - Tried to change a DIO that cannot change: " + e);
			}
		}
	}
}
