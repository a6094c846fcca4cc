/*
 * Shows call recordings in a RecyclerView, lets the user select rows for an action mode and filter
 * them by search text, and fills each row with contact names and photos. On resume or refresh,
 * RecordingsLoadTask fetches recordings and a phone-to-name map from the host source in the
 * background and hands them to the RecordingSelection, which the adapter reads for every row.
 * Contact details are resolved lazily per row by ImageLoadTask and loadContactInfo into a static
 * cache shared by all instances, and changed names are written back through a one-thread executor.
 * Selection changes flow through selection, refreshList or refreshItem and then updateActionMode,
 * which opens, updates or closes the action mode. The arguments bundle built by newInstance must
 * carry the type, and a phone number for type 2, before the fragment attaches.
 */
package com.prilavio.toolrecordercallcore;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilavio.toolrecordercall.R;
import com.prilavio.toolrecordercallcore.cloud.CloudProvider;
import com.prilavio.toolrecordercallcore.messages.BaseMessage;
import com.prilavio.toolrecordercallcore.messages.MessageFactory;
import com.prilavio.toolrecordercallcore.preferences.MainPreferencesActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Fragment that shows recordings in a list.
 */
public class RecordingListFragment extends Fragment implements View.OnClickListener, RefreshableFragment
{
    private boolean isSearching = false;
    /**
     * Set in onAttach for list types 2, 4 and 5; rows whose recording is active then show the
     * small saved icon.
     */
    private boolean showSavedBadge = false;

    /**
     * When true, a row shows its recording's lookup key text in the call-subject view, provided
     * that text is non-empty.
     */
    private boolean showCallSubject = true;
    /**
     * Cleared for the trash type (3). When false, no section separators are built and
     * formatDisplayTime is passed true for every row.
     */
    private boolean showPhoneNumber = true;

    /**
     * Phone number to name map fetched from the host together with the recordings; loadContactInfo
     * consults it before the static cache, and ImageLoadTask falls back to it.
     */
    private Map<String, String> contactNames;
    private ActionMode actionMode;
    private ActionMode.Callback actionModeCallback = new RecordingActionModeCallback(this);
    /**
     * Theme color resource for the background of a selected row; it is 0 if the theme lacks the
     * attribute.
     */
    private int selectAllColorRes;
    /**
     * Row-count threshold used by updateNestedScrolling: 2 in landscape, 5 in portrait, and 2 for
     * any other orientation.
     */
    private int spanCount;
    private String listName;
    int deleteIconRes;
    int shareIconRes;
    int saveIconRes;
    int recordingType;
    int cloudSaveIconRes;
    /**
     * Both are recomputed by computeUploadState just before the action mode is started or
     * invalidated, so they describe the current selection only.
     */
    UploadState uploadState;
    boolean showSyncMessage;
    RecordingAdapter adapter;
    private SectionHelper sectionHelper;
    RecordingListHost listener;
    private RecordingSaver callLogHelper;
    ContactInfoTracker syncHelper;
    /**
     * Holds the loaded recordings, the active search filter and the selected set; adapter row
     * positions (minus any header) index into it.
     */
    RecordingSelection selection = new RecordingSelection();
    private RecyclerView recyclerView;
    RecordingEntry currentRecording;
    /**
     * Set after each mode 0 or 1 load from the activity's shouldHandleAction; when true, the next
     * onCreateOptionsMenu expands the search action view once and resets it.
     */
    private boolean collapseSearchOnResume = false;
    MobileDataWarner settingsHelper;
    TextView selectedCountView;
    TextView searchEdit;
    /**
     * Static, so shared by every instance of the fragment; keyed by phone number. Access is
     * synchronized on the map because ImageLoadTask reads and fills it off the UI thread.
     */
    private static HashMap<String,ContactCacheEntry> contactCache = new HashMap<String,ContactCacheEntry>();
    /**
     * Phone numbers whose name update has already been handed to the executor; an entry blocks any
     * further update for that number until clearCaches runs.
     */
    private static HashMap<String, Object> pendingContactUpdates = new HashMap<String, Object>();
    // Recording last opened from the list.
    private static RecordingEntry selectedRecording;
    /**
     * Static flag read in onResume; when set, the details dialog for the last opened recording is
     * shown again and the flag is cleared.
     */
    private static boolean refreshPending;

    /**
     * Refreshes contact names for the selected recordings in the background, then repaints the
     * list on the UI thread if the tracker reports it is enabled.
     */
    private class ContactSyncTask extends AsyncTask<Void,Void,Void>
    {
        @Override
        protected Void doInBackground(Void ... args)
        {
            // The fragment may have detached by the time this runs, so both a live activity and
            // contacts permission are required before touching the tracker.
            final FragmentActivity activity = getActivity();

            if ( activity != null && PermissionUtils.hasContactsPermission( activity ) )
            {
                syncHelper.updateContactNames( activity, listener, selection.getSelectedRecordings(), contactNames );
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            // release runs first; refreshList(true, true) then notifies the adapter and
            // re-evaluates the action mode, and markUpdated comes last, after any refresh.
            syncHelper.release();

            if ( syncHelper.isEnabled() )
                refreshList( true, true );

            syncHelper.markUpdated();
        }
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult(requestCode, resultCode, data);

        final FragmentActivity activity = getActivity();
        // The recording passed is the static one last opened from the list, not necessarily one
        // that is still selected here.
        ContactLookup.handleActivityResult(activity, requestCode, resultCode, data, getSelectedRecording(), callLogHelper);
    }

    @Override
    public void onAttach( Context activity )
    {
        // onAttach runs before onCreate, which also handles the trash type and sets recordingType
        // from the arguments.
        super.onAttach(activity);

        // Trash list
        if ( recordingType == 3 )
            showPhoneNumber = false;

        if ( showPhoneNumber )
            sectionHelper = new SectionHelper(activity);
        else
            sectionHelper = null;

        // The type argument chooses the data source: type 2 builds a source for one phone number
        // from the "phone-number" argument, every other type gets a source by type.
        Bundle bundle = getArguments();
        int type = bundle.getInt("type");

        if (type == 2)
        {
            showSavedBadge = true;
            String phone = bundle.getString("phone-number");
            // The host context must be an AbstractRecordingActivity; any other host fails here
            // with a ClassCastException.
            listener = ((AbstractRecordingActivity)activity).createRecordingsSource(phone);
        }
        else
        {
            if (type == 4 || type == 5)
                showSavedBadge = true;
            listener = ((AbstractRecordingActivity)activity).createSource(type);
        }

        // The five attributes are read back by index in array order, so the order of this list and
        // the getResourceId indexes below must stay in step; a missing attribute yields 0.
        TypedArray resArray = getActivity().getTheme().obtainStyledAttributes(new int[] {
                R.attr.actionDeleteIcon,
                R.attr.actionShareIcon,
                R.attr.actionSaveIcon,
                R.attr.actionCloudSaveIcon,
                R.attr.searchSelectAllColor
        });

        deleteIconRes = resArray.getResourceId(0, 0);
        shareIconRes = resArray.getResourceId(1, 0);
        saveIconRes = resArray.getResourceId(2, 0);
        cloudSaveIconRes = resArray.getResourceId(3, 0);
        selectAllColorRes = resArray.getResourceId(4, 0);
        resArray.recycle();
        settingsHelper = new MobileDataWarner(activity);
    }

