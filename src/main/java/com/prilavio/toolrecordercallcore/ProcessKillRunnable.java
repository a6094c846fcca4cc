package com.prilavio.toolrecordercallcore;

/**
 * Ends the app's own process when the application is marked debuggable.
 */
class ProcessKillRunnable
        implements Runnable
{
    final ProcessOwner owner;

    ProcessKillRunnable(ProcessOwner owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        // Keeps only the debuggable bit of the application flags and checks it
        boolean isDebuggable = (owner.context.getApplicationInfo().flags & 2) != 0;
        if (isDebuggable)
            android.os.Process.killProcess(android.os.Process.myPid());
    }
}
