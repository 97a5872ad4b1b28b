package com.obvario.audiojack;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The AudioJackReader class provides a mechanism for communicating with a
 * smart card reader using the device's audio jack and microphone inputs.
 */
public class AudioJackReader {

    // Control codes for transferring data,
    // through the control method, to the device in order
    // to obtain APDU or Escape responses.

    /**
     * Control code for Escape command/response.
     */
    public static final int IOCTL_CCID_ESCAPE = 3500;

    /**
     * Control code for APDU command/response.
     */
    public static final int IOCTL_CCID_XFR_BLOCK = 3600;

    /**
     * Unknown card state.
     */
    public static final int CARD_UNKNOWN = 0;

    /**
     * Card is absent.
     */
    public static final int CARD_ABSENT = 1;

    /**
     * Card is present.
     */
    public static final int CARD_PRESENT = 2;

    /**
     * Card is swallowed.
     */
    public static final int CARD_SWALLOWED = 3;

    /**
     * Card is powered.
     */
    public static final int CARD_POWERED = 4;

    /**
     * Card is negotiable.
     */
    public static final int CARD_NEGOTIABLE = 5;

    /**
     * Card is specific.
     */
    public static final int CARD_SPECIFIC = 6;

    /**
     * Card power down mode.
     */
    public static final int CARD_POWER_DOWN = 0;

    /**
     * Card cold reset mode.
     */
    public static final int CARD_COLD_RESET = 1;

    /**
     * Card warm reset mode.
     */
    public static final int CARD_WARM_RESET = 2;

    /**
     * No protocol is defined.
     */
    public static final int PROTOCOL_UNDEFINED = 0x0000;

    /**
     * T=0 protocol.
     */
    public static final int PROTOCOL_T0 = 0x0001;

    /**
     * T=1 protocol.
     */
    public static final int PROTOCOL_T1 = 0x0002;

    /**
     * A protocol compatible with PROTOCOL_T0 or PROTOCOL_T1.
     */
    public static final int PROTOCOL_TX = PROTOCOL_T0 | PROTOCOL_T1;

    /**
     * RAW protocol.
     */
    public static final int PROTOCOL_RAW = 0x10000;

    /**
     * Default active protocol negotiated between the
     * reader and the card.
     */
    public static final int PROTOCOL_DEFAULT = 0x80000000;

    /**
     * Optimal active protocol negotiated between the
     * reader and the card.
     */
    public static final int PROTOCOL_OPTIMAL = 0x00000000;

    /**
     * Authentication succeeded.
     */
    public static final int AUTH_ERROR_SUCCESS = 0;

    /**
     * Authentication failed.
     */
    public static final int AUTH_ERROR_FAILURE = 1;

    /**
     * Authentication timed out.
     */
    public static final int AUTH_ERROR_TIMEOUT = 2;

    /**
     * Automatic RATS card type.
     */
    public static final int PICC_CARD_TYPE_AUTO_RATS = 0x80;

    /**
     * Use ISO14443-3 Type A protocol.
     */
    public static final int PICC_CARD_TYPE_ISO14443_TYPE_A = 0x01;

    /**
     * Use ISO14443-3 Type B protocol.
     */
    public static final int PICC_CARD_TYPE_ISO14443_TYPE_B = 0x02;

    /**
     * Use FeliCa 212 kbps protocol.
     */
    public static final int PICC_CARD_TYPE_FELICA_212KBPS = 0x04;

    /**
     * Use FeliCa 424 kbps protocol.
     */
    public static final int PICC_CARD_TYPE_FELICA_424KBPS = 0x08;

    /**
     * Encrypted track 1 data option.
     */
    public static final int TRACK_DATA_OPTION_ENCRYPTED_TRACK1 = 0x01;

    /**
     * Encrypted track 2 data option.
     */
    public static final int TRACK_DATA_OPTION_ENCRYPTED_TRACK2 = 0x02;

    /**
     * Masked track 1 data option.
     */
    public static final int TRACK_DATA_OPTION_MASKED_TRACK1 = 0x04;

    /**
     * Masked track 2 data option.
     */
    public static final int TRACK_DATA_OPTION_MASKED_TRACK2 = 0x08;

    /**
     * Written by reset(), read by the track thread. False makes the track thread play the reset
     * tone and clear all transmit state.
     */
    private boolean signalEnabled = true;

    // Our queue for command frames that are waiting to be sent to the receiver.
    private Queue<CommandFrame> commandQueue = new LinkedList<CommandFrame>();

    // The response received locks.
    private Object responseLock = new Object();
    /**
     * Set by the dispatch thread under responseLock. They are cleared and read by the
     * authentication exchange to tell a block, a result and a timeout apart.
     */
    private boolean responseOneReceived;
    private boolean responseTwoReceived;
    private boolean resultReceived;
    /**
     * Each holds exactly one 16-byte AES block, copied from frame index 4.
     */
    private byte[] responseOne = new byte[16];
    private byte[] responseTwo = new byte[16];

    // The session key buffer.
    private byte[] sessionKey = new byte[16];

    // Exchanges the commands and responses with the device.
    private CommandSession commandSession =
        new CommandSession(this, responseLock);

    /**
     * The reset listener for notifying a device is reset.
     *
     */
    public interface OnResetCompleteListener {
        /**
         * Called when a device is reset.
         *
         * @param   reader  the audio jack reader.
         */
        void onResetComplete(AudioJackReader reader);
    }

    /**
     * Guarded by this monitor. Every public call that needs the audio objects checks it first.
     */
    private boolean started;
    private OnResetCompleteListener resetCompleteListener;

    private AudioManager audioManager;
    private AudioRecord audioRecord;
    private AudioTrack audioTrack;
    private short[] audioRecordBuffer;
    private short[] audioTrackBuffer;
    private Thread recordThread;
    private Thread trackThread;

    /**
     * Chosen once per instance from Build.MANUFACTURER. It only shifts the transmit waveforms by
     * π, inverting them.
     */
    private double phase = (Build.MANUFACTURER.equalsIgnoreCase("HTC") ?
                            Math.PI : 0); // 0 or PI

    private ReaderConfig cardStateTracker = new ReaderConfig(3,0,4800,4800,0x3267,600*1000, 0xFE);
    private ProtocolState protocolState = new ProtocolState(cardStateTracker);

    private boolean mute;

    /**
     * Creates an AudioJackReader instance.
     *
     * @param   audioManager    the audio manager for sending raw PCM data to
     *                          the audio jack of a device.
     */
    public AudioJackReader(AudioManager audioManager) {
        this(audioManager, false);
    }

    /**
     * Creates an AudioJackReader instance.
     *
     * @param   audioManager    the audio manager for sending raw PCM data to
     *                          the audio jack of a device.
     * @param   mute            a flag indicating whether the audio signal is
     *                          disabled or not.
     */
    public AudioJackReader(AudioManager audioManager, boolean mute) {

        // The audio manager is required because start() and stop() toggle solo mode on it.
        if (audioManager == null) {
            throw new IllegalArgumentException("The audio manager is null.");
        }

        this.audioManager = audioManager;
        this.mute = mute;
    }

    /**
     * Returns a flag indicating whether the audio signal is disabled or not.
     */
    public boolean isMute() {
        return mute;
    }

    /**
     * Sets a flag to enable or disable the audio signal.
     *
     * @param   mute    true to disable; false otherwise.
     */
    public void setMute(boolean mute) {
        this.mute = mute;
    }

    /**
     * Sets the reset listener to notify when a device is reset.
     *
     * @param   listener    the reset listener.
     */
    public void setOnResetCompleteListener(OnResetCompleteListener listener) {
        this.resetCompleteListener = listener;
    }

    private OnResultAvailableListener resultAvailableListener;

    /**
     * The result available listener interface.
     * <p>
     * This is used to receive result from the audio jack reader.
     *
     */
    public interface OnResultAvailableListener {

        /**
         * Called when a result is available from the audio jack reader.
         *
         * @param   reader  the audio jack reader.
         * @param   result  the result object.
         */
        void onResultAvailable(AudioJackReader reader, Result result);
    }

    private OnStatusAvailableListener statusAvailableListener;

    /**
     * The status available listener interface.
     * <p>
     * This is used to receive status data from the audio jack reader.
     *
     */
    public interface OnStatusAvailableListener {

        /**
         * Called when status data is available from the audio jack reader.
         *
         * @param   reader  the audio jack reader.
         * @param   status  the status object.
         */
        void onStatusAvailable(AudioJackReader reader, Status status);
    }

    private OnFirmwareVersionAvailableListener firmwareVersionAvailableListener;

    /**
     * The firmware version available listener interface.
     * <p>
     * This is used to receive the firmware version of the audio reader.
     *
     */
    public interface OnFirmwareVersionAvailableListener {

        /**
         * Called when the firmware version is available from the audio jack
         * reader.
         *
         * @param   reader  the audio jack reader.
         * @param   firmwareVersion the firmware version.
         */
        void onFirmwareVersionAvailable(AudioJackReader reader, String
                                        firmwareVersion);
    }

    private OnTrackDataNotificationListener trackDataNotificationListener;

    /**
     * The track data notification listener interface.
     * <p>
     * This is used to receive track data notification from the audio jack
     * reader.
     *
     */
    public interface OnTrackDataNotificationListener {

        /**
         * Called when a track data notification is available from the audio
         * jack reader.
         *
         * @param   reader  the audio jack reader.
         */
        void onTrackDataNotification(AudioJackReader reader);
    }

    private OnTrackDataAvailableListener trackDataAvailableListener;

    /**
     * The track data available listener interface.
     * <p>
     * This is used to receive decrypted/masked/encrypted/sredkey track data
     * from the audio jack reader.
     *
     */
    public interface OnTrackDataAvailableListener {

        /**
         * Called when track data is available from the audio jack
         * reader.
         *
         * @param   reader  the audio jack reader.
         * @param   trackData   the track data.
         */
        void onTrackDataAvailable(AudioJackReader reader,
                                  TrackData trackData);
    }

    private OnRawDataAvailableListener rawDataAvailableListener;

    /**
     * The raw data available listener interface.
     * <p>
     * This is used to receive raw data from the audio jack reader.
     *
     */
    public interface OnRawDataAvailableListener {

        /**
         * Called when raw data is available from the audio jack reader.
         *
         * @param   reader  the audio jack reader.
         * @param   data    the raw data.
         */
        void onRawDataAvailable(AudioJackReader reader, byte[] data);
    }

    private OnAuthCompleteListener authCompleteListener;

    /**
     * The authentication complete listener interface.
     * <p>
     * This is used to receive the completion event from the authentication
     * process. The authentication process may take a few seconds to complete.
     *
     */
    public interface OnAuthCompleteListener {

        /**
         * Called when the authentication process is completed.
         *
         * @param   reader  the audio jack reader.
         * @param   errorCode   the error code.
         *
         * @see #AUTH_ERROR_FAILURE
         * @see #AUTH_ERROR_SUCCESS
         * @see #AUTH_ERROR_TIMEOUT
         */
        void onAuthComplete(AudioJackReader reader, int errorCode);
    }

    private OnCustomIdAvailableListener customIdAvailableListener;

    /**
     * The custom ID available listener interface.
     * <p>
     * This is used to receive the custom ID from the audio jack
     * reader.
     *
     */
    public interface OnCustomIdAvailableListener {

        /**
         * Called when the custom ID is available from the audio jack reader.
         *
         * @param   reader  the audio jack reader.
         * @param   customId    the custom ID.
         */
        void onCustomIdAvailable(AudioJackReader reader,
                                 byte[] customId);
    }

    private OnDeviceIdAvailableListener deviceIdAvailableListener;

    /**
     * The device ID available listener interface.
     * <p>
     * This is used to receive the device ID from the audio jack
     * reader.
     *
     */
    public interface OnDeviceIdAvailableListener {

        /**
         * Called when the device ID is available from the audio jack reader.
         *
         * @param   reader  the audio jack reader.
         * @param   deviceId    the device ID.
         */
        void onDeviceIdAvailable(AudioJackReader reader,
                                 byte[] deviceId);
    }

