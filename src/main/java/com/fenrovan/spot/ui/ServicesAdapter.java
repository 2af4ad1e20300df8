/*
 * Array adapter that shows each Service as a single text row with its name. setServices replaces
 * the contents on the UI thread, and getItem reads from the stored list.
 */
package com.fenrovan.spot.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenrovan.spot.models.Service;

import java.util.List;

public class ServicesAdapter extends ArrayAdapter<Service> {

    protected Activity context;
    protected List<Service> services;

    public ServicesAdapter(Activity context) {
        super(context, 0);
        this.context = context;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        TextView textView;
        // The row view is recycled: its TextView is cached in the view's tag so later rows skip
        // findViewById.
        Service service = getItem(position);

        // Inflate with android.R.layout.simple_list_item_1 in order to provide
        // compat to AbsListView.getChoiceMode(), etc...
        if(view == null) {

            // Inflate the view
            view = View.inflate(context, android.R.layout.simple_list_item_1, null);

            // Get the views
            textView = (TextView)view.findViewById(android.R.id.text1);

            // Store the views in the tag
            view.setTag(textView);
        } else {
            textView = (TextView)view.getTag();
        }

        textView.setText(service.getName());

        return view;
    }

    /**
     * The list is stored, the old items are cleared, the new ones are added and the list view is
     * notified, all inside a single UI-thread runnable.
     */
    public void setServices(final List<Service> services) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ServicesAdapter.this.services = services;
                clear();
                for (Service service : ServicesAdapter.this.services) {
                    add(service);
                }
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public Service getItem(int position) {
        return services.get(position);
    }


}