    /**
     * Toggles the selection of a recording when its icon is clicked.
     *
     * @param view  View that was clicked.
     */
    @Override
    public void onClick( View view )
    {
        // The clicked icon sits four levels below the row's root view; the row root is needed to
        // recolor the background and find both icons.
        View parentView = (View)view.getParent().getParent().getParent().getParent();
        ImageView infoIcon = (ImageView)parentView.findViewById(android.support.v7.viewpager.R.id.icon);
        ImageView selectedIcon = (ImageView)parentView.findViewById(R.id.selectedIcon);
        ImageView imageView = (ImageView)view;
        // The tag is the RecordingEntry set on both icons in onBindViewHolder.
        RecordingEntry recording = (RecordingEntry)imageView.getTag();
        boolean isSelected = selection.toggleSelection(recording);
        imageView.setSelected( isSelected );

        // On selection the info icon is made visible and flipped out while the selected icon waits
        // hidden; deselection runs the same flip the other way, and the background is reset to
        // color 0.
        if ( isSelected  )
        {
            hideMultiselectMessage();
            infoIcon.setVisibility( View.VISIBLE );
            selectedIcon.setVisibility( View.INVISIBLE );
            parentView.setBackgroundColor( ContextCompat.getColor(getActivity(), selectAllColorRes) );
            infoIcon.startAnimation(createSelectionAnimation(infoIcon, selectedIcon));
        }
        else
        {
            parentView.setBackgroundColor(0);
            selectedIcon.setVisibility( View.VISIBLE );
            infoIcon.setVisibility( View.INVISIBLE );
            selectedIcon.startAnimation(createSelectionAnimation(selectedIcon, infoIcon));
        }
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig )
    {
        super.onConfigurationChanged(newConfig);
        // Updates spanCount for the new orientation before re-checking nested scrolling, since the
        // check compares item count with spanCount.
        applyOrientation( newConfig.orientation );
        updateNestedScrolling();
    }

