package com.prilavio.toolrecordercall;

import com.prilavio.toolrecordercallcore.RecorderService;

/**
 * Core service subclass that also publishes itself as the shared RecorderService instance.
 */
public class CallRecorderService extends RecorderService
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set after super.onCreate so the instance is only visible once base setup has finished.
        RecorderService.instance = this;
    }
}
