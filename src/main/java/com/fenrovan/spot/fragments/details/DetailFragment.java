package com.fenrovan.spot.fragments.details;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenrovan.spot.R;
import com.fenrovan.spot.models.DetailDefinition;

/**
 * Base of every field of the new report form. The definition of the field
 * (name, label, max length, values and labels) travels in the arguments;
 * the value is read back from the saved state or the arguments in onCreate.
 */
public abstract class DetailFragment extends Fragment {

    /**
     * Implemented by the activity holding the fields, told of every change of value.
     */
    public interface OnDetailValueChangeListener {
        void onValueChange(String name, Object value);
    }

    protected String name;
    protected String label;
    protected int maxLength;
    protected String[] values;
    protected String[] labels;

    private OnDetailValueChangeListener listener;

    public DetailFragment() {
        setArguments(new Bundle());
    }

    /**
     * @return the current value of the field.
     */
    public abstract Object getValue();

    /**
     * Reads the value of the field from the given saved state or arguments.
     */
    protected abstract void getValueArgs(Bundle args);

    protected void putDefinitionArgs(DetailDefinition definition) {
        Bundle args = getArguments();
        args.putString("name", definition.getName());
        args.putString("label", definition.getLabel());
        args.putInt("max_length", definition.getMaxLength());
        args.putStringArray("values", definition.getValues());
        args.putStringArray("labels", definition.getLabels());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (OnDetailValueChangeListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        name = args.getString("name");
        label = args.getString("label");
        maxLength = args.getInt("max_length");
        values = args.getStringArray("values");
        labels = args.getStringArray("labels");
        getValueArgs(savedInstanceState != null ? savedInstanceState : args);
    }

    protected void initLabel(View view) {
        TextView labelView = (TextView) view.findViewById(R.id.label);
        labelView.setText(label);
    }

    protected void valueChanged(Object value) {
        if (listener != null) {
            listener.onValueChange(name, value);
        }
    }

    protected int getDIPs(int dips) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips,
                getResources().getDisplayMetrics());
    }
}
