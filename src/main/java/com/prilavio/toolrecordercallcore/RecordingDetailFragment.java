/*
 * Hosts a list screen inflated from recording_detail. On each start it asks the hosting
 * RecordingDetailsActivity to set up its views before the fragment's own start runs.
 * findViewInLayout looks up ids in the fragment's view, so it works only after onCreateView.
 */
package com.prilavio.toolrecordercallcore;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prilavio.toolrecordercall.R;

public class RecordingDetailFragment extends ListFragment {
    private View rootView;

    public View findViewInLayout(int id) {
        return super.getView().findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.recording_detail, container, false);
        return rootView;
    }

    @Override
    public void onStart() {
        // The cast requires the host to be a RecordingDetailsActivity; a null activity skips
        // setup.
        RecordingDetailsActivity activity = (RecordingDetailsActivity) getActivity();
        if (activity != null) {
            activity.setupViews();
        }
        super.onStart();
    }
}
