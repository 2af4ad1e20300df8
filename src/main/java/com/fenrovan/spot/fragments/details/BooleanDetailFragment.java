/*
 * A checkbox field of the new report form. newInstance writes the definition and the initial value
 * into the arguments. DetailFragment.onCreate then calls getValueArgs with the saved state if
 * there is one, otherwise with the arguments, so a restored state wins over the initial value.
 * Ticking the box updates the field and reports the change through valueChanged.
 */
package com.fenrovan.spot.fragments.details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.fenrovan.spot.R;
import com.fenrovan.spot.models.DetailDefinition;

public class BooleanDetailFragment extends DetailFragment {

    CheckBox valueView;
    Boolean value;

    public static BooleanDetailFragment newInstance(DetailDefinition definition, boolean value) {
        BooleanDetailFragment fragment = new BooleanDetailFragment();
        fragment.putDefinitionArgs(definition);
        fragment.putValueArgs(fragment.getArguments(), value);
        return fragment;
    }

    @Override
    public Boolean getValue() {
        return value;
    }

    protected void putValueArgs(Bundle args, boolean value) {
        args.putBoolean("value", value);
    }

    @Override
    protected void getValueArgs(Bundle args) {
        // getBoolean yields false when the key is missing, so value is never null after onCreate.
        value = args.getBoolean("value");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        putValueArgs(outState, value);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_detail_boolean, container, false);
        initLabel(view);
        valueView = (CheckBox) view.findViewById(R.id.value);
        // The initial state is set before the listener is attached, so restoring it does not
        // report a change.
        valueView.setChecked(value);
        valueView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                value = isChecked;
                valueChanged(value);
            }
        });
        return view;
    }
}
