package com.prilavio.toolrecordercall;

import com.prilavio.toolrecordercallcore.CallRecordingService;

/**
 * Core service subclass that also publishes itself as the shared CallRecordingService instance.
 */
public class CallRecorderService extends CallRecordingService
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set after super.onCreate so the instance is only visible once base setup has finished.
        CallRecordingService.instance = this;
    }
}
