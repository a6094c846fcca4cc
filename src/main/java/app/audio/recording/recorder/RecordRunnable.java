/*
 * Body of the recording thread: starts capture, wakes the waiting starter, installs the handler
 * and runs the message loop until it is told to quit.
 */
package app.audio.recording.recorder;

import android.os.Looper;
import android.util.Log;

class RecordRunnable implements Runnable
    {
        final RawAudioRecorder owner;

        RecordRunnable(RawAudioRecorder owner)
        {
            this.owner = owner;
        }
        public void run()
        {
            Looper.prepare();
            synchronized (owner)
            {
        		try {
                    owner.audioRecord.startRecording();
                    owner.audioRecord.read(owner.buffer, 0, owner.buffer.length);
        		} finally {
        			// Placed in finally so the starter wakes even if starting fails. Because
        			// handler is assigned inside the same synchronized block, a starter woken here
        			// resumes only after handler is set.
        			owner.notifyAll();
                    Log.d(RawAudioRecorder.TAG,"Notify recording started");
        		}
                owner.handler = new RecordHandler(this);
            }
            Looper.loop(); 
        }
    }
