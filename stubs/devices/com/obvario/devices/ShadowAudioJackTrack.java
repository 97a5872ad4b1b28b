/*
 * Stand-in for the phone's headset output (no audio-jack reader on these machines): a Robolectric
 * shadow of AudioTrack whose short-array write, which Robolectric's own ShadowAudioTrack leaves
 * to an unshadowed native call, hands the samples to the reader plugged into the jack
 * (AudioJackDevice) and blocks as long as they take to play. The rest of ShadowAudioTrack stays.
 */
package com.obvario.devices;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowAudioJackTrack extends ShadowAudioTrack {

    @RealObject
    private AudioTrack track;

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts,
                                     int format, boolean isBlocking) {
        AudioJackDevice.speaker(audioData, offsetInShorts, sizeInShorts, track.getChannelCount());
        // Reports every short as written even when not blocking, where Android may write fewer.
        return sizeInShorts;
    }
}
