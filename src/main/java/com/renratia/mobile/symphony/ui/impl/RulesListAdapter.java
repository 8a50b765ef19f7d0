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
import com.renratia.mobile.symphony.model.IRule;
import com.renratia.mobile.symphony.ui.controllers.impl.RulesController;

import java.util.List;

/**
 * Implementation of a {@link BaseAdapter} used to represent a list of {@link IRule}s.
 */
public class RulesListAdapter extends BaseAdapter implements Filterable {

	/** The list of {@link IRule}s to show. */
	private List<IRule> m_items;

	/** The inflater used to instantiate the list item layout. */
	private LayoutInflater m_inflater;

	/**
	 * The {@link RulesController} that will handle toggle button events on the {@link IRule}s.
	 */
	private RulesController m_controller;

	/**
	 * Create a new rule adapter for holding rules.
	 * 
	 * @throws IllegalArgumentException
	 *             An argument was null.
	 * @param activity
	 *            An {@link Activity} to work with.
	 * @param rules
	 *            The rules to show.
	 * @param controller
	 *            An {@link RulesController} to work with.
	 */
	public RulesListAdapter(Activity activity, List<IRule> rules, RulesController controller) {
		// Check parameters
		if (activity == null) {
			throw new IllegalArgumentException("activity");
		}
		if (rules == null) {
			throw new IllegalArgumentException("items");
		}
		if (controller == null) {
			throw new IllegalArgumentException("controller");
		}

		// Create a LayoutInflator out of the activity passed in
		m_inflater = LayoutInflater.from(activity.getBaseContext());
		m_items = rules;
		m_controller = controller;
	}

	@Override
	public int getCount() {
		// If we have no rules, it means we have just one (Empty) row to show
		if (m_items.size() == 0) {
			// An empty list still shows one placeholder row, so the user sees "No Rules" instead
			// of a blank list.
			return 1;
		} else {
			return m_items.size();
		}
	}

	@Override
	public IRule getItem(int position) {
		// The empty row has no rule behind it
		if (m_items.size() == 0) {
			// The placeholder row has no rule behind it, so callers must handle null.
			return null;
		}

		return m_items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0. Rows are told apart by position only.
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		// The placeholder row and the rule rows have different layouts, so a recycled row is
		// only ever reused for a row of its own kind.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return m_items.size() == 0 ? 1 : 0;
	}

	protected LayoutInflater getInflater() {
		return m_inflater;
	}

	@Override
	synchronized public View getView(int position, View convertView, ViewGroup parent) {
		RulesListItemWidget widget;

		// If we have no rules, then write a "No Rules" into the first element
		if (m_items.size() == 0) {

			// View might be null, if it is, we'll have to make a new one
			if (convertView == null) {
				// The empty layout has no toggle button. The widget gets a null button, and "-" as
				// its id because empty ids are rejected.
				convertView = getInflater().inflate(R.layout.rules_row_adapter_empty, null);

				// Map the handles and collect them into our object
				TextView name = (TextView) convertView.findViewById(R.id.ruleName);
				widget = new RulesListItemWidget("-", name, (ToggleButton) null, position);

				// Add the new object onto the tag
				convertView.setTag(widget);

			} else {
				widget = (RulesListItemWidget) convertView.getTag();
				widget.setId("-");
				widget.setPosition(position);
			}

			// Load the data onto the object
			widget.getName().setText(R.string.noRules);

		} else {
			// Grab a handle to the rule being bound to this row
			IRule rule = this.getItem(position);

			// View might be null, if it is, we'll have to make a new one
			if (convertView == null) {
				convertView = getInflater().inflate(R.layout.rules_row_adapter, null);

				// Map the handles and collect them into our object
				TextView name = (TextView) convertView.findViewById(R.id.ruleName);
				ToggleButton state = (ToggleButton) convertView.findViewById(R.id.ruleState);

				// rule.getId() must be non-empty, or the widget constructor throws.
				widget = new RulesListItemWidget(rule.getId(), name, state, position);

				// Add the new object onto the tag
				convertView.setTag(widget);

			} else {
				widget = (RulesListItemWidget) convertView.getTag();
				widget.setId(rule.getId());
				widget.setPosition(position);
			}

			// Load the data onto the object
			widget.getName().setText(rule.getName());

			// Load the state of the rule into the state button
			widget.getStateButton().setEnabled(rule.canChange());
			// This runs before the new listener is attached and can fire the previous one. That
			// listener ignores it because the button is not pressed.
			widget.getStateButton().setChecked(rule.isEnabled());

			// Add a listener to handle changes to the state button in the view
			widget.getStateButton().setOnCheckedChangeListener(new RuleCheckedChangedListener(position));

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
	private class RuleCheckedChangedListener implements CompoundButton.OnCheckedChangeListener {

		/** Position of the widget being tracked by this listener. */
		private int m_position;

		/** Create a new listener for checked changed actions. */
		public RuleCheckedChangedListener(int position) {
			m_position = position;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			try {
				// Only react to changes made by the user
				if (buttonView.isPressed()) {
					IRule rule = getItem(m_position);
					// If the rule is read-only, setState throws, the controller is not notified,
					// and the error is only logged.
					rule.setState(isChecked);
					m_controller.onClicked(rule);
				}
			} catch (IllegalAccessException e) {
				Log.e("Symphony", "RuleListAdapter::OnCheckChangedListener::onCheckChanged() - Error Tried to change a Rule that was read-only!! --> " + e);
			}
		}
	}
}
