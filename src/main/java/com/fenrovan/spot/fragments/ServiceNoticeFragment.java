/*
 * Shows a service's notice text on the new report form. newInstance stores the text under the
 * "notice" argument, and onCreateView reads it back into the inflated text view. Because the text
 * lives in the arguments, it comes back with a recreated fragment without any saved-state
 * handling.
 */
package com.fenrovan.spot.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenrovan.spot.R;

/**
 * Shows the notice of the service on the new report form.
 */
public class ServiceNoticeFragment extends Fragment {

    public static ServiceNoticeFragment newInstance(String notice) {
        ServiceNoticeFragment fragment = new ServiceNoticeFragment();
        Bundle args = new Bundle();
        args.putString("notice", notice);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView noticeView = (TextView) inflater.inflate(R.layout.fragment_service_notice, container, false);
        noticeView.setText(getArguments().getString("notice"));
        return noticeView;
    }
}
