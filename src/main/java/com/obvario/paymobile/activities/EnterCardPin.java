/*
 * Runs a six-digit card PIN check and then, depending on the mode in the starting intent, reloads
 * the card, charges it, reads its balance or formats it. The outcome goes back through setResult
 * and the screen finishes. Tapping OK asks the shared reader in Paymobile_Main for the card ATR,
 * and atrAvailable then picks one of two chains. One is an Acos3 chain of high-level card calls
 * whose replies arrive in EnterCardPinCardListener; the other is a Mifare chain of single APDUs
 * whose replies arrive in MifareResponse. Each reply sends the next command, so the order of steps
 * lives in the response handlers rather than in one method. The chains share the activity fields:
 * mode, amounts, tries left, the current APDU_COMMAND_SET step, the _defaultCommand flag and one
 * dialog slot that each new message replaces.
 */
package com.obvario.paymobile.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvario.paymobile.R;
import com.obvario.paymobile.activities.Paymobile_Main.RESULT_CODES;
import com.obvario.paymobile.activities.Paymobile_Main.RESULT_LABEL;
import com.obvario.paymobile.cardreaders.card.acos3.Acos3;
import com.obvario.paymobile.cardreaders.card.interfaces.CardListener;
import com.obvario.paymobile.cardreaders.card.interfaces.MifareResponseListener;
import com.obvario.paymobile.cardreaders.card.mifare.Mifare;
import com.obvario.paymobile.cardreaders.readers.Apdu;
import com.obvario.paymobile.cardreaders.readers.interfaces.ReaderListeners;
import com.obvario.paymobile.cardreaders.readers.usbreader.UsbReader;

import java.io.UnsupportedEncodingException;

/**
 * All per-attempt state lives in fields because every step is a callback; an OK press resets only
 * _InvalidCommandCtr and _isPinTrial, so the other fields keep values from earlier attempts.
 */
public class EnterCardPin extends Activity 
{
	/**
	 * Kept so the inner listener classes and dialog builders can reach this activity.
	 */
	private Activity _activity;
	
	/**
	 * One result intent collects extras across steps (balance, name, format result) and is handed
	 * to setResult when a chain ends, so extras put in early steps travel with the final result.
	 */
	private Intent _intentResultData = new Intent();
	
	private Acos3 _acos3;
	private Mifare _mifare;
	
	public static final String INTENT_AMOUNT = "amount";
	public static final String INTENT_MODE = "mode";
	public static final String INTENT_DISPLAY_AMOUNT = "display_amount";
	/**
	 * Mode values read from INTENT_MODE; they pick the title in onCreate and the branch taken once
	 * the PIN is accepted.
	 */
	public static final int RELOAD = 0;
	public static final int PAYMENT= 1;
	public static final int CHECK_BALANCE = 2;
	public static final int FORMAT_CARD = 3;
	
	private int _enterCardPinMode;
	/**
	 * _amount and _cardAmount are in the card's raw units, which the code turns into currency by
	 * dividing by 10000.0, so 125000 becomes 12.5 before getCurrentCurrencyValue.
	 */
	private Integer _amount;
	private Integer _cardAmount;
	/**
	 * Remaining PIN tries as read from the card and lowered locally after failures; it is null
	 * until the first read in an attempt.
	 */
	private Integer _attempts;
	/**
	 * Used only for the reload confirmation text.
	 */
	private double _displayAmount;
	
	/**
	 * One builder is reused for every dialog, so settings from an earlier chain (buttons,
	 * cancelable) carry over unless a later chain sets them again; setNegativeButton(null, null)
	 * is how some chains drop an earlier Cancel button.
	 */
	private AlertDialog.Builder _builder;
	/**
	 * The single dialog slot; most paths dismiss a showing dialog before replacing it.
	 */
	private AlertDialog _dialog;
	
	private Button _btnOk;
	private EditText _etPin;
	private ProgressBar _pbCommandProgress;
	
	/**
	 * Counts consecutive Mifare replies with status 0x63 0x00: at 1 a step gets one retry or a
	 * fallback, at 2 the chain stops with a transmit error.
	 */
	private int _InvalidCommandCtr = 0;
	
	/**
	 * Current Mifare step; MifareResponse combines it with the reply type to choose the next
	 * command.
	 */
	private APDU_COMMAND_SET _apduCommandSet;
	
	/**
	 * Buffer that gathers the three 16-byte name blocks into 48 bytes before decoding.
	 */
	private byte[] _cardNameByteArray;
	
	/**
	 * True while the Mifare chain is still validating the card and PIN; resetPinEntry or
	 * reloadStoreValue sets it false to hand replies to the per-mode handlers.
	 */
	private boolean _defaultCommand;
	/**
	 * Tells the Acos3 tries reply whether the PIN was already sent in this attempt: false means
	 * submit it now, true means an operation failed and the new count should be shown.
	 */
	private Boolean _isPinTrial = false;
	
	/**
	 * True between onStart and onStop; reader errors show their dialog only while it is true.
	 */
	private boolean _active;
	
	@Override
	protected void onStop() {
		super.onStop();
		_active = false;
	}
	
	