    @Override
    public void onCreate( final Bundle bundle )
    {
        super.onCreate(bundle);

        recordingType = getArguments().getInt("type");
        listName = getArguments().getString("name");
        syncHelper = new ContactInfoTracker( listName );
        // Default kept when the orientation is neither landscape nor portrait; applyOrientation
        // overwrites it otherwise.
        spanCount = 2;

        applyOrientation( getResources().getConfiguration().orientation );
        setHasOptionsMenu( true );

        // Types 3, 4 and 5 set their own activity title; other types leave the title unchanged.
        // The trash type also drops phone numbers and section separators.
        switch ( recordingType )
        {
            case 3:
                showPhoneNumber = false;
                sectionHelper = null;
                getActivity().setTitle( R.string.trash );
                break;
            case 4:
                getActivity().setTitle( R.string.spam );
                break;
            case 5:
                getActivity().setTitle( R.string.reminder );
                break;
        }

        callLogHelper = new RecordingSaver(getActivity());
    }

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater )
    {
        inflater.inflate(R.menu.recording_list_menu, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        View searchView = MenuItemCompat.getActionView(searchMenuItem);

        // The search item may have no action view; then searchEdit stays null and hideKeyboard and
        // onPageHidden skip their search handling.
        if ( searchView != null )
        {
            searchEdit = (EditText)searchView.findViewById(R.id.searchEdit);
            searchEdit.addTextChangedListener(new SearchTextWatcher(this));
            MenuItemCompat.setOnActionExpandListener( searchMenuItem, new SearchMenuListener(this) );
        }

        // Consumes the flag set by the last load so the search view is expanded only once per
        // load.
        if ( collapseSearchOnResume )
        {
            collapseSearchOnResume = false;
            MenuItemCompat.expandActionView( searchMenuItem );
        }

        super.onCreateOptionsMenu( menu, inflater );
    }

    @Override
    public View onCreateView( final LayoutInflater inflater, ViewGroup container, final Bundle bundle )
    {
        View view = inflater.inflate(R.layout.fragment_rec_list, container, false);

        recyclerView = (RecyclerView)view.findViewById(R.id.rec_list);

        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager( manager );
        // ScrollStateListener receives the fragment so scroll events can reach it; the adapter is
        // created after the layout manager because its constructor reads theme attributes from the
        // activity.
        recyclerView.addOnScrollListener(new ScrollStateListener(this));

        adapter = new RecordingAdapter();
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onDestroy()
    {
        // The count view belongs to the action mode, so it is dropped before finishing any open
        // mode.
        selectedCountView = null;

        if ( actionMode != null )
        {
            actionMode.finish();
            actionMode = null;
            searchEdit = null;
        }

        super.onDestroy();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // RecordingsLoadTask copies this field into a local before use, so a load that finishes
        // after detach sees null and fetches nothing.
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        switch ( item.getItemId() )
        {
            // refreshList(true, true) forces an adapter notify and then opens or updates the
            // action mode for the new selection.
            case R.id.action_select_all:
                selection.selectAll();
                refreshList(true, true);
                break;
            case R.id.action_settings:
                Intent settingsIntent = new Intent(getActivity(), MainPreferencesActivity.class);
                SettingsUtil.startActivityOrLog(getActivity(), settingsIntent, "RecListFragment");
                break;
            // Up navigation acts as back; without an activity the event falls through to the
            // superclass.
            case android.R.id.home:
                FragmentActivity activity = getActivity();
                if (activity != null)
                {
                    activity.onBackPressed();
                    return true;
                }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        // doInBackground ignores the passed integers; the no-argument constructor makes this a
        // mode 0 load.
        Integer[] actions = { 1 };
        new RecordingsLoadTask().execute(actions);
        super.onResume();

        // The pending flag is static, so a refresh requested by any instance is served by
        // whichever instance resumes first.
        if (isRefreshPending())
        {
            refreshDetails();
            setRefreshPending(false);
        }
    }

    /**
     * Loads recordings and the contact name map from the host off the UI thread. Mode 0 and 1
     * resolve the first names synchronously and start contact syncing; mode 1 also clears the
     * selection when the activity asks for it; mode 2 forces a repaint and always clears the
     * selection.
     */
    class RecordingsLoadTask extends AsyncTask<Integer, Void, Void>
    {
        private ArrayList<RecordingEntry> recordings;
        private int loadMode = 0;

        public RecordingsLoadTask( int mode )
        {
            this.loadMode = mode;
        }

        public RecordingsLoadTask()
        {
            this.loadMode = 0;
        }

        @Override
        protected void onPostExecute(Void value)
        {
            // For modes other than 2, refreshList(false, false) repaints only when contacts can't
            // be read; with permission the later ContactSyncTask triggers the repaint.
            if ( loadMode != 2 )
            {
                selection.setRecordings( recordings );
                applyContactInfo();
                refreshList( false, false );
            }
            else
            {
                selection.setRecordings( recordings );
                refreshList( true, false );
            }

            // Modes 0 and 1 ask the activity whether to handle this list type; the answer both
            // drives search expansion and, in mode 1, resets the selection and rebuilds the menu.
            if ( getActivity() != null && (loadMode == 1 || loadMode == 0) )
            {
                collapseSearchOnResume = getListener().shouldHandleAction(recordingType);

                if ( collapseSearchOnResume && loadMode == 1 )
                {
                    selection.clear();

                    if ( hasOptionsMenu() )
                        getActivity().supportInvalidateOptionsMenu();
                }

                if ( PermissionUtils.hasContactsPermission( getActivity() ) )
                {
                    new ContactSyncTask().execute();
                    new ContactSetLoadTask(getActivity()).execute();
                }
            }

            // Mode 2 always drops the selection after its forced repaint and rebuilds the options
            // menu.
            if ( getActivity() != null && loadMode == 2 )
            {
                selection.clear();

                if ( hasOptionsMenu() )
                    getActivity().supportInvalidateOptionsMenu();
            }
        }

        @Override
        protected Void doInBackground( Integer ... args )
        {
            // Read once into a local so onDetach nulling the field can't break the check-then-use
            // below; if it is null, recordings and contactNames keep their old values.
            RecordingListHost host = listener;

            if (host != null)
            {
                recordings = host.getRecordings();
                contactNames = host.getContactNames();
            }

            return null;
        }
    }

    @Override
    public void refresh()
    {
        // Runs a mode 0 load only while attached; the empty argument array is not used.
        if ( getActivity() != null )
        {
            Integer[] actions = { };
            new RecordingsLoadTask().execute(actions);
        }
    }

    @Override
    public void onPageHidden()
    {
        // The keyboard is hidden first, while searchEdit still provides a window token, and the
        // search text is cleared and the filter reapplied before the reference is dropped.
        hideKeyboard();

        if ( searchEdit != null )
        {
            searchEdit.setText("");
            applySearchFilter();
            searchEdit = null;
        }

        if ( actionMode != null )
        {
            actionMode.finish();
            actionMode = null;
        }
    }

    @Override
    public void pause()
    {
        // Replaces the tracker with a fresh one for this list and resets its check time, then
        // empties the static caches shared by every instance and the photo cache.
        ContactInfoTracker syncHelper = new ContactInfoTracker( listName );
        this.syncHelper = syncHelper;
        syncHelper.resetLastCheckTime(getActivity());
        clearCaches();
        RecordingEntry.clearPhotoCache();
    }

    @Override
    public void onScrolled()
    {
    }

    @Override
    public void onDragStarted()
    {
        hideKeyboard();
    }

    @Override
    public void onPageShown( Bundle bundle )
    {
        updateNestedScrolling();
    }

    public RecordingListFragment()
    {
    }

    /**
     * Landscape gives 2 and portrait gives 5; any other value leaves spanCount unchanged.
     */
    private void applyOrientation(int orientation)
    {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            spanCount = 2;
        else if (orientation == Configuration.ORIENTATION_PORTRAIT)
            spanCount = 5;
    }

    /**
     * Each map is cleared under its own lock, matching how the adapter guards it; clearing
     * pendingContactUpdates lets the same number be queued again.
     */
    public static void clearCaches()
    {
        synchronized ( contactCache )
        {
            contactCache.clear();
        }

        synchronized ( pendingContactUpdates )
        {
            pendingContactUpdates.clear();
        }
    }

    public void hideKeyboard()
    {
        if ( searchEdit != null )
        {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        }
    }

    /**
     * Gets the recording last opened from the list.
     *
     * @return  The recording, or null if none.
     */
    public static RecordingEntry getSelectedRecording()
    {
        return selectedRecording;
    }

    /**
     * Returns whether a refresh of the opened recording is pending.
     *
     * @return  True if a refresh is pending, false otherwise.
     */
    public static boolean isRefreshPending()
    {
        return refreshPending;
    }

    /**
     * Creates a new recording list fragment with the specified type and name.
     *
     * @param type  Type of fragment to create.
     * @param name  Name of the fragment to display.
     * @return  New instance of the fragment.
     */
    public static RecordingListFragment newInstance( int type, String name, Bundle bundle )
    {
        RecordingListFragment fragment = new RecordingListFragment();
        bundle.putInt("type", type);
        bundle.putString("name", name);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Resolves names for at most the first 8 recordings on the UI thread so the first rows show
     * names at once; with 3 recordings only 3 are resolved. The rest are filled per row by
     * ImageLoadTask.
     */
    private void applyContactInfo()
    {
        final FragmentActivity activity = getActivity();

        if ( activity != null && PermissionUtils.hasContactsPermission( activity ) )
        {
            // Initial contacts load first 8 synchronously..
            for ( int i = 0; i < 8 && i < selection.size(); i++ )
            {
                RecordingEntry entry = selection.getRecording(i);
                entry.resolveName( activity, contactNames );
            }
        }
    }

    /**
     * Delegates to SettingsUtil with the current activity and root view.
     */
    final void refreshLayout()
    {
        FragmentActivity activity = getActivity();
        View contentView = getView();
        SettingsUtil.showTrashMessage(activity, contentView);
    }

    private void hideMultiselectMessage()
    {
        // Writes the preference only when it still reads true, so the multiselect hint is turned
        // off on the first selection and later selections do no write.
        final FragmentActivity activity = getActivity();

        // Turn the multiselect message off once it has been shown
        if ( activity != null && SettingsUtil.readBooleanPref( activity, "multiselect-message-show", true ) )
            SettingsUtil.writeBooleanPref( getActivity(), "multiselect-message-show", false );
    }

    /**
     * Refreshes the details shown.
     */
    final void refreshDetails()
    {
        // Marks the last opened recording with status 1 before showing its dialog; with no such
        // recording nothing happens.
        RecordingEntry recording = getSelectedRecording();

        if ( recording != null )
        {
            recording.setStatus(1);
            SettingsUtil.showRecordingDialog(getActivity(), this, getView(), recording);
        }
    }

    private void refreshListSilently()
    {
        refreshList(true, false);
    }

    /**
     * In MainActivity only, nested scrolling is turned off when the list has fewer rows than
     * spanCount; in portrait (5) a list of 3 items does not scroll nested, while 5 or more does.
     */
    private void updateNestedScrolling()
    {
        final FragmentActivity activity = getActivity();

        if ( activity == null )
            return;
        else if ( activity instanceof MainActivity )
        {
            if ( adapter.getItemCount() < spanCount )
                recyclerView.setNestedScrollingEnabled( false );
            else
                recyclerView.setNestedScrollingEnabled( true );
        }
    }

    /**
     * A non-empty selection starts the action mode if needed, otherwise invalidates it, after
     * computing upload state so the callback sees fresh values; an empty selection finishes it.
     * startSupportActionMode needs an AppCompatActivity host.
     */
    final void updateActionMode()
    {
        if ( selection != null && selection.selectedCount() > 0 )
        {
            computeUploadState();
            ActionMode actionMode = this.actionMode;

            if ( actionMode == null )
            {
                this.actionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(actionModeCallback);
                hideKeyboard();
            }
            else
                actionMode.invalidate();

            if ( selectedCountView != null )
                selectedCountView.setText(String.valueOf( selection.selectedCount() ));
        }
        else
        {
            if ( actionMode != null )
            {
                actionMode.finish();
                actionMode = null;
            }
        }
    }

    /**
     * Walks the selection until both answers are known. While the state is NONE, an active,
     * non-playable, non-trash item with sync on gives CLOUD, and an inactive item gives SAVE; the
     * first match wins. Example with sync on: [inactive, active playable unshareable] sets SAVE
     * from the first item, then showSyncMessage from the second, and stops.
     */
    private void computeUploadState()
    {
        uploadState = UploadState.NONE;
        showSyncMessage = false;

        for (RecordingEntry rec : selection.getItems())
        {
            if (uploadState == UploadState.NONE )
            {
                if ( listener.isSyncEnabled() && rec.isActive() && !rec.isPlayable() && !rec.isTrash() )
                {
                    if ( uploadState != UploadState.SAVE )
                        uploadState = UploadState.CLOUD;
                }
                else if ( !rec.isActive() )
                    uploadState = UploadState.SAVE;
            }

            if ( !showSyncMessage && listener.isSyncEnabled() && rec.isActive() && rec.isPlayable() && !rec.isShareable() )
                showSyncMessage = true;

            if ( uploadState != UploadState.NONE && showSyncMessage )
                break;
        }
    }

    /**
     * Needs a non-null searchEdit; the list repaints only when applyFilter reports that the
     * visible set changed.
     */
    final void applySearchFilter()
    {
        if ( selection.applyFilter( searchEdit.getText() ) )
            refreshListSilently();
    }

    /**
     * Same object as the activity, cast to the type that answers shouldHandleAction.
     */
    private AbstractRecordingActivity getListener()
    {
        return (AbstractRecordingActivity)getActivity();
    }

    /**
     * Refreshes the list when forced to or when contacts can't be read.
     */
    final void refreshList( boolean notify, boolean deselect )
    {
        // Section titles are rebuilt on every call, even when no repaint follows.
        if ( sectionHelper != null )
            sectionHelper.refresh(selection.getSelectedRecordings());

        FragmentActivity activity = getActivity();

        // Repaints when forced or when the activity lacks contacts permission, since no contact
        // sync will arrive to repaint later; deselect also re-evaluates the action mode.
        if ( notify || activity != null && !PermissionUtils.hasContactsPermission( getActivity() ) )
        {
            adapter.notifyDataSetChanged();
            updateNestedScrolling();

            if ( deselect )
                updateActionMode();
        }
    }

    /**
     * Refreshes a single row of the list.
     */
    final void refreshItem( int position )
    {
        // Rebuilds sections, repaints one row by adapter position, then re-checks scrolling and
        // the action mode.
        if ( sectionHelper != null )
            sectionHelper.refresh(selection.getSelectedRecordings());

        adapter.notifyItemChanged(position);
        updateNestedScrolling();
        updateActionMode();
    }

    /**
     * Returns the flip_to_edge animation; its listener receives both icons and the flip_from_edge
     * animation, whose own listener is an AnimationEndListener on this fragment.
     */
    private Animation createSelectionAnimation(ImageView showView, ImageView hideView)
    {
        Animation outAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.flip_from_edge);

        outAnim.setAnimationListener(new AnimationEndListener(this));

        Animation inAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.flip_to_edge);

        inAnim.setAnimationListener(new FlipAnimationListener(this, showView, hideView, outAnim));
        return inAnim;
    }

    /**
     * Updates the selection state and the look of a list row.
     * @param view      View being changed.
     * @param selected  True if selected, false otherwise.
     */
    public void setItemSelected(View view, boolean selected)
    {
        // The position tag is the recording index set in onBindViewHolder (header excluded), so
        // the view must have been bound before this is called.
        int position = (Integer)view.getTag(R.id.rec_position);
        selection.setSelected(position, selected);
        ImageView infoIcon = (ImageView)view.findViewById(android.support.v7.viewpager.R.id.icon);
        ImageView selectedIcon = (ImageView)view.findViewById(R.id.selectedIcon);
        infoIcon.setVisibility( selected ? View.INVISIBLE : View.VISIBLE );
        selectedIcon.setVisibility( selected ? View.VISIBLE : View.INVISIBLE );

        if ( selected )
            view.setBackgroundColor( ContextCompat.getColor(getActivity(), selectAllColorRes) );
        else
            view.setBackgroundColor(0);
    }

    /**
     * Clears the selection and closes the action mode. May be called off the main thread.
     */
    final void exitSelectionMode()
    {
        // The selection is cleared on the calling thread; the view work is posted to the UI thread
        // and skipped when the fragment has no activity.
        selection.clear();
        FragmentActivity activity = getActivity();

        if ( activity != null )
            activity.runOnUiThread(new SelectionExitRunnable(this));
    }

    public static void setRefreshPending( boolean val )
    {
        refreshPending = val;
    }

    /**
     * Stores the recording last opened from the list.
     */
    public static void setSelectedRecording( RecordingEntry recording )
    {
        selectedRecording = recording;
    }

    /**
     * Runs the cancel work on a new thread, not the UI thread; CancelDismissTask gets this
     * listener, and through it the fragment and the cancelOnDismiss flag, plus the dialog.
     */
    class CancelDialogListener implements DialogInterface.OnClickListener
    {
        final RecordingListFragment fragment = RecordingListFragment.this;
        boolean cancelOnDismiss;

        public CancelDialogListener( boolean cancelOnDismiss )
        {
            this.cancelOnDismiss = cancelOnDismiss;
        }

        @Override
        public void onClick( DialogInterface dialog, int which )
        {
            runCancelInBackground( dialog );
        }

        private void runCancelInBackground( DialogInterface dialog )
        {
            new Thread( new CancelDismissTask(this, dialog) ).start();
        }
    }

    /**
     * Same pattern as CancelDialogListener: DialogDismissTask runs on a new thread with this
     * listener, carrying the deleteFiles flag, and the dialog.
     */
    class DeleteConfirmListener implements DialogInterface.OnClickListener
    {
        final RecordingListFragment fragment = RecordingListFragment.this;
        boolean deleteFiles;

        public DeleteConfirmListener( boolean deleteFiles )
        {
            this.deleteFiles = deleteFiles;
        }

        @Override
        public void onClick( DialogInterface dialog, int which )
        {
            runConfirmInBackground( dialog );
        }

        private void runConfirmInBackground( DialogInterface dialog )
        {
            new Thread( new DialogDismissTask(this, dialog) ).start();
        }
    }

    /**
     * One resolved contact per phone number. lookupKey and callDuration come from ContactLookup;
     * when no contact name is found they are "" and -1, and callDuration is later passed to
     * setLookupId.
     */
    public class ContactCacheEntry
    {
        public String displayName;
        public String lookupKey;
        public long callDuration;
    }

    /**
     * Row adapter over selection, with an optional header message at position 0; icon resources
     * come from the theme, and contact name writes go through a private executor.
     */
    public class RecordingAdapter extends RecyclerView.Adapter
    {
        final RecordingListFragment fragment = RecordingListFragment.this;
        protected int contactActionIconRes;
        protected int saveSmallIconRes;
        protected int cloudIconRes;
        protected int cloudPinnedIconRes;
        protected int cloudSyncingIconRes;
        private ThreadPoolExecutor executor;

        public RecordingAdapter()
        {
            TypedArray resArray = getActivity().getTheme().obtainStyledAttributes(new int[]{
                    R.attr.contactActionIcon,
                    R.attr.saveSmallIcon,
                    R.attr.cloudIcon,
                    R.attr.cloudPinnedIcon,
                    R.attr.cloudSyncingIcon
            });
            contactActionIconRes = resArray.getResourceId(0, 0);
            saveSmallIconRes = resArray.getResourceId(1, 0);
            cloudIconRes = resArray.getResourceId(2, 0);
            cloudPinnedIconRes = resArray.getResourceId(3, 0);
            cloudSyncingIconRes = resArray.getResourceId(4, 0);
            resArray.recycle();
            // Core size 0, max 1 and an unbounded queue: tasks run one at a time on a single
            // worker thread, which exits after 60 idle seconds and is recreated on the next task.
            executor = new ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue());
        }

        @Override
        public int getItemCount()
        {
            // One extra row for a header message when getHeaderItem returns one; 5 recordings with
            // a header give 6.
            if ( selection == null )
                return getHeaderItem() == null ? 0 : 1;

            return selection.size() + ( getHeaderItem() == null ? 0 : 1 );
        }

        @Override
        public int getItemViewType(int position)
        {
            BaseMessage msg = getHeaderItem();

            // Only position 0 can be a header, and its view type is the message priority;
            // onCreateViewHolder treats every non-zero type as a header, so a header priority of 0
            // would be inflated as a recording row.
            if (msg != null && position == 0)
                return msg.getPriority();

            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
        {
            LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Non-zero view types are header messages.
            if ( viewType != 0 )
            {
                // The header view is built by the message itself with no parent; getHeaderItem is
                // called again here, so it must return the same message as during getItemViewType.
                ViewGroup messageView = (ViewGroup)getHeaderItem().createView((ViewGroup)null);
                return new EmptyViewHolder(messageView);
            }

            ViewGroup itemView = (ViewGroup)inflater.inflate(R.layout.adapter_select_checkbox, null);
            return new RecordingViewHolder(itemView);
        }

        private class EmptyViewHolder extends RecyclerView.ViewHolder
        {
            public EmptyViewHolder( ViewGroup container )
            {
                super( container );
            }
        }

        /**
         * Holds the bound recording and adapter position for one row; ImageLoadTask compares that
         * position to spot a row that has been rebound.
         */
        class RecordingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
        {
            final RecordingAdapter adapter = RecordingAdapter.this;
            public ViewGroup container;
            public RecordingEntry recording;
            public int position;

            public RecordingViewHolder( ViewGroup container )
            {
                super( container );
                this.container = container;
                container.setOnClickListener(this);
                container.setOnLongClickListener(this);
            }

            public void bindRecording( RecordingEntry recording )
            {
                this.recording = recording;
            }

            @Override
            public void onClick( View view )
            {
                // With any selection active, a tap toggles this row; otherwise trash rows play
                // directly and other types open the details screen.
                if ( recording != null )
                {
                    if ( selection.selectedCount() > 0 )
                    {
                        boolean selected = selection.toggleSelection(recording);
                        setItemSelected(view, selected);
                        updateActionMode();
                    }
                    else if ( recordingType == 3 )
                        SettingsUtil.playRecording( getContext(), recording );
                    else
                    {
                        Intent recordingDetailsIntent = RecordingDetailsActivity.buildLaunchIntent(getActivity(), recording);

                        if ( recordingDetailsIntent != null )
                        {
                            setSelectedRecording( recording );

                            // Type 2 lists tag the details launch so the screen knows where it was
                            // opened from; the recording is stored statically only when an intent
                            // was built.
                            if ( recordingType == 2 )
                                recordingDetailsIntent.putExtra( "called_from", "history_from_edit" );

                            SettingsUtil.startActivityOrLog( getActivity(), recordingDetailsIntent, "RecListFragment" );
                        }
                    }
                }
            }

            @Override
            public boolean onLongClick( View view )
            {
                // The long-press action runs 400 ms later through LongClickTask; returning true
                // consumes the event so no click fires.
                view.postDelayed(new LongClickTask(this, view), 400);
                return true;
            }

            public void setPosition( int position )
            {
                this.position = position;
            }
        }

        protected void applyItemSelection( View view, int position )
        {
            // Reapplies selection state from selection on every bind so recycled views don't keep
            // another row's look.
            setItemSelected(view, selection.isSelectedAt(position));
        }

        /**
         * Shows a section header above a row only when the helper has a title for that recording
         * id; with no helper (trash) separators are always hidden.
         */
        public void bindSeparator( TextView separator, RecordingEntry recording )
        {
            if ( sectionHelper == null )
            {
                separator.setVisibility( View.GONE );
                return;
            }

            String sectionTitle = sectionHelper.getSectionTitle( recording.getRecordingId() );

            if ( sectionTitle != null )
            {
                separator.setVisibility( View.VISIBLE );
                separator.setText( sectionTitle );
            }
            else
                separator.setVisibility( View.GONE );
        }

        @Override
        public void onBindViewHolder( final RecyclerView.ViewHolder outerHolder, final int position )
        {
            if ( outerHolder instanceof EmptyViewHolder )
                return;

            final RecordingViewHolder recordingHolder = (RecordingViewHolder)outerHolder;
            ViewGroup view = recordingHolder.container;
            // Adapter positions count the header; with a header, position 3 maps to recording
            // index 2.
            final int recPosition = getHeaderItem() != null ? position - 1 : position;

            view.setTag(R.id.rec_position, recPosition);
            final TextView separator = (TextView)view.findViewById(R.id.separator);

            // A position past the loaded recordings leaves the row as it was, including the
            // selected-icon wiring at the end.
            if ( selection.size() <= recPosition )
                return;

            final RecordingEntry recording = selection.getRecording(recPosition);

            recordingHolder.bindRecording( recording );
            recordingHolder.setPosition( position );

            if (recording != null)
            {
                if ( separator != null )
                    bindSeparator(separator, recording);

                // Get UI elements.
                Button contactButton = (Button)view.findViewById(R.id.contactbtn);
                TextView contactText = (TextView)view.findViewById(R.id.contacttxt);
                TextView bottomtext = (TextView)view.findViewById(R.id.bottomtext);
                TextView durationtext = (TextView)view.findViewById(R.id.durationtext);
                TextView callSubject = (TextView)view.findViewById(R.id.callSubjectProVersion);
                ImageView infoIcon = (ImageView)view.findViewById(android.support.v7.viewpager.R.id.icon);
                infoIcon.setTag(recording);
                infoIcon.setOnClickListener(RecordingListFragment.this);

                final ImageView callDirectionImage = (ImageView)view.findViewById(R.id.call_direction);
                final ImageView savedImage = (ImageView)view.findViewById(R.id.call_saved);

                // The saved badge needs both an active recording and a list type that enabled
                // showSavedBadge.
                if (recording.isActive() && showSavedBadge)
                {
                    savedImage.setImageResource(saveSmallIconRes);
                    savedImage.setVisibility(View.VISIBLE);
                }
                else
                    savedImage.setVisibility(View.GONE);

                // A synced recording with an empty phone number gets a contact button listener;
                // the same condition later decides whether the button is shown.
                if (recording.isSynced() && recording.getPhoneNumber().isEmpty())
                    contactButton.setOnClickListener(new ContactButtonListener(this, recording));

                final ImageView cloudImage = (ImageView)view.findViewById(R.id.cloudImage);

                if (callDirectionImage != null)
                {
                    // Index 0 shows the incoming icon; any other index shows the outgoing icon.
                    if (recording.getIndex() == 0)
                        callDirectionImage.setImageResource(R.drawable.ic_call_incoming);
                    else
                        callDirectionImage.setImageResource(R.drawable.ic_call_outgoing);
                }

                // Playable recordings show the pinned icon if shareable, otherwise the plain cloud
                // icon; non-playable ones show the syncing icon only for kind 3. INVISIBLE keeps
                // the icon's space so row layout does not shift.
                if (cloudImage != null)
                {
                    final boolean isPlayable = recording.isPlayable();

                    if (isPlayable)
                    {
                        if (recording.isShareable())
                            cloudImage.setImageResource(cloudPinnedIconRes);
                        else
                            cloudImage.setImageResource(cloudIconRes);

                        cloudImage.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        if (recording.getKind() == 3)
                        {
                            cloudImage.setImageResource(cloudSyncingIconRes);
                            cloudImage.setVisibility(View.VISIBLE);
                        }
                        else
                            cloudImage.setVisibility(View.INVISIBLE);
                    }
                }

                // The flag asks for a different time format when phone numbers are hidden, as in
                // the trash list.
                if (bottomtext != null)
                    bottomtext.setText(" " + recording.formatDisplayTime(getActivity(), !showPhoneNumber));

                if (durationtext != null)
                    durationtext.setText(SettingsUtil.formatDuration((long)recording.getDuration()));

                applyItemSelection(view, recPosition);

                if ( infoIcon != null )
                {
                    boolean loadFailed = false;

                    // Loaded recordings get their photo synchronously from the lookup details;
                    // unloaded ones show the default icon now and start ImageLoadTask, which
                    // resolves contact data and photo in the background.
                    if ( recording.isLoaded() )
                    {
                        Bitmap thumbnail = RecordingEntry.loadContactPhoto2(recording.getLookupDetails(), getActivity(), 0);

                        if (thumbnail != null)
                            infoIcon.setImageBitmap(thumbnail);
                        else
                            infoIcon.setImageResource(contactActionIconRes);
                    }
                    else
                    {
                        loadFailed = true;
                        infoIcon.setImageResource(contactActionIconRes);
                    }

                    // Load the contact photo in the background.
                    if ( loadFailed )
                    {
                        infoIcon.setImageResource(contactActionIconRes);

                        // Any failure to start the task is logged and the row keeps the default
                        // icon.
                        try
                        {
                            new ImageLoadTask( position, recordingHolder ).execute((Void)null);
                        } catch ( Exception e ) { android.util.Log.e("RecListFragment", "Can't load image"); }
                    }
                }

                // Assumes getLookupKey never returns null; an empty key, or showCallSubject false,
                // hides the call-subject view.
                String cs = recording.getLookupKey();

                if (cs.length() == 0 || !showCallSubject)
                    callSubject.setVisibility(View.GONE);
                else
                {
                    callSubject.setVisibility(View.VISIBLE);
                    callSubject.setText(cs);
                }

                // Set the contact text.
                if (contactButton != null && contactText != null)
                {
                    // Name order: resolved display name, else the stored note, else a direction
                    // label built from the recording index.
                    String displayName = "";

                    if ( recording.isLoaded() )
                        displayName = recording.getDisplayName();
                    else if ( recording.getNote().isEmpty() )
                        displayName = SettingsUtil.getDirectionLabel( getActivity(), recording.getIndex() );
                    else
                        displayName = recording.getNote();

                    // With contacts permission, synced recordings with no number show an
                    // underlined direction label on a button instead of plain text.
                    if ( recording.isSynced() && recording.getPhoneNumber().isEmpty() && PermissionUtils.hasContactsPermission(getActivity()) )
                    {
                        SpannableString content = new SpannableString( SettingsUtil.getDirectionLabel(getActivity(), recording.getIndex()));
                        content.setSpan( new UnderlineSpan(), 0, content.length(), 0 );
                        contactButton.setVisibility(View.VISIBLE);
                        contactText.setVisibility(View.GONE);
                        contactButton.setText( content );
                    }
                    else
                    {
                        contactButton.setVisibility(View.GONE);
                        contactText.setVisibility(View.VISIBLE);
                        contactText.setText(displayName);
                    }
                }
            }

            // Wired even when the recording is null, so a tap then toggles the selection of a null
            // tag.
            ImageView selectedIcon = (ImageView)view.findViewById(R.id.selectedIcon);

            if ( selectedIcon != null )
            {
                selectedIcon.setTag(recording);
                selectedIcon.setOnClickListener(RecordingListFragment.this);
            }
        }

        private class LoadedContact
        {
            Bitmap thumbnail;
            String phoneNumber;
            String contactName;
        }

        /**
         * Resolves contact data and photo for one row off the UI thread, then updates the row only
         * if the holder still shows the same position.
         */
        private class ImageLoadTask extends AsyncTask<Void,Void,LoadedContact>
        {
            private int position;
            private RecordingViewHolder holder;

            public ImageLoadTask( int position, RecordingViewHolder holder )
            {
                this.position = position;
                this.holder = holder;
            }

            @Override
            protected LoadedContact doInBackground( Void ... param )
            {
                // A holder already rebound to another position makes the task skip all contact
                // work.
                if ( position == holder.position )
                {
                    RecordingEntry rec = holder.recording;
                    loadContactInfo( getActivity(), rec );
                    String phone = rec.getLookupDetails();

                    if ( phone != null && !phone.isEmpty() )
                    {
                        Bitmap thumbnail = RecordingEntry.loadContactPhoto2( phone, getActivity(), 0);
                        LoadedContact contact = new LoadedContact();
                        contact.phoneNumber = phone;
                        contact.thumbnail = thumbnail;
                        contact.contactName = rec.getDisplayName();
                        return contact;
                    }
                    else if ( contactNames.containsKey(rec.getPhoneNumber()))
                    {
                        // Without lookup details, a name from the host's map is used and the icon
                        // falls back to the default; with neither, null is returned and the row is
                        // left alone.
                        LoadedContact contact = new LoadedContact();
                        contact.contactName = contactNames.get(rec.getPhoneNumber());
                        contact.phoneNumber = phone;
                        contact.thumbnail = null;
                        return contact;
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute( LoadedContact contactHolder )
            {
                super.onPostExecute(contactHolder);

                // Checked again because the row may have been recycled while the task ran.
                if ( contactHolder != null && position == holder.position )
                {
                    Button contactButton = (Button)holder.container.findViewById(R.id.contactbtn);

                    if (contactButton != null)
                        contactButton.setText(contactHolder.contactName);

                    TextView contactText = (TextView)holder.container.findViewById(R.id.contacttxt);

                    if (contactText != null)
                        contactText.setText(contactHolder.contactName);

                    ImageView infoIcon = (ImageView)holder.container.findViewById(android.support.v7.viewpager.R.id.icon);

                    if (contactHolder.thumbnail != null)
                        infoIcon.setImageBitmap(contactHolder.thumbnail);
                    else
                        infoIcon.setImageResource(contactActionIconRes);
                }
            }
        }

        /**
         * Fills display name, lookup details, lookup id and note on a recording once, then marks
         * it loaded; returns early for a null number, an already loaded recording, a null context
         * or missing resources. A cache hit is used only when the host map lacks the number.
         */
        private void loadContactInfo( Context context, RecordingEntry recording )
        {
            if (recording.getPhoneNumber() == null)
                return;
            else if ( recording.isLoaded() )
                return;
            else if ( context == null )
                return;

            StringBuilder lookupDetails = new StringBuilder();
            StringBuilder durationDetails = new StringBuilder();

            if (context.getResources() == null)
                return;

            recording.getPhoneNumber();
            ContactCacheEntry entry = new ContactCacheEntry();
            String phoneNumber = recording.getPhoneNumber();

            ContactCacheEntry cachedEntry;

            synchronized ( contactCache )
            {
                cachedEntry = contactCache.get(phoneNumber);
            }

            // A name already in the host map bypasses the cache, so a host-provided name takes
            // priority over a cached one.
            if ( cachedEntry != null && ( contactNames == null || !contactNames.containsKey(phoneNumber) ) )
            {
                entry = cachedEntry;

                // Only a name that differs from the stored note is written back.
                if ( !entry.displayName.equals( recording.getNote() ) )
                    queueContactUpdate(phoneNumber, entry.displayName);
            }
            else
            {
                // Fills lookupDetails and durationDetails as side outputs; an empty return means
                // no contact matched.
                String contactName = ContactLookup.getContactName(context, recording.getPhoneNumber(), lookupDetails, durationDetails);
                boolean userLookup = false;

                if (contactName.length() == 0)
                {
                    if ( contactNames != null && contactNames.containsKey(phoneNumber) )
                    {
                        contactName = contactNames.get(phoneNumber);
                        userLookup = true;
                    }
                    else if (recording.getPhoneNumber().length() == 0)
                        contactName = SettingsUtil.getDirectionLabel( getActivity(), recording.getIndex() );
                    else
                        contactName = phoneNumber;

                    // For a number with no contact match and no host entry, the number itself
                    // becomes the name, with lookupKey "" and callDuration -1.
                    entry.lookupKey = "";
                    entry.callDuration = -1;
                }
                else
                {
                    // lookupKey is set before parsing, so a malformed duration leaves the key in
                    // place and callDuration at its default of 0.
                    try
                    {
                        entry.lookupKey = lookupDetails.toString();
                        entry.callDuration = Long.parseLong( durationDetails.toString() );
                    }
                    catch ( NumberFormatException ex )
                    {
                        android.util.Log.e("RecordingAdapter", "String to Long or String builder to String NumberFormatException", ex);
                    }
                }

                entry.displayName = contactName;

                // Names taken from the host's contact map are not cached.
                if ( !userLookup )
                {
                    synchronized ( contactCache )
                    {
                        contactCache.put(phoneNumber, entry);
                    }
                }

                // Queues a write-back only when the resolved name differs from the recording's
                // note.
                if ( !contactName.equals( recording.getNote() ) )
                    queueContactUpdate(phoneNumber, contactName);
            }

            // Copies the entry onto the recording and sets the note to the display name, so later
            // calls see a matching note and queue no update.
            recording.setDisplayName(entry.displayName);
            recording.setLookupDetails(entry.lookupKey);
            recording.setLookupId(entry.callDuration);
            recording.setNote(entry.displayName);
            recording.markLoaded();
        }

        /**
         * Writes one contact name through the host; a SQLite failure is logged and the task ends.
         * listener is read when it runs, so it may be null if the fragment has detached.
         */
        private class ContactNameUpdater implements Runnable
        {
            private String phoneNumber;
            private String contactName;

            public ContactNameUpdater( String phoneNumber, String contactName )
            {
                this.phoneNumber = phoneNumber;
                this.contactName = contactName;
            }

            @Override
            public void run()
            {
                try
                {
                    ContactInfoTracker.applyContactName( listener, phoneNumber, contactName );
                }
                catch ( SQLiteException ex )
                {
                    Log.e("RecordingAdapter", "Failed to update contact name", ex);
                }
            }
        }

        /**
         * Queues at most one write per phone number until clearCaches runs; later names for the
         * same number are ignored.
         */
        private void queueContactUpdate(String phoneNumber, String contactName)
        {
            synchronized ( pendingContactUpdates )
            {
                if ( !pendingContactUpdates.containsKey(phoneNumber) )
                {
                    try
                    {
                        executor.execute(new ContactNameUpdater(phoneNumber, contactName));
                        // Recorded only after the executor accepts the task, so a rejected update
                        // leaves no entry and a later call can retry.
                        pendingContactUpdates.put(phoneNumber, contactName);
                    }
                    catch ( RejectedExecutionException e )
                    {
                        android.util.Log.e("RecListFragment", "Failed to update contact", e);
                    }
                }
            }
        }

        /**
         * Picks the header message, or null for none. It is called from getItemCount,
         * getItemViewType, onCreateViewHolder and onBindViewHolder, so it has to answer the same
         * way across one layout pass or row positions shift.
         */
        private BaseMessage getHeaderItem()
        {
            try
            {
                // Trash lists always ask the factory for message 70 and attach a
                // RefreshClickListener that gets this adapter.
                if ( recordingType == 3 )
                {
                    MessageFactory factory = new MessageFactory(getActivity());
                    BaseMessage msg = factory.createMessage( 70 );

                    if ( msg != null )
                        msg.setClickListener( new RefreshClickListener(this) );

                    return msg;
                }
                else if (((MainActivity)getActivity()).getNextMessage(recordingType) != null)
                {
                    PriorityQueue<BaseMessage> queue = ((MainActivity)getActivity()).getMessageQueue(recordingType);

                    if ( queue == null )
                        return null;

                    // Sticky messages are shown only when the "call_log_permission_msg" preference
                    // is true; dismissed messages are skipped while the list is empty; the first
                    // message that survives is returned.
                    for ( BaseMessage msg : queue )
                    {
                        boolean messageShown = SettingsUtil.readBooleanPref(getActivity(), "call_log_permission_msg", false);

                        if ( msg.isSticky() )
                        {
                            if ( messageShown )
                                return msg;
                            else
                                continue;
                        }
                        else if ( msg.isDismissed() && selection.size() <= 0 )
                            continue;

                        return msg;
                    }

                    return null;
                }
                else
                    return null;
            }
            catch (ClassCastException ex) { return null; }
        }
    }

    /**
     * Action-mode upload choice for the selection, computed by computeUploadState: NONE, CLOUD for
     * items to upload, SAVE for inactive items.
     */
    public enum UploadState
    {
        NONE,
        CLOUD,
        SAVE
    }

    /**
     * Data source created by the host activity for one list; the fragment reads recordings and
     * names from it and asks it about sync.
     */
    public interface RecordingListHost
    {
        /**
         * skipSync is passed through to the source as given.
         */
        void addRecordings( List<RecordingEntry> recordings, boolean skipSync );

        void updateRecordings( List<RecordingEntry> recordings, boolean refreshList, boolean recreateCalendar );

        void removeRecordings( List<RecordingEntry> recordings );

        boolean deleteRecordings( List<RecordingEntry> recordings, boolean resetSelection, boolean undoItems );

        boolean deleteRecordingsPermanently( List<RecordingEntry> recordings, boolean deleteEverywhere, boolean deleteCloud );

        /**
         * Read by computeUploadState for every selected item to decide on cloud upload and the
         * sync message.
         */
        boolean isSyncEnabled();

        CloudProvider getCloudService();

        void updateContactName( String contact, String phoneNumber );

        /**
         * Called from RecordingsLoadTask on a background thread.
         */
        ArrayList<RecordingEntry> getRecordings();

        int getFilterType();

        /**
         * Called on the same background thread as getRecordings; the returned map is shared by the
         * adapter, ImageLoadTask and ContactSyncTask.
         */
        Map<String,String> getContactNames();
    }
}