    private OnDukptOptionAvailableListener dukptOptionAvailableListener;

    /**
     * The DUKPT option available listener interface.
     * <p>
     * This is used to receive the DUKPT option from the audio jack
     * reader.
     *
     */
    public interface OnDukptOptionAvailableListener {

        /**
         * Called when the DUKPT option is available from the audio jack
         * reader.
         *
         * @param   reader  the audio jack reader.
         * @param   dukptOption true if enabled; false otherwise.
         */
        void onDukptOptionAvailable(AudioJackReader reader,
                                    boolean dukptOption);
    }

    private OnTrackDataOptionAvailableListener trackDataOptionAvailableListener;

    /**
     * The track data option available listener interface.
     * <p>
     * This is used to receive the track data option from the audio jack
     * reader.
     *
     */
    public interface OnTrackDataOptionAvailableListener {

        /**
         * Called when the track data option is available from the audio jack
         * reader.
         *
         * @param   reader  the audio jack reader.
         * @param   trackDataOption the track data option bitmap. See the
         * TRACK_DATA_OPTION_XXX.
         *
         * @see #TRACK_DATA_OPTION_ENCRYPTED_TRACK1
         * @see #TRACK_DATA_OPTION_ENCRYPTED_TRACK2
         * @see #TRACK_DATA_OPTION_MASKED_TRACK1
         * @see #TRACK_DATA_OPTION_MASKED_TRACK2
         */
        void onTrackDataOptionAvailable(AudioJackReader reader,
                                        int trackDataOption);
    }

    private OnPiccAtrAvailableListener piccAtrAvailableListener;

    /**
     * The PICC ATR data available listener interface.
     * <p>
     * This is used to receive the PICC ATR data from the audio jack reader.
     *
     */
    public interface OnPiccAtrAvailableListener {

        /**
         * Called when the PICC ATR data is available from the audio jack reader.
         *
         * @param   reader  the audio jack reader.
         * @param   piccAtr   the PICC ATR data.
         */
        void onPiccAtrAvailable(AudioJackReader reader, byte[] piccAtr);
    }

    private OnPiccResponseApduAvailableListener piccResponseApduAvailableListener;

    /**
     * The PICC response APDU available listener interface.
     * <p>
     * This is used to receive the PICC response APDU from the audio jack reader.
     *
     */
    public interface OnPiccResponseApduAvailableListener {

        /**
         * Called when the PICC response APDU is available from the audio jack reader.
         *
         * @param   reader  the audio jack reader.
         * @param   responseApdu   the PICC response APDU.
         */
        void onPiccResponseApduAvailable(AudioJackReader reader, byte[] responseApdu);
    }

    /**
     * Sets the result available listener to obtain the update of the Result.
     *
     * @param   listener    the result listener.
     */
    public void setOnResultAvailableListener(OnResultAvailableListener
                                             listener) {
        this.resultAvailableListener = listener;
    }

    /**
     * Sets the status available listener to obtain the update of Status.
     *
     * @param   listener    the status listener.
     */
    public void setOnStatusAvailableListener(OnStatusAvailableListener
                                             listener) {
        this.statusAvailableListener = listener;
    }

    /**
     * Sets the firmware version listener to obtain the firmware version of the
     * audio reader.
     *
     * @param   listener    the firmware version listener.
     */
    public void setOnFirmwareVersionAvailableListener(OnFirmwareVersionAvailableListener
                                                      listener) {
        this.firmwareVersionAvailableListener = listener;
    }

    /**
     * Sets the track data notification listener to receive the track data
     * notification from the audio jack reader.
     *
     * @param   listener    the track data notification listener.
     */
    public void setOnTrackDataNotificationListener(OnTrackDataNotificationListener
                                                   listener) {
        this.trackDataNotificationListener = listener;
    }

    /**
     * Sets the track data available listener to receive the decrypted/masked/
     * encrypted/sredkey track data from the audio jack reader.
     *
     * @param   listener    the track data available listener.
     */
    public void setOnTrackDataAvailableListener(OnTrackDataAvailableListener
                                                listener) {
        this.trackDataAvailableListener = listener;
    }

    /**
     * Sets the raw data available listener to obtain the update of the raw data
     * from the audio reader.
     *
     * @param   listener    the raw data listener.
     */
    public void setOnRawDataAvailableListener(OnRawDataAvailableListener
                                              listener) {
        this.rawDataAvailableListener = listener;
    }

    /**
     * Sets the authentication complete listener to receive the authentication
     * completion event.
     *
     * @param   listener    the authentication complete listener.
     */
    public void setOnAuthCompleteListener(OnAuthCompleteListener listener) {
        this.authCompleteListener = listener;
    }

    /**
     * Sets the custom ID available listener to obtain the custom ID from the
     * audio jack reader.
     *
     * @param   listener    the custom ID available listener.
     */
    public void setOnCustomIdAvailableListener(OnCustomIdAvailableListener listener) {
        this.customIdAvailableListener = listener;
    }

    /**
     * Sets the device ID available listener to obtain the device ID from the
     * audio jack reader.
     *
     * @param   listener    the device ID available listener.
     */
    public void setOnDeviceIdAvailableListener(OnDeviceIdAvailableListener listener) {
        this.deviceIdAvailableListener = listener;
    }

    /**
     * Sets the DUKPT option available listener to obtain the DUKPT option
     * from the audio jack reader.
     *
     * @param   listener    the DUKPT option available listener.
     */
    public void setOnDukptOptionAvailableListener(OnDukptOptionAvailableListener listener) {
        this.dukptOptionAvailableListener = listener;
    }

    /**
     * Sets the track data option available listener to obtain the track data
     * option from the audio jack reader.
     *
     * @param   listener    the track data option available listener.
     */
    public void setOnTrackDataOptionAvailableListener(OnTrackDataOptionAvailableListener listener) {
        this.trackDataOptionAvailableListener = listener;
    }

    /**
     * Sets the PICC ATR available listener to obtain the PICC ATR from the
     * audio jack reader.
     *
     * @param   listener    the PICC ATR available listener.
     */
    public void setOnPiccAtrAvailableListener(OnPiccAtrAvailableListener listener) {
        this.piccAtrAvailableListener = listener;
    }

    public void setOnPiccResponseApduAvailableListener(OnPiccResponseApduAvailableListener listener) {
        this.piccResponseApduAvailableListener = listener;
    }

    /**
     * Starts the {@link AudioRecord} and {@link AudioTrack} instances for
     * communicating with the device.
     */
    public void start() {
        synchronized(this) {
            if (started) {
                return;
            }

            int audioRecordBufferSize = AudioRecord.getMinBufferSize
                (44100, AudioFormat.CHANNEL_IN_MONO,
                 AudioFormat.ENCODING_PCM_16BIT);

            // The record buffer is twice the platform minimum. This gives reads headroom before
            // samples are lost.
            audioRecordBufferSize <<= 1;    // double buffer size.

            int audioTrackBufferSize = AudioTrack.getMinBufferSize
                (44100, AudioFormat.CHANNEL_OUT_STEREO,
                 AudioFormat.ENCODING_PCM_16BIT);

            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                                          44100,
                                          AudioFormat.CHANNEL_IN_MONO,
                                          AudioFormat.ENCODING_PCM_16BIT,
                                          audioRecordBufferSize);
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                                        44100,
                                        AudioFormat.CHANNEL_OUT_STEREO,
                                        AudioFormat.ENCODING_PCM_16BIT,
                                        audioTrackBufferSize,
                                        AudioTrack.MODE_STREAM);

            // Both arrays are sized with the byte counts from getMinBufferSize, used as element
            // counts. The track array is interleaved left/right.
            audioRecordBuffer = new short[audioRecordBufferSize];
            audioTrackBuffer = new short[audioTrackBufferSize];

            // Worker thread for receiving the audio signals.
            recordThread = new Thread(new Runnable() {
                public void run() {

                    // Two decoders run in parallel because the input polarity is not known.
                    // Decoder 1 sees every sample inverted.
                    SignalBitDecoder signalDecoder0 = new SignalBitDecoder();
                    SignalBitDecoder signalDecoder1 = new SignalBitDecoder();
                    FrameParser frameParser0 = new FrameParser();
                    FrameParser frameParser1 = new FrameParser();
                    // Both polarities are decoded until one of them delivers a CRC-valid frame.
                    // After that, the other decoder is switched off for the rest of the thread's
                    // life.
                    boolean checkSignal0 = true;
                    boolean checkSignal1 = true;
                    int sampleCount;
                    Integer result;
                    byte frame[];

                    while (!recordThread.isInterrupted()) {

                        // A negative error code from read leaves sampleCount below 1, so every
                        // loop below does nothing for that pass.
                        sampleCount = audioRecord.read(audioRecordBuffer, 0,
                                                 audioRecordBuffer.length);

                        if (checkSignal0) {
                            frameParser0.markActive();
                        }
                        if (checkSignal1) {
                            frameParser1.markActive();
                        }

                        // Digitize the data from audio jack reader.
                        int i;
                        // Samples are forced to full scale. Zero counts as logic 1, and later
                        // stages compare only against the two extremes.
                        for (i = 0; i < sampleCount; i++) {
                            if (audioRecordBuffer[i] < 0) {
                                // Negative value: logic 0.
                                audioRecordBuffer[i] = -32768;
                            } else {
                                // Positive value: logic 1.
                                audioRecordBuffer[i] = 32767;
                            }
                        }

                        // Filter noise from the data.
                        for (i = 1; i < sampleCount - 1; i++) {
                            // The enclosing loop stops at sampleCount - 2, so i - 1 and i + 1 stay
                            // within the samples read. Single-sample spikes in either direction
                            // are flattened.
                            if (audioRecordBuffer[i - 1] <= -32768 &&
                                audioRecordBuffer[i] >= 32767 &&
                                audioRecordBuffer[i + 1] <= -32768)
                            {
                                // Remove this narrow high pulse.
                                audioRecordBuffer[i] = -32768;

                            } else if (audioRecordBuffer[i - 1] >= 32767 &&
                                       audioRecordBuffer[i] <= -32768 &&
                                       audioRecordBuffer[i + 1] >= 32767)
                            {
                                // Remove this narrow low pulse.
                                audioRecordBuffer[i] = 32767;
                            }
                        }

                        // Filter noise from the data.
                        for (i = 1; i < sampleCount - 2; i++) {
                            // The enclosing loop stops at sampleCount - 3, so i + 2 stays in
                            // range. Two-sample spikes are flattened after the single-sample pass.
                            if (audioRecordBuffer[i - 1] <= -32768 &&
                                audioRecordBuffer[i] >= 32767 &&
                                audioRecordBuffer[i + 1] >= 32767 &&
                                audioRecordBuffer[i + 2] <= -32768)
                            {
                                // Remove this narrow high 2-pulse.
                                audioRecordBuffer[i] = -32768;
                                audioRecordBuffer[i + 1] = -32768;

                            } else if (audioRecordBuffer[i - 1] >= 32767 &&
                                       audioRecordBuffer[i] <= -32768 &&
                                       audioRecordBuffer[i + 1] <= -32768 &&
                                       audioRecordBuffer[i + 2] >= 32767)
                            {
                                // Remove this narrow low 2-pulse.
                                audioRecordBuffer[i] = 32767;
                                audioRecordBuffer[i + 1] = 32767;
                            }
                        }

                        // Decode the data from the audio jack reader to frame.
                        for (i = 0;
                             i < sampleCount && !recordThread.isInterrupted();
                             i++) {

                            // The same threshold as the digitizing step: negative is 0, anything
                            // else is 1.
                            int value;
                            if (audioRecordBuffer[i] < 0) {
                                // Negative value: logic 0.
                                value = 0;
                            } else {
                                // Positive value: logic 1.
                                value = 1;
                            }

                            if (checkSignal0) {
                                result = signalDecoder0.decode(value);
                                if (result != null) {
                                    frame = frameParser0.feed(result);
                                    if (frame != null) {
                                        // Only a verified frame may disable the opposite polarity.
                                        // Corrupt frames are still dispatched and get rejected
                                        // there.
                                        if (checkSignal1) {
                                            if (verifyData(frame)) {
                                                checkSignal1 = false;
                                            }
                                        }
                                        dispatchFrame(frame);
                                    }
                                }
                            }

                            if (checkSignal1) {
                                // The inverted value lets decoder 1 lock on when the line polarity
                                // is reversed.
                                result = signalDecoder1.decode(value == 0 ? 1 : 0);
                                if (result != null) {
                                    frame = frameParser1.feed(result);
                                    if (frame != null) {
                                        if (checkSignal0) {
                                            if (verifyData(frame)) {
                                                checkSignal0 = false;
                                            }
                                        }
                                        dispatchFrame(frame);
                                    }
                                }
                            }
                        }
                    }
                }
            });

