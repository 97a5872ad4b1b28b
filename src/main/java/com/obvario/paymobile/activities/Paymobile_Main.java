package com.obvario.paymobile.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvario.paymobile.R;
import com.obvario.paymobile.cardreaders.card.interfaces.Card;
import com.obvario.paymobile.cardreaders.readers.AudioJackReaderBroadCastReceiver;
import com.obvario.paymobile.cardreaders.readers.UsbReaderBroadCastReceiver;
import com.obvario.paymobile.cardreaders.readers.interfaces.AcsReader;
import com.obvario.paymobile.cardreaders.readers.usbreader.UsbReader;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * Main Activity of APP. When the APP have launched, APP
 * will start from this activity. main class implemented
 * {@link AudioJackReaderBroadCastReceiver.OnReaderConnected}
 * {@link UsbReader.OnReaderConnected}
 */
public class Paymobile_Main extends Activity implements View.OnClickListener, AudioJackReaderBroadCastReceiver.OnReaderConnected, UsbReaderBroadCastReceiver.OnReaderConnected, UsbReader.OnReaderConnected {

    /**
     * Action string for the pending intent made in onCreate; the same string is added to the USB
     * receiver's filter, so the permission answer comes back to that receiver.
     */
    public static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    public static boolean _isDebug = true;

    /**
     * {@link Card} will assign the card and card operation
     */
    public static Card _card;

    /**
     * {@link AcsReader} will assign the reader and reader operations
     */
    public static AcsReader _reader;

    /**
     * {@link DecimalFormat} is formatting float and integer format to display
     * locale currency format
     */
    public static DecimalFormat _decimalFormat;

    /**
     * {@link DecimalFormat} is formatting float and integer format to display
     * locale currency format
     */
    public static DecimalFormat _myCardBalanceDecimalFormatter;

    /**
     * Set only in onRequestPermissionsResult. A denial also finishes this activity.
     */
    public static boolean _isAudioPermissionGranted;

    /**
     * Static, so it outlives a rotation or re-creation. USB permission is asked at most once per
     * process, even when onResume runs again.
     */
    public static boolean _usbPermissionRequested;

    /**
     * {@link AlertDialog} will display error or information message(s)
     */
    public static AlertDialog _dialog;

    /**
     * {@link UsbReaderBroadCastReceiver} will assign usb broadcast receiver
     */
    public static UsbReaderBroadCastReceiver _usbReaderBroadCastReceiver;

    /**
     * {@link AudioJackReaderBroadCastReceiver} will assign audio broadcast receiver
     */
    public static AudioJackReaderBroadCastReceiver _audioJackReaderBroadCastReceiver;

    /**
     * Static handle used by the static helpers for resources and the audio permission check. It is
     * set in onCreate, so those helpers need this activity to have been created first.
     */
    private static Activity _activity;

    public static final int REQUEST_ENTER_PIN = 10;
    public static final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    /**
     * Its numeric value is saved in onSaveInstanceState and looked up again in onCreate.
     */
    private READER_STATE _readerState = READER_STATE.NOT_DETECTED;
    private boolean _doubleBackToExitPressedOnce;

    /**
     * {@link ImageView} will assign reader detection to image view
     */
    private ImageView _ivDeviceDetected;
    /**
     * Built once in onCreate. onResume passes it to requestPermission so the grant comes back as
     * an ACTION_USB_PERMISSION broadcast.
     */
    private PendingIntent _permissionIntent;

    /**
     * {@link TextView} will set instructions which will clearly define operation of this class
     */
    private TextView _tvInstruction, _tvReaderName;

    /**
     * {@link Button} will assign UI button(s)
     */
    private Button _btnCreateCard, _btnReloadCard, _btnCheckBalance, _btnPayment;

    /**
     * {@link READER_TYPE} will assign supported acs reader
     */
    private READER_TYPE _readerType = READER_TYPE.NONE;

    /**
     * Each currency has its own exchange rates, this {@code enum DOLLAR_VALUE} will set
     * the appropriate currency for exchange conversion
     */
    public enum DOLLAR_VALUE {

