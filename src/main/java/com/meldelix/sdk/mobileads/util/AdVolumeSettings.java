package com.meldelix.sdk.mobileads.util;

import android.content.Context;
import android.media.AudioManager;

/**
 * Sets the media volume an ad asks for while it shows, and restores the volume the user had.
 */
public class AdVolumeSettings {

    private static final String LOG_TAG = AdVolumeSettings.class.getSimpleName();
    private static final int NO_SAVED_VOLUME = -1;

    private final AudioManager mAudioManager;
    private int mSavedVolume = NO_SAVED_VOLUME;

    public AdVolumeSettings(Context context) {
        mAudioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Saves the current media volume (unless one is already saved) and sets the media volume to
     * the given fraction, 0 to 1, of its maximum.
     */
    public void setDesiredVolume(float volume) {
        if (mSavedVolume == NO_SAVED_VOLUME) {
            mSavedVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int desiredVolume = Math.round(volume * maxVolume);
        AdLog.d(LOG_TAG, "Setting media volume to " + desiredVolume + " of " + maxVolume);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, desiredVolume, 0);
    }

    /**
     * Restores the media volume saved by setDesiredVolume, if any.
     */
    public void restoreVolume() {
        if (mSavedVolume == NO_SAVED_VOLUME) {
            return;
        }
        AdLog.d(LOG_TAG, "Restoring media volume to " + mSavedVolume);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mSavedVolume, 0);
        mSavedVolume = NO_SAVED_VOLUME;
    }
}
