/*
 * Lets the user pick several entries from a definition's list of values through a multi-choice
 * dialog, and reports the picked values. The arguments carry the definition plus an array of
 * initially selected value strings. getValueArgs pairs the inherited values and labels and marks
 * each pair whose value matches one of those strings, ignoring case. The boolean array selected,
 * indexed like valuesAndLabels, is the shared state: the dialog edits a copy of it, OK replaces it
 * and notifies valueChanged, and onSaveInstanceState turns it back into value strings.
 */
package com.fenrovan.spot.fragments.details;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrovan.spot.R;
import com.fenrovan.spot.models.DetailDefinition;
import com.fenrovan.spot.models.DetailDefinitionValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MultiValueListDetailFragment extends DetailFragment {

    /**
     * Value and label pairs built in getValueArgs; their positions are the indexes used by
     * selected.
     */
    List<DetailDefinitionValue> valuesAndLabels;
    TextView valueView;
    /**
     * One flag per entry of valuesAndLabels; it stays null until getValueArgs first runs and sizes
     * it.
     */
    boolean[] selected;

    public String[] getValues() {
        return values;
    }

    public void setValues(String[] values) {
        this.values = values;
    }

    @Override
    public HashMap<String, String> getValue() {
        // Keys are the entry's position as a string, not a running count: with entries 0 and 2
        // picked, the map holds keys "0" and "2".
        HashMap<String, String> ret = new HashMap(valuesAndLabels.size());
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                DetailDefinitionValue valueAndLabel = valuesAndLabels.get(i);
                ret.put(Integer.toString(i), valueAndLabel.getValue());
            }
        }
        return ret;
    }

    public static MultiValueListDetailFragment newInstance(DetailDefinition definition, String[] selectedValues) {
        MultiValueListDetailFragment fragment = new MultiValueListDetailFragment();
        // The definition args are put before getArguments is read, and the selected strings then
        // go into that same bundle under "selectedValues".
        fragment.putDefinitionArgs(definition);
        Bundle args = fragment.getArguments();
        fragment.putSelectedValuesArgs(args, selectedValues);
        return fragment;
    }

    protected void putSelectedValuesArgs(Bundle args, String[] selectedValues) {
        args.putStringArray("selectedValues", selectedValues);
    }

    @Override
    protected void getValueArgs(Bundle args) {
        valuesAndLabels = DetailDefinition.getValuesAndLabels(values, labels);
        // An existing array is kept, so later calls can only add selections, never clear them.
        if (selected == null) {
            selected = new boolean[valuesAndLabels.size()];
            for (int i = 0; i < valuesAndLabels.size(); i++) {
                selected[i] = false;
            }
        }
        String[] selectedValues = args.getStringArray("selectedValues");
        // Matching ignores case, so a stored "YES" selects an entry whose value is "yes"; a string
        // that matches no entry is dropped.
        if (selectedValues != null && selectedValues.length > 0) {
            for (int i = 0; i < valuesAndLabels.size(); i++) {
                DetailDefinitionValue valueAndLabel = valuesAndLabels.get(i);
                for (int j = 0; j < selectedValues.length; j++) {
                    if (selectedValues[j].compareToIgnoreCase(valueAndLabel.getValue())== 0) {
                        selected[i] = true;
                    }
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Two passes: the first counts to size the array exactly, the second copies each selected
        // entry's value in list order.
        int numSelected = 0;
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                numSelected++;
            }
        }
        String[] values = new String[numSelected];
        int pos = 0;
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                values[pos++] = valuesAndLabels.get(i).getValue();
            }
        }
        putSelectedValuesArgs(outState, values);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_detail_spinner, container, false);
        initLabel(view);
        valueView = (TextView) view.findViewById(R.id.value);
        valueView.setText(getSelectedLabel(getSelected()));
        valueView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog edits a clone, so ticks made before Cancel or back are thrown away
                // and only OK applies them.
                final boolean[] checked = getSelected().clone();
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setCancelable(true);
                // The labels must line up by position with checked, because which indexes checked.
                builder.setMultiChoiceItems(labels, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        Log.v("MultiValueListDetailFra", "onMultiChoiceClick");
                        checked[which] = isChecked;
                    }
                });
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.v("MultiValueListDetailFra", "onDialogClick");
                        // The reference is replaced, so the next dialog clones from this array.
                        selected = checked;
                        valueView.setText(getSelectedLabel(selected));
                        updateSelectedValuesFromSelected(selected);
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Log.v("MultiValueListDetailFra", "onDialogCancel");
                    }
                });
                builder.show();
            }
        });
        return view;
    }

    protected boolean[] getSelected() {
        return selected;
    }

    protected String getSelectedLabel(boolean[] selected) {
        List<String> values = getSelectedValues(selected);
        return DetailDefinition.getFormattedValues(values, valuesAndLabels);
    }

    protected List<String> getSelectedValues(boolean[] selected) {
        List<String> values = new ArrayList<>(selected.length);
        for (int i = 0; i < selected.length; i++) {
            // Flags past the end of the values array are skipped rather than read out of range.
            if (selected[i] && i < this.values.length) {
                values.add(this.values[i]);
            }
        }
        return values;
    }

    protected void updateSelectedValuesFromSelected(boolean[] selected) {
        List<String> selectedValues = getSelectedValues(selected);
        // valueChanged receives the list of value strings, not the flags.
        valueChanged(selectedValues);
    }

}
