/*
 * Wraps the audio-jack reader library around the device's AudioManager and holds the state its
 * subclasses share: the reader object, the _responseEvent monitor that callbacks notify and
 * request threads wait on, the last library Result, and the smart-card listener. Opening raises
 * the music stream to full volume before starting the reader, and closing drops it to zero before
 * stopping it.
 */
package com.obvario.paymobile.cardreaders.readers.audiojackreaders;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

import com.obvario.audiojack.AudioJackReader;
import com.obvario.audiojack.Result;
import com.obvario.paymobile.R;
import com.obvario.paymobile.cardreaders.card.interfaces.SmartCardListener;
import com.obvario.paymobile.cardreaders.readers.interfaces.Reader;

public class AjReader implements Reader {
    protected Activity _activity;
    protected AudioManager _audioManager;
    protected AudioJackReader _ajReader;

    protected AjReader _reader;
    /**
     * Single lock for all the ready flags in the subclasses; callbacks call notifyAll on it and
     * the show methods wait on it with a timeout.
     */
    protected Object _responseEvent = new Object();
    protected Result _result;

    protected SmartCardListener _smartCardListener;

    public AjReader(Activity activity) {

        _activity = activity;
        _audioManager = (AudioManager) _activity.getSystemService(Context.AUDIO_SERVICE);
        _ajReader = new AudioJackReader(_audioManager);
        _reader = this;

        // Unmutes the music stream at construction; openReader and closeReader then set its
        // volume.
        _audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
    }

    protected void maxVolume(){
        // Flags of 0 pass no UI flag to setStreamVolume, so no volume panel is requested.
        _audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                _audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
    }

    protected void minVolume(){
        _audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                0, 0);
    }

    /**
     * Maps a library result code to a message: 0 and 247 to 255 each have their own string (253,
     * for example, gives the invalid-checksum text), and any other code falls to the generic
     * reader-communication error.
     */
    protected String toErrorCodeString(int errorCode) {

        String errorString;

        switch (errorCode) {
            case 0:
                errorString = _activity.getString(R.string.source_label_error_card_removed);
                break;
            case 255:
                errorString = _activity.getString(R.string.source_label_error_command_invalid);
                break;
            case 254:
                errorString = _activity.getString(R.string.source_label_error_parameter_invalid);
                break;
            case 253:
                errorString = _activity.getString(R.string.source_label_error_checksum_invalid);
                break;
            case 252:
                errorString = _activity.getString(R.string.source_label_error_start_byte_invalid);
                break;
            case 251:
                errorString = _activity.getString(R.string.source_label_error_unknown);
                break;
            case 250:
                errorString = _activity.getString(R.string.source_label_error_dukpt_operation_ceased);
                break;
            case 249:
                errorString = _activity.getString(R.string.source_label_error_dukpt_data_corrupted);
                break;
            case 248:
                errorString = _activity.getString(R.string.source_label_error_flash_data_corrupted);
                break;
            case 247:
                errorString = _activity.getString(R.string.source_label_error_verification_failed);
                break;
            default:
                errorString = _activity.getString(R.string.source_label_error_communicating_with_reader);
                break;
        }

        return errorString;
    }


    @Override
    public void openReader() {
        maxVolume();
        _ajReader.start();
    }

    @Override
    public void closeReader() {
        minVolume();
        _ajReader.stop();
    }

    @Override
    public void setSmartCardListener(SmartCardListener listener) {
        _smartCardListener = listener;
    }
}