	@Override
	protected void onStart() {
		super.onStart();
		// Reopens the shared reader each time the screen becomes visible again.
		Paymobile_Main._reader.openReader();
		_active = true;
	}



	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		Bundle bundle;
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enter_card_pin);
			
		// Expects the starting intent to carry extras with at least INTENT_MODE, since the bundle
		// is used directly.
		bundle = getIntent().getExtras();
		
		TextView tvTitle = (TextView) findViewById(R.id.enterCardPinTvTitle);
		_btnOk = (Button) findViewById(R.id.enterCardPinBtnOk);
		_etPin = (EditText) findViewById(R.id.enterCardPinEtPin);
		// Keeps OK disabled until exactly six characters are entered.
		_etPin.addTextChangedListener(new PinTextWatcher());
		_pbCommandProgress = (ProgressBar) findViewById(R.id.enterCardPinPbCommandProgress);
		
		// Reader opening is repeated later in onCreate, in onStart and, for USB readers, in
		// onResume.
		if (Paymobile_Main._reader != null)
		{
			Paymobile_Main._reader.openReader();
		}
		
		_btnOk.setOnClickListener(new OnOkButtonClickListener());
		
		// A missing mode reads as 0, which is RELOAD.
		_enterCardPinMode = bundle.getInt(INTENT_MODE);
		
		// Format mode carries no amount, so _amount and _displayAmount stay unset in that mode.
		if (_enterCardPinMode == RELOAD | 
				_enterCardPinMode == PAYMENT |
				_enterCardPinMode == CHECK_BALANCE) 
		{
			// The cast drops any fraction, e.g. 2500.75 becomes 2500.
			_amount = (int) bundle.getDouble(INTENT_AMOUNT);
			_displayAmount = bundle.getDouble(INTENT_DISPLAY_AMOUNT);
		}
		
		_activity = this;
		_builder = new AlertDialog.Builder(_activity);
		
		Paymobile_Main._reader.openReader();
		// From here on, ATRs and reader errors for this screen go to
		// EnterCardPinAtrAvailableListener.
		Paymobile_Main._reader.setReaderListener(new EnterCardPinAtrAvailableListener());
		
		switch (_enterCardPinMode) {
			case RELOAD:
				tvTitle.setText(R.string.reload_card_page_title_label);						
				break;
			
			case PAYMENT:
				tvTitle.setText(R.string.payment_page_title_label);
				break;
			
			case CHECK_BALANCE:
				tvTitle.setText(R.string.check_balance_page_title_label);
				break;
			
			case FORMAT_CARD:
				tvTitle.setText(R.string.create_card_format_card_title); 
				break;
		}
	
		// Progress stays hidden until OK is tapped; its visibility also decides whether Back is
		// honoured.
		_pbCommandProgress.setVisibility(ProgressBar.GONE);
	}

	@Override
	public void onBackPressed() 
	{
		// Back is ignored while a card command is running, that is while progress is visible.
		if (_pbCommandProgress.getVisibility() == ProgressBar.GONE)
		{
			// Only balance and format modes set a cancel code here; reload and payment finish with
			// whatever result was last set, which Android reports as RESULT_CANCELED if none was.
			switch (_enterCardPinMode) {
			case CHECK_BALANCE:
				this.setResult(RESULT_CODES.CHECK_CARD_BALANCE_CANCELLED.getResultCode());
				break;
			case FORMAT_CARD:
				this.setResult(RESULT_CODES.FORAMT_CARD_CANCELLED.getResultCode());
				break;
			}
			
			this.finish();
		}
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		
		// Currency format is refreshed on each resume, before any balance is formatted.
		Paymobile_Main.setCurrencyFormat();
		
		if (Paymobile_Main._reader instanceof UsbReader)
			Paymobile_Main._reader.openReader();
		
		// Set on every resume so both shared receivers point at this screen rather than one shown
		// earlier.
		Paymobile_Main._audioJackReaderBroadCastReceiver.setActivity(this);
		Paymobile_Main._usbReaderBroadCastReceiver.setActivity(this);
	}

	private class PinTextWatcher implements TextWatcher
	{
		@Override
		public void afterTextChanged(Editable s)
		{
			// length() counts characters, so 6 enables OK while 5 or 7 disables it; clearing the
			// field with setText also disables it.
			_btnOk.setEnabled(_etPin.length() == 6);
		}
	
		@Override
		public void beforeTextChanged(CharSequence s, int start, int before,
				int count) {}
	
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {}
	}	// PinTextWatcher
	
	private class OnOkButtonClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Each press starts a fresh attempt, so the next Acos3 tries reply submits the PIN
			// again and Mifare retries start counting from zero.
			_InvalidCommandCtr = 0;
			_isPinTrial = false;
			
			Log.i("USBReader", "Start of check balance log");
			
			// OK stays disabled and progress visible until a handler finishes or shows an error;
			// the chain continues in atrAvailable.
			_btnOk.setEnabled(false);
			_pbCommandProgress.setVisibility(ProgressBar.VISIBLE);
			Paymobile_Main._reader.getCardAtr();
		}
	}
	
	// Receives response from reader
	private class EnterCardPinAtrAvailableListener implements ReaderListeners 
	{
		/**
		 * Picks the card chain from the ATR. Length 8 with 0x41 at index 4 starts Acos3 over PICC.
		 * Length over 14 with 0x01 at index 14 starts the Mifare chain. Otherwise, length 6 or
		 * more with 0x41 at index 5 starts Acos3 over ICC. Anything else, including an ATR shorter
		 * than 6 bytes, is refused as not supported. For example, a 20-byte ATR with 0x01 at index
		 * 14 goes to Mifare even if index 5 holds 0x41.
		 */
		@Override
		public void atrAvailable(byte[] atr)
		{
			// Checks if received atr is a card atr of ACOS3 or invalid
			if (Paymobile_Main._isDebug)
				Log.i("ACR35", "AtrAvailableListener triggered");
			
			// An 8-byte ATR is checked for the contactless ACOS3 layout (0x41 at index 4); other
			// 8-byte ATRs are refused as not supported.
			if (atr.length == 8)
			{
				// Connect to Acos3 if atr received is from ACOS3 cards
				if (atr[4] == (byte) 0x41) 
				{
					// Re-registers this same listener so later reader errors still land here.
					Paymobile_Main._reader.setReaderListener(this);
					_acos3 = new Acos3(Paymobile_Main._reader, _activity);
					_acos3.setCardListener(new EnterCardPinCardListener());
					// The getVersion reply goes to EnterCardPinCardListener, which walks through
					// validity, tries, PIN and the mode's operation.
					_acos3.setCardInterface(Acos3.CARD_INTERFACE.PICC);
					
					try 
					{
						_acos3.getVersion();
						
						if (Paymobile_Main._isDebug)
							Log.i("Enter Card Pin", "Get Card Version triggered");
					} 
					catch (Exception e) 
					{
						if (Paymobile_Main._isDebug)
							Log.e("Enter Card Pin Activity", e.getMessage());
					}
				}
				else
				{
					cardNotSupported();
				}
			}
			else if (atr.length >= 6)
			{
				// Tested before the index-5 check, so a long ATR with 0x01 at index 14 takes the
				// Mifare chain.
				if (atr.length > 14 && atr[14] == (byte) 0x01)
				{
					// The Mifare chain starts in PIN validation: CARD_VALIDITY with
					// _defaultCommand true, beginning with the default key.
					_apduCommandSet = APDU_COMMAND_SET.CARD_VALIDITY;
					
					Paymobile_Main._reader.setReaderListener(this);
					_mifare = new Mifare(Paymobile_Main._reader, _activity);
					_mifare.setMifareListener(new MifareResponse());
					
					try 
					{
						_defaultCommand = true;
						
						// Key loading depends on the reader. USB readers whose name contains
						// "1252" or "122U", and all non-USB readers, use the two-argument
						// loadAuthKey, while other USB readers pass a volatile key structure. The
						// same split repeats wherever a key is loaded below.
						if (Paymobile_Main._reader instanceof UsbReader)
							if (Paymobile_Main._reader.getReaderName().contains("1252") |
								Paymobile_Main._reader.getReaderName().contains("122U"))
								_mifare.loadAuthKey((byte) 0x00, Mifare.DEFAULT_KEY);
							else
								_mifare.loadAuthKey(Mifare.KEY_STRUCTURE.VOLATILE, (byte) 0x00, Mifare.DEFAULT_KEY);
						else
							_mifare.loadAuthKey((byte) 0x00, Mifare.DEFAULT_KEY);
					}
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
				else if (atr[5] == (byte) 0x41)
				{
					_acos3 = new Acos3(Paymobile_Main._reader, _activity);
					_acos3.setCardListener(new EnterCardPinCardListener());
					_acos3.setCardInterface(Acos3.CARD_INTERFACE.ICC);
					
					try 
					{
						_acos3.getVersion();
					}
					catch (Exception e) 
					{
						if (Paymobile_Main._isDebug)
							Log.e("Enter Card Pin Activity", e.getMessage());
					}
				}
				else
				{
					cardNotSupported();
				}
			}
			else 
			{
				cardNotSupported();
			}
		}

		/**
		 * Closes any showing dialog, reports the card as unsupported and hides progress; OK is not
		 * re-enabled here, so it comes back only when the PIN text is edited to six characters.
		 */
		private void cardNotSupported()
		{
			if (_dialog != null && _dialog.isShowing())
				_dialog.dismiss();
			
			_dialog = _builder
						.setTitle(_activity.getResources().getString(R.string.source_label_error_invalid_card))
						.setMessage(_activity.getResources().getString(R.string.source_label_error_card_not_supported))
						.setPositiveButton(_activity.getResources().getString(R.string.ok_button_label), null)
						.setNegativeButton(null, null)
						.create();

			_dialog.show();
			_pbCommandProgress.setVisibility(ProgressBar.GONE);
		}
	
		/**
		 * Turns any reader error into a present-card prompt: its OK button repeats getCardAtr with
		 * progress shown, and Cancel re-enables the OK button. The prompt is not cancelable, and
		 * because the builder is reused, later dialogs that do not set cancelable stay
		 * non-cancelable too.
		 */
		@Override
		public void errorResponse(RESPONSE_TYPE responseType,
				String errorTitle, String errorMessage) 
		{
			_pbCommandProgress.setVisibility(ProgressBar.GONE);
			
			_dialog = _builder
						.setTitle(_activity.getResources().getString(R.string.source_label_present_card))
						.setMessage(_activity.getResources().getString(R.string.source_label_please_insert_tap_card))
						.setPositiveButton(_activity.getResources().getString(R.string.ok_button_label), 
								new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										
										if (Paymobile_Main._isDebug)
										{
											Log.i("ACR35", "get Atr Triggered");
											Log.i("ACR35", Paymobile_Main._reader.getClass().getName());
										}
										
										_pbCommandProgress.setVisibility(ProgressBar.VISIBLE);
										_btnOk.setEnabled(false);
										
										Paymobile_Main._reader.getCardAtr();
									}
								})
						.setCancelable(false)
						.setNegativeButton(R.string.cancel_button_label, 
								new DialogInterface.OnClickListener() {
								
									@Override
									public void onClick(DialogInterface dialog, int which) {
										_dialog.dismiss();
										 _btnOk.setEnabled(true);
									}
								}
						).create();

			// While the screen is stopped, the prompt is built and stored in _dialog but not
			// shown.
			if (_active)
				_dialog.show();
			
		}	// endErrorResponse
	}	// EnterCardPinAtrAvailableListener
	
	// Receives response from card
	private class EnterCardPinCardListener implements CardListener 
	{
		/**
		 * String replies: a version reply makes the Acos3 card the shared card and asks for the
		 * tries count directly, skipping the validity step used on the byte path. For any type, an
		 * existing _dialog is shown again afterwards.
		 */
		@Override
		public void responseAvailable(RESPONSE_TYPE responseType, String response) 
		{
			switch (responseType) {
			case GET_CARD_VERSION:
				Paymobile_Main._card = _acos3;
				
				try 
				{
					Paymobile_Main._card.getPinEntryNumberOfTries();
				} 
				catch (Exception e) 
				{
					if (Paymobile_Main._isDebug)
						Log.e("Enter Card Pin Activity", e.getMessage());
				}
				break;
	
			default:
				break;
			}
			
			if (_dialog != null)
				_dialog.show();
		}
	
		/**
		 * Byte replies drive the Acos3 chain, each type sending the next card command in the order
		 * version, validity, tries count, PIN submit, tries reset, then the mode's balance,
		 * credit, debit or format step, whose reply sets the result and finishes.
		 */
		@Override
		public void responseAvailable(RESPONSE_TYPE responseType, byte[] response) 
		{
			switch (responseType) {
			case GET_CARD_VERSION:
				Paymobile_Main._card = _acos3;
				getCardVersion();
				break;
				
			case IS_CARD_VALID:
				checkIfCardIsValid(response);
				break;
				
			case GET_PIN_ENTRY_NUMBER_OF_TRY:
				// Mifare cards report tries as a multi-byte integer and other cards in the first
				// byte only; that byte is signed, so 0xFF reads as -1 and counts as no tries left.
				_attempts = (Paymobile_Main._card instanceof Mifare) ? Helper.byteToInt(response) : Integer.valueOf(response[0]);
				
				// False means this count is the check before submitting; true means it was re-read
				// after a failed operation through decreasePinEntryNumberOfTry.
				if (!_isPinTrial)
				{
					// Any positive count allows one submit; zero or less shows the card-blocked
					// dialog without sending the PIN.
					if (_attempts.intValue() > 0)
					{
						// Set before submitting, so the next tries reply in this attempt is
						// handled as a failure report.
						_isPinTrial = true;
						
						try 
						{
							Paymobile_Main._card.submitPin(_etPin.getText().toString());
						}
						catch (Exception e) 
						{
							if (Paymobile_Main._isDebug)
								Log.e("Enter Card Pin Activity", e.getMessage());
						}
					}
					else
					{
						if (_dialog != null && _dialog.isShowing())
							_dialog.dismiss();
						
						_dialog = _builder
								.setTitle(getString(R.string.source_label_error_no_more_tries_left))
								.setMessage(_activity.getResources().getString(R.string.source_error_label_card_blocked))	
								.setCancelable(true)
								.setPositiveButton(_activity.getResources().getString(R.string.ok_button_label), null)
								.create();
						
						_dialog.show();
						_pbCommandProgress.setVisibility(ProgressBar.GONE);
					}
				}
				else
				{
					// PIN was rejected, displays the attempts left
					_etPin.setText("");
					
					if (_dialog != null && _dialog.isShowing()) 
						_dialog.dismiss();

					// Counts map to messages: 3 gives the plural text with %d replaced by 3, 0
					// gives card blocked, and 1 or a negative count gives the single-try text.
					if (_attempts > 1) 
					{
						_dialog = _builder
									.setTitle(_activity.getResources().getString(R.string.source_label_error_invalid_pin))
									.setMessage(_activity.getResources().getString(R.string.source_label_error_number_tries).replace("%d", _attempts.toString()))
									.setCancelable(true)
									.setPositiveButton(_activity.getResources().getString(R.string.ok_button_label), null)
									.create();
					} else if (_attempts == 0) 
					{
						_dialog = _builder
									.setTitle(_activity.getResources().getString(R.string.source_label_error_invalid_pin))
									.setMessage(_activity.getResources().getString(R.string.source_error_label_card_blocked))
									.setCancelable(true)
									.setPositiveButton(_activity.getResources().getString(R.string.ok_button_label), null)
									.create();
					} else 
					{
						_dialog = _builder
								.setTitle(_activity.getResources().getString(R.string.source_label_error_invalid_pin))
								.setMessage(_activity.getResources().getString(R.string.source_label_error_number_try))
								.setCancelable(true)
								.setPositiveButton(_activity.getResources().getString(R.string.ok_button_label), null)
								.create();
					}

					_dialog.show();
					_pbCommandProgress.setVisibility(View.GONE);
				}
				break;
	
			case SUBMIT_PIN:
				submitPin(response);
				break;
	
			case RESET_PIN_ENTRY_NUMBER_OF_TRY:
				resetPinEntryNumberOfTry();
				break;
	
			case GET_CARD_BALANCE_RESPONSE:
				// Helper.byteToInt turns the reply bytes into one int in the same raw units as
				// _amount.
				_cardAmount = Helper.byteToInt(response);
	
				if (Paymobile_Main._isDebug)
					Log.i("CARD BAL RESPONSE", _cardAmount.toString());
	
				getCardBalanceResponse();
				break;
	
			case GET_NAME:
				getName(response);
				break;
	
			case DEBIT:
				debit();
				break;
	
			case CREDIT:
				credit();
				break;
	
			case DECREASE_PIN_ENTRY_NUMBER_OF_TRY:
				decreasePinEntryNumberOfTry();
				break;
			
			case FORMAT_CARD:
				formatCard(response);
				break;
				
			default:
				break;
			}
		}	// endResponseAvailable
	
		/**
		 * A failed validity check shows an invalid-card dialog. A failed balance, debit, credit or
		 * format step lowers the local tries count and writes it to the card. That write's reply
		 * re-reads the tries and, with _isPinTrial true, shows how many are left. Any other type
		 * shows the title and message it came with.
		 */
		@Override
		public void error(RESPONSE_TYPE responseType, Apdu apdu, String errorTitle, String error) 
		{
			Log.i("ACR35", "Card Listener Error Triggered");
			Log.i("ACR35", responseType.toString());
			
			switch (responseType) 
			{
				// Present Valid Card Error Handling
				case IS_CARD_VALID:
					Log.i("ACR32", "Inside IS CARD VALID switch");
					
					if (_dialog != null && _dialog.isShowing())
						_dialog.dismiss();

					Log.i("ACR32", "dialog dismiss if shown");
					_dialog = _builder
								.setTitle(_activity.getResources().getString(R.string.source_label_error_invalid_card))
								.setMessage(_activity.getResources().getString(R.string.source_label_error_please_present_valid_card))
								.setPositiveButton(_activity.getResources().getString(R.string.ok_button_label), null)
								.setNegativeButton(null, null)
								.create();
	
					_dialog.show();
					Log.i("ACR32", "IS Card Valid dialog shown");
					_pbCommandProgress.setVisibility(ProgressBar.GONE);
					_btnOk.setEnabled(true);
					break;
				
				// Decreases the PIN entry tries left
				case GET_CARD_BALANCE_RESPONSE:
					try 
					{
						// Lowered before the write, e.g. 3 becomes 2 and 2 is sent to the card.
						_attempts--;
	
						Paymobile_Main._card.decreasePinEntryNumberOfTries(_attempts);
	
						_pbCommandProgress.setVisibility(View.GONE);
						_btnOk.setEnabled(true);
					}
					catch (Exception e) 
					{
						if (Paymobile_Main._isDebug)
							Log.e("Enter Card Pin Activity", e.getMessage());
					}
					break;
	
				case DEBIT:
					try 
					{
						_attempts--;
	
						Paymobile_Main._card.decreasePinEntryNumberOfTries(_attempts);
	
						_pbCommandProgress.setVisibility(View.GONE);
						_btnOk.setEnabled(true);
					}
					catch (Exception e) 
					{
						if (Paymobile_Main._isDebug)
							Log.e("Enter Card Pin Activity", e.getMessage());
					}
					break;
	
				case CREDIT:
					try 
					{
						_attempts--;
	
						Paymobile_Main._card.decreasePinEntryNumberOfTries(_attempts);
						_pbCommandProgress.setVisibility(View.GONE);
						_btnOk.setEnabled(true);
					}
					catch (Exception e)
					{
						if (Paymobile_Main._isDebug)
							Log.e("Enter Card Pin Activity", e.getMessage());
					}
					break;
	
				case FORMAT_CARD:
					try 
					{
						_attempts--;
	
						Paymobile_Main._card.decreasePinEntryNumberOfTries(_attempts);
	
						_pbCommandProgress.setVisibility(View.GONE);
						_btnOk.setEnabled(true);
					}
					catch (Exception e) 
					{
						if (Paymobile_Main._isDebug)
							Log.e("Enter Card Pin Activity", e.getMessage());
					}
					break;
					
				default:
					Log.i("ACR35", "Entered Default error");
					
					if (_dialog != null && _dialog.isShowing()) 
						_dialog.dismiss();
					
					Log.i("ACR35", "1");
					_pbCommandProgress.setVisibility(View.GONE);
					Log.i("ACR35", "2");
					_btnOk.setEnabled(true);
					Log.i("ACR35", "3");
					_dialog = _builder
								.setTitle(errorTitle)
								.setMessage(error)
								.setPositiveButton(_activity.getResources().getString(R.string.ok_button_label), null)
								.create();
					Log.i("ACR35", "4");
					_dialog.show();
					Log.i("ACR35", "Error Dialog shown!");
					break;
			}
		}	// endError
		
		/**
		 * Asks the shared card whether it is valid; the reply returns as IS_CARD_VALID.
		 */
		private void getCardVersion() 
		{
			try 
			{
				Paymobile_Main._card.isCardValid();
			}
			catch (Exception e) 
			{
				if (Paymobile_Main._isDebug)
					Log.e("Enter Card Pin Activity", e.getMessage());
			}
		}
	
		/**
		 * Zero or more counts as valid and moves on to the tries request; a negative value, such
		 * as a signed first byte of 0x80 or above, shows the invalid-card dialog.
		 */
		private void checkIfCardIsValid(byte[] response) 
		{
			Integer cardValidity = (Paymobile_Main._card instanceof Mifare) ? Helper.byteToInt(response) : Integer.valueOf(response[0]);
			
			if (cardValidity >= 0)
			{
				try 
				{
					Paymobile_Main._card.getPinEntryNumberOfTries();
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
			else
			{
				if (_dialog != null && _dialog.isShowing())
					_dialog.dismiss();

				_dialog = _builder
							.setTitle(_activity.getResources().getString(R.string.source_label_error_invalid_card))
							.setMessage(_activity.getResources().getString(R.string.source_label_error_please_present_valid_card))
							.setPositiveButton(_activity.getResources().getString(R.string.ok_button_label), null)
							.setNegativeButton(null, null)
							.create();

				_dialog.show();
				_pbCommandProgress.setVisibility(View.GONE);
			}
		}
	
		/**
		 * Only a first reply byte of 0x90 moves on, resetting the tries counter; any other value
		 * sends no further command from here.
		 */
		@SuppressWarnings("deprecation")
		private void submitPin(byte[] response) 
		{
			// Checks if the response is OK and sends command to reset the PIN
			// Entry Number of Tries if returned response if OK
			if (response[0] == (byte) 0x90) 
			{
				try 
				{
					Paymobile_Main._card.resetPinEntryNumberOfTriesCount();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	
		/**
		 * After the tries reset, the mode decides. Reload asks for confirmation before calling
		 * getCardBalance, format sends formatCard with the PIN, and payment or balance request the
		 * balance at once. getCardBalance receives the PIN and the current tries count.
		 */
		private void resetPinEntryNumberOfTry() 
		{
			try 
			{
				switch (_enterCardPinMode) 
				{
					// Shows confirmation window if user is reloading card
					case RELOAD:
						_dialog = _builder
									.setMessage(_activity.getResources().getString(R.string.source_label_reloading_card).replace("%f", Paymobile_Main._myCardBalanceDecimalFormatter.format(_displayAmount)))
									.setTitle("Confirmation")
									.setPositiveButton(_activity.getResources().getString(R.string.ok_button_label), 
											new DialogInterface.OnClickListener() 
											{
												@Override
												public void onClick(DialogInterface dialog, int which) 
												{
													try 
													{
														Paymobile_Main._card.getCardBalance(_etPin.getText().toString(), 
															_attempts);
														
														_dialog.dismiss();
													}
													catch (Exception e) 
													{
														e.printStackTrace();
													}
												}
											})
									.setNegativeButton(getString(R.string.cancel_button_label), 
											new DialogInterface.OnClickListener() 
											{
												@Override
												public void onClick(DialogInterface dialog, int which) 
												{
													// Cancelling the reload confirmation ends the screen
													// with CREDIT_CANCELLED.
													setResult(RESULT_CODES.CREDIT_CANCELLED.getResultCode());
													finish();
												}
											}
									)
									.setCancelable(true)
									.create();
						_dialog.show();		
						break;
	
					case FORMAT_CARD:
						Paymobile_Main._card.formatCard(_etPin.getText().toString());
						
						break;
					// Proceed with check of card amount upon payment or check card balance
					default:
						Paymobile_Main._card.getCardBalance(_etPin.getText().toString(),
								_attempts);
						break;
				}
			}
			catch (Exception e) 
			{
				if (Paymobile_Main._isDebug) 
					Log.e("Enter Card Pin Activity", e.getMessage());
			}
		}	// endReesetPinEntryNumberofTry
	
		/**
		 * Next step after the balance arrives: reload credits _amount, payment debits it after a
		 * funds check, and balance stores the formatted balance and then asks for the name.
		 */
		private void getCardBalanceResponse() 
		{
			switch (_enterCardPinMode) 
			{
			// Send command to add given amount if card is reloaded successfuly
			case RELOAD:
				try 
				{
					Paymobile_Main._card.credit(_etPin.getText().toString(), _amount,
							_attempts);
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				break;
			// Sends command to deduct amount from the current balance if
			// payment is succesful.
			// Informs user if the card has insufficient amount.
			case PAYMENT:
				// Checks if current balance is less than payment amount
				if (_cardAmount < _amount) 
				{
					// Insufficient if condition result is true
					_intentResultData.putExtra(
							RESULT_LABEL.CARD_BALANCE.getLabel(),
							Paymobile_Main.getCurrentCurrencyValue((_cardAmount / 10000.0)));
	
					// Sets the intent return result and closes Payment Activity
					setResult(RESULT_CODES.INSUFFICIENT_FUND.getResultCode(),
							_intentResultData);
					finish();
				} 
				else 
				{
					// Sends debit command to deduct the PAYMENT amount from the
					// current balance
					try 
					{
						Paymobile_Main._card.debit(_etPin.getText().toString(), _amount,
								_attempts);
					}
					catch (Exception e) 
					{
						if (Paymobile_Main._isDebug)
							Log.e("Enter Card Pin Activity", e.getMessage());
					}
				}
				break;
			// Format the card balance and store in the balance label
			case CHECK_BALANCE:
				double balanceValue = Paymobile_Main
						.getCurrentCurrencyValue(_cardAmount / 10000.0);
				Log.i("Enter Card Pin", "Processing Card Balance");
				
				// The result is not set yet; getName sets it once the name arrives, carrying this
				// balance string.
				_intentResultData.putExtra(RESULT_LABEL.CARD_BALANCE.getLabel(), Paymobile_Main._myCardBalanceDecimalFormatter.format(balanceValue));
				
				try 
				{
					Paymobile_Main._card.getName();
				}
				catch (Exception e)
				{
					
					if (Paymobile_Main._isDebug)
						Log.e("Enter Card Pin Activity", e.getMessage());
				}
				break;
	
			default:
				break;
			}
		}
	
		/**
		 * Decodes the name bytes as UTF-16, which Java reads using a byte-order mark if one is
		 * present and as big-endian otherwise, then ends with CARD_BALANCE_OK.
		 */
		private void getName(byte[] response) 
		{
			try 
			{
				_intentResultData.putExtra(RESULT_LABEL.CARD_NAME.getLabel(), new String(
								response, "UTF-16"));
			} 
			catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
			}
			
			setResult(RESULT_CODES.CARD_BALANCE_OK.getResultCode(), _intentResultData);
			finish();
		}
	
		/**
		 * Reports the remaining balance: the difference between card amount and payment goes
		 * through getCurrentCurrencyValue, and that result is then divided by 10000.0.
		 */
		private void debit() 
		{	
			_intentResultData.putExtra(RESULT_LABEL.CARD_BALANCE.getLabel(),
					(Paymobile_Main
							.getCurrentCurrencyValue(_cardAmount
									- _amount) 
					/ 10000.0));
			setResult(RESULT_CODES.DEBIT_OK.getResultCode(), _intentResultData);
			finish();
		}
	
		/**
		 * Reports the new balance as old plus reload, e.g. 125000 + 50000 = 175000, passed on as
		 * 17.5 before currency conversion.
		 */
		private void credit()
		{
			// Card is successfully reloaded and displays the current balance
			
			if (Paymobile_Main._isDebug)
			{
				Log.i("TAGS", _cardAmount.toString()); 
				Log.i("TAGS", _amount.toString());
				Log.i("TAGS", _intentResultData.getClass().getName());
			}
			
			_intentResultData.putExtra(RESULT_LABEL.CARD_BALANCE.getLabel(),
					Paymobile_Main
							.getCurrentCurrencyValue(
									(_cardAmount + _amount) / 10000.0));
			setResult(RESULT_CODES.CREDIT_OK.getResultCode(), _intentResultData);
			finish();
		}
	
		/**
		 * After the lowered count is written, the tries are read again; with _isPinTrial true,
		 * that reply shows the attempts-left dialog.
		 */
		private void decreasePinEntryNumberOfTry() 
		{
			try 
			{
				Paymobile_Main._card.getPinEntryNumberOfTries();
			}
			catch (Exception e) 
			{
				if (Paymobile_Main._isDebug)
					Log.e("Enter Card Pin Activity", e.getMessage());
			}
		}
	
		/**
		 * Success needs both reply bytes to be 0x90 0x00; anything else reports a failed format.
		 * Either way the screen finishes.
		 */
		private void formatCard(byte[] response)
		{
			RESULT_CODES result;
			
			if (response[0] == (byte) 0x90 && response[1] == (byte) 0x00)
			{
				_intentResultData.putExtra(RESULT_LABEL.FORMAT_RESULT.getLabel(), getString(R.string.source_label_format_success));
				result = RESULT_CODES.FORMAT_OK;
			}
			else
			{
				_intentResultData.putExtra(RESULT_LABEL.FORMAT_RESULT.getLabel(), getString(R.string.source_label_format_failed));
				result = RESULT_CODES.FORMAT_NOT_OK;
			}
			
			setResult(result.getResultCode(), _intentResultData);
			finish();
		}
	}	// CardListener
	
	/**
	 * Every Mifare reply lands here. The helper objects made on each call hold no state; progress
	 * is kept in _apduCommandSet, _defaultCommand and the activity fields, so the next command
	 * depends on the reply type plus the current step.
	 */
	private class MifareResponse implements MifareResponseListener
	{
		@Override
		public void response(APDU_COMMAND_RESPONSE_TYPE apduCommandResponseType, Apdu apdu)
		{
			Balance balance = new Balance();
			Payment payment = new Payment();
			Reload reload = new Reload();
			FormatCard formatCard = new FormatCard();
			DefaultCommands commands = new DefaultCommands();
					
			// For USB readers, a missing card shows a card-removed dialog, yet the reply is still
			// processed afterwards.
			if (Paymobile_Main._reader instanceof UsbReader)
			{
				if (!((UsbReader) Paymobile_Main._reader).getIsCardPresent())
				{
					if (_dialog != null && _dialog.isShowing())
						_dialog.dismiss();
					
					_pbCommandProgress.setVisibility(ProgressBar.GONE);
					_dialog = _builder
								.setTitle(getResources().getString(R.string.paymobile_main_label_error))
								.setMessage(_activity.getResources().getString(R.string.source_label_error_card_removed))
								.setPositiveButton(_activity.getResources().getString(R.string.ok_button_label), null)
								.create();
		
					_dialog.show();					
				}
			}
			
			// Status 0x63 0x00 is counted as a failed command; any other status is handled as
			// success.
			if (apdu.getSw()[0] == (byte) 0x63 && apdu.getSw()[1] == (byte) 0x00)
			{
				// If the command fails, it continue to check the sequence of attempts on the method below
				try 
				{
					_InvalidCommandCtr++;
					checkInvalidCommandCtr(apduCommandResponseType);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			} 
			else 
			{
				try
				{
					// A successful key load does not clear the counter. So when a retry reloads a
					// key and authentication then fails again, the counter reaches 2 and the chain
					// stops.
					if (apduCommandResponseType != APDU_COMMAND_RESPONSE_TYPE.LOAD_AUTHENTICATION_KEY)
						// reset to zero when correct transaction is received
						_InvalidCommandCtr = 0;
					
					// Validation steps run while _defaultCommand is true; once it turns false, the
					// mode picks the handler.
					if (!_defaultCommand)
					{
						switch (_enterCardPinMode)
						{
							case RELOAD:
								reload.checkReloadInCardPinMode(apduCommandResponseType, apdu);
								break;
								
							case PAYMENT:
								payment.checkPaymentInCardPinMode(apduCommandResponseType, apdu);
								break;
								
							case CHECK_BALANCE:
								balance.checkBalanceInCardPinMode(apduCommandResponseType, apdu);
								break;
								
							case FORMAT_CARD:
								formatCard.formatCard(apduCommandResponseType, apdu);
								break;
						}
					}
					else
					{
						switch (_apduCommandSet)
						{
							case CARD_VALIDITY:
								commands.checkCardValidity(apduCommandResponseType, apdu);
								break;
								
							case SUBMIT_PIN:
								commands.submitPin(apduCommandResponseType, apdu);
								break;
								
							case RESET_PIN_ENTRY_TRIES:
								commands.resetPinEntry(apduCommandResponseType, apdu);
								break;
						}
					}
				}
				catch (Exception e)
				{
					Log.i("Card", "Error : " + e.getMessage());
					e.printStackTrace();
				}
							
			} 
		}
	
		/**
		 * Uses a new builder, so this dialog takes no settings from the shared one; progress is
		 * hidden but OK keeps its state.
		 */
		@Override
		public void errorResponse(String errorTitle, String error)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
	
			_dialog = builder
					.setTitle(errorTitle)
					.setMessage(error)
					.setPositiveButton(_activity.getResources().getString(R.string.ok_button_label),null)
					.create();
	
			_dialog.show();
			_pbCommandProgress.setVisibility(View.GONE);
		}
	
		/**
		 * On a first failure, a validity authentication is retried once, a name read restarts from
		 * the first block, and a validity inquiry reports an invalid card. A failed PIN-key
		 * authentication reloads the default key, a format-mode step reports a failed format, and
		 * anything else reports a transmit error.
		 */
		private void checkInvalidCommandCtr(APDU_COMMAND_RESPONSE_TYPE apduCommandResponseType)
		{
			/*
			 * If the transmitted command fails, it gives one more chance to
			 * retransmit the command depending on the current command set.
			 * Once the attempts exceed the limit, the operation is stopped.
			 */
			if (_InvalidCommandCtr <= 1)
			{
				try 
				{	
					if (_apduCommandSet == APDU_COMMAND_SET.CARD_VALIDITY
							&& apduCommandResponseType == APDU_COMMAND_RESPONSE_TYPE.AUTHENTICATE)
					{
						_mifare.authenticate(Mifare.PIN_TRIAL_BLOCK_NUMBER, 
											 Mifare.KEYTYPES.KEYTYPE_A, (byte) 0x00);
					}
					else if (_apduCommandSet == APDU_COMMAND_SET.CARD_NAME
							&& apduCommandResponseType == APDU_COMMAND_RESPONSE_TYPE.READ_BINARY_BLOCK)
					{
						_mifare.readBinaryBlock(Mifare.CARD_NAME_BLOCK_NUMBER1);
					}
					else if (_apduCommandSet == APDU_COMMAND_SET.CARD_VALIDITY
							&& apduCommandResponseType == APDU_COMMAND_RESPONSE_TYPE.INQUIRE_AMOUNT)
					{
						if (_dialog != null && _dialog.isShowing())
							_dialog.dismiss();
						
						_dialog = _builder
								.setTitle(_activity.getResources().getString(R.string.source_label_error_invalid_card))
								.setMessage(_activity.getResources().getString(R.string.source_label_error_please_present_valid_card))
								.setPositiveButton(_activity.getResources().getString(R.string.ok_button_label), null)
								.setNegativeButton(null, null)
								.create();
	 
						_dialog.show();
						_pbCommandProgress.setVisibility(ProgressBar.GONE);
					}
					else if (_apduCommandSet == APDU_COMMAND_SET.SUBMIT_PIN
							&& apduCommandResponseType == APDU_COMMAND_RESPONSE_TYPE.AUTHENTICATE)
					{
						// A wrong PIN fails here. The default key is loaded again, submitPin then
						// picks a block from the first sent byte, and authenticating any block
						// other than the e-purse clears the PIN and decrements the PIN trial
						// block.
						if (Paymobile_Main._reader instanceof UsbReader)
							if (Paymobile_Main._reader.getReaderName().contains("1252") |
								Paymobile_Main._reader.getReaderName().contains("122U"))
								_mifare.loadAuthKey((byte) 0x00, Mifare.DEFAULT_KEY);
							else
								_mifare.loadAuthKey(Mifare.KEY_STRUCTURE.VOLATILE, (byte) 0x00, Mifare.DEFAULT_KEY);
						else
							_mifare.loadAuthKey((byte) 0x00, Mifare.DEFAULT_KEY);
					}
					else if (_enterCardPinMode == FORMAT_CARD && !_defaultCommand) 
					{
						_intentResultData.putExtra(RESULT_LABEL.FORMAT_RESULT.getLabel(), getString(R.string.source_label_format_failed));
						
						setResult(RESULT_CODES.FORMAT_NOT_OK.getResultCode(), _intentResultData);
						finish();
					}
					else
					{
						if (_dialog != null && _dialog.isShowing())
							_dialog.dismiss();
						
						_pbCommandProgress.setVisibility(ProgressBar.GONE);
						
						_dialog = _builder
								.setTitle(getResources().getString(R.string.paymobile_main_label_error))
								.setMessage(_activity.getResources().getString(R.string.source_label_error_transmit_command_failed))
								.setPositiveButton(_activity.getResources().getString(R.string.ok_button_label), null)
								.create();

						_dialog.show();
						
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				if (_dialog != null && _dialog.isShowing())
					_dialog.dismiss();
				
				_pbCommandProgress.setVisibility(ProgressBar.GONE);
				
				_dialog = _builder
						.setTitle(getResources().getString(R.string.paymobile_main_label_error))
						.setMessage(_activity.getResources().getString(R.string.source_label_error_transmit_command_failed))
						.setPositiveButton(_activity.getResources().getString(R.string.ok_button_label), null)
						.create();

				_dialog.show();
			}
		}
		
		/**
		 * Wipes a Mifare card in three stages kept in _apduCommandSet: the e-purse block and its
		 * sector trailer, then the three name blocks, then the PIN trial block, ending with
		 * FORMAT_OK.
		 */
		private class FormatCard
		{
			private void formatCard(APDU_COMMAND_RESPONSE_TYPE apduCommandResponseType, Apdu apdu)
			{
				try 
				{
					switch (_apduCommandSet)
					{
						case FORMAT_EPURSE:
							formatEpurse(apduCommandResponseType, apdu);
							break;
							
						case FORMAT_CARD_NAME:
							formatCardName(apduCommandResponseType, apdu);
							break;
							
						case FORMAT_CARD_TRIAL:
							formatCardTrial(apduCommandResponseType, apdu);
							break;
					}					
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}	// formatCard
			
			/**
			 * Starts with the PIN loaded as the key by resetPinEntry. It authenticates the
			 * e-purse, writes 16 spaces, writes the sector trailer, then moves to the name stage
			 * with the default key.
			 */
			private void formatEpurse(APDU_COMMAND_RESPONSE_TYPE apduCommandResponseType, Apdu apdu)
			{
				byte[] sectorTrailer;
				
				// The trailer layout is key A at bytes 0-5, four access bytes at 6-9 and key B at
				// 10-15.
				sectorTrailer = new byte[16];
				
				try 
				{
					switch (apduCommandResponseType)
					{
						case LOAD_AUTHENTICATION_KEY:
							_mifare.authenticate(Mifare.EPURSE_BLOCK_NUMBER, Mifare.KEYTYPES.KEYTYPE_A, (byte) 0x00);
							break;
							
						case UPDATE_BINARY_BLOCK:
							// P2 holds the block just written, which tells the e-purse write apart
							// from the trailer write.
							if (apdu.getP2() == Mifare.EPURSE_BLOCK_NUMBER)
							{
								// Sector trailer: key A, access bits, key B
								System.arraycopy(Mifare.DEFAULT_KEY, 0, sectorTrailer, 0, 6);
								System.arraycopy(new byte[] { (byte) 0xFF, 0x07, (byte) 0x80, 0x69 }, 0, sectorTrailer, 6, 4);
								System.arraycopy(Mifare.DEFAULT_KEY, 0, sectorTrailer, 10, 6);
								_mifare.updateBinaryBlock(Mifare.EPURSE_SECTOR_TRAILER_BLOCK_NUMBER, sectorTrailer);
							}
							else
							{
								// Any other P2, meaning the trailer write, ends this stage.
								_apduCommandSet = APDU_COMMAND_SET.FORMAT_CARD_NAME;
								
								if (Paymobile_Main._reader instanceof UsbReader)
									if (Paymobile_Main._reader.getReaderName().contains("1252") |
											Paymobile_Main._reader.getReaderName().contains("122U"))
										_mifare.loadAuthKey((byte) 0x00, Mifare.DEFAULT_KEY);
									else
										_mifare.loadAuthKey(Mifare.KEY_STRUCTURE.VOLATILE, (byte) 0x00, Mifare.DEFAULT_KEY);
								else
									_mifare.loadAuthKey((byte) 0x00, Mifare.DEFAULT_KEY);
							}								
							break;
								 
						case AUTHENTICATE:
							// Sixteen ASCII spaces fill exactly one 16-byte block.
							_mifare.updateBinaryBlock(Mifare.EPURSE_BLOCK_NUMBER, "                ".getBytes("US-ASCII"));
							break;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}	// formatEpurse
			
			/**
			 * Writes spaces to name blocks 1, 2 and 3 in turn, using each write's P2 to choose the
			 * next. After the third write it switches to the trial stage and authenticates the PIN
			 * trial block without loading a new key.
			 */
			private void formatCardName(APDU_COMMAND_RESPONSE_TYPE apduCommandResponseType, Apdu apdu)
			{
				try 
				{
					switch (apduCommandResponseType)
					{
						case LOAD_AUTHENTICATION_KEY:
							_mifare.authenticate(Mifare.CARD_NAME_BLOCK_NUMBER1, Mifare.KEYTYPES.KEYTYPE_A, (byte) 0x00);
							break;
							
						case AUTHENTICATE:
							_mifare.updateBinaryBlock(Mifare.CARD_NAME_BLOCK_NUMBER1, "                ".getBytes("US-ASCII"));
							break;
							
						case UPDATE_BINARY_BLOCK:
							if (apdu.getP2() == Mifare.CARD_NAME_BLOCK_NUMBER1)
							{
								_mifare.updateBinaryBlock(Mifare.CARD_NAME_BLOCK_NUMBER2, "                ".getBytes("US-ASCII"));
							}
							else if (apdu.getP2() == Mifare.CARD_NAME_BLOCK_NUMBER2)
							{
								_mifare.updateBinaryBlock(Mifare.CARD_NAME_BLOCK_NUMBER3, "                ".getBytes("US-ASCII"));
							}
							else
							{
								_apduCommandSet = APDU_COMMAND_SET.FORMAT_CARD_TRIAL;
							 
								_mifare.authenticate(Mifare.PIN_TRIAL_BLOCK_NUMBER, Mifare.KEYTYPES.KEYTYPE_A, (byte) 0x00);
							}
							break;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}	// formatCardName
			
			/**
			 * Blanks the PIN trial block and, once that write is confirmed, finishes with
			 * FORMAT_OK; other reply types are ignored here.
			 */
			private void formatCardTrial(APDU_COMMAND_RESPONSE_TYPE apduCommandResponseType, Apdu apdu)
			{
				try
				{
					switch (apduCommandResponseType)
					{
						case AUTHENTICATE:
							_mifare.updateBinaryBlock(Mifare.PIN_TRIAL_BLOCK_NUMBER, "                ".getBytes("US-ASCII"));
							break;
							
						case UPDATE_BINARY_BLOCK:
							_intentResultData.putExtra(RESULT_LABEL.FORMAT_RESULT.getLabel(), getString(R.string.source_label_format_success));
							
							setResult(RESULT_CODES.FORMAT_OK.getResultCode(), _intentResultData);
							finish();
					}					
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}	// formateCardTrial
		}	// FormatCard
		
		/**
		 * Reload after the PIN check: authenticate the e-purse with the PIN key, read the amount
		 * into _cardAmount, increment by _amount, then report old plus reload and finish with
		 * CREDIT_OK.
		 */
		private class Reload
		{
			private void checkReloadInCardPinMode(APDU_COMMAND_RESPONSE_TYPE apduCommandResponseType, Apdu apdu)
			{
				try
				{
					switch (_apduCommandSet)
					{
						case CARD_BALANCE:
							switch (apduCommandResponseType)
							{
								case LOAD_AUTHENTICATION_KEY:
									_mifare.authenticate(Mifare.EPURSE_BLOCK_NUMBER, Mifare.KEYTYPES.KEYTYPE_A, (byte) 0x00);
									break;
									
								case INQUIRE_AMOUNT:
									_cardAmount = Helper.byteToInt(apdu.getReceiveData());
									_mifare.increment(Mifare.EPURSE_BLOCK_NUMBER, _amount);
									break;
									
								case INCREMENT:
									_intentResultData.putExtra(RESULT_LABEL.CARD_BALANCE.getLabel(), Paymobile_Main.getCurrentCurrencyValue((_cardAmount + _amount) / 10000.0));
									setResult(RESULT_CODES.CREDIT_OK.getResultCode(), _intentResultData);
									finish();
									break;
									
								case AUTHENTICATE:
									_mifare.inquireAmount(Mifare.EPURSE_BLOCK_NUMBER);
									break;
							}
							break;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}	// checkReloadInCardPinMode
		}	// Reload
		
		private class DefaultCommands
		{
			/**
			 * First Mifare stage, using the default key. It authenticates the PIN trial block and
			 * reads its value as the tries left, then moves to SUBMIT_PIN by loading the entered
			 * PIN's bytes as the key. Zero or fewer tries shows card blocked and stops.
			 */
			private void checkCardValidity(APDU_COMMAND_RESPONSE_TYPE apduCommandResponseType, Apdu apdu)
			{
				try
				{
					switch (apduCommandResponseType)
					{
						case LOAD_AUTHENTICATION_KEY:
							_mifare.authenticate(Mifare.PIN_TRIAL_BLOCK_NUMBER, Mifare.KEYTYPES.KEYTYPE_A, (byte) 0x00);
							break;
							
						case AUTHENTICATE:		            
				            _mifare.inquireAmount(Mifare.PIN_TRIAL_BLOCK_NUMBER);
				            break;
				            
				        case INQUIRE_AMOUNT:
				        	_apduCommandSet = APDU_COMMAND_SET.SUBMIT_PIN;
				        	
				        	_attempts = Helper.byteToInt(apdu.getReceiveData());
				        	
				        	if (_attempts > 0)
				        	{
				            	// The six ASCII digits become the key bytes, e.g. "123456" gives
				            	// 0x31 through 0x36.
				            	byte[] cardAuthKey = _etPin.getText().toString().getBytes("US-ASCII");
				            	
				            	if (Paymobile_Main._reader instanceof UsbReader)
				        			if (Paymobile_Main._reader.getReaderName().contains("1252") |
				        				Paymobile_Main._reader.getReaderName().contains("122U"))
				        				_mifare.loadAuthKey((byte) 0x00, cardAuthKey);
				        			else
				        				_mifare.loadAuthKey(Mifare.KEY_STRUCTURE.VOLATILE, (byte) 0x00, cardAuthKey);
				        		else
				        			_mifare.loadAuthKey((byte) 0x00, cardAuthKey);
				        	}
				        	else
				        	{
				        		if (_dialog != null && _dialog.isShowing())
									_dialog.dismiss();
								
								_dialog = _builder
											.setTitle(_activity.getResources().getString(R.string.source_label_error_invalid_pin))
											.setMessage(_activity.getResources().getString(R.string.source_error_label_card_blocked))	
											.setCancelable(true)
											.setPositiveButton(_activity.getResources().getString(R.string.ok_button_label), null)
											.create();
								
								_pbCommandProgress.setVisibility(ProgressBar.GONE);
								_dialog.show();
								
				        	}
				        	
				        	break;
				        	
				        default:
				        	break;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}	// end checkCardValidity
			
			/**
			 * The PIN is checked by using it as the key for the e-purse block. A successful
			 * authentication there moves on to RESET_PIN_ENTRY_TRIES. On failure,
			 * checkInvalidCommandCtr reloads the default key, which leads back here to the PIN
			 * trial block and a one-step decrement.
			 */
			private void submitPin(APDU_COMMAND_RESPONSE_TYPE apduCommandResponseType, Apdu apdu)
			{
				try
				{
					switch (apduCommandResponseType)
					{
						// Proceeds with resetting PIN Entry Number of Tries if PIN entered and sent by a card is correct
						case LOAD_AUTHENTICATION_KEY:
							// The first sent byte picks the block: 0xFF goes to the PIN trial
							// block, anything else to the e-purse.
							if (apdu.getSendData()[0] == (byte) 0xFF)
								_mifare.authenticate(Mifare.PIN_TRIAL_BLOCK_NUMBER, Mifare.KEYTYPES.KEYTYPE_A, (byte) 0x00);
							else
								_mifare.authenticate(Mifare.EPURSE_BLOCK_NUMBER, Mifare.KEYTYPES.KEYTYPE_A, (byte) 0x00);
							
							break;
				            
				        case AUTHENTICATE:
				        	// Byte 2 of the sent data is compared with the e-purse block number to
				        	// tell which block was just authenticated.
				        	if (apdu.getSendData()[2] == Mifare.EPURSE_BLOCK_NUMBER)
				        	{
				        		_apduCommandSet = APDU_COMMAND_SET.RESET_PIN_ENTRY_TRIES;
								
								if (Paymobile_Main._reader instanceof UsbReader)
									if (Paymobile_Main._reader.getReaderName().contains("1252") |
										Paymobile_Main._reader.getReaderName().contains("122U"))
										_mifare.loadAuthKey((byte) 0x00, Mifare.DEFAULT_KEY);
									else
										_mifare.loadAuthKey(Mifare.KEY_STRUCTURE.VOLATILE, (byte) 0x00, Mifare.DEFAULT_KEY);
								else
									_mifare.loadAuthKey((byte) 0x00, Mifare.DEFAULT_KEY);
				        	}
				        	else
				        	{
				            	_etPin.setText("");
								_mifare.decrement(Mifare.PIN_TRIAL_BLOCK_NUMBER, 1);
				        	}
				        	
				        	break;
				        	
				        case DECREMENT:
				        	// The local count follows the one-step decrement on the card, e.g. 3
				        	// becomes 2 and the plural message shows 2.
				        	_attempts--;
				        	
							if (_dialog != null && _dialog.isShowing())
								_dialog.dismiss();
							
							// A count below zero builds no new dialog, so the previous _dialog is
							// shown again.
							if (_attempts == 1)
							{
								_dialog = _builder
										.setTitle(_activity.getResources().getString(R.string.source_label_error_invalid_pin))
										.setMessage(_activity.getResources().getString(R.string.source_label_error_number_try))
										.setCancelable(true)
										.setPositiveButton(_activity.getResources().getString(R.string.ok_button_label), null)
										.create();
							}
							else if (_attempts > 1)
							{
								_dialog = _builder
										.setTitle(_activity.getResources().getString(R.string.source_label_error_invalid_pin))
										.setMessage(_activity.getResources().getString(R.string.source_label_error_number_tries).replace("%d", _attempts.toString()))
										.setCancelable(true)
										.setPositiveButton(_activity.getResources().getString(R.string.ok_button_label), null)
										.create();
							}
							else if (_attempts == 0)
							{
								_dialog = _builder
										.setTitle(getString(R.string.source_label_error_no_more_tries_left))
										.setMessage(_activity.getResources().getString(R.string.source_error_label_card_blocked))
										.setCancelable(true)
										.setPositiveButton(_activity.getResources().getString(R.string.ok_button_label), null)
										.create();
							}
							
							_pbCommandProgress.setVisibility(ProgressBar.GONE);
							_dialog.show();
							
							break;
				            
				        default:
				        	break;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}	// end submitPin
			
			/**
			 * Runs after a correct PIN. Using the default key, it authenticates the PIN trial
			 * block and stores 3 there; the store reply then picks the mode. Format, payment and
			 * balance load the PIN key again with _defaultCommand false, so later replies go to
			 * FormatCard, Payment or Balance, while reload first asks for confirmation.
			 */
			@SuppressWarnings("deprecation")
			private void resetPinEntry(APDU_COMMAND_RESPONSE_TYPE apduCommandResponseType, Apdu apdu)
			{
				try
				{
					switch (apduCommandResponseType)
					{
						// Identifies which operation will commence depending on what enter card pin context mode
						case STORE_VALUE:
							switch (_enterCardPinMode)
							{
								// Resets EPurse first and deletes Card name and Pin Trial Tries
								case FORMAT_CARD:
									_apduCommandSet = APDU_COMMAND_SET.FORMAT_EPURSE;
									_defaultCommand = false;
									
									byte[] cardAuthKey = _etPin.getText().toString().getBytes("US-ASCII");
									
									if (Paymobile_Main._reader instanceof UsbReader)
										if (Paymobile_Main._reader.getReaderName().contains("1252") |
											Paymobile_Main._reader.getReaderName().contains("122U"))
											_mifare.loadAuthKey((byte) 0x00, cardAuthKey);
										else
											_mifare.loadAuthKey(Mifare.KEY_STRUCTURE.VOLATILE, (byte) 0x00, cardAuthKey);
									else
										_mifare.loadAuthKey((byte) 0x00, cardAuthKey);
									
									break;
									
								// Shows the reload confirmation if context status is on "RELOAD"
								case RELOAD:
									reloadStoreValue();
									break;
									
								// Proceeds to checking of card balance if context status is on "CHECK BALANCE" or "PAYMENT"
								default:
									_apduCommandSet = APDU_COMMAND_SET.CARD_BALANCE;
									_defaultCommand = false;
									
									byte[] cardAuthKeyValue = _etPin.getText().toString().getBytes("US-ASCII");
									
									if (Paymobile_Main._reader instanceof UsbReader)
										if (Paymobile_Main._reader.getReaderName().contains("1252") |
											Paymobile_Main._reader.getReaderName().contains("122U"))
											_mifare.loadAuthKey((byte) 0x00, cardAuthKeyValue);
										else
											_mifare.loadAuthKey(Mifare.KEY_STRUCTURE.VOLATILE, (byte) 0x00, cardAuthKeyValue);
									else
										_mifare.loadAuthKey((byte) 0x00, cardAuthKeyValue);
									
									break;
							}
							break;
				            
						case AUTHENTICATE:
							// Stores 3 in the PIN trial block, the same block checkCardValidity
							// reads as the tries count.
							_mifare.store(Mifare.PIN_TRIAL_BLOCK_NUMBER, 0x03);
							break;
							
						case LOAD_AUTHENTICATION_KEY:
							_mifare.authenticate(Mifare.PIN_TRIAL_BLOCK_NUMBER, Mifare.KEYTYPES.KEYTYPE_A, (byte) 0x00);
							break;
				        	
				        default:
				        	break;
					}
					
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}	// end resetPinEntry
			
			/**
			 * Confirmation before a Mifare reload. OK starts the CARD_BALANCE stage with the PIN
			 * key and closes the dialog, and Cancel finishes with CREDIT_CANCELLED; until OK is
			 * tapped, _defaultCommand stays true.
			 */
			private void reloadStoreValue()
			{
				_dialog = _builder
							.setMessage(_activity.getResources().getString(R.string.source_label_reloading_card).replace("%f", Paymobile_Main._myCardBalanceDecimalFormatter.format(_displayAmount)))
							.setTitle("Confirmation")
							.setPositiveButton(_activity.getResources().getString(R.string.ok_button_label), new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									try 
									{
										_apduCommandSet = APDU_COMMAND_SET.CARD_BALANCE;
										_defaultCommand = false;
										
										byte[] cardAuthKeyValue = _etPin.getText().toString().getBytes("US-ASCII");
										
										if (Paymobile_Main._reader instanceof UsbReader)
											if (Paymobile_Main._reader.getReaderName().contains("1252") |
												Paymobile_Main._reader.getReaderName().contains("122U"))
												_mifare.loadAuthKey((byte) 0x00, cardAuthKeyValue);
											else
												_mifare.loadAuthKey(Mifare.KEY_STRUCTURE.VOLATILE, (byte) 0x00, cardAuthKeyValue);
										else
											_mifare.loadAuthKey((byte) 0x00, cardAuthKeyValue);
										
										_dialog.dismiss();
									}
									catch (Exception e) 
									{
										e.printStackTrace();
									}
								}
							}).setNegativeButton(getString(R.string.cancel_button_label), new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									setResult(RESULT_CODES.CREDIT_CANCELLED.getResultCode());
									finish();
								}
							}).setCancelable(true).create();
						_dialog.show();		
			}
		}	// DefaultCommands
		
		private class Payment
		{
			/**
			 * Reads the e-purse with the PIN key. A balance below _amount ends with
			 * INSUFFICIENT_FUND and the balance; otherwise the e-purse is decremented by _amount
			 * and DEBIT_OK carries the remainder, e.g. 80000 - 30000 = 50000, passed on as 5.0.
			 */
			private void checkPaymentInCardPinMode(APDU_COMMAND_RESPONSE_TYPE apduCommandResponseType, Apdu apdu)
			{
				try
				{
					switch (_apduCommandSet)
					{
						case CARD_BALANCE:
							switch (apduCommandResponseType)
							{
								case LOAD_AUTHENTICATION_KEY:
									_mifare.authenticate(Mifare.EPURSE_BLOCK_NUMBER, Mifare.KEYTYPES.KEYTYPE_A, (byte) 0x00);
									break;
									
								case INQUIRE_AMOUNT:
									_cardAmount = Helper.byteToInt(apdu.getReceiveData());
									
									// Checks if the card's balance can support the payment
									if (_cardAmount < _amount)
									{
										// If condition above results to true, message that the balance is insufficient is shown
										_intentResultData.putExtra(RESULT_LABEL.CARD_BALANCE.getLabel(),
												Paymobile_Main.getCurrentCurrencyValue((_cardAmount / 10000.0)));
										setResult(RESULT_CODES.INSUFFICIENT_FUND.getResultCode(), _intentResultData);
										finish();
									}
									else
									{
										// Sends debit command if the card's balance can support the payment
										_mifare.decrement(Mifare.EPURSE_BLOCK_NUMBER, _amount);
									}
									
									break;
									
								case DECREMENT:	// Payment is Successful 
									_intentResultData.putExtra(RESULT_LABEL.CARD_BALANCE.getLabel(), 
											Paymobile_Main.getCurrentCurrencyValue((_cardAmount - _amount) / 10000.0));
									setResult(RESULT_CODES.DEBIT_OK.getResultCode(), _intentResultData);
									finish();
									break;
									
								case AUTHENTICATE:
									_mifare.inquireAmount(Mifare.EPURSE_BLOCK_NUMBER);
									break;
							}
							break;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}	// checkPaymentInCardPinMode
		}	// Payment
		
		private class Balance
		{
			/**
			 * Runs two stages in order: CARD_BALANCE reads the amount, then CARD_NAME reads the
			 * three name blocks.
			 */
			private void checkBalanceInCardPinMode(APDU_COMMAND_RESPONSE_TYPE apduCommandResponseType, Apdu apdu)
			{
				try
				{
					switch (_apduCommandSet)
					{
						case CARD_BALANCE:
							checkCardBalance(apduCommandResponseType, apdu);
							break;
							
						case CARD_NAME:
							checkCardName(apduCommandResponseType, apdu);
							break;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			
			/**
			 * Authenticates the e-purse with the PIN key, passing an extra argument of 1500, then
			 * reads the amount and stores the formatted balance. It then switches to CARD_NAME and
			 * loads the default key for the name blocks.
			 */
			private void checkCardBalance(APDU_COMMAND_RESPONSE_TYPE apduCommandResponseType, Apdu apdu)
			{
				try
				{
					
					switch (apduCommandResponseType)
					{
						// Proceeds with the command if PIN entered and sent by a card is correct
						case LOAD_AUTHENTICATION_KEY:
							_mifare.authenticate( Mifare.EPURSE_BLOCK_NUMBER, Mifare.KEYTYPES.KEYTYPE_A, (byte) 0x00,1500);
							break;
				            
				        case AUTHENTICATE:		            
				            _mifare.inquireAmount(Mifare.EPURSE_BLOCK_NUMBER);
				            break;
				            
				        case INQUIRE_AMOUNT:
				        	_apduCommandSet = APDU_COMMAND_SET.CARD_NAME;
				        	_cardAmount = Helper.byteToInt(apdu.getReceiveData());
				        	_intentResultData.putExtra(
									RESULT_LABEL.CARD_BALANCE.getLabel(),
									Paymobile_Main._myCardBalanceDecimalFormatter
											.format(Paymobile_Main
											.getCurrentCurrencyValue(_cardAmount / 10000.0)));
				        	
				        	if (Paymobile_Main._reader instanceof UsbReader)
				    			if (Paymobile_Main._reader.getReaderName().contains("1252") |
				    				Paymobile_Main._reader.getReaderName().contains("122U"))
				    				_mifare.loadAuthKey((byte) 0x00, Mifare.DEFAULT_KEY);
				    			else
				    				_mifare.loadAuthKey(Mifare.KEY_STRUCTURE.VOLATILE, (byte) 0x00, Mifare.DEFAULT_KEY);
				    		else
				    			_mifare.loadAuthKey((byte) 0x00, Mifare.DEFAULT_KEY);
				        	
				            break;
				            
				        default:
				        	break;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}	// checkCardBalance
			
			/**
			 * Reads name blocks 1, 2 and 3 in order, copying each 16-byte reply to offsets 0, 16
			 * and 32 of a 48-byte buffer. The block-1 reply creates a new buffer, so a retry from
			 * block 1 starts empty. After block 3, the 48 bytes are decoded as UTF-16, up to 24
			 * characters, and the screen ends with CARD_BALANCE_OK.
			 */
			private void checkCardName(APDU_COMMAND_RESPONSE_TYPE apduCommandResponseType, Apdu apdu)
			{
				try
				{
					switch (apduCommandResponseType)
					{
						// Read all three binary blocks that contains the full name of the card
						case AUTHENTICATE:
							Log.i("Card", "Authenticate : " + Helper.toHexString(apdu.getCommand(false)));

							Paymobile_Main._reader.openReader(); 

							_mifare.readBinaryBlock(Mifare.CARD_NAME_BLOCK_NUMBER1);
				            break;
				            
				        case LOAD_AUTHENTICATION_KEY:
				            _mifare.authenticate(Mifare.CARD_NAME_BLOCK_NUMBER1, Mifare.KEYTYPES.KEYTYPE_A, (byte) 0x00);
				            break;
				            
				        case READ_BINARY_BLOCK:
				        	// Checks the P2 value to identify which card name block is returned
				        	if (apdu.getP2() == Mifare.CARD_NAME_BLOCK_NUMBER1)
				        	{
				        		Log.i("Card", "Read Binary 2: " + Helper.toHexString(apdu.getReceiveData()));
				        		
				        		_cardNameByteArray = new byte[48];
				        		System.arraycopy(apdu.getReceiveData(), 0, _cardNameByteArray, 0, 16);
				        		
				        		_mifare.readBinaryBlock(Mifare.CARD_NAME_BLOCK_NUMBER2);
				        	}
				        	else if (apdu.getP2() == Mifare.CARD_NAME_BLOCK_NUMBER2)
				        	{
				        		Log.i("Card", "Read Binary 3: " + Helper.toHexString(apdu.getReceiveData()));
				        		
				        		System.arraycopy(apdu.getReceiveData(), 0, _cardNameByteArray, 16, 16);
				        		
				        		_mifare.readBinaryBlock(Mifare.CARD_NAME_BLOCK_NUMBER3);
				        	}
				        	else if (apdu.getP2() == Mifare.CARD_NAME_BLOCK_NUMBER3)
				        	{
				        		Log.i("Card", "Read Binary 4: " + Helper.toHexString(apdu.getCommand(false)));
				        		
				        		System.arraycopy(apdu.getReceiveData(), 0, _cardNameByteArray, 32, 16);
				        		
				        		_intentResultData.putExtra(RESULT_LABEL.CARD_NAME.getLabel(), new String(_cardNameByteArray, "UTF-16"));
				        		setResult(RESULT_CODES.CARD_BALANCE_OK.getResultCode(), _intentResultData);
								finish();
				        	}
				            
				            break;
				            
				        default:
				        	break;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}	// checkCardName
		}	// Balance
	}	// MifareResponse
	
	
	/**
	 * CARD_VALIDITY, SUBMIT_PIN and RESET_PIN_ENTRY_TRIES are handled while _defaultCommand is
	 * true; CARD_BALANCE, CARD_NAME and the three FORMAT steps are handled by the per-mode classes
	 * once it is false.
	 */
	public enum APDU_COMMAND_SET 
	{
		CARD_VALIDITY,
		CARD_BALANCE,
		RESET_PIN_ENTRY_TRIES,
		SUBMIT_PIN,
		CARD_NAME,
		FORMAT_EPURSE,
		FORMAT_CARD_NAME,
		FORMAT_CARD_TRIAL
	}
	
}	// EnterCardPin
