/*
 * A single-choice field. The current choice is shown by its label, and a tap opens a dialog
 * listing every label with the current one checked. The values and labels from the definition are
 * used as parallel arrays, so the label at an index names the value at the same index. Picking an
 * item stores that value, refreshes the text, reports the change and closes the dialog.
 */
package com.fenrovan.spot.fragments.details;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrovan.spot.R;
import com.fenrovan.spot.models.DetailDefinition;

public class SingleValueListDetailFragment extends DetailFragment {

    TextView valueView;
    String value;

    public static SingleValueListDetailFragment newInstance(DetailDefinition definition, String value) {
        SingleValueListDetailFragment fragment = new SingleValueListDetailFragment();
        fragment.putDefinitionArgs(definition);
        if (value != null) {
            fragment.putValueArgs(fragment.getArguments(), value);
        }
        return fragment;
    }

    @Override
    public String getValue() {
        return value;
    }

    protected void putValueArgs(Bundle args, String value) {
        args.putString("value", value);
    }

    @Override
    protected void getValueArgs(Bundle args) {
        value = args.getString("value");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        putValueArgs(outState, value);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_detail_spinner, container, false);
        initLabel(view);
        valueView = (TextView) view.findViewById(R.id.value);
        updateLabel();
        valueView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setCancelable(true);
                // getSelectedIndex returns -1 when nothing matches, which leaves no item checked
                // in the dialog.
                builder.setSingleChoiceItems(labels, getSelectedIndex(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        value = values[which];
                        updateLabel();
                        valueChanged(value);
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });
        return view;
    }

    /**
     * Linear search for the stored value among the definition's values, giving -1 if the value is
     * null or not among them. With values {"a","b"} and value "b" the result is 1.
     */
    protected int getSelectedIndex() {
        if (value != null) {
            for (int i = 0; i < values.length; i++) {
                if (value.equals(values[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    protected void updateLabel() {
        int index = getSelectedIndex();
        // With labels {"Apple","Banana"} and index 1 the text reads "Banana"; an unknown or
        // missing value clears the text.
        valueView.setText(index >= 0 ? labels[index] : null);
    }
}