            // Worker thread for transmitting the audio signals.
            trackThread = new Thread(new Runnable() {
                public void run() {

                    // Starting in STARTBIT guarantees that wave is assigned before the first
                    // sample indexes it.
                    BitPhase bitPhase = BitPhase.STARTBIT;

                    short[] sameBitWave0 = new short[16];
                    short[] changedBitWave0 = new short[16];
                    short[] changedBitWave1 = new short[16];
                    short[] sameBitWave1 = new short[16];
                    double resetTonePhase = 0.;

                    short[] wave = null;
                    byte[] buffer = null;
                    CommandFrame commandFrame = null;

                    int sampleInBit = 0;

                    int uartByteTx = 0;
                    int uartDataTx = 0;
                    int uartParBitsTx = 0;
                    int uartCntBitTx = 0;
                    // The line idles high, so the first start bit counts as a change and uses a
                    // half-cycle wave.
                    int prevBit = 1;

                    int i = 0;

                    // Prepare the waveforms for the audio signal.
                    while (i < 16) {
                        // For i = 15, fullArg is 2π and halfArg is π. The "same" waves span
                        // exactly one cycle and the "changed" waves half a cycle over 16 samples,
                        // both ending at zero.
                        double fullArg = Math.PI / 8 * (i + 1);
                        double halfArg = Math.PI / 16 * (i + 1);
                        // Starting at phase π negates every waveform, since sin(x + π) = -sin(x).
                        // That inverts the output polarity for the manufacturer tested in the
                        // phase field.
                        sameBitWave0[i] = (short)(-Math.sin(phase + fullArg) * Short.MAX_VALUE);
                        sameBitWave1[i] = (short)(Math.sin(phase + fullArg) * Short.MAX_VALUE);
                        changedBitWave0[i] = (short)(Math.sin(phase + halfArg) * Short.MAX_VALUE);
                        changedBitWave1[i] = (short)(-Math.sin(phase + halfArg) * Short.MAX_VALUE);
                        i++;
                    }

                    // The outer loop exists so that the mute branch can break out of the inner
                    // loop and restart with byte counters cleared.
                    while (true) {
                        int bytesLeft = 0;
                        int byteIndex = 0;

                        while (true) {
                            if (trackThread.isInterrupted()) {
                                return;
                            }

                            // While muted, silence is written and every queued command is
                            // discarded on each buffer. Commands sent while muted are lost, not
                            // delayed.
                            if (mute) {
                                // Send silence ...
                                Arrays.fill(audioTrackBuffer, (short)0);

                                bitPhase = BitPhase.STARTBIT;
                                buffer = null;
                                bytesLeft = 0;
                                byteIndex = 0;
                                commandFrame = null;

                                sampleInBit = 0;
                                uartDataTx = 0;
                                uartParBitsTx = 0;
                                uartCntBitTx = 0;
                                prevBit = 1;

                                synchronized(commandQueue) {
                                    if (commandQueue.size() > 0) {
                                        commandQueue.clear();
                                    }
                                }

                                // This write blocks, pacing the silent loop the same way as the
                                // data loop.
                                audioTrack.write(audioTrackBuffer, 0,
                                                 audioTrackBuffer.length);
                                // Break pcm loop, jump to mute loop.
                                break;

                            } else if (signalEnabled) {
                                // Keep writing ...
                                for (i = 1; i < audioTrackBuffer.length &&
                                         !trackThread.isInterrupted(); i += 2)
                                {
                                    // Output is interleaved stereo: even indexes (left) carry data
                                    // and odd indexes (right) carry either zero or the reset tone.
                                    audioTrackBuffer[i] = 0;
                                }

                            } else {
                                // Send a tone to reset the device ...
                                for (i = 1; i < audioTrackBuffer.length &&
                                         !trackThread.isInterrupted(); i += 2)
                                {
                                    // The reset tone is written to the right channel while
                                    // signalEnabled is false, which reset() holds for one second.
                                    audioTrackBuffer[i] =
                                        (short)(Math.sin(resetTonePhase) * Short.MAX_VALUE);

                                    // A step of π + 0.5 rad per sample aliases to 2π − 3.64 ≈ 2.64
                                    // rad, about 18.5 kHz at 44100 Hz. Wrapping keeps the phase
                                    // within one period.
                                    resetTonePhase += Math.PI + 0.5;
                                    if (resetTonePhase > 2 * Math.PI) {
                                        resetTonePhase -= 2 * Math.PI;
                                    }
                                }

                                // While the reset tone plays, the transmit state and the queue are
                                // cleared each buffer. Data resumes from a clean start bit
                                // afterwards.
                                bitPhase = BitPhase.STARTBIT;
                                buffer = null;
                                bytesLeft = 0;
                                byteIndex = 0;
                                commandFrame = null;

                                sampleInBit = 0;
                                uartDataTx = 0;
                                uartParBitsTx = 0;
                                uartCntBitTx = 0;
                                prevBit = 1;

                                synchronized(commandQueue) {
                                    if (commandQueue.size() > 0) {
                                        commandQueue.clear();
                                    }
                                }
                            }

                            // Write continuous pcm data to audio jack.
                            for (i = 0;
                                 i < audioTrackBuffer.length &&
                                     !trackThread.isInterrupted();
                                 i = i + 2) {

                                // Each bit lasts 16 samples, so 44100 / 16 = 2756.25 bits per
                                // second. A byte with 1 start, 8 data, 1 parity and 5 stop bits
                                // takes 240 samples, about 5.4 ms.
                                if (sampleInBit >= 16) {
                                    // Next bit.
                                    if (uartCntBitTx >= 15) {
                                        boolean txByte = false;

                                        if (commandFrame == null) {
                                            synchronized(commandQueue) {
                                                commandFrame =
                                                    commandQueue.poll();
                                            }
                                            if (commandFrame != null) {
                                                buffer =
                                                    commandFrame.getData();
                                                bytesLeft = buffer.length;
                                                byteIndex = 0;
                                            }
                                        }

                                        if (commandFrame != null) {
                                            if (bytesLeft > 0) {
                                                uartByteTx = buffer[byteIndex] & 0xFF;
                                                byteIndex++;
                                                bytesLeft--;
                                                txByte = true;
                                            }
                                            // A frame is released as soon as its last byte is
                                            // loaded, so the next fetch polls the queue. A
                                            // zero-length frame is dropped here without sending a
                                            // byte.
                                            if (bytesLeft == 0) {
                                                commandFrame = null;
                                                buffer = null;
                                            }
                                        }

                                        // With no byte available, NEXTBIT is emitted at a count of
                                        // 15 or more, which sends an idle high bit. The queue is
                                        // checked again at the next bit boundary.
                                        if (txByte) {
                                            bitPhase = BitPhase.STARTBIT;
                                        } else {
                                            bitPhase = BitPhase.NEXTBIT;
                                        }
                                    } else {
                                        bitPhase = BitPhase.NEXTBIT;
                                    }
                                }

                                // Select the waveform of the next bit.
                                switch(bitPhase) {
                                // There is deliberately no break. Loading a new byte then falls
                                // into NEXTBIT so that its start bit is emitted in the same
                                // sample.
                                case STARTBIT:
                                    bitPhase = BitPhase.NEXTBIT;
                                    uartDataTx = uartByteTx;
                                    uartParBitsTx = 0;
                                    uartCntBitTx = 0;

                                case NEXTBIT:
                                    int thisBit;
                                    // Bit count layout: 0 is the start bit (low), 1 to 8 are data
                                    // bits with the LSB first, 9 is parity, and 10 and above are
                                    // stop or idle bits (high).
                                    if (uartCntBitTx == 0) {
                                        // Startbit = L
                                        thisBit = 0;
                                    } else if (uartCntBitTx == 9) {
                                        // Parity bit
                                        thisBit = uartParBitsTx & 1;
                                    } else if (uartCntBitTx >= 10) {
                                        // Stopbits = H
                                        thisBit = 1;
                                    } else {
                                        // uartCntBitTx 1 selects bit 0, so data goes out LSB
                                        // first. The running sum of one-bits feeds the parity bit.
                                        thisBit = (uartDataTx >> (uartCntBitTx - 1)) & 1;
                                        // Parity is the low bit of the count of ones, which makes
                                        // data plus parity even. For example, 0x07 has three ones,
                                        // so the parity bit is 1.
                                        uartParBitsTx += thisBit;
                                    }

                                    // A bit equal to the previous one is sent as a full sine
                                    // cycle; a change is sent as a half cycle. Both end at a zero
                                    // crossing, so consecutive bits join without a jump.
                                    if (thisBit == prevBit) {
                                        wave = (thisBit == 0) ? sameBitWave0 : sameBitWave1;
                                    } else {
                                        wave = (thisBit == 0) ? changedBitWave0 : changedBitWave1;
                                    }

                                    uartCntBitTx++;
                                    // SAMEBIT has no case in the switch. Until the next boundary
                                    // it just keeps indexing the chosen waveform.
                                    bitPhase = BitPhase.SAMEBIT;

                                    prevBit = thisBit;
                                    sampleInBit = 0;
                                }

                                // sampleInBit is reset to 0 whenever a bit starts and never passes
                                // 15 here. The modulo only guards the index.
                                audioTrackBuffer[i] = wave[sampleInBit % 16];
                                sampleInBit++;
                            }

                            // In streaming mode this write blocks until the buffer is accepted,
                            // which keeps the loop in real time. Each write carries
                            // audioTrackBuffer.length / 2 stereo frames.
                            audioTrack.write(audioTrackBuffer, 0,
                                             audioTrackBuffer.length);
                        }
                    }
                }
            });

            // STREAM_MUSIC is made solo so other streams do not mix into the jack signal. stop()
            // undoes this.
            audioManager.setStreamSolo(AudioManager.STREAM_MUSIC, true);

            // Recording and playback start before the worker threads, so the first read and write
            // hit running objects. started is set last, so other calls see a fully built reader.
            audioRecord.startRecording();
            audioTrack.play();

            recordThread.start();
            trackThread.start();

