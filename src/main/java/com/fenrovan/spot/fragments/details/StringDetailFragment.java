/*
 * A free-text field backed by an EditText. Besides the definition, newInstance stores the
 * definition's as in the arguments, and that value decides the fallback length limit. The limit is
 * applied as an input filter when the view is built. Every later edit is copied into value and
 * reported through valueChanged.
 */
package com.fenrovan.spot.fragments.details;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.fenrovan.spot.R;
import com.fenrovan.spot.Spot;
import com.fenrovan.spot.models.DetailDefinition;

public class StringDetailFragment extends DetailFragment {

    EditText valueView;
    String value;
    String as;

    public static StringDetailFragment newInstance(DetailDefinition definition, String value) {
        StringDetailFragment fragment = new StringDetailFragment();
        fragment.putDefinitionArgs(definition);
        Bundle args = fragment.getArguments();
        args.putString("as", definition.getAs());
        if (value != null) {
            fragment.putValueArgs(args, value);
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

    /**
     * super.onCreate runs first and has already restored value. The as value is read afterwards
     * and only matters for the length limit in onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        as = getArguments().getString("as");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        putValueArgs(outState, value);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_detail_string, container, false);
        initLabel(view);
        valueView = (EditText) view.findViewById(R.id.value);
        // The text is set before the watcher is attached, so restoring it does not report a
        // change.
        valueView.setText(value);
        // no length given: the limit for strings or texts set by the server
        if (maxLength == 0) {
            if ("text".equalsIgnoreCase(as)) {
                maxLength = Spot.settings.getTextMaxLength();
            } else {
                maxLength = Spot.settings.getStringMaxLength();
            }
        }
        // The fallback overwrites maxLength, so a later onCreateView reuses the limit already
        // found. If maxLength is still 0 or less, no filter is added and the length is not
        // limited.
        if (maxLength > 0) {
            valueView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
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
                // Fires on every edit, including deleting all text, which reports an empty string
                // rather than null.
                value = s.toString();
                valueChanged(value);
            }
        });
        return view;
    }
}
