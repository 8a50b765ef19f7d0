package com.renratia.mobile.symphony.ui.impl;

import android.widget.TextView;
import android.widget.ToggleButton;

/**
 * Group the { name TextView, ID String, ToggleButton } associated with a single
 * rule row, so the rule state can be shown and toggled through the {@link ToggleButton}.
 */
public class RulesListItemWidget {
    // used to identify the rule; indirect link the the domain object
    private String m_id;

    // contains the name of the rule
    private TextView m_name;

    // contains the state of the rule
    private ToggleButton m_stateButton;

    // reference to position in array
    private int m_position = 0;

    /**
     * Create a new rule list item widget.
     * 
     * @param id
     *            The id of the rule.
     * @param name
     *            The view showing the name of the rule.
     * @param ruleState
     *            The button showing the state of the rule.
     */
    public RulesListItemWidget(String id, TextView name, ToggleButton ruleState) {
        // Ids must be non-null and non-empty, which is why the adapter uses "-" for the
        // placeholder row.
        if (id == null || id.length() == 0) {
            throw new IllegalArgumentException("id");
        }

        if (name == null) {
            throw new IllegalArgumentException("name");
        }

        m_id = id;
        m_name = name;
        // ruleState may be null (the empty-row layout), so getStateButton can return null.
        m_stateButton = ruleState;
    }

    /**
     * Create a new rule list item widget.
     * 
     * @param id
     *            The id of the rule.
     * @param name
     *            The view showing the name of the rule.
     * @param ruleState
     *            The button showing the state of the rule.
     * @param position
     *            The position of the rule in the list.
     */
    public RulesListItemWidget(String id, TextView name, ToggleButton ruleState, int position) {
        this(id, name, ruleState);

        // The constructor accepts -1 and above, while setPosition only accepts 0 and above.
        if (position < -1) {
            throw new IllegalArgumentException("position");
        }

        m_position = position;
    }

    /**
     * Get the name for this rule.
     * 
     * @return The name view.
     */
    public TextView getName() {
        return m_name;
    }

    /**
     * Get the state button for this rule.
     * 
     * @return The state button.
     */
    public ToggleButton getStateButton() {
        return m_stateButton;
    }

    /**
     * Get the id for this rule.
     * 
     * @return The id.
     */
    public String getId() {
        return m_id;
    }

    /**
     * Get the position of the parent view for this rule.
     * 
     * @return the position of the rule in the array it lives in
     */
    public int getPosition() {
        return m_position;
    }

    /**
     * Sets the id of the rule for this widget.
     * 
     * @param value
     *            The value to use.
     */
    public void setId(String value) {
        // Same rule as the constructor: non-null and non-empty.
        if (value == null || value.length() == 0) {
            throw new IllegalArgumentException("id");
        }

        m_id = value;
    }

    /**
     * Sets the position
     * 
     * @param value
     *            position to assign
     */
    public void setPosition(int value) {
        // Accepts 0 and above only.
        if (value <= -1) {
            throw new IllegalArgumentException("position");
        }

        m_position = value;
    }

    @Override
    public boolean equals(Object otherObject) {
        if (this == otherObject) {
            return true;
        }

        if (!(otherObject instanceof RulesListItemWidget)) {
            return false;
        }

        // Widgets compare equal by id alone, regardless of their views or position.
        RulesListItemWidget widget = (RulesListItemWidget) otherObject;

        // Test the id of both items
        return getId().equals(widget.getId());
    }
}