        /**
         * Units of local currency per one US dollar. getCurrentDollarValue divides by this, and
         * getCurrentCurrencyValue multiplies by it.
         */
        JAPANESE_YEN(120.000),
        CHINESE_YUAN(6.202),
        RUBLE(80.000),
        COLOMBIA_PESO(2678.600),
        WON(1120),
        TOMAN(1000),
        US_DOLLAR(1),
        /**
         * Never picked by the locale chains, which fall back to US_DOLLAR. Dividing by this zero
         * in getCurrentDollarValue would give Infinity or NaN.
         */
        UNKNOWN(0);

        private double _values;

        DOLLAR_VALUE(final double DOLLAR_VALUE) {
            this._values = DOLLAR_VALUE;
        }

        /**
         * returns appropriate locale currency exchange value
         * @return {@link #_values}
         */
        public double getDollarValue() {
            return _values;
        }
    }

    /**
     * Sent back as activity result codes. Callers compare resultCode with getResultCode(), so each
     * value must stay distinct.
     */
    public enum RESULT_CODES {

        CARD_BALANCE_OK(0x5A),
        DEBIT_OK(0x5B),
        CREDIT_OK(0x5C),
        FORMAT_OK(0x5D),
        FORMAT_NOT_OK(0x5E),

        READER_REMOVED(0x3F),
        INSUFFICIENT_FUND(0x40),
        CREDIT_CANCELLED(0x41),
        CHECK_CARD_BALANCE_CANCELLED(0x42),
        FORAMT_CARD_CANCELLED(0x43);

        private int _codes;

        RESULT_CODES(final int CODES) {
            this._codes = CODES;
        }

        /**
         * returns appropriate result code value to corresponding Operation
         * @return {@link #_codes}
         */
        public int getResultCode() {
            return this._codes;
        }
    }

    /**
     * These strings are used as intent extra keys, so the sender and the reader of an extra must
     * use the same label.
     */
    public enum RESULT_LABEL {

        CARD_BALANCE("Card Balance"),
        CARD_NAME("Card Name"),
        FORMAT_RESULT("Format Result");

        private String _label;

        RESULT_LABEL(final String LABEL) {
            this._label = LABEL;
        }

        /**
         * returns appropriate result label
         * @return {@link #_label}
         */
        public String getLabel() {
            return this._label;
        }
    }

    /**
     * {@link READER_TYPE} this enumerator lists the supported reader types
     */
    private enum READER_TYPE {

        NONE(0),
        AUDIO_JACK(1),
        USB(2);

        private final int _readerTypeValue;

        READER_TYPE(final int READER_VALUE) {
            this._readerTypeValue = READER_VALUE;
        }

        /**
         * returns the value of the reader type
         *
         * @return {@link #_readerTypeValue}
         */
        public int getReaderTypeValue() {
            return this._readerTypeValue;
        }
    }

    /**
     * {@link READER_STATE} this enumerator holds the detection state of the ACS reader
     */
    private enum READER_STATE {

        ERROR(0),
        DETECTED(1),
        NOT_DETECTED(2);

        private final int _stateValue;

        READER_STATE(final int READER_STATE) {
            this._stateValue = READER_STATE;
        }

        /**
         * returns the value of the reader state
         *
         * @return {@link #_stateValue}
         */
        public int getReaderStateValue() {
            return this._stateValue;
        }
    }

