/*
 * Maps message codes on the recording thread to recorder actions; other codes are ignored.
 */
package app.audio.recording.recorder;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class RecordHandler  extends Handler
    {
        final RecordRunnable owner;

        RecordHandler(RecordRunnable owner)
        {
            // The no-argument super() binds to the current thread's looper, so this must be
            // constructed on the recording thread after Looper.prepare().
            super();
            this.owner = owner;
        }

        public void handleMessage(Message msg) {  
            switch (msg.what) {        
                case 0:  
                {
                    owner.owner.release();
                    Looper.myLooper().quit();
                    break;
                }
               
                case 2:  
                {
                    owner.owner.readAudioFrame();
                    break; 
                }
            }
        }           
    }
