package com.renratia.mobile.symphony.ui.impl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.ArrayList;

/**
 * A list preference that allows several of its entries to be selected.
 */
public class ListPreferenceMultiSelect extends ListPreference {

    private boolean[] m_checkedDialogEntryIndices;

    /**
     * Initializes a new instance of the ListPreferenceMultiSelect class from the specified parameters.
     * @param context    The context for the preference.
     * @param attributes The attributes for the preference.
     */
    public ListPreferenceMultiSelect(Context context, AttributeSet attributes) {
        super(context, attributes);

        // The checked array is sized to the entries at construction (none when they are not
        // declared) and must stay as long as the entry values, which every loop here indexes.
        m_checkedDialogEntryIndices = new boolean[getEntries() == null ? 0 : getEntries().length];
    }

    /**
     * Initializes a new instance of the ListPreferenceMultiSelect class from the specified parameters.
     * @param context The context for the preference.
     */
    public ListPreferenceMultiSelect(Context context) {
        this(context, (AttributeSet) null);
    }

    @Override
    public void setEntries(CharSequence[] entries) {
        super.setEntries(entries);
        // Replacing the entries clears all checks.
        m_checkedDialogEntryIndices = new boolean[entries.length];
    }

    /**
     * Updates the state of the preference with the specified list of entries.
     * @param values The entries to reinitialize the state of the preference with.
     */
    public void update(ArrayList<String> values) {
        CharSequence[] entryValues = getEntryValues();

        for (int i = 0; i < entryValues.length; i++) {
            m_checkedDialogEntryIndices[i] = false;
        }

        // Values matching no entry value are ignored; duplicates mark the same index again.
        for (String value : values) {
            for (int i = 0; i < entryValues.length; i++) {
                if (entryValues[i].equals(value)) {
                    m_checkedDialogEntryIndices[i] = true;
                    break;
                }
            }
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // The dialog starts from this array and its listener writes changes back into it.
        builder.setMultiChoiceItems(getEntries(), m_checkedDialogEntryIndices,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        m_checkedDialogEntryIndices[which] = isChecked;
                    }
                });
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        ArrayList<String> values = new ArrayList<String>();
        CharSequence[] entryValues = getEntryValues();

        // On cancel the stored value is unchanged, but boxes toggled in the dialog stay toggled in
        // the array for the next opening.
        if (positiveResult && entryValues != null) {
            int sum = 0;
            for (int i = 0; i < entryValues.length; i++) {
                if (m_checkedDialogEntryIndices[i]) {
                    String entry = (String) entryValues[i];
                    // Every checked entry value must parse as an int or this throws; the stored
                    // value is their sum, e.g. checked "1" and "4" store "5".
                    sum += Integer.parseInt(entry);
                    values.add(entry);
                }
            }

            // The change listener receives the list of selected strings, while the value saved is
            // the summed number as a string.
            if (callChangeListener(values)) {
                setValue(Integer.toString(sum));
            }
        }
    }
}