    /**
     * {@link #onDestroy()}
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers are registered in onCreate, so they are released here, once per activity
        // instance.
        unregisterReceiver(_audioJackReaderBroadCastReceiver);
        unregisterReceiver(_usbReaderBroadCastReceiver);
    }

    /**
     * When screen orientation occurs, it will destroy and re-create the
     * activity. For this, the previous state of the reader need to be saved and
     * restored when the screen orientation occurs. This overridden method will
     * help to rescue values prior screen orientation
     *
     * @param outState save instance
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (_reader != null)
            outState.putString("Reader Name", _reader.getReaderName());
        // Saved even when there is no reader. onCreate only reads it back when the static _reader
        // is still set.
        outState.putInt("Reader State", this._readerState.getReaderStateValue());
    }

    private void setUiViews(READER_STATE state_) {
        switch (state_) {
            case DETECTED:
                Log.i("UI", "Detected");
                this._tvInstruction.setVisibility(View.GONE);
                this._ivDeviceDetected.setImageResource(R.drawable.device_detected);
                break;

            case NOT_DETECTED:
                Log.i("UI", "Not Detected");
                this._tvReaderName.setText(R.string.paymobile_main_label_not_detected);
                _tvInstruction.setText(R.string.main_reader_not_detected);
                this._tvInstruction.setVisibility(View.VISIBLE);
                this._ivDeviceDetected.setImageResource(R.drawable.nodevice);
                break;

            default:
                Log.i("UI", "Error");
                this._tvReaderName.setText(R.string.paymobile_main_label_error);
                _tvInstruction.setText(R.string.main_reader_not_properly_detected);
                this._tvInstruction.setVisibility(View.VISIBLE);
                this._ivDeviceDetected.setImageResource(R.drawable.nodevice);
                break;
        }
    }

    /**
     * Sets corresponding views in for reader state.
     *
     * @param readerState_ the state of the reader
     * @param reader       {@link AcsReader}
     */
    private void setUiViews(READER_STATE readerState_, AcsReader reader) {
        // Sets the image and instruction first. The overload below then sets the reader name,
        // which replaces the "not detected" or "error" text written here.
        setUiViews(readerState_);

        // _reader is static, so writing it through this activity changes the reader that every
        // other activity reads.
        this._reader = reader;
        this._tvReaderName.setText(this._reader.getReaderName());
        Log.i("UI", this._reader.getReaderName());
    }

