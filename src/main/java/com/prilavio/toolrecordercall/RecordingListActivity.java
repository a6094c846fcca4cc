/*
 * Subclass of the core recording list that adds its own lifecycle hooks: initLayout after
 * creation, parseIntent before pausing, startUpdates after resuming and releaseResources before
 * destruction, each placed around the matching super call.
 */
package com.prilavio.toolrecordercall;

import android.os.Bundle;

public class RecordingListActivity extends com.prilavio.toolrecordercallcore.RecordingListActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initLayout();
	}
	
	private void initLayout()
	{
	}
	
    public void parseIntent()
    {
    }

    @Override
    public void onDestroy()
    {
        releaseResources();
        super.onDestroy();
    }
    
    @Override
    public void onPause()
    {
        parseIntent();
        super.onPause();
    }

    public void releaseResources()
    {
    }

    @Override
    public void onResume()
    {
        super.onResume();
        startUpdates();
    }

    public void startUpdates()
    {
    }
}
