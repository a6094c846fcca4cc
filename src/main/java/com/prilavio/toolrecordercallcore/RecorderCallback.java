package com.prilavio.toolrecordercallcore;

import com.prilavio.toolrecordercallcore.contact.Contact;

/**
 * Recorder lifecycle and configuration hooks. Formats are passed as names, not ids; getFormatId
 * maps a name to its id.
 */
public interface RecorderCallback {
    public Contact createRecorder(String format);

    public void prepare();

    public void release();

    public void setPaused(boolean value);

    public boolean applyOption(int option, String value);

    public boolean applyAudioConfig(boolean hasVoiceCall, boolean isSoundClip);

    public int getFormatId(String format);

    public boolean isRecording();

    public boolean canUseVoiceCall();

    public boolean isPrepared();

    public boolean isActive();
}