    /**
     * {@link #onCreate(Bundle)}
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.paymobile_main);

        Log.i("Launch", "App was launch");

        this._activity = this;

        // Find views by ID
        _ivDeviceDetected = (ImageView) findViewById(R.id.paymobileIvDeviceDetected);
        this._tvInstruction = (TextView) findViewById(R.id.paymobileMainTvInstruction);
        _tvReaderName = (TextView) findViewById(R.id.paymobileMainReaderName);
        this._btnCreateCard = (Button) findViewById(R.id.paymobileBtnMainCreateCard);
        this._btnReloadCard = (Button) findViewById(R.id.paymobileBtnReloadCard);
        this._btnCheckBalance = (Button) findViewById(R.id.paymobileMainCheckBalance);
        this._btnPayment = (Button) findViewById(R.id.paymobileMainPayment);

        // Set listeners
        this._btnCreateCard.setOnClickListener(this);
        this._btnReloadCard.setOnClickListener(this);
        this._btnCheckBalance.setOnClickListener(this);
        this._btnPayment.setOnClickListener(this);

        // Sets BroadCastReceiver for audio jack reader
        this._audioJackReaderBroadCastReceiver = new AudioJackReaderBroadCastReceiver(this, this);
        // Set BroadCastReceiver for Usb reader
        this._usbReaderBroadCastReceiver = new UsbReaderBroadCastReceiver(this);
        this._usbReaderBroadCastReceiver.setOnReaderConnected(this);

        // Only a re-created activity with a static reader still alive gets its state back. After a
        // process restart _reader is null and the default NOT_DETECTED stays.
        if (savedInstanceState != null) {
            if (_reader != null) {
                int value = savedInstanceState.getInt("Reader State");

                // Maps the saved int back to an enum value. If nothing matches, the field keeps
                // NOT_DETECTED.
                for (READER_STATE readerState : READER_STATE.values()) {
                    if (readerState.getReaderStateValue() == value) {
                        this._readerState = readerState;
                        break;
                    }
                }
                setUiViews(this._readerState, _reader);
            }
        }

        // This must exist before the receiver below is registered and before onResume calls
        // requestPermission.
        this._permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(
                ACTION_USB_PERMISSION), 0);

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        registerReceiver(_audioJackReaderBroadCastReceiver, new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
        registerReceiver(_usbReaderBroadCastReceiver, filter);
    }

    /**
     * hold two press to back to exit APP
     */
    @Override
    public void onBackPressed() {
        if (_doubleBackToExitPressedOnce) {

            // The reader is static, so it is closed and cleared before leaving. Otherwise the next
            // launch in the same process would see a stale reader.
            if (_reader != null) {

                _reader.closeReader();
                _reader = null;
            }

            super.onBackPressed();
            return;
        }

        this._doubleBackToExitPressedOnce = true;
        Toast.makeText(this, getString(R.string.label_press_again_to_exit), Toast.LENGTH_SHORT).show();

        // The second press must come within 2000 ms of the first, or the flag resets and the cycle
        // starts again.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                _doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    /**
     * {@link #onResume()}
     */
    @Override
    protected void onResume() {
        String deviceName = null;
        UsbDevice device;

        UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);

        super.onResume();
        this._doubleBackToExitPressedOnce = false;
        // Set reader not detected as default
        this._tvInstruction.setText(getString(R.string.main_reader_not_detected));

        // Receivers report to whichever activity is in front. The child activities take this over
        // in their own onResume, so it is set back here.
        this._usbReaderBroadCastReceiver.setActivity(_activity);

            /*
             * Initializing CCID reader so we can access the list of connected
			 * reader in the device and return name
			 */
        if (_reader == null) {
            // The instance is not kept. It is created only for its constructor's side effects.
            new UsbReader(this, (UsbManager) getSystemService(Context.USB_SERVICE));
            // Return list of connected CCID to usbDevice device
            HashMap<String, UsbDevice> usbDevice = manager.getDeviceList();

            // Take the name of the first connected device, if any
            Iterator<UsbDevice> iteratorDevice = usbDevice.values().iterator();
            if (iteratorDevice.hasNext()) {
                device = iteratorDevice.next();
                deviceName = device.getDeviceName();
            }
        }

        // deviceName is set only when _reader is null and a USB device is attached. Permission is
        // asked for the first device listed.
        if (!_usbPermissionRequested && deviceName != null) {
            // Request permission for the device with that name
            Iterator<UsbDevice> iteratorDevice = manager.getDeviceList().values().iterator();
            while (iteratorDevice.hasNext()) {
                UsbDevice device2 = iteratorDevice.next();
                if (deviceName.equals(device2.getDeviceName())) {
                    manager.requestPermission(device2, _permissionIntent);
                    _usbPermissionRequested = true;
                    break;
                }
            }
        }
        isRecordAudioEnabled();
    }

    /**
     * Returns false and asks for permission when not granted. The answer arrives in
     * onRequestPermissionsResult, where a denial closes the activity.
     */
    public static boolean isRecordAudioEnabled() {
        int permissionCheck = ActivityCompat.checkSelfPermission(_activity, Manifest.permission.RECORD_AUDIO);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(_activity,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    REQUEST_CODE_ASK_PERMISSIONS);

            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // An empty grantResults, which happens when the request is interrupted, counts as
                // a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    _isAudioPermissionGranted = true;
                } else {
                    // Permission Denied
                    _isAudioPermissionGranted = false;
                    finish();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void updateTextView(AcsReader reader, int readerState) {
        // A readerState of 1 means connected. A null reader with state 1 means connecting failed,
        // shown as ERROR.
        if (readerState == 1) {
            if (reader != null) {
                // Indicate that reader is already detected
                this._readerState = READER_STATE.DETECTED;
                setUiViews(this._readerState, reader);
            } else {
                // Indicate that an exception occurred while connecting the
                // reader
                this._readerState = READER_STATE.ERROR;
                this._readerType = READER_TYPE.AUDIO_JACK;
                setUiViews(READER_STATE.ERROR);
            }
        } else {
            this._readerState = READER_STATE.NOT_DETECTED;
            this._readerType = READER_TYPE.NONE;
            setUiViews(READER_STATE.NOT_DETECTED);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;

        switch (v.getId()) {
            case R.id.paymobileBtnMainCreateCard:
                // Create card from here
                if (this._reader != null)
                    intent = new Intent(Paymobile_Main.this, CreateCard.class);
                break;

            case R.id.paymobileBtnReloadCard:
                // Create reload card from here
                if (this._reader != null)
                    intent = new Intent(Paymobile_Main.this, ReloadCard.class);
                break;

            case R.id.paymobileMainCheckBalance:
                // Create check balance from here
                if (this._reader != null)
                    intent = new Intent(Paymobile_Main.this, CheckBalance.class);
                break;

            case R.id.paymobileMainPayment:
                // Create card payment charge/debit here card
                if (this._reader != null)
                    intent = new Intent(Paymobile_Main.this, Payment.class);
                break;

            default:
                break;
        }

        if (intent != null)
            startActivity(intent);
    }

    /**
     * creates a {@link AlertDialog} dialog to display message(s)
     *
     * @param title   {@link String} return title of the dialog
     * @param msg     {@link String} return message of the dialog
     * @param context {@link Activity} of source, recipient
     */
    public static void createMessageDialog(String title, String msg, Activity context) {
        _dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setPositiveButton(_activity.getResources().getString(R.string.ok_button_label), null).create();
        _dialog.show();
    }

    public static AlertDialog getDialog(Activity context, String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title).setMessage(msg).setPositiveButton(_activity.getResources().getString(R.string.ok_button_label), null);
        return builder.create();
    }

    /**
     * converts a locale currency value to dollars
     *
     * @param dollarValue_ value of locale dollar value
     */
    public static double getCurrentDollarValue(double dollarValue_) {
        DOLLAR_VALUE currentDollar = DOLLAR_VALUE.UNKNOWN;

        // The tests run in order, and the first match wins. Substring tests on the locale string
        // such as "es" or "ru" can also match other parts of the string.
        currentDollar = (Locale.getDefault().equals(Locale.JAPAN) | Locale.getDefault().equals(Locale.JAPANESE)) ? DOLLAR_VALUE.JAPANESE_YEN : (Locale.getDefault().equals(Locale.CHINESE) | Locale.getDefault().equals(Locale.CHINA) | Locale.getDefault().equals(Locale.TAIWAN)) ? DOLLAR_VALUE.CHINESE_YUAN : Locale.getDefault().toString().contains("ru") ? DOLLAR_VALUE.RUBLE : (Locale.getDefault().equals(Locale.KOREA) | Locale.getDefault().equals(Locale.KOREAN)) ? DOLLAR_VALUE.WON : Locale.getDefault().toString().contains("es") ? DOLLAR_VALUE.COLOMBIA_PESO : Locale.getDefault().toString().contains("fa") ? DOLLAR_VALUE.TOMAN : DOLLAR_VALUE.US_DOLLAR;
        dollarValue_ = dollarValue_ / currentDollar.getDollarValue();
        // Rounds to 4 decimals. For example, 1000 with TOMAN gives 1000 / 1000 = 1.0, and 100 with
        // JAPANESE_YEN gives 0.8333.
        dollarValue_ = (Math.round(dollarValue_ * 10000));
        dollarValue_ = dollarValue_ / 10000;

        return dollarValue_;
    }

    /**
     * set currency format base on locale
     */
    public static void setCurrencyFormat() {
        // decimal format - currency and thousand separator
        if (Locale.getDefault().equals(Locale.JAPAN) | Locale.getDefault().equals(Locale.JAPANESE) | Locale.getDefault().equals(Locale.KOREA) | Locale.getDefault().equals(Locale.KOREAN)) {
            // Whole numbers only for yen and won. The '#' pattern prints nothing for zero, while
            // the '0' pattern prints "0".
            Paymobile_Main._decimalFormat = new DecimalFormat(_activity.getString(R.string.label_currency) + " ###,###");
            Paymobile_Main._myCardBalanceDecimalFormatter = new DecimalFormat(_activity.getString(R.string.label_currency) + " ###,##0");

            Paymobile_Main._decimalFormat.setMinimumFractionDigits(0);
            Paymobile_Main._myCardBalanceDecimalFormatter.setMinimumFractionDigits(0);

        } else if (Locale.getDefault().toString().contains("fa")) {
            // The US number instance keeps Western digits and separators. The currency label goes
            // after the number.
            Paymobile_Main._decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
            Paymobile_Main._decimalFormat.applyPattern("###,### " + _activity.getString(R.string.label_currency));
            Paymobile_Main._myCardBalanceDecimalFormatter = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
            Paymobile_Main._myCardBalanceDecimalFormatter.applyPattern(" ###,##0" + _activity.getString(R.string.label_currency));

            Paymobile_Main._decimalFormat.setMinimumFractionDigits(0);
            Paymobile_Main._myCardBalanceDecimalFormatter.setMinimumFractionDigits(0);
            Log.i("Locale.getDefault()", Locale.getDefault().toString());
        } else {
            // Both formats show 2 decimals. The '#' pattern drops the leading 0 below 1, while the
            // '0' pattern keeps it.
            Paymobile_Main._decimalFormat = new DecimalFormat(_activity.getString(R.string.label_currency) + " ###,###.##");
            Paymobile_Main._myCardBalanceDecimalFormatter = new DecimalFormat(_activity.getString(R.string.label_currency) + " ###,##0.00");

            Paymobile_Main._decimalFormat.setMinimumFractionDigits(2);
            Paymobile_Main._myCardBalanceDecimalFormatter.setMinimumFractionDigits(2);
        }
    }

    /**
     * this {@code getCurrentCurrencyValue} will calculate current locale transaction value, provided the current default
     * locale using {@link Locale}.getDefault() of the machine {@code Smart Device}
     *
     * @param currencyValue_ the value of current currency
     * @return {@code currencyValue_} is current locale currency value
     */
    public static double getCurrentCurrencyValue(double currencyValue_) {
        DOLLAR_VALUE currentDollarValue = DOLLAR_VALUE.UNKNOWN;

        // Every branch below sets the same value as this chain or only logs, so this chain decides
        // the result.
        currentDollarValue = (Locale.getDefault().equals(Locale.JAPAN) | Locale.getDefault().equals(Locale.JAPANESE)) ? DOLLAR_VALUE.JAPANESE_YEN : (Locale.getDefault().equals(Locale.CHINESE) | Locale.getDefault().equals(Locale.CHINA) | Locale.getDefault().equals(Locale.TAIWAN)) ? DOLLAR_VALUE.CHINESE_YUAN : (Locale.getDefault().toString().contains("ru")) ? DOLLAR_VALUE.RUBLE : (Locale.getDefault().equals(Locale.KOREA) | Locale.getDefault().equals(Locale.KOREAN)) ? DOLLAR_VALUE.WON : (Locale.getDefault().toString().contains("es")) ? DOLLAR_VALUE.COLOMBIA_PESO : (Locale.getDefault().toString().contains("fa")) ? DOLLAR_VALUE.TOMAN : DOLLAR_VALUE.US_DOLLAR;
        if (Locale.getDefault().equals(Locale.JAPAN) | Locale.getDefault().equals(Locale.JAPANESE))
            Log.i("Locale", "Japanese");
        else if (Locale.getDefault().equals(Locale.CHINESE) | Locale.getDefault().equals(Locale.CHINA))
            Log.i("Locale", "Chinese");
        else if (Locale.getDefault().toString().contains("ru")) {
            currentDollarValue = DOLLAR_VALUE.RUBLE;
            Log.i("Locale", "Russian");
        } else if (Locale.getDefault().equals(Locale.KOREA) | Locale.getDefault().equals(Locale.KOREAN)) {
            currentDollarValue = DOLLAR_VALUE.WON;
            Log.i("Locale", "Korean");
        } else if (Locale.getDefault().toString().contains("es")) {
            currentDollarValue = DOLLAR_VALUE.COLOMBIA_PESO;
            Log.i("Locale", "Spanish");
        } else if (Locale.getDefault().toString().contains("fa")) {
            currentDollarValue = DOLLAR_VALUE.TOMAN;
            Log.i("Locale", "Persian");
        } else Log.i("Locale", "Default");

        // For example, 20.0 with WON gives 22400.0. Rounding to 4 decimals follows.
        currencyValue_ = currencyValue_ * currentDollarValue.getDollarValue();
        currencyValue_ = (Math.round(currencyValue_ * 10000));
        currencyValue_ = currencyValue_ / 10000;

        return currencyValue_;
    }
}
