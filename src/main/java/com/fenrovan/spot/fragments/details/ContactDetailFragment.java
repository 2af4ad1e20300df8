/*
 * A field holding the reporter's contact, shown as read-only text that opens the contact editor
 * when tapped. The contact travels as four strings in the arguments or saved state. With no
 * contact none of them are written, and getValueArgs then leaves the value null. After editing,
 * the hosting activity calls contactUpdated, which rebuilds the contact, refreshes the text and
 * reports the change.
 */
package com.fenrovan.spot.fragments.details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrovan.spot.R;
import com.fenrovan.spot.models.Contact;
import com.fenrovan.spot.models.DetailDefinition;
import com.fenrovan.spot.ui.Presenter;

public class ContactDetailFragment extends DetailFragment {

    TextView valueView;
    Contact value;

    public static ContactDetailFragment newInstance(DetailDefinition definition, Contact value) {
        ContactDetailFragment fragment = new ContactDetailFragment();
        fragment.putDefinitionArgs(definition);
        // A null contact writes no keys, which getValueArgs reads back as no contact.
        if (value != null) {
            fragment.putValueArgs(fragment.getArguments(), value);
        }
        return fragment;
    }

    @Override
    public Contact getValue() {
        return value;
    }

    protected void putValueArgs(Bundle args, Contact value) {
        args.putString("first_name", value.getFirstName());
        args.putString("last_name", value.getLastName());
        args.putString("email", value.getEmail());
        args.putString("phone", value.getPhone());
    }

    @Override
    protected void getValueArgs(Bundle args) {
        // The first-name key is written whenever putValueArgs ran, even if the name itself is
        // null, so its presence marks a stored contact.
        if (args.containsKey("first_name")) {
            value = Contact.createContact(args.getString("first_name"), args.getString("last_name"),
                    args.getString("email"), args.getString("phone"));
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
        View view = inflater.inflate(R.layout.fragment_detail_spinner, container, false);
        initLabel(view);
        valueView = (TextView) view.findViewById(R.id.value);
        valueView.setHint(R.string.hint_contact);
        updateLabel();
        valueView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the activity receives the result (Presenter.EDIT_CONTACT_INFO) and hands it to contactUpdated
                Presenter.presentEditContactActivity(getActivity(), null, null);
            }
        });
        return view;
    }

    public void contactUpdated(String firstName, String lastName, String email, String phone) {
        value = Contact.createContact(firstName, lastName, email, phone);
        updateLabel();
        valueChanged(value);
    }

    protected void updateLabel() {
        // Joins the full name, e-mail and phone, one per line, skipping null or empty parts. For
        // example, no first name, last name "Lee", an empty e-mail and phone "555" give " Lee",
        // trimmed to "Lee", then the text "Lee\n555". With no contact the text is empty and the
        // hint shows instead.
        StringBuilder text = new StringBuilder();
        if (value != null) {
            String name = String.format("%s %s",
                    value.getFirstName() != null ? value.getFirstName() : "",
                    value.getLastName() != null ? value.getLastName() : "").trim();
            for (String line : new String[]{name, value.getEmail(), value.getPhone()}) {
                if (line != null && line.length() > 0) {
                    if (text.length() > 0) {
                        text.append("\n");
                    }
                    text.append(line);
                }
            }
        }
        valueView.setText(text.toString());
    }
}
