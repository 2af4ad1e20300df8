/*
 * Edits one optional integer for a detail definition in a text field and reports each parsed
 * change through valueChanged. The value arrives from the arguments under "valueObject", is shown
 * in the field when the view is built, and is written back to saved state only when it is not
 * null. The number held when the view is built serves as the fallback when the field is emptied.
 * Text that fails to parse restores the previous value and text.
 */
package com.fenrovan.spot.fragments.details;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrovan.spot.R;
import com.fenrovan.spot.models.DetailDefinition;

public class NumberDetailFragment extends DetailFragment {
    public static final int DEFAULT_NUMBER = 0;
    public static final int DEFAULT_MIN_NUMBER = 0;
    public static final int DEFAULT_MAX_NUMBER = 100;

    TextView valueView;

    TextView labelView;
    /**
     * Null means no number; getValue returns it as is.
     */
    Integer value;
    /**
     * Captured in onCreateView and used when the field is cleared.
     */
    private Integer defaultValue;

    public static NumberDetailFragment newInstance(DetailDefinition definition, Integer value) {
        NumberDetailFragment fragment = new NumberDetailFragment();
        Bundle args = fragment.getArguments();
        fragment.putDefinitionArgs(definition);
        if (value != null) {
            fragment.putValueArgs(args, value);
        }
        return fragment;
    }

    @Override
    public Object getValue() {
        return value;
    }

    protected void putValueArgs(Bundle args, Integer value) {
        args.putSerializable("valueObject", value);
    }

    @Override
    protected void getValueArgs(Bundle args) {
        // An absent key gives null, which keeps a missing value distinct from 0.
        if (args.containsKey("valueObject")) {
            value = (Integer) args.get("valueObject");
        } else {
            value = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (value != null) {
            putValueArgs(outState, value);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_detail_number, container, false);
        labelView = (TextView) view.findViewById(R.id.label);
        Bundle args = getArguments();
        labelView.setText(args.getString("label"));
        labelView.setText(label);
        valueView = (TextView) view.findViewById(R.id.value);
        defaultValue = value;
        if (value != null) {
            valueView.setText(String.format("%d", value));
        }
        // no length given: fall back to a default limit
        if (maxLength == 0) {
            maxLength = 13;
        }
        // Only a positive maxLength installs a LengthFilter, so a negative one leaves the input
        // length unlimited.
        if (maxLength > 0) {
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(maxLength);
            valueView.setFilters(FilterArray);
        }
        valueView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Kept so that a failed parse can roll back.
                Integer originalValue = value;
                try {
                    String str = s.toString();
                    if (str != null && str.length()>0) {
                        // Integer.valueOf throws for text such as "-", "12a" or a number beyond
                        // int range like "3000000000", sending control to the catch.
                        value = Integer.valueOf(s.toString());
                    } else {
                        // An emptied field reverts to the number held when the view was built,
                        // which may be null.
                        value = defaultValue;
                    }
                    valueChanged(value);
                } catch(Exception e) {
                    e.printStackTrace();
                    value = originalValue;
                    if (originalValue == null) {
                        // Setting the text fires this watcher again with the restored text.
                        valueView.setText(null);
                    } else {
                        valueView.setText(String.format("%d", originalValue));
                    }
                }
            }
        });

        return view;
    }

}
