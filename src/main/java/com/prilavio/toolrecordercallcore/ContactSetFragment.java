/*
 * Shows the contacts of the static contactSource in a grid inside ContactSetPopActivity, with
 * RecordingDetailsController as the adapter. contactSource and mode are static, so callers set
 * them before the fragment is created and every instance shares them. onCreateView builds the
 * adapter with the activity's selection mode, and onActivityCreated, which runs after it, sends
 * the adapter's item count back to the activity.
 */
package com.prilavio.toolrecordercallcore;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prilavio.toolrecordercall.R;

import java.util.List;

public class ContactSetFragment extends Fragment
{
    private RecordingDetailsController adapter;

    /**
     * Static so that it can be set before the fragment exists; a null source gives the adapter a
     * null list.
     */
    public static AutosaveChooser contactSource;

    /**
     * Selection mode handed to ContactSetPopActivity by the callers of ContactLookup.openContactSet.
     */
    public static int mode;

    private ContactFragment.OnContactSelectedListener listener;

    private RecordingsManager dataSource;

    private RecyclerView recyclerView;

    /**
     * Gives every cell a left offset of -30 pixels, shifting it left, and no offset on the other
     * edges.
     */
    class ItemOffsetDecoration extends RecyclerView.ItemDecoration
    {
        public ItemOffsetDecoration()
        {
        }

        @Override
        public void getItemOffsets(Rect rect, View view, RecyclerView parent, RecyclerView.State state)
        {
            rect.left = -30;
        }
    }

    public ContactSetFragment()
    {
    }

    @Override
    public void onActivityCreated(Bundle inState)
    {
        super.onActivityCreated(inState);
        // Skipped when the root view was not a RecyclerView, because no adapter was built then.
        if(adapter != null)
            ((ContactSetPopActivity)getActivity()).setItemCount(adapter.getItemCount());
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        dataSource = new RecordingsManager(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_contact_set, container, false);
        // Landscape gets 7 columns, and any other orientation gets 4.
        int columnCount = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 7 : 4;
        // Only a RecyclerView root is set up; any other inflated layout is returned as it is, with
        // no adapter.
        if(view instanceof RecyclerView)
        {
            Context context = view.getContext();
            recyclerView = (RecyclerView)view;
            recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
            ItemOffsetDecoration offsetDecoration = new ItemOffsetDecoration();
            recyclerView.addItemDecoration(offsetDecoration);
            List list = null;
            if(contactSource != null)
                list = contactSource.getContacts();
            // The cast requires the host to be ContactSetPopActivity; any other host throws
            // ClassCastException here.
            int selectionMode = ((ContactSetPopActivity)getActivity()).getSelectionMode();
            adapter = new RecordingDetailsController(getActivity(), list, listener, selectionMode);
            recyclerView.setAdapter(adapter);
        }
        return view;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }
}