            started = true;
        }
    }

    /**
     * Stops and releases the {@link AudioRecord} and {@link AudioTrack}
     * instances.
     */
    public void stop() {
        // The threads are interrupted and joined before their AudioTrack and AudioRecord are
        // stopped and released. Neither thread can then touch a released object.
        synchronized(this) {
            if (!started) {
                return;
            }

            // Kill the threads.
            trackThread.interrupt();

            // An interrupt of the caller during join is ignored. Teardown continues even if the
            // thread has not finished.
            try {
                trackThread.join();

            } catch (InterruptedException e) {
            }

            trackThread = null;

            recordThread.interrupt();

            try {
                recordThread.join();

            } catch (InterruptedException e) {
            }

            recordThread = null;

            audioTrack.stop();
            audioRecord.stop();

            // Release resources.
            audioTrackBuffer = null;
            audioRecordBuffer = null;
            audioTrack.release();
            audioTrack = null;
            audioRecord.release();
            audioRecord = null;

            // This must be undone after the reader releases the track, mirroring start().
            audioManager.setStreamSolo(AudioManager.STREAM_MUSIC, false);

            started = false;
        }
    }

    /**
     * Resets the reader. After calling this method, you have to wait for a few
     * seconds (about 2 to 3 seconds) for resetting the reader.
     */
    public void reset() {
        reset(null);
    }

    /**
     * Resets the reader. After calling this method, you have to wait for a few
     * seconds (about 2 to 3 seconds) for resetting the reader.
     *
     * @param   listener    the reset complete listener to be invoked when a
     *                      device is reset.
     */
    public void reset(final OnResetCompleteListener listener) {

        // The card state is cleared at once, before the reset thread runs, so callers never see a
        // stale state during reset.
        synchronized(this) {
            cardStateTracker.setCardState(CARD_UNKNOWN);
        }

        final AudioJackReader reader = this;

        new Thread(new Runnable() {
            public void run() {
                // The reader monitor is held for about 2 s. Every synchronized call, including
                // sendFrame, power and transmit, blocks until reset completes.
                synchronized(reader) {
                    // If the reader is not started when the thread runs, no listener is called.
                    if (!started) {
                        return;
                    }

                    // For one second the track thread plays the reset tone and drops queued
                    // commands. The second sleep lets the device come back before the listener
                    // runs.
                    signalEnabled = false;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    signalEnabled = true;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }

                    // An explicit listener overrides the global one. The chosen listener is called
                    // while the reader monitor is still held.
                    OnResetCompleteListener completeListener = listener;
                    if (completeListener == null) {
                        // Use global listener.
                        if (resetCompleteListener != null) {
                            completeListener = resetCompleteListener;
                        } else {
                            return;
                        }
                    }

                    completeListener.onResetComplete(reader);
                }
            }
        }).start();
    }

    /**
     * Puts the device to the sleep mode if no message is pending.
     *
     * @return true if the method is executed and it does not necessarily mean
     * that the device enters sleep mode successfully; false otherwise.
     */
    public boolean sleep() {
        byte command[] = new byte[1];
        command[0] = 'c';
        return sendCommand(command);
    }

    /**
     * Sends a request to the device to get the firmware version.
     * <p>
     * You should define an {@link OnFirmwareVersionAvailableListener} to
     * receive an update for the firmware version.
     *
     * @return true if the command frame is constructed successfully; false
     * otherwise.
     */
    public boolean getFirmwareVersion() {
        byte command[] = new byte[1];
        command[0] = 'o';
        return sendCommand(command);
    }

    /**
     * Sends a request to the device to get the status.
     * <p>
     * You should define an {@link OnStatusAvailableListener} to receive an
     * update for the status.
     *
     * @return true if the command frame is constructed successfully; false
     * otherwise.
     */
    public boolean getStatus() {
        byte command[] = new byte[1];
        command[0] = 'n';
        return sendCommand(command);
    }

    /**
     * Sends a request to the device to set the timeout for entering the sleep
     * mode when the device is idle.
     *
     * @param   value   the number of seconds.
     *
     * @return true if the command frame is constructed successfully; false
     * otherwise.
     */
    public boolean setSleepTimeout(int value) {
        byte command[] = new byte[2];
        command[0] = 'l';
        // Only the low 8 bits are sent. For example, 300 becomes 44, and values from 256 upward
        // wrap.
        command[1] = (byte)value;
        return sendCommand(command);
    }

    /**
     * Performs the authentication process to establish a secure channel
     * with the reader. After calling this method, you
     * have to wait for a few seconds for the authentication process.
     *
     * @param   masterKey   the 16-byte master key.
     */
    public void authenticate(byte masterKey[]) {
        authenticate(masterKey, null);
    }

    /**
     * Performs the authentication process to establish a secure channel
     * with the reader. After calling this method, you
     * have to wait for a few seconds for the authentication process.
     *
     * @param   masterKey   the 16-byte master key.
     * @param   listener    the authentication complete listener to be invoked
     *                      when the authentication process is completed.
     */
    public void authenticate(byte masterKey[], OnAuthCompleteListener listener) {

        if (masterKey == null) {
            throw new IllegalArgumentException("The master key is null.");
        }

        if (masterKey.length != 16) {
            throw new IllegalArgumentException("The master key length is not equal to 16 bytes.");
        }

        final AudioJackReader reader = this;
        // The key array is not copied. The caller must leave it unchanged until the authentication
        // completes.
        final byte finalMasterKey[] = masterKey;
        final OnAuthCompleteListener finalAuthCompleteListener = listener;

        new Thread(new Runnable() {
            public void run() {
                // The monitor is held for up to about 10 s, two 5 s waits. Other synchronized
                // calls wait. Responses still arrive, because dispatch signals through
                // responseLock, not this.
                synchronized(reader) {
                    if (!started) {
                        return;
                    }

                    byte readerRandom[] = new byte[16];
                    byte hostRandom[] = new byte[16];
                    byte responseBytes[] = new byte[16];
                    int result;

                    // The session key is cleared first and filled only on full success. After any
                    // failure it stays cleared.
                    Arrays.fill(sessionKey, (byte)0x00);
                    result = exchangeChallenge(readerRandom, finalMasterKey);
                    if (result == AUTH_ERROR_SUCCESS) {
                        SecureRandom generator = new SecureRandom();
                        generator.nextBytes(hostRandom);
                        result = exchangeSessionKey(hostRandom,
                                                    readerRandom,
                                                    responseBytes,
                                                    finalMasterKey);
                        if (result == AUTH_ERROR_SUCCESS) {
                            // The device must return hostRandom decrypted back unchanged.
                            // Otherwise the session key is not set and the result is FAILURE.
                            if (!Arrays.equals(hostRandom, responseBytes)) {
                                result = AUTH_ERROR_FAILURE;
                            } else {
                                // Set session key.
                                System.arraycopy(hostRandom, 0,
                                                 sessionKey, 0, 8);
                                // Layout of the session key: the first 8 bytes of hostRandom, then
                                // the first 8 bytes of readerRandom.
                                System.arraycopy(readerRandom, 0,
                                                 sessionKey, 8, 8);
                            }
                        }
                    }

                    // The listener passed to authenticate overrides the global one. Only one of
                    // them is called.
                    if (finalAuthCompleteListener != null) {
                        finalAuthCompleteListener.onAuthComplete(reader, result);
                    } else {
                        if (authCompleteListener != null) {
                            authCompleteListener.onAuthComplete(reader, result);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Sends a request to the device to get the custom ID.
     * <p>
     * You should define an {@link OnCustomIdAvailableListener} to receive
     * an update for the custom ID.
     *
     * @return true if the command frame is constructed successfully; false
     * otherwise.
     */
    public boolean getCustomId() {
        byte command[] = new byte[1];
        command[0] = 'k';
        return sendCommand(command);
    }

    /**
     * Sends a request to the device to set the custom ID.
     *
     * @param   customId    the 10-byte custom ID.
     *
     * @return true if the command frame is constructed successfully; false
     * otherwise.
     */
    public boolean setCustomId(byte customId[]) {

        if (customId == null) {
            throw new IllegalArgumentException("The custom ID is null.");
        }

        if (customId.length != 10) {
            throw new IllegalArgumentException("The custom ID length is not equal to 10 bytes.");
        }

        // 16-byte plain block: custom ID (10 bytes), CRC-16 of the ID (2 bytes, big-endian), then
        // 4 zero bytes of padding.
        byte plainData[] = new byte[16];
        byte encryptedCommand[] = new byte[17];
        boolean result = false;

        System.arraycopy(customId, 0, plainData, 0, customId.length);

        // Append the CRC.
        CRC16 crc16 = new CRC16();
        crc16.update(customId, 0, customId.length);
        long value = crc16.getValue();
        plainData[customId.length] = (byte)((value >> 8) & 0x000000FF);
        plainData[customId.length + 1] = (byte)(value & 0x000000FF);

        // Encryption failures return false and nothing is queued. The session key must come from
        // authenticate for the device to accept the block.
        try {
            // First byte reserved for the command code.
            aesEncrypt(sessionKey, plainData, 0, 16, encryptedCommand, 1);

            // The code byte is set after encryption, because the cipher writes its output from
            // index 1.
            encryptedCommand[0] = 't';

            result = sendCommand(encryptedCommand);

        } catch (GeneralSecurityException e) {
            // Fail to encrypt data.
        }

        return result;
    }

    /**
     * Sends a request to the device to get the device ID.
     * <p>
     * You should define an {@link OnDeviceIdAvailableListener} to receive
     * an update for the device ID.
     *
     * @return true if the command frame is constructed successfully; false
     * otherwise.
     */
    public boolean getDeviceId() {
        byte command[] = new byte[1];
        command[0] = 'w';
        return sendCommand(command);
    }

    /**
     * Sends a request to the device to set the master key.
     *
     * @param   masterKey   the 16-byte master key.
     *
     * @return true if the command frame is constructed successfully; false
     * otherwise.
     */
    public boolean setMasterKey(byte masterKey[]) {

        if (masterKey == null) {
            throw new IllegalArgumentException("The master key is null.");
        }

        if (masterKey.length != 16) {
            throw new IllegalArgumentException("The master key length is not equal to 16 bytes.");
        }

        // 32-byte plain data: the new key, then that key's encryption of a zero block. Both blocks
        // are encrypted in one CBC call under the session key, giving a 33-byte command.
        byte zeroBlock[] = new byte[16];
        byte plainData[] = new byte[32];
        byte encryptedCommand[] = new byte[33];
        boolean result = false;

        System.arraycopy(masterKey, 0, plainData, 0, masterKey.length);

        try {
            // First byte reserved for the command code.
            aesEncrypt(masterKey, zeroBlock, 0, 16, plainData, 16);
            aesEncrypt(sessionKey, plainData, 0, 32, encryptedCommand, 1);

            encryptedCommand[0] = 'r';

            result = sendCommand(encryptedCommand);

        } catch (GeneralSecurityException e) {
            // Fail to encrypt data.
        }

        return result;
    }

    /**
     * Sends a request to the device to set the AES key.
     *
     * @param   aesKey   the 16-byte AES key.
     *
     * @return true if the command frame is constructed successfully; false
     * otherwise.
     */
    public boolean setAesKey(byte aesKey[]) {

        if (aesKey == null) {
            throw new IllegalArgumentException("The AES key is null.");
        }

        if (aesKey.length != 16) {
            throw new IllegalArgumentException("The AES key length is not equal to 16 bytes.");
        }

        // Same layout as setMasterKey: the key, then its encryption of a zero block, encrypted
        // together under the session key.
        byte zeroBlock[] = new byte[16];
        byte plainData[] = new byte[32];
        byte encryptedCommand[] = new byte[33];
        boolean result = false;

        System.arraycopy(aesKey, 0, plainData, 0, aesKey.length);

        try {
            // First byte reserved for the command code.
            aesEncrypt(aesKey, zeroBlock, 0, 16, plainData, 16);
            aesEncrypt(sessionKey, plainData, 0, 32, encryptedCommand, 1);

            encryptedCommand[0] = 's';

            result = sendCommand(encryptedCommand);

        } catch (GeneralSecurityException e) {
            // Fail to encrypt data.
        }

        return result;
    }

    /**
     * Sends a request to the device to get the DUKPT option.
     * <p>
     * You should define an {@link OnDukptOptionAvailableListener} to
     * receive an update for the DUKPT option.
     *
     * @return true if the command frame is constructed successfully; false
     * otherwise.
     */
    public boolean getDukptOption() {
        byte command[] = new byte[1];
        command[0] = 'j';
        return sendCommand(command);
    }

    /**
     * Sends a request to the device to set the DUKPT option.
     *
     * @param   enabled true to enable DUKPT option; false to disable the
     * DUKPT option.
     *
     * @return true if the command frame is constructed successfully; false
     * otherwise.
     */
    public boolean setDukptOption(boolean enabled) {
        // The whole 16-byte table, with its unset bytes left zero, is encrypted as a single block.
        byte plainData[] = new byte[16];
        byte encryptedCommand[] = new byte[17];
        boolean result = false;

        byte OptionOn[] = new byte[16];
        OptionOn[0] = 0x00;
        OptionOn[1] = 0x31;
        OptionOn[2] = 0x24;
        OptionOn[3] = 0x10;
        OptionOn[4] = (byte)0xF4;
        OptionOn[5] = 0x59;
        OptionOn[6] = (byte)0xA6;
        OptionOn[7] = 0x7E;

        byte OptionOff[] = new byte[16];
        OptionOff[0] = 0x7E;
        OptionOff[1] = (byte)0xA6;
        OptionOff[2] = 0x59;
        OptionOff[3] = (byte)0xF4;
        OptionOff[4] = 0x10;
        OptionOff[5] = 0x24;
        OptionOff[6] = 0x31;

        if (enabled) {
            System.arraycopy(OptionOn, 0, plainData, 0, plainData.length);
        } else {
            System.arraycopy(OptionOff, 0, plainData, 0, plainData.length);
        }

        try {
            // First byte reserved for the command code.
            aesEncrypt(sessionKey, plainData, 0, 16, encryptedCommand, 1);
            encryptedCommand[0] = 'u';
            result = sendCommand(encryptedCommand);

        } catch (GeneralSecurityException e) {
            // Fail to encrypt data.
        }

        return result;
    }

    /**
     * Sends a request to the device to initialize the DUKPT with the
     * initial key serial number (IKSN) and the initial pin encryption key
     * (IPEK).
     *
     * @param   ksn the 10-byte IKSN.
     * @param   ipek    the 16-byte IPEK.
     *
     * @return true if the command frame is constructed successfully; false
     * otherwise.
     */
    public boolean initializeDukpt(byte ksn[], byte ipek[]) {

        if (ksn == null) {
            throw new IllegalArgumentException("The IKSN is null.");
        }

        if (ksn.length != 10) {
            throw new IllegalArgumentException("The IKSN length is not equal to 10 bytes.");
        }

        if (ipek == null) {
            throw new IllegalArgumentException("The IPEK is null.");
        }

        if (ipek.length != 16) {
            throw new IllegalArgumentException("The IPEK length is not equal to 16 bytes.");
        }

        byte zeroBlock[] = new byte[16];
        // 48 bytes: IKSN (10) + CRC (2) + 4 zero bytes, then IPEK (16), then the IPEK's encryption
        // of a zero block (16).
        byte plainData[] = new byte[48];
        byte encryptedCommand[] = new byte[49];
        boolean result = false;

        System.arraycopy(ksn, 0, plainData, 0, ksn.length);

        // Append the CRC.
        CRC16 crc16 = new CRC16();
        crc16.update(ksn, 0, ksn.length);
        long value = crc16.getValue();
        plainData[ksn.length] = (byte)((value >> 8) & 0x000000FF);
        plainData[ksn.length + 1] = (byte)(value & 0x000000FF);

        // Append the IPEK.
        System.arraycopy(ipek, 0, plainData, 16, ipek.length);

        try {
            // First byte reserved for the command code.
            aesEncrypt(ipek, zeroBlock, 0, 16, plainData, 32);
            // The first block and the last two blocks are encrypted in separate calls. Each call
            // restarts CBC with the zero IV, so block 16 is not chained to block 0.
            aesEncrypt(sessionKey, plainData, 0, 16, encryptedCommand, 1);
            aesEncrypt(sessionKey, plainData, 16, 32, encryptedCommand, 17);
            encryptedCommand[0] = 'v';
            result = sendCommand(encryptedCommand);
        } catch (GeneralSecurityException e) {
            // Fail to encrypt data.
        }

        return result;
    }

    /**
     * Sends a request to the device to get the track data option.
     * <p>
     * You should define an {@link OnTrackDataOptionAvailableListener} to
     * receive an update for the track data option.
     *
     * @return true if the command frame is constructed successfully; false
     * otherwise.
     */
    public boolean getTrackDataOption() {
        byte command[] = new byte[1];
        command[0] = (byte)0xFC;
        return sendCommand(command);
    }

    /**
     * Sends a request to the device to set the track data option.
     *
     * @param   trackDataOption the track data option bitmap. See the
     * TRACK_DATA_OPTION_XXX.
     *
     * @return true if the command frame is constructed successfully; false
     * otherwise.
     *
     * @see #TRACK_DATA_OPTION_ENCRYPTED_TRACK1
     * @see #TRACK_DATA_OPTION_ENCRYPTED_TRACK2
     * @see #TRACK_DATA_OPTION_MASKED_TRACK1
     * @see #TRACK_DATA_OPTION_MASKED_TRACK2
     */
    public boolean setTrackDataOption(int trackDataOption) {
        byte plainData[] = new byte[16];
        byte encryptedCommand[] = new byte[17];
        boolean result = false;

        // Each selected option puts 'Z' in its byte 0 to 3. Unselected bytes stay zero, and bytes
        // 8 to 15 are always zero.
        if ((trackDataOption & TRACK_DATA_OPTION_ENCRYPTED_TRACK1) != 0) {
            plainData[0] = 'Z';
        }
        if ((trackDataOption & TRACK_DATA_OPTION_ENCRYPTED_TRACK2) != 0) {
            plainData[1] = 'Z';
        }
        if ((trackDataOption & TRACK_DATA_OPTION_MASKED_TRACK1) != 0) {
            plainData[2] = 'Z';
        }
        if ((trackDataOption & TRACK_DATA_OPTION_MASKED_TRACK2) != 0) {
            plainData[3] = 'Z';
        }

        // Fixed bytes 4 to 7 are part of every track data option block.
        plainData[4] = (byte)0xF4;
        plainData[5] = (byte)0x86;
        plainData[6] = (byte)0x3B;
        plainData[7] = (byte)0x87;

        try {
            // First byte reserved for the command code.
            aesEncrypt(sessionKey, plainData, 0, 16, encryptedCommand, 1);
            encryptedCommand[0] = (byte)0xFB;
            result = sendCommand(encryptedCommand);
        } catch (GeneralSecurityException e) {
            // Fail to encrypt data.
        }

        return result;
    }

    /**
     * Sends a request to the device to power on the tag.
     *
     * @param   cardType    the card type.  See the PICC_CARD_TYPE_XXX.
     * @param   option  the power on sequence option.
     *
     * @return true if the command frame is constructed successfully; false
     * otherwise.
     *
     * @see #PICC_CARD_TYPE_AUTO_RATS
     * @see #PICC_CARD_TYPE_ISO14443_TYPE_A
     * @see #PICC_CARD_TYPE_ISO14443_TYPE_B
     * @see #PICC_CARD_TYPE_FELICA_212KBPS
     * @see #PICC_CARD_TYPE_FELICA_424KBPS
     */
    public boolean piccPowerOn(int cardType, int option) {
        byte command[] = new byte[3];
        command[0] = (byte)0x80;
        // Card type and option are each truncated to one byte.
        command[1] = (byte)cardType;
        command[2] = (byte)option;
        return sendCommand(command);
    }

    /**
     * Sends a request to the device to transmit the APDU command to tag. The
     * device also receives a response APDU from the tag.
     *
     * @param   cardType    the card type.  See the PICC_CARD_TYPE_XXX.
     * @param   apduCommand the command APDU buffer.
     *
     * @return true if the command frame is constructed successfully; false
     * otherwise.
     *
     * @see #PICC_CARD_TYPE_AUTO_RATS
     * @see #PICC_CARD_TYPE_ISO14443_TYPE_A
     * @see #PICC_CARD_TYPE_ISO14443_TYPE_B
     * @see #PICC_CARD_TYPE_FELICA_212KBPS
     * @see #PICC_CARD_TYPE_FELICA_424KBPS
     */
    public boolean piccTransmit(int cardType, byte apduCommand[]) {
        return piccTransmit(cardType, apduCommand, 0, apduCommand.length);
    }

    /**
     * Sends a request to the device to transmit the APDU command to tag. The
     * device also receives a response APDU from the tag.
     *
     * @param   cardType    the card type.  See the PICC_CARD_TYPE_XXX.
     * @param   apduCommand the command APDU buffer.
     * @param   offset  the offset in the buffer containing command APDU data.
     * @param   length  the length of the command APDU.
     *
     * @return true if the command frame is constructed successfully; false
     * otherwise.
     *
     * @see #PICC_CARD_TYPE_AUTO_RATS
     * @see #PICC_CARD_TYPE_ISO14443_TYPE_A
     * @see #PICC_CARD_TYPE_ISO14443_TYPE_B
     * @see #PICC_CARD_TYPE_FELICA_212KBPS
     * @see #PICC_CARD_TYPE_FELICA_424KBPS
     */
    public boolean piccTransmit(int cardType, byte apduCommand[], int offset,
                                int length) {

        if (apduCommand == null) {
            throw new IllegalArgumentException("The command APDU is null.");
        }

        if (offset < 0) {
            throw new IllegalArgumentException("The offset is less than zero.");
        }

        if (length <= 0) {
            throw new IllegalArgumentException("The number of bytes is less than or equal to zero.");
        }

        if (offset + length > apduCommand.length) {
            throw new IllegalArgumentException("The command APDU length is too short.");
        }

        // Command layout: 0x81, card type byte, then the APDU. For example, a 5-byte APDU gives a
        // 7-byte command.
        byte command[] = new byte[2 + length];
        command[0] = (byte)0x81;
        command[1] = (byte)cardType;
        System.arraycopy(apduCommand, offset, command, 2, length);

        return sendCommand(command);
    }

    /**
     * Sends a request to the device to power off the tag.
     *
     * @return true if the command frame is constructed successfully; false
     * otherwise.
     */
    public boolean piccPowerOff() {
        byte command[] = new byte[1];
        command[0] = (byte)0x82;
        return sendCommand(command);
    }

    /**
     * Sends a request to the device to configure the short frame guard time,
     * start-up frame guard time, activation/deactivation guard time, RF
     * clock, and check card delay.
     *
     * @param   rfConfig a 19-byte buffer.
     *
     * @return true if the command frame is constructed successfully; false
     * otherwise.
     */
    public boolean setPiccRfConfig(byte rfConfig[]) {

        if (rfConfig == null) {
            throw new IllegalArgumentException("The RF configuration is null.");
        }

        if (rfConfig.length != 19) {
            throw new IllegalArgumentException("The RF configuration length is not equal to 19.");
        }

        // 20-byte command: code 0x83 followed by the 19 configuration bytes.
        byte command[] = new byte[1 + rfConfig.length];
        command[0] = (byte)0x83;
        System.arraycopy(rfConfig, 0, command, 1, rfConfig.length);

        return sendCommand(command);
    }

    /**
     * Powers on or off the card. This method blocks until the response is
     * received or timed out.
     *
     * @param   slotNumber  the slot number. Default is 0, and reserved for
     * future use.
     * @param   action  the action to be performed. The action may be
     * {@link #CARD_POWER_DOWN}, {@link #CARD_COLD_RESET}, or
     * {@link #CARD_WARM_RESET}.
     * @param   timeout the timeout in milliseconds.
     *
     * @return the ATR data, or null if none is available.
     *
     * @throws ReaderNotStartedException The reader is not started.
     * @throws RequestQueueFullException The command queue is full.
     * @throws CommunicationTimeoutException The command is timed out.
     * @throws CommunicationErrorException Fail to send the command.
     * @throws RemovedCardException Card is removed.
     * @throws UnresponsiveCardException Card is unresponsive.
     * @throws UnsupportedCardException Card is not supported.
     *
     * @see #CARD_POWER_DOWN
     * @see #CARD_COLD_RESET
     * @see #CARD_WARM_RESET
     */
    public byte[] power(int slotNumber, int action, int timeout) throws
        ReaderNotStartedException, RequestQueueFullException,
        CommunicationTimeoutException, CommunicationErrorException,
        RemovedCardException, UnresponsiveCardException,
        UnsupportedCardException {

        byte atr[] = null;

        if (slotNumber != 0) {
            throw new IllegalArgumentException("The slot number (" + slotNumber + ") is invalid.");
        }

        // Accepted actions are 0 to 2, relying on the power-down, cold-reset and warm-reset
        // constants being contiguous.
        if (action < CARD_POWER_DOWN || action > CARD_WARM_RESET) {
            throw new IllegalArgumentException("The action (" + action + ") is invalid.");
        }

        if (timeout < 0) {
            throw new IllegalArgumentException("The timeout (" + timeout + ") is less than zero.");
        }

        synchronized(this) {
            if (!started) {
                throw new ReaderNotStartedException("The reader is not started.");
            }

            // Protocol state is reset on every power action, including power down, before any
            // command is sent.
            protocolState.reset();

            switch (action) {
            case CARD_POWER_DOWN:

                try {
                    int status = commandSession.powerOff(slotNumber, timeout);

                    // A slot status of 2 means no card, matching the 0x02 case in updateCardState.
                    if (status == 2) {
                        cardStateTracker.setCardState(CARD_ABSENT);
                    } else {
                        cardStateTracker.setCardState(CARD_PRESENT);
                    }

                } catch (RemovedCardException e) {
                    // A removed card is recorded as absent before rethrowing. Other exceptions
                    // leave the card state unchanged.
                    cardStateTracker.setCardState(CARD_ABSENT);

                    throw e;
                }

                break;

            case CARD_COLD_RESET:

                try {
                    // The returned status is ignored. Cold reset only needs power to be cut before
                    // the falling-through warm reset.
                    commandSession.powerOff(slotNumber, timeout);

                    try {
                        // A short pause between power off and reset. An interrupt only shortens
                        // it.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }

                } catch (RemovedCardException e) {
                    cardStateTracker.setCardState(CARD_ABSENT);

                    throw e;
                }

                // Continue with the reset.

            case CARD_WARM_RESET:

                try {
                    byte answerToReset[] = commandSession.resetCard(slotNumber, 0, timeout);

                    protocolState.setAtr(answerToReset);
                    protocolState.update();

                    // The state is read after update(). If it is already CARD_SPECIFIC, the
                    // protocol is set now without a separate setProtocol call.
                    if (cardStateTracker.getCardState() == CARD_SPECIFIC) {
                        commandSession.setProtocol(slotNumber, protocolState,
                                                  timeout);
                    }

                    // A copy is returned so callers cannot alter the stored ATR. An empty ATR
                    // yields null.
                    if (answerToReset.length > 0) {
                        atr = new byte[answerToReset.length];
                        System.arraycopy(answerToReset, 0, atr, 0, answerToReset.length);
                    }

                } catch (RemovedCardException e) {
                    cardStateTracker.setCardState(CARD_ABSENT);

                    throw e;
                }

                break;
            }
        }

        return atr;
    }

    /**
     * Requests the reader and the card to communicate with each other using
     * the preferred protocol. This method blocks until the response is
     * received or timed out.
     *
     * @param   slotNumber  the slot number. Default is 0, and reserved for
     * future use.
     * @param   preferredProtocols  the preferred protocols. The protocols can
     * be {@link #PROTOCOL_T0}, {@link #PROTOCOL_T1}, {@link #PROTOCOL_TX},
     * {@link #PROTOCOL_DEFAULT}, and {@link #PROTOCOL_OPTIMAL}.
     * @param   timeout the timeout in milliseconds. Zero means no timeout.
     *
     * @return the protocol settings being used.
     *
     * @throws ReaderNotStartedException The reader is not started.
     * @throws ProtocolMismatchException The preferred protocols is not
     * matched with the card.
     * @throws InvalidDeviceStateException The card is not powered on.
     * @throws RequestQueueFullException The command queue is full.
     * @throws CommunicationTimeoutException The command is timed out.
     * @throws CommunicationErrorException Fail to send the command.
     * @throws RemovedCardException Card is removed.
     * @throws UnresponsiveCardException Card is unresponsive.
     * @throws UnsupportedCardException Card is not supported.
     *
     * @see #PROTOCOL_UNDEFINED
     * @see #PROTOCOL_T0
     * @see #PROTOCOL_T1
     * @see #PROTOCOL_TX
     * @see #PROTOCOL_RAW
     * @see #PROTOCOL_OPTIMAL
     * @see #PROTOCOL_DEFAULT
     */
    public int setProtocol(int slotNumber, int preferredProtocols,
                           int timeout) throws ReaderNotStartedException,
        ProtocolMismatchException, InvalidDeviceStateException,
        RequestQueueFullException, CommunicationTimeoutException,
        CommunicationErrorException, RemovedCardException,
        UnresponsiveCardException, UnsupportedCardException {

        if (slotNumber != 0) {
            throw new IllegalArgumentException("The slot number (" + slotNumber + ") is invalid.");
        }

        // T=0 or T=1 must be requested. PROTOCOL_OPTIMAL is 0 and PROTOCOL_DEFAULT is only the
        // sign bit, so they act solely as modifiers to those bits.
        if ((preferredProtocols & PROTOCOL_TX) == 0) {
            throw new IllegalArgumentException("The preferred protocols (" + Integer.toHexString(preferredProtocols) + ") is invalid.");
        }

        if (timeout < 0) {
            throw new IllegalArgumentException("The timeout (" + timeout + ") is less than zero.");
        }

        synchronized(this) {
            if (!started) {
                throw new ReaderNotStartedException("The reader is not started.");
            }

            int cardState = cardStateTracker.getCardState();
            int supportedProtocols = protocolState.getSupportedProtocols();
            ProtocolSettings settings = protocolState.getSettings();
            ReaderException pendingException = null;
            int chosenProtocols;

            // This relies on the card state constants being ordered. Everything below NEGOTIABLE,
            // from UNKNOWN to POWERED, is rejected.
            if (cardState < CARD_NEGOTIABLE) {
                throw new InvalidDeviceStateException("The current state is not equal to negotiable.");
            }

            // In the specific state no renegotiation happens. The active protocol only has to
            // overlap the preferred set.
            if (cardState != CARD_SPECIFIC) {

                // When both are allowed and supported, T=1 wins over T=0.
                if ((preferredProtocols & PROTOCOL_T1) != 0 &&
                    (supportedProtocols & PROTOCOL_T1) != 0) {
                    chosenProtocols = PROTOCOL_T1;

                } else if ((preferredProtocols & PROTOCOL_T0) != 0 &&
                           (supportedProtocols & PROTOCOL_T0) != 0) {
                    chosenProtocols = PROTOCOL_T0;

                } else {
                    throw new ProtocolMismatchException("The preferred protocols does not match with the card.");
                }

                // With the DEFAULT bit set, negotiation mode 0 is used from the start, so no retry
                // follows a failure.
                if ((preferredProtocols & PROTOCOL_DEFAULT) != 0) {
                    settings.setNegotiationMode(0);
                } else {
                    settings.setNegotiationMode(1);
                }

                protocolState.update();

                boolean negotiated = false;

                // At most two passes: after a failure in mode 1, the mode drops to 0 and the card
                // is cold reset. A second failure ends the loop.
                while (true) {

                    if ((chosenProtocols & PROTOCOL_T1) != 0)
                        protocolState.setActiveProtocol(PROTOCOL_T1);
                    else
                        protocolState.setActiveProtocol(PROTOCOL_T0);

                    try {
                        commandSession.setProtocol(slotNumber, protocolState, timeout);
                        negotiated = true;
                        pendingException = null;

                    } catch (RemovedCardException e) {
                        pendingException = e;
                        // A removed card stops negotiation at once, with no retry.
                        break;

                    } catch (ReaderException e) {
                        pendingException = e;
                    }

                    if (negotiated) {
                        protocolState.setDataRate(settings.getDataRate());
                        protocolState.setGuardTime(settings.getGuardTime());

                    } else if (settings.getNegotiationMode() != 0) {
                        // Retry with the default parameters after a cold reset.
                        settings.setNegotiationMode(0);
                        try {
                            // power() takes this monitor again, which Java allows for the same
                            // thread. It also resets the protocol state before the loop sets the
                            // protocol again.
                            power(slotNumber, CARD_COLD_RESET, timeout);
                            continue;
                        } catch (ReaderException e) {
                            pendingException = e;
                        }
                    }

                    break;
                }

                // Only a successful negotiation moves the card to specific. Failure leaves the
                // active protocol undefined, so transmit() refuses to run.
                if (negotiated) {
                    cardStateTracker.setCardState(CARD_SPECIFIC);
                } else {
                    protocolState.setActiveProtocol(PROTOCOL_UNDEFINED);
                }

            } else {

                chosenProtocols = protocolState.getActiveProtocol();

                if ((chosenProtocols & preferredProtocols) == 0) {
                    throw new ProtocolMismatchException("The preferred protocols does not match with the card.");
                }
            }

            if (pendingException != null) {

                if (pendingException instanceof RequestQueueFullException) {
                    throw (RequestQueueFullException)pendingException;

                } else if (pendingException instanceof CommunicationTimeoutException) {
                    throw (CommunicationTimeoutException)pendingException;

                } else if (pendingException instanceof CommunicationErrorException) {
                    throw (CommunicationErrorException)pendingException;

                } else if (pendingException instanceof RemovedCardException) {
                    // A removed card is recorded as absent before the exception propagates.
                    cardStateTracker.setCardState(CARD_ABSENT);
                    throw (RemovedCardException)pendingException;

                } else if (pendingException instanceof UnresponsiveCardException) {
                    throw (UnresponsiveCardException)pendingException;

                } else if (pendingException instanceof UnsupportedCardException) {
                    throw (UnsupportedCardException)pendingException;
                }
            }
        }

        return protocolState.getActiveProtocol();
    }

    /**
     * Transmits the data in a buffer to the card. The data is transmitted in
     * the T=0 or T=1 bit stream format. This method blocks until the response
     * is received or timed out.
     *
     * @param   slotNumber  the slot number. Default is 0, and reserved for
     * future use.
     * @param   command the transmit data buffer.
     * @param   timeout the timeout in milliseconds. Zero means no timeout.
     *
     * @return the response APDU buffer.
     *
     * @throws ReaderNotStartedException The reader is not started.
     * @throws InvalidDeviceStateException The active protocol is not equal to
     * either T=0 or T=1.
     * @throws RequestQueueFullException The command queue is full.
     * @throws CommunicationTimeoutException The command is timed out.
     * @throws CommunicationErrorException Fail to send the command.
     * @throws RemovedCardException Card is removed.
     * @throws CardTimeoutException Card is timeout.
     *
     * @see #PROTOCOL_T0
     * @see #PROTOCOL_T1
     */
    public byte[] transmit(int slotNumber, byte[] command, int timeout) throws
        ReaderNotStartedException, InvalidDeviceStateException,
        RequestQueueFullException, CommunicationTimeoutException,
        CommunicationErrorException, RemovedCardException,
        CardTimeoutException {

        byte[] response = null;

        if (slotNumber != 0) {
            throw new IllegalArgumentException("The slot number (" + slotNumber + ") is invalid.");
        }

        if (command == null) {
            throw new IllegalArgumentException("The command is null.");
        }

        if (command.length == 0) {
            throw new IllegalArgumentException("The command length is equal to zero.");
        }

        if (timeout < 0) {
            throw new IllegalArgumentException("The timeout (" + timeout + ") is less than zero.");
        }

        synchronized(this) {
            if (!started) {
                throw new ReaderNotStartedException("The reader is not started.");
            }

            // Both checks are needed: the state must be specific and a protocol must be active.
            // Otherwise transmit is refused before anything is sent.
            if (cardStateTracker.getCardState() != CARD_SPECIFIC) {
                throw new InvalidDeviceStateException("The current state is not equal to specific.");
            }

            if (protocolState.getActiveProtocol() == PROTOCOL_UNDEFINED) {
                throw new InvalidDeviceStateException("The active protocol is not equal to either T=0 or T=1.");
            }

            try {
                response = commandSession.transmitApdu(slotNumber, command,
                                                      timeout);

            } catch (RemovedCardException e) {
                cardStateTracker.setCardState(CARD_ABSENT);
                throw e;
            }
        }

        return response;
    }

    /**
     * Transmits data through the control method. This method blocks until the
     * response is received or timed out.
     *
     * @param   slotNumber  the slot number. Default is 0, and reserved for
     * future use.
     * @param   controlCode the control code. The control code may be
     * {@link #IOCTL_CCID_ESCAPE} for Escape (vendor-specific) data, or
     * {@link #IOCTL_CCID_XFR_BLOCK} for APDU data.
     * @param   command the transmit data buffer.
     * @param   timeout the timeout in milliseconds. Zero means no timeout.
     *
     * @return the response buffer.
     *
     * @throws ReaderNotStartedException The reader is not started.
     * @throws RequestQueueFullException The command queue is full.
     * @throws CommunicationTimeoutException The command is timed out.
     * @throws CommunicationErrorException Fail to send the command.
     * @throws RemovedCardException The card is removed.
     * @throws CardTimeoutException Card is timeout.
     * @throws IllegalArgumentException Invalid argument.
     *
     * @see #IOCTL_CCID_ESCAPE
     * @see #IOCTL_CCID_XFR_BLOCK
     */
    public byte[] control(int slotNumber, int controlCode, byte[] command,
                          int timeout) throws ReaderNotStartedException,
        RequestQueueFullException, CommunicationTimeoutException,
        CommunicationErrorException, RemovedCardException, CardTimeoutException {

        byte response[] = null;

        if (slotNumber != 0) {
            throw new IllegalArgumentException("The slot number (" + slotNumber + ") is invalid.");
        }

        if (command == null) {
            throw new IllegalArgumentException("The command is null.");
        }

        if (command.length == 0) {
            throw new IllegalArgumentException("The command length is equal to zero.");
        }

        if (timeout < 0) {
            throw new IllegalArgumentException("The timeout (" + timeout + ") is less than zero.");
        }

        synchronized(this) {
            if (!started) {
                throw new ReaderNotStartedException("The reader is not started.");
            }

            // Unlike transmit(), control does not check card state or the active protocol.
            // XFR_BLOCK reaches the same transmitApdu path regardless.
            switch (controlCode) {
            case IOCTL_CCID_ESCAPE:
                response = commandSession.transmitControl(slotNumber, command, timeout);
                break;

            case IOCTL_CCID_XFR_BLOCK:
                response = commandSession.transmitApdu(slotNumber, command, timeout);
                break;

            default:
                throw new IllegalArgumentException("The control code (" + controlCode + ") is invalid.");
            }
        }

        return response;
    }

    /**
     * Obtains the current card status of the reader. This method blocks until
     * the response is received or timed out.
     *
     * @param   slotNumber  the slot number. Default is 0, and reserved for
     * future use.
     * @param   timeout the timeout in milliseconds. Zero means no timeout.
     *
     * @throws ReaderNotStartedException The reader is not started.
     * @throws RequestQueueFullException The command queue is full.
     * @throws CommunicationTimeoutException The command is timed out.
     * @throws CommunicationErrorException Fail to send the command.
     *
     * @see #CARD_UNKNOWN
     * @see #CARD_ABSENT
     * @see #CARD_PRESENT
     * @see #CARD_SWALLOWED
     * @see #CARD_POWERED
     * @see #CARD_NEGOTIABLE
     * @see #CARD_SPECIFIC
     */
    public void updateCardState(int slotNumber, int timeout) throws
        ReaderNotStartedException, RequestQueueFullException,
        CommunicationTimeoutException, CommunicationErrorException {

        if (slotNumber != 0) {
            throw new IllegalArgumentException("The slot number (" + slotNumber + ") is invalid.");
        }

        synchronized(this) {
            if (!started) {
                // When the reader is not started, the state becomes unknown and the call throws.
                cardStateTracker.setCardState(CARD_UNKNOWN);

                throw new ReaderNotStartedException("The reader is not started.");
            }

            int bmIccStatus;

            try {
                bmIccStatus = commandSession.getSlotStatus(slotNumber, timeout);
            } catch (RequestQueueFullException e) {
                cardStateTracker.setCardState(CARD_UNKNOWN);

                throw e;
            } catch (CommunicationTimeoutException e) {
                cardStateTracker.setCardState(CARD_UNKNOWN);

                throw e;
            } catch (CommunicationErrorException e) {
                cardStateTracker.setCardState(CARD_UNKNOWN);

                throw e;
            }

            switch (bmIccStatus) {
            case 0x00: // Card present.
            case 0x01: // Card present.
                // Presence only promotes an unknown or absent state. Powered, negotiable and
                // specific states are kept, and so is their ordering.
                if (cardStateTracker.getCardState() <= CARD_ABSENT) {
                    cardStateTracker.setCardState(CARD_PRESENT);
                }
                break;

            case 0x02: // No card.
                cardStateTracker.setCardState(CARD_ABSENT);
                break;

            default:
                cardStateTracker.setCardState(CARD_UNKNOWN);
                break;
            }
        }
    }

    /**
     * Obtains the answer to reset. This method does not block the caller
     * thread, and returns immediately.
     *
     * @param   slotNumber  the slot number. Default is 0, and reserved for
     * future use.
     *
     * @return the ATR data, or null if no card is present or powered.
     */
    public byte[] getAtr(int slotNumber) {

        byte[] atr = null;

        if (slotNumber != 0) {
            throw new IllegalArgumentException("The slot number (" + slotNumber + ") is invalid.");
        }

        synchronized(this) {
            // A fresh copy is returned on every call. Absent or empty ATR gives null.
            byte[] answerToReset = protocolState.getAtr();
            if (answerToReset != null && answerToReset.length > 0) {
                atr = new byte[answerToReset.length];
                System.arraycopy(answerToReset, 0, atr, 0, answerToReset.length);
            }
        }

        return atr;
    }

    /**
     * Obtains the current card state. This method does not block the caller
     * thread, and returns immediately.
     *
     * @param   slotNumber  the slot number. Default is 0, and reserved for
     * future use.
     *
     * @return the current card state.
     *
     * @see #CARD_UNKNOWN
     * @see #CARD_ABSENT
     * @see #CARD_PRESENT
     * @see #CARD_SWALLOWED
     * @see #CARD_POWERED
     * @see #CARD_NEGOTIABLE
     * @see #CARD_SPECIFIC
     */
    public int getCardState(int slotNumber) {

        if (slotNumber != 0) {
            throw new IllegalArgumentException("The slot number (" + slotNumber + ") is invalid.");
        }

        synchronized(this) {
            return cardStateTracker.getCardState();
        }
    }

    /**
     * Obtains the active protocol of the card. This method does not block the
     * caller thread, and returns immediately.
     *
     * @param   slotNumber  the slot number. Default is 0, and reserved for
     * future use.
     *
     * @return the active protocol. The protocol may be {@link #PROTOCOL_T0},
     * {@link #PROTOCOL_T1}, {@link #PROTOCOL_RAW} and {@link #PROTOCOL_UNDEFINED}.
     *
     * @see #PROTOCOL_UNDEFINED
     * @see #PROTOCOL_T0
     * @see #PROTOCOL_T1
     * @see #PROTOCOL_RAW
     * @see #PROTOCOL_OPTIMAL
     * @see #PROTOCOL_DEFAULT
     */
    public int getProtocol(int slotNumber) {

        if (slotNumber != 0) {
            throw new IllegalArgumentException("The slot number (" + slotNumber + ") is invalid.");
        }

        synchronized(this) {
            return protocolState.getActiveProtocol();
        }
    }

    /**
     * Sends a command to the device. This method does not block the caller
     * thread, and returns immediately.
     *
     * @param   command command to be sent.
     *
     * @return true if the command frame is constructed successfully; false
     * otherwise.
     */
    public boolean sendCommand(byte command[]) {
        return sendCommand(command, 0, command.length);
    }

    /**
     * Sends a command to the device. This method does not block the caller
     * thread, and returns immediately.
     *
     * @param   command the command buffer.
     * @param   offset  the offset in the buffer containing the command data.
     * @param   length  the length of the command data.
     *
     * @return true if the command frame is constructed successfully; false
     * otherwise.
     */
    public boolean sendCommand(byte command[], int offset, int length) {

        byte frame[] = createFrame(command, offset, length);
        boolean result = false;

        if (frame != null) {
            result = sendFrame(frame);
        }

        return result;
    }

    /**
     * Constructs the command frame from the command buffer.
     *
     * @param   command the command buffer.
     *
     * @return the command frame.
     */
    public byte[] createFrame(byte command[]) {
        return createFrame(command, 0, command.length);
    }

    /**
     * Constructs the command frame from the command buffer.
     *
     * @param   command the command buffer.
     * @param   offset  the offset in the buffer containing the command data.
     * @param   length  the length of the command data.
     *
     * @return the command frame.
     */
    public byte[] createFrame(byte command[], int offset, int length) {

        byte frame[] = null;

        // Data = Prefix + Length (2B) + Command + CRC (2B)
        if (command != null && offset >= 0 && length >= 0 &&
            offset + length <= command.length) {

            // Frame = '#' + 2 length bytes + command + 2 CRC bytes. For example, command {'o'}
            // gives 6 bytes: 0x23, 0x00, 0x03, 'o', CRC high, CRC low.
            int frameLength = 3 + length + 2;

            frame = new byte[frameLength];
            frame[0] = '#'; // Prefix
            // The length field counts the command plus the CRC, in 16 bits big-endian. For
            // example, a 300-byte command gives 302, which is 0x01 0x2E. Anything above 0xFFFF is
            // truncated.
            frame[1] = (byte)((length + 2) >> 8); // Length MSB (command + CRC)
            frame[2] = (byte)(length + 2); // Length LSB
            System.arraycopy(command, offset, frame, 3, length); // Command

            // CRC in big endian format.
            CRC16 crc = new CRC16();
            // The CRC covers the prefix and the length bytes as well as the command.
            crc.update(frame, 0, frameLength - 2);
            long value = crc.getValue();
            frame[frameLength - 2] = (byte)((value >> 8) & 0x000000FF);
            frame[frameLength - 1] = (byte)(value & 0x000000FF);
        }

        return frame;
    }

    /**
     * Sends a command frame to the device. This method does not block the
     * caller thread, and returns immediately.
     *
     * @param   frame   the command frame to be sent.
     *
     * @return true if the frame is successfully queued in the transmit queue;
     * false otherwise.
     */
    public boolean sendFrame(byte frame[]) {

        boolean queueStatus = false;
        CommandFrame commandFrame;

        if (frame == null) {
            return queueStatus;
        }

        // A frame is only queued while started. Holding this monitor keeps stop() from tearing
        // down between the check and the offer.
        synchronized(this) {
            if (!started) {
                return queueStatus;
            }

            commandFrame = new CommandFrame();
            commandFrame.setData(frame);

            synchronized (commandQueue) {
                // The queue is a LinkedList, whose offer always succeeds, so false here only comes
                // from a null frame or a stopped reader.
                queueStatus = commandQueue.offer(commandFrame);
            }
        }

        return queueStatus;
    }

    /**
     * Verifies the CRC of a command frame. If the calculated CRC is not equal
     * to the CRC in the command frame, the frame is corrupted.
     *
     * @param   frame   the command frame.
     *
     * @return true if uncorrupted; false otherwise.
     */
    public boolean verifyData(byte frame[]) {
        return verifyData(frame, 0, frame.length);
    }

    /**
     * Verifies the CRC of a command frame. If the calculated CRC is not equal
     * to the CRC in the command frame, the frame is corrupted.
     *
     * @param   frame   the command frame.
     * @param   offset  the offset in the frame.
     * @param   length  the length of the frame.
     *
     * @return true if uncorrupted; false otherwise.
     */
    public boolean verifyData(byte frame[], int offset, int length) {

        boolean verified = false;

        // At least 3 bytes are needed. The CRC covers everything except the last two bytes.
        if (frame != null && offset >= 0 && length >= 3 &&
            offset + length <= frame.length) {
            CRC16 crc = new CRC16();
            crc.update(frame, offset, length - 2);
            // The trailing two bytes are combined with the first one as the low byte.
            long value = (frame[offset + length - 2] & 0x000000FF) |
                ((frame[offset + length - 1] & 0x000000FF) << 8);

            verified = (crc.getValue() == value);
        }

        return verified;
    }

    /**
     * Every frame the record thread produces arrives here, whichever polarity produced it. Parsing
     * runs on a new thread per frame, so the record thread never blocks in a listener. As a
     * result, frames are not guaranteed to reach listeners in arrival order.
     */
    private void dispatchFrame(final byte frame[]) {

        final AudioJackReader reader = this;

        new Thread(new Runnable() {
            public void run() {

                // A frame needs at least 6 bytes: prefix, two length bytes, one response code and
                // a two-byte CRC. Shorter or CRC-failing frames are dropped silently here.
                if (frame.length > 5 && verifyData(frame)) {

                    boolean handled = false;

                    // Byte 3 is the response code, the first byte after the prefix and the two
                    // length bytes. Payload starts at index 4.
                    switch (frame[3] & 0x000000FF) {
                    case 0x59:
                        if (reader.trackDataNotificationListener != null) {
                            reader.trackDataNotificationListener.onTrackDataNotification(reader);
                        }
                        handled = true;
                        break;

                    case 0x50:
                        if (reader.trackDataAvailableListener != null &&
                            frame.length > 135) {
                            TrackData trackData = new AesTrackData(frame);
                            reader.trackDataAvailableListener.onTrackDataAvailable(reader, trackData);
                        }
                        handled = true;
                        break;

                    case 0x51:
                        if (reader.trackDataAvailableListener != null &&
                            frame.length > 4) {
                            TrackData trackData = new DukptTrackData(frame);
                            reader.trackDataAvailableListener.onTrackDataAvailable(reader, trackData);
                        }
                        handled = true;
                        break;
                    case 0x80:
                        if (reader.statusAvailableListener != null &&
                            frame.length > 5) {
                            Status s = new Status(frame);
                            reader.statusAvailableListener.onStatusAvailable(reader, s);
                        }
                        handled = true;
                        break;

                    case 0x81:
                        if (reader.firmwareVersionAvailableListener != null) {
                            // Payload length is the frame minus 3 header bytes, 1 code byte and 2
                            // CRC bytes. For example, a 12-byte frame carries 6 version
                            // characters.
                            int dataLen = frame.length - 3 - 1 - 2;
                            if (dataLen > 0) {
                                String version = "";
                                try {
                                    // US-ASCII is a charset every Java platform must support, so
                                    // the empty fallback only covers the checked exception.
                                    version = new String(frame, 4, dataLen, "US-ASCII");
                                } catch(UnsupportedEncodingException e) {
                                }
                                reader.firmwareVersionAvailableListener.onFirmwareVersionAvailable(reader, version.trim());
                            }
                        }
                        handled = true;
                        break;

                    case 0x82:
                        if (reader.resultAvailableListener != null &&
                            frame.length > 4) {
                            Result r = new Result(frame);
                            reader.resultAvailableListener.onResultAvailable(reader, r);
                        }
                        // A result frame is also the failure signal for authentication. It wakes a
                        // waiting exchangeChallenge or exchangeSessionKey even when no result
                        // listener is set.
                        synchronized(responseLock) {
                            resultReceived = true;
                            responseLock.notifyAll();
                        }
                        handled = true;
                        break;

                    case 0x90:
                        // The copy is 10 bytes from index 4, so 14 bytes are needed, hence length
                        // > 13.
                        if (reader.customIdAvailableListener != null &&
                            frame.length > 13) {
                            byte customId[] = new byte[10];
                            System.arraycopy(frame, 4, customId, 0, customId.length);
                            reader.customIdAvailableListener.onCustomIdAvailable(reader, customId);
                        }
                        handled = true;
                        break;

                    case 0x91:
                        if (reader.dukptOptionAvailableListener != null &&
                            frame.length > 4) {
                            boolean option = frame[4] != 0x00;
                            reader.dukptOptionAvailableListener.onDukptOptionAvailable(reader, option);
                        }
                        handled = true;
                        break;

                    case 0x92:
                        // The copy is 16 bytes from index 4, so the frame needs at least 20 bytes.
                        // Shorter frames neither fill responseOne nor wake the waiter, so the
                        // waiter runs into its 5 s timeout.
                        if (frame.length > 19) {
                            synchronized(responseLock) {
                                System.arraycopy(frame, 4, responseOne, 0, responseOne.length);
                                responseOneReceived = true;
                                responseLock.notifyAll();
                            }
                        }
                        handled = true;
                        break;

                    case 0x93:
                        // Same bound as for 0x92: 4 header bytes plus one 16-byte AES block.
                        if (frame.length > 19) {
                            synchronized(responseLock) {
                                System.arraycopy(frame, 4, responseTwo, 0, responseTwo.length);
                                responseTwoReceived = true;
                                responseLock.notifyAll();
                            }
                        }
                        handled = true;
                        break;

                    case 0x94:
                        // The copy is 8 bytes from index 4, so 12 bytes are needed, hence length >
                        // 11.
                        if (reader.deviceIdAvailableListener != null &&
                            frame.length > 11) {
                            byte deviceId[] = new byte[8];
                            System.arraycopy(frame, 4, deviceId, 0, deviceId.length);
                            reader.deviceIdAvailableListener.onDeviceIdAvailable(reader, deviceId);
                        }
                        handled = true;
                        break;

                    case 0x95:
                        // Bytes 4 to 7 are read, so 8 bytes are needed. Each nonzero byte sets one
                        // flag, mirroring the 'Z' bytes written by setTrackDataOption.
                        if (reader.trackDataOptionAvailableListener != null &&
                            frame.length > 7) {
                            int option = 0;
                            if (frame[4] != 0x00) {
                                option |= TRACK_DATA_OPTION_ENCRYPTED_TRACK1;
                            }
                            if (frame[5] != 0x00) {
                                option |= TRACK_DATA_OPTION_ENCRYPTED_TRACK2;
                            }
                            if (frame[6] != 0x00) {
                                option |= TRACK_DATA_OPTION_MASKED_TRACK1;
                            }
                            if (frame[7] != 0x00) {
                                option |= TRACK_DATA_OPTION_MASKED_TRACK2;
                            }
                            reader.trackDataOptionAvailableListener.onTrackDataOptionAvailable(reader, option);
                        }
                        handled = true;
                        break;

                    case 0xA0:
                        if (reader.piccAtrAvailableListener != null) {
                            int dataLen = frame.length - 3 - 1 - 2;
                            if (dataLen > 0) {
                                byte[] piccAtr = new byte[dataLen];
                                System.arraycopy(frame, 4, piccAtr, 0, dataLen);
                                reader.piccAtrAvailableListener.onPiccAtrAvailable(reader, piccAtr);
                            }
                        }
                        handled = true;
                        break;

                    case 0xA1:
                        if (reader.piccResponseApduAvailableListener != null) {
                            int dataLen = frame.length - 3 - 1 - 2;
                            if (dataLen > 0) {
                                byte[] responseApdu = new byte[dataLen];
                                System.arraycopy(frame, 4, responseApdu, 0, dataLen);
                                reader.piccResponseApduAvailableListener.onPiccResponseApduAvailable(reader, responseApdu);
                            }
                        }
                        handled = true;
                        break;

                    }

                    // Any code not matched above is taken as an answer to a blocking CCID call and
                    // handed to the command session.
                    if (!handled) {
                        // APDU protocol
                        commandSession.handleResponse(frame);
                    }

                }
            }
        }).start();

        // The raw listener gets every frame, including ones that fail the length or CRC check
        // above. It receives the same array as the parsing thread, so writing into it changes what
        // the other thread sees.
        if (rawDataAvailableListener != null) {
            new Thread(new Runnable() {
                public void run() {
                    // The field is read again because it may have been cleared between the outer
                    // check and this thread running.
                    if (rawDataAvailableListener != null) {
                        rawDataAvailableListener.onRawDataAvailable(reader, frame);
                    }
                }
            }).start();
        }
    }

    /**
     * Sends 0x70 and waits up to 5 s for a 0x92 block. On success, readerRandom holds that block
     * decrypted with the master key. Returns SUCCESS, FAILURE if only a result frame arrived, or
     * TIMEOUT.
     */
    private int exchangeChallenge(byte[] readerRandom, byte[] masterKey) {

        byte command[] = { (byte)0x70 };
        int result = AUTH_ERROR_FAILURE;

        // The flags are cleared before sending, so a response left from an earlier exchange cannot
        // be taken as this one's.
        responseOneReceived = false;
        resultReceived = false;

        sendCommand(command);

        synchronized(responseLock) {
            // There is only one wait. Any notifyAll with neither flag set, such as a 0x93
            // arriving, is reported as TIMEOUT even before 5 s have passed.
            if (!responseOneReceived && !resultReceived) {
                try {
                    responseLock.wait(5000); // 5 sec
                } catch (InterruptedException e) {
                }
            }

            if (responseOneReceived) {
                try {
                    aesDecrypt(masterKey, responseOne, 0,
                               responseOne.length, readerRandom, 0);
                    result = AUTH_ERROR_SUCCESS;
                } catch(GeneralSecurityException e) {
                }

            } else if (!resultReceived) {
                result = AUTH_ERROR_TIMEOUT;
            }

            // The flags are cleared after use, so the session key exchange starts from a clean
            // state.
            responseOneReceived = false;
            resultReceived = false;
        }

        return result;
    }

    /**
     * Sends 0x71 with 32 bytes, hostRandom then readerRandom, run through aesDecrypt under the
     * master key. It then waits up to 5 s for a 0x93 block, which is decrypted into responseBytes.
     */
    private int exchangeSessionKey(byte[] hostRandom, byte[] readerRandom,
                                   byte[] responseBytes, byte[] masterKey) {

        byte command[] = new byte[33];
        byte plainData[] = new byte[32];
        int result = AUTH_ERROR_FAILURE;

        command[0] = 0x71;
        System.arraycopy(hostRandom, 0, plainData, 0, 16);
        System.arraycopy(readerRandom, 0, plainData, 16, 16);

        try {
            // 32 bytes is two AES blocks, which meets the multiple-of-16 rule of NoPadding. The
            // output goes after the command code at index 1.
            aesDecrypt(masterKey, plainData, 0, plainData.length,
                       command, 1);
            result = AUTH_ERROR_SUCCESS;
        } catch(GeneralSecurityException e) {
        }

        if (result == AUTH_ERROR_SUCCESS) {

            responseTwoReceived = false;
            resultReceived = false;

            sendCommand(command);

            synchronized(responseLock) {
                if (!responseTwoReceived && !resultReceived) {
                    try {
                        responseLock.wait(5000); // 5 sec
                    } catch (InterruptedException e) {
                    }
                }

                if (responseTwoReceived) {
                    try {
                        aesDecrypt(masterKey, responseTwo, 0,
                                   responseTwo.length, responseBytes, 0);
                        result = AUTH_ERROR_SUCCESS;

                    } catch(GeneralSecurityException e) {
                        result = AUTH_ERROR_FAILURE;
                    }

                } else {
                    // A result frame without a 0x93 block counts as FAILURE. Neither arriving
                    // counts as TIMEOUT.
                    if (!resultReceived) {
                        result = AUTH_ERROR_TIMEOUT;
                    } else {
                        result = AUTH_ERROR_FAILURE;
                    }
                }

                responseTwoReceived = false;
                resultReceived = false;
            }
        }

        return result;
    }

    /**
     * The transmit thread uses only STARTBIT, SAMEBIT and NEXTBIT.
     */
    enum BitPhase { STARTBIT,SAMEBIT, NEXTBIT, STOPBIT, STARTBIT_FALL, DECODE };

    /**
     * AES/CBC/NoPadding with an all-zero IV. The length must be a multiple of 16, and the key must
     * be 16, 24 or 32 bytes; otherwise a GeneralSecurityException is thrown. Callers turn that
     * into a false result.
     */
    @SuppressLint("TrulyRandom")
    private static int aesEncrypt(byte key[], byte clearText[],
                                  int clearOffset, int clearLength, byte cipherText[],
                                  int cipherOffset) throws GeneralSecurityException
    {
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        byte[] initialVector = new byte[16];
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(initialVector));
        return cipher.doFinal(clearText, clearOffset, clearLength, cipherText, cipherOffset);
    }

    /**
     * The same cipher setup as aesEncrypt in decrypt mode. Input length must be a multiple of 16.
     */
    private static int aesDecrypt(byte key[], byte cipherText[],
                                  int cipherOffset, int cipherLength, byte clearText[],
                                  int clearOffset) throws GeneralSecurityException
    {
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        byte[] initialVector = new byte[16];
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(initialVector));
        return cipher.doFinal(cipherText, 0, cipherLength, clearText, clearOffset);
    }
}
