/*
 * Runs the screen that writes a new payment card from a card name and a six-digit PIN. The create
 * button asks the reader shared in Paymobile_Main for the card's ATR, and atrAvailable then picks
 * one of three paths from the ATR's shape: ACOS3 over PICC, Mifare, or ACOS3 over ICC. On the
 * ACOS3 paths, CreateCardCardListener answers each card callback by making the next card call. On
 * the Mifare path, MifareResponse runs a state machine keyed by _apduCommandSet, in which each
 * APDU response sends the next command. Both paths share the progress bar, the create button's
 * enabled state, the _dialog and _builder fields and the _cardName buffer, and each end state
 * hides the progress bar and re-enables the button.
 */
package com.obvario.paymobile.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvario.paymobile.R;
import com.obvario.paymobile.cardreaders.card.acos3.Acos3;
import com.obvario.paymobile.cardreaders.card.interfaces.CardListener;
import com.obvario.paymobile.cardreaders.card.interfaces.MifareResponseListener;
import com.obvario.paymobile.cardreaders.card.mifare.Mifare;
import com.obvario.paymobile.cardreaders.readers.Apdu;
import com.obvario.paymobile.cardreaders.readers.interfaces.ReaderListeners;
import com.obvario.paymobile.cardreaders.readers.usbreader.UsbReader;

import java.io.UnsupportedEncodingException;

public class CreateCard extends Activity implements View.OnClickListener
{
	private EditText	_etCardName, _etPin, _etConfirmPin;
	private Button		_btnCreate;
	/**
	 * Holds the dialog for card-flow messages; _alertDialog below is kept separately for results
	 * of the format screen.
	 */
	private AlertDialog	_dialog				= null;
	private ProgressBar	_pbCreateCardProgress;
	private TextView	_tvFormatCard, _tvPolicyStatement;

	/**
	 * Request code for the format screen; onActivityResult acts only on results carrying this
	 * code.
	 */
	private static final int	REQUEST_FORMAT_CARD	= 10;
	private AlertDialog			_alertDialog;
	private Activity			_activity;

	private Mifare				_mifare;
	private Acos3				_acos3;
	private AlertDialog.Builder	_builder;
	/**
	 * _cardName is the fixed 48-byte name buffer that the Mifare name phase writes 16 bytes at a
	 * time. _cardNameByteArray holds the raw UTF-16 bytes it is copied from.
	 */
	private byte[]				_cardName, _cardNameByteArray;
	/**
	 * Counts 63 00 failures during one Mifare attempt. onClick resets it on each create attempt
	 * and when the format screen is opened.
	 */
	private int					_InvalidCommandCtr	= 0;

	/**
	 * Current phase of the Mifare sequence. The same response type, such as AUTHENTICATE or
	 * UPDATE_BINARY_BLOCK, leads to a different next command depending on this phase.
	 */
	private APDU_COMMAND_SET	_apduCommandSet;

	private enum APDU_COMMAND_SET
	{
		/**
		 * Phases run in this order: a first 63 00 on the validity inquiry moves to CREATE_EPURSE,
		 * a written e-purse trailer moves to CREATE_CARD_NAME, and the third written name block
		 * moves to CREATE_CARD_PIN_TRIAL.
		 */
		CARD_VALIDITY, CREATE_EPURSE, CREATE_CARD_NAME, CREATE_CARD_PIN_TRIAL,
	}

	/**
	 * Handles the answer from the format screen. Any result dialog still showing is dismissed
	 * first, so at most one is visible.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (_alertDialog != null)
		{
			if (_alertDialog.isShowing())
			{
				_alertDialog.dismiss();
			}
		}

		if (requestCode == REQUEST_FORMAT_CARD)
		{
			// A successful format gets a dialog whose OK button closes this screen as well. A
			// failed format gets an error dialog carrying the message from the result extras.
			if (resultCode == Paymobile_Main.RESULT_CODES.FORMAT_OK.getResultCode())
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.source_label_successful)).setMessage(data.getExtras().getString(Paymobile_Main.RESULT_LABEL.FORMAT_RESULT.getLabel()))
						.setPositiveButton(_activity.getResources().getString(R.string.ok_button_label), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								finish();
							}
						});
				_alertDialog = builder.create();
			}
			else if (resultCode == Paymobile_Main.RESULT_CODES.FORMAT_NOT_OK.getResultCode())
			{
				_alertDialog = Paymobile_Main.getDialog(this, getString(R.string.paymobile_main_label_error), data.getExtras().getString(Paymobile_Main.RESULT_LABEL.FORMAT_RESULT.getLabel()));
			}
			// A cancelled format shows no dialog.
			if (resultCode != Paymobile_Main.RESULT_CODES.FORAMT_CARD_CANCELLED.getResultCode())
			{
				if (_alertDialog != null)
					_alertDialog.show();
			}
		}
	}

	/**
	 * Back leaves only while no card operation is running; the progress bar being GONE serves as
	 * the idle flag.
	 */
	@Override
	public void onBackPressed()
	{
		if (_pbCreateCardProgress.getVisibility() == View.GONE)
			finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.create_card);

		// Drops the whole inserted text if any of its characters is not a digit: returning ""
		// discards the insertion, and null keeps it as typed. Pasting "12a4", for example, inserts
		// nothing.
		InputFilter filter = new InputFilter()
		{
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
			{
				for (int i = start; i < end; i++)
				{
					System.out.println("Type : " + Character.getType(source.charAt(i)));
					if (!Character.isDigit(source.charAt(i)))
					{
						return "";
					}
				}
				return null;
			}
		};

		// Kept so the inner listener classes and the dialog callbacks can reach this activity.
		_activity = this;

		_etCardName = (EditText) findViewById(R.id.createCardEtCardName);
		_etPin = (EditText) findViewById(R.id.createCardEtEnterPin);
		_etConfirmPin = (EditText) findViewById(R.id.createCardEtConfirmPin);
		_btnCreate = (Button) findViewById(R.id.createCardBtnCreateCard);
		_pbCreateCardProgress = (ProgressBar) findViewById(R.id.createCardPbCreateCardProgress);
		_tvFormatCard = (TextView) findViewById(R.id.createCardFormatCard);
		_tvPolicyStatement = (TextView) findViewById(R.id.TextViewPrivacyStatement);
		_tvPolicyStatement.setMovementMethod(LinkMovementMethod.getInstance());

		_btnCreate.setOnClickListener(this);

		_etPin.addTextChangedListener(new enableCreateBtnWatcher());
		_etConfirmPin.addTextChangedListener(new enableCreateBtnWatcher());

		_tvFormatCard.setOnClickListener(this);
		_tvPolicyStatement.setOnClickListener(this);

		// Register this activity with the reader broadcast receivers
		Paymobile_Main._audioJackReaderBroadCastReceiver.setActivity(this);
		Paymobile_Main._usbReaderBroadCastReceiver.setActivity(this);

		// Set the Atr available listener
		Paymobile_Main._reader.setReaderListener(new AtrAvailableListener());

		_etPin.setTypeface(Typeface.DEFAULT);
		// Only the PIN field gets the digit filter and the six-character limit. The watcher and
		// onResume enable the create button only when both fields hold exactly six characters.
		_etPin.setFilters(new InputFilter[] { filter, new InputFilter.LengthFilter(6) });

		_etConfirmPin.setTypeface(Typeface.DEFAULT);
		_etPin.setTransformationMethod(new PasswordTransformationMethod());
		_etConfirmPin.setTransformationMethod(new PasswordTransformationMethod());

		// Most card-flow dialogs reuse this one builder, so each use overwrites the title, message
		// and buttons left by the last. That is why several callers clear the negative button with
		// null.
		_builder = new AlertDialog.Builder(_activity);

		_pbCreateCardProgress.setVisibility(View.GONE);
		_btnCreate.setEnabled(true);

		enableUI(true);

		// enableUI(true) turns the create button on, but setText("") here fires the watcher's
		// afterTextChanged, which turns it off again because both PIN fields are empty.
		clearUI();
	}

	@Override
	public void onClick(View v)
	{
		// The create button validates input, then asks the reader for the ATR, whose answer
		// arrives in AtrAvailableListener.atrAvailable. The format link opens the PIN screen in
		// format mode.
		switch (v.getId())
		{

		case R.id.createCardBtnCreateCard:
		{
			// Because the button needs six characters in each field, this catches same-length
			// mismatches such as 123456 against 123465.
			if (!_etPin.getText().toString().equals(_etConfirmPin.getText().toString()))
			{
				Paymobile_Main.createMessageDialog(getString(R.string.source_label_error_pin_verification_failed),
						getString(R.string.source_label_error_pins_do_not_match), this);
				Paymobile_Main._dialog.show();
				_etPin.setSelection(_etPin.getText().length());
			}
			else if (_etCardName.getText().toString().trim().equals(""))
			{
				Paymobile_Main.createMessageDialog(getString(R.string.source_label_error_card_name_empty),
						getString(R.string.source_label_error_enter_card_name_message), this);
			}
			else
			{
				// Showing the progress bar marks an operation as running, which also blocks
				// onBackPressed until a callback hides it.
				_pbCreateCardProgress.setVisibility(View.VISIBLE);

				_btnCreate.setEnabled(false);
				// Each attempt gets its own single retry on a 63 00 status.
				_InvalidCommandCtr = 0;

				Paymobile_Main._reader.getCardAtr();

			}
			break;
		}

		case R.id.createCardFormatCard:
		{
			_InvalidCommandCtr = 0;
			Intent formatCard = new Intent(this, EnterCardPin.class);
			formatCard.putExtra(EnterCardPin.INTENT_MODE, EnterCardPin.FORMAT_CARD);
			// The result comes back to onActivityResult under REQUEST_FORMAT_CARD.
			startActivityForResult(formatCard, REQUEST_FORMAT_CARD);
			break;
		}

		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Recomputes the button state on return, since the fields may still hold text from before
		// the screen was paused.
		_btnCreate.setEnabled(_etPin.length() == 6 && _etConfirmPin.length() == 6);

		// USB readers are reopened on every resume; other reader types are left as they are.
		if (Paymobile_Main._reader instanceof UsbReader)
		{
			Paymobile_Main._reader.openReader();
		}
	}

	/**
	 * Receives callbacks from the card objects. On ACOS3 the chain runs getVersion,
	 * GET_CARD_VERSION, isCardValid, IS_CARD_VALID, isCreated, IS_CREATED, initializeCard,
	 * INITIALIZE_CARD, createCard, and finally the string CREATE_CARD message.
	 */
	private class CreateCardCardListener implements CardListener
	{
		@Override
		public void responseAvailable(CardListener.RESPONSE_TYPE responseType, String message)
		{
			// IS_CREATED returns early so no dialog is shown at that step. CREATE_CARD builds the
			// success dialog, whose OK button closes the screen.
			switch (responseType)
			{

			case IS_CREATED:
			{
				try
				{
					if (Paymobile_Main._card instanceof Mifare)
					{
						// %-16s pads the trimmed name on the right with spaces to at least 16
						// characters; "Bob" becomes "Bob" plus 13 spaces. Longer names are not
						// shortened by the format.
						Paymobile_Main._card.createCard(_etPin.getText().toString(), String.format("%-16s", _etCardName.getText().toString().trim()));
					}
					else
					{
						((Acos3) Paymobile_Main._card).initializeCard();
					}
				}

				catch (Exception e)
				{
					if (Paymobile_Main._isDebug)
					{
						Log.e("Create Card Activity", e.getMessage());
					}
				}

				return;
			}

			case CREATE_CARD:
			{
				_dialog = _builder.setTitle(getString(R.string.source_label_successful)).setMessage(message)
						.setPositiveButton(_activity.getResources().getString(R.string.ok_button_label), new DialogInterface.OnClickListener()
						{

							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								_activity.finish();
							}
						}).create();
				break;
			}
			}

			if (_dialog != null)
			{
				_dialog.show();
			}
		}

		@Override
		public void responseAvailable(RESPONSE_TYPE responseType, byte[] response)
		{
			switch (responseType)
			{
			case IS_CREATED:
			{
				if (Paymobile_Main._card instanceof Mifare)
				{
					// On Mifare a first status byte of 0x90 goes on to createCard; on ACOS3 a
					// first byte of 0x6A goes on to initializeCard. Any other first byte ends the
					// chain here.
					if (response[0] == (byte) 0x90)
					{
						try
						{
							Paymobile_Main._card.createCard(_etPin.getText().toString(), String.format("%-16s", _etCardName.getText().toString().trim()));
						}

						catch (Exception e)
						{
							if (Paymobile_Main._isDebug)
							{
								Log.e("Create Card Activity", e.getMessage());
							}
						}
					}
				}
				else if (Paymobile_Main._card instanceof Acos3)
				{
					if (response[0] == (byte) 0x6A)
					{
						try
						{
							((Acos3) Paymobile_Main._card).initializeCard();
						}
						catch (Exception e)
						{
							if (Paymobile_Main._isDebug)
							{
								Log.e("Create Card Activity", e.getMessage());
							}
						}
					}
				}

				break;
			}

			case GET_CARD_VERSION:
			{
				// The shared card is switched to the ACOS3 instance only once its version answer
				// arrives, so the later calls in this listener act on it.
				Paymobile_Main._card = _acos3;
				try
				{
					Paymobile_Main._card.isCardValid();
				}
				catch (Exception e)
				{
					if (Paymobile_Main._isDebug)
					{
						Log.e("Create Card Activity", e.getMessage());
					}
				}
				break;
			}

			case IS_CARD_VALID:
			{
				try
				{
					Integer pinTrial;
					if (Paymobile_Main._card instanceof Mifare)
					{
						// Mifare builds the count from the whole response through
						// Helper.byteToInt. ACOS3 widens the signed first byte, so 0xFF gives -1
						// and is treated as blocked.
						pinTrial = Helper.byteToInt(response);
					}
					else
					{
						pinTrial = Integer.valueOf(response[0]);
					}
					// A count above zero goes on to the creation check. Zero or less means no PIN
					// attempts remain, so the flow ends with a blocked-card error and resets the
					// UI.
					if (pinTrial > 0)
					{
						Paymobile_Main._card.isCreated();

					}
					else
					{
						_pbCreateCardProgress.setVisibility(View.GONE);

						_btnCreate.setEnabled(true);

						_builder = new AlertDialog.Builder(_activity);
						_dialog = _builder.setTitle(_activity.getResources().getString(R.string.paymobile_main_label_error))
								.setMessage(getString(R.string.source_error_label_card_blocked))
								.setPositiveButton(_activity.getResources().getString(R.string.ok_button_label), null).create();

						_dialog.show();

					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				break;
			}

			case INITIALIZE_CARD:
			{
				try
				{
					// createCard runs right after the cold power-on flag is set on the reader.
					Paymobile_Main._reader.setColdPowerOn(true);
					Paymobile_Main._card.createCard(_etPin.getText().toString(), String.format("%-16s", _etCardName.getText().toString().trim()));
				}
				catch (Exception e)
				{
					if (Paymobile_Main._isDebug)
					{
						Log.e("Create Card Activity", e.getMessage());
					}
				}
				break;
			}
			}
		}

		@Override
		public void error(RESPONSE_TYPE responseType, Apdu apdu, String errorTitle, String errorMessage)
		{
			switch (responseType)
			{
			case IS_CARD_VALID:
			{
				// On the validity check, a first status byte of 0x63 or 0x6A is taken as a card
				// that can still be created, so the flow moves on to isCreated. Any other status
				// ends with an invalid-card dialog.
				if (!(apdu.getSw()[0] == 0x63 || apdu.getSw()[0] == 0x6A))
				{
					if (_dialog != null && _dialog.isShowing())
						_dialog.dismiss();

					_dialog = _builder.setTitle(getString(R.string.source_label_error_invalid_card)).setMessage(getString(R.string.source_label_error_please_present_valid_card))
							.setPositiveButton(_activity.getResources().getString(R.string.ok_button_label), null).setNegativeButton(null, null).create();
					_dialog.show();

					_pbCreateCardProgress.setVisibility(View.GONE);

					_btnCreate.setEnabled(true);
				}
				else
				{
					try
					{
						Paymobile_Main._card.isCreated();
					}

					catch (Exception e)
					{
						e.printStackTrace();
					}
				}

				break;
			}

			default:
			{
				// Every other failed step shows the title and message supplied by the card object,
				// then returns the screen to idle.
				_dialog = _builder.setTitle(errorTitle).setMessage(errorMessage).setPositiveButton(_activity.getResources().getString(R.string.ok_button_label), null).create();
				_dialog.show();

				_pbCreateCardProgress.setVisibility(View.GONE);

				_btnCreate.setEnabled(true);
			}
			}
		}
	}

	/**
	 * Enables the create button only when both the PIN and the confirmation
	 * PIN hold six digits, and shows the PIN hint while the PIN field is empty.
	 */
	private class enableCreateBtnWatcher implements TextWatcher
	{

		@Override
		public void afterTextChanged(Editable s)
		{

			// Both PIN fields get their own instance of this watcher, so a change to either one
			// rechecks the pair.
			_btnCreate.setEnabled((_etPin.length() == 6) && (_etConfirmPin.length() == 6));

			if (_etPin.getText().toString().trim().length() != 0)
			{
				_etPin.setHint("");
			}
			else
			{
				_etPin.setHint(R.string.enter_pin_hint);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{

		}

	}

	/*
	 * =================================================================
	 * CLEAR UI METHOD: EMPTIES THE CARD NAME AND PIN FIELDS
	 * =================================================================
	 */

	private void clearUI()
	{
		_etCardName.setText("");
		_etPin.setText("");
		_etConfirmPin.setText("");
	}

	/*
	 * =================================================================
	 * ENABLE UI METHOD: ENABLES OR DISABLES THE INPUT FIELDS AND THE CREATE
	 * BUTTON
	 * =================================================================
	 */

	private void enableUI(boolean isEnabled)
	{
		_etCardName.setEnabled(isEnabled);
		_etPin.setEnabled(isEnabled);
		_etConfirmPin.setEnabled(isEnabled);
		_btnCreate.setEnabled(isEnabled);

	}

	// ==================================================================
	// ATR AVAILABLE LISTENER CLASS
	// THIS CLASS IMPLEMENTS THE REQUIRED METHODS TO READ THE ATR FROM THE
	// CARD
	// ==================================================================

	private class AtrAvailableListener implements ReaderListeners
	{

		/**
		 * Builds the name buffer, then classifies the ATR in this order: length 8 with byte 4
		 * equal to 0x41, then length over 14 with byte 14 equal to 0x01, then length over 5 with
		 * byte 5 equal to 0x41. An 8-byte ATR never reaches the later tests.
		 */
		@Override
		public void atrAvailable(byte[] atr)
		{
			try
			{
				// The name buffer is fixed at 48 bytes so it splits into three 16-byte Mifare
				// blocks. A trimmed name longer than 23 characters gives more than 48 bytes (a
				// 2-byte byte order mark plus 2 bytes per character); only its first 48 are kept.
				_cardName = new byte[48];
				_cardNameByteArray = _etCardName.getText().toString().trim().getBytes("UTF-16");
				// For "Bob", Java's UTF-16 gives 2 byte-order-mark bytes plus 6 character bytes, 8
				// in all; bytes 8 to 47 of the buffer stay zero.
				System.arraycopy(_cardNameByteArray, 0, _cardName, 0, Math.min(_cardNameByteArray.length, _cardName.length));
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}

			// For ACOS3 in PICC mode
			if (atr.length == 8)
			{
				if (atr[4] == (byte) 0x41)
				{
					// Get the instance of ACOS3
					Paymobile_Main._reader.setReaderListener(this);
					_acos3 = new Acos3(Paymobile_Main._reader, _activity);
					_acos3.setCardListener(new CreateCardCardListener());
					// The interface is set before getVersion, whose answer reaches
					// CreateCardCardListener as GET_CARD_VERSION.
					_acos3.setCardInterface(Acos3.CARD_INTERFACE.PICC);
					try
					{
						_acos3.getVersion();
					}
					catch (Exception e)
					{
						if (Paymobile_Main._isDebug)
						{
							Log.e("Create Card Activity", e.getMessage());
						}
					}
				}
				else
				{
					cardNotSupported();
				}
			}

			// For Mifare
			else if (atr.length > 14 && atr[14] == (byte) 0x01)
			{
				// Get the instance of Mifare
				Paymobile_Main._reader.setReaderListener(this);
				_mifare = new Mifare(Paymobile_Main._reader, _activity);
				_mifare.setMifareListener(new MifareResponse());
				try
				{
					// The phase is set before the first command, so the LOAD_AUTHENTICATION_KEY
					// answer is handled as part of the validity check.
					_apduCommandSet = APDU_COMMAND_SET.CARD_VALIDITY;
					if (Paymobile_Main._reader instanceof UsbReader)
					{
						// USB readers whose name contains "1252" or "122U" load the key with the
						// two-argument form, other USB readers use the VOLATILE key structure, and
						// non-USB readers use the two-argument form. The same choice is repeated
						// in MifareResponse when it reloads the key.
						if (Paymobile_Main._reader.getReaderName().contains("1252") | Paymobile_Main._reader.getReaderName().contains("122U"))
						{
							_mifare.loadAuthKey((byte) 0x00, Mifare.DEFAULT_KEY);
						}
						else
						{
							_mifare.loadAuthKey(Mifare.KEY_STRUCTURE.VOLATILE, (byte) 0x00, Mifare.DEFAULT_KEY);
						}
					}
					else
					{
						_mifare.loadAuthKey((byte) 0x00, Mifare.DEFAULT_KEY);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			// For ACOS3 in ICC mode
			else if (atr.length > 5 && atr[5] == (byte) 0x41)
			{
				_acos3 = new Acos3(Paymobile_Main._reader, _activity);
				_acos3.setCardListener(new CreateCardCardListener());
				// Same start as the PICC branch, but the interface is set to ICC.
				_acos3.setCardInterface(Acos3.CARD_INTERFACE.ICC);
				try
				{
					_acos3.getVersion();
				}
				catch (Exception e)
				{
					if (Paymobile_Main._isDebug)
					{
						Log.e("Create Card Activity", e.getMessage());
					}
				}
			}

			else
			{
				cardNotSupported();
			}
		}

		/**
		 * Returns the screen to idle and reports that the ATR matched none of the known card
		 * types.
		 */
		private void cardNotSupported()
		{
			_pbCreateCardProgress.setVisibility(View.GONE);
			_btnCreate.setEnabled(true);

			_dialog = _builder.setTitle(getString(R.string.source_label_error_invalid_card)).setMessage(getString(R.string.source_label_error_card_not_supported))
					.setPositiveButton(getString(R.string.ok_button_label), null).setNegativeButton(null, null).create();
			_dialog.show();
		}

		/**
		 * Called when the reader delivers no ATR. The dialog cannot be dismissed by back or an
		 * outside tap, so the user must pick Retry, which shows progress and asks again for the
		 * ATR, or Cancel, which re-enables the button.
		 */
		@Override
		public void errorResponse(RESPONSE_TYPE responseType, String errorTitle, String errorMessage)
		{
			// The progress bar is hidden here, but the create button stays disabled until one of
			// the dialog's buttons is pressed.
			_pbCreateCardProgress.setVisibility(View.GONE);

			_dialog = _builder.setTitle(getString(R.string.source_label_present_card)).setMessage(getString(R.string.source_label_please_insert_tap_card))
					.setPositiveButton(getString(R.string.ok_button_label), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							if (Paymobile_Main._isDebug)
							{
								Log.i("ACR35", "get Atr Triggered");
								Log.i("ACR35", Paymobile_Main._reader.getClass().getName());
							}
							_pbCreateCardProgress.setVisibility(View.VISIBLE);
							_btnCreate.setEnabled(false);
							Paymobile_Main._reader.getCardAtr();
						}
					}).setCancelable(false).setNegativeButton(R.string.cancel_button_label, new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							_dialog.dismiss();
							_btnCreate.setEnabled(true);

						}
					}).create();

			_dialog.show();
		}
	}

	/*
	 * =================================================================
	 * MIFARE RESPONSE LISTENER CLASS THIS CLASS IMPLEMENTS THE REQUIRED METHODS
	 * FROM THE MIFARE RESPONSE INTERFACE TO RECEIVE THE RESPONSES
	 * =================================================================
	 */
	private class MifareResponse implements MifareResponseListener
	{
		/**
		 * Every Mifare answer passes through here, and the pair of phase and response type picks
		 * the next command. A 63 00 status goes to the retry logic instead of the phase switch.
		 */
		@Override
		public void response(APDU_COMMAND_RESPONSE_TYPE commandResponseType, Apdu apduResponse)
		{
			// A fresh 16-byte block buffer is built for each response, so data from an earlier
			// write never carries over.
			byte[] binaryBlock = new byte[16];

			// Status 63 00 is taken as a failed command. Only the first failure is retried, and
			// only while checking validity; the counter is reset at each create attempt and when
			// the user opens the format screen.
			if ((apduResponse.getSw()[0] == 0x63 && apduResponse.getSw()[1] == 00))
			{
				try
				{
					_InvalidCommandCtr++;
					if (_InvalidCommandCtr <= 1)
					{
						// A failed amount inquiry in the validity phase means the card is not yet
						// created: the phase becomes CREATE_EPURSE and the key is loaded again.
						// Example: the inquiry fails (counter 1), and then an e-purse
						// authentication also fails (counter 2), so that second failure gets the
						// error dialog.
						if ((_apduCommandSet == APDU_COMMAND_SET.CARD_VALIDITY) && (commandResponseType == APDU_COMMAND_RESPONSE_TYPE.INQUIRE_AMOUNT))
						{
							_apduCommandSet = APDU_COMMAND_SET.CREATE_EPURSE;

							if (Paymobile_Main._reader instanceof UsbReader)
							{
								if (Paymobile_Main._reader.getReaderName().contains("1252") | Paymobile_Main._reader.getReaderName().contains("122U"))
								{
									_mifare.loadAuthKey((byte) 0x00, Mifare.DEFAULT_KEY);
								}
								else
								{
									_mifare.loadAuthKey(Mifare.KEY_STRUCTURE.VOLATILE, (byte) 0x00, Mifare.DEFAULT_KEY);
								}
							}
							else
							{
								_mifare.loadAuthKey((byte) 0x00, Mifare.DEFAULT_KEY);
							}
						}
						else if ((_apduCommandSet == APDU_COMMAND_SET.CARD_VALIDITY) && (commandResponseType == APDU_COMMAND_RESPONSE_TYPE.AUTHENTICATE))
						{
							// A failed authentication during the validity check is retried once.
							_mifare.authenticate(Mifare.PIN_TRIAL_BLOCK_NUMBER, Mifare.KEYTYPES.KEYTYPE_A, (byte) 0x00);
						}
						else
						{
							if (_dialog != null && _dialog.isShowing())
								_dialog.dismiss();

							_dialog = _builder.setTitle(getResources().getString(R.string.paymobile_main_label_error))
									.setMessage(_activity.getResources().getString(R.string.source_label_error_transmit_command_failed))
									.setPositiveButton(_activity.getResources().getString(R.string.ok_button_label), null).create();

							_dialog.show();

							_pbCreateCardProgress.setVisibility(View.GONE);

							_btnCreate.setEnabled(true);
						}

					}
					else
					{
						if (_dialog != null && _dialog.isShowing())
							_dialog.dismiss();

						_dialog = _builder.setTitle(getResources().getString(R.string.paymobile_main_label_error))
								.setMessage(_activity.getResources().getString(R.string.source_label_error_transmit_command_failed))
								.setPositiveButton(_activity.getResources().getString(R.string.ok_button_label), null).create();

						_dialog.show();

						_pbCreateCardProgress.setVisibility(View.GONE);

						_btnCreate.setEnabled(true);
					}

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
					switch (_apduCommandSet)
					{
					case CARD_VALIDITY:
					{
						switch (commandResponseType)
						{
						case LOAD_AUTHENTICATION_KEY:
						{
							_mifare.authenticate(Mifare.PIN_TRIAL_BLOCK_NUMBER, Mifare.KEYTYPES.KEYTYPE_A, (byte) 0x00);
							break;
						}

						case AUTHENTICATE:
						{
							_mifare.inquireAmount(Mifare.PIN_TRIAL_BLOCK_NUMBER);
							break;
						}

						case INQUIRE_AMOUNT:
						{
							// The value read back from the PIN-trial block: zero gives blocked,
							// above zero gives already created, and below zero gives invalid card.
							// Each outcome ends the attempt.
							Integer attemptsLimit = Helper.byteToInt(apduResponse.getReceiveData());

							if (attemptsLimit == 0)
							{
								if (_dialog != null && _dialog.isShowing())
									_dialog.dismiss();

								_pbCreateCardProgress.setVisibility(View.GONE);

								_btnCreate.setEnabled(true);
								_builder = new AlertDialog.Builder(_activity);
								_dialog = _builder.setTitle(_activity.getResources().getString(R.string.paymobile_main_label_error))
										.setMessage(getString(R.string.source_error_label_card_blocked))
										.setPositiveButton(_activity.getResources().getString(R.string.ok_button_label), null).create();
							}
							else if (attemptsLimit > 0)
							{

								if (_dialog != null && _dialog.isShowing())
									_dialog.dismiss();
								_dialog = _builder.setTitle(getString(R.string.paymobile_main_label_error)).setMessage(getString(R.string.label_card_already_created))
										.setPositiveButton(_activity.getResources().getString(R.string.ok_button_label), null).setNegativeButton(null, null).create();

							}
							else
							{
								if (_dialog != null && _dialog.isShowing())
									_dialog.dismiss();
								_dialog = _builder.setTitle(getString(R.string.source_label_error_invalid_card))
										.setMessage(getString(R.string.source_label_error_please_present_valid_card))
										.setPositiveButton(_activity.getResources().getString(R.string.ok_button_label), null).setNegativeButton(null, null).create();
							}

							_dialog.show();

							_pbCreateCardProgress.setVisibility(View.GONE);

							_btnCreate.setEnabled(true);
						}

						default:
						break;
						}
						break;
					}

					// Makes the e-purse: it authenticates the e-purse block, stores value 0, then
					// writes that sector's trailer.
					case CREATE_EPURSE:
					{
						switch (commandResponseType)
						{
						case LOAD_AUTHENTICATION_KEY:
						{
							_mifare.authenticate(Mifare.EPURSE_BLOCK_NUMBER, Mifare.KEYTYPES.KEYTYPE_A, (byte) 0x00);
							break;
						}

						case AUTHENTICATE:
						{
							_mifare.store(Mifare.EPURSE_BLOCK_NUMBER, 0);
							break;
						}

						case STORE_VALUE:
						{
							// Builds the trailer as PIN bytes 0 to 5, fixed access bytes 6 to 9,
							// and the PIN again at 10 to 15; in the standard Mifare Classic layout
							// these are key A, access bytes and key B. PIN "123456" gives 31 32 33
							// 34 35 36 at both ends. The copy relies on the six-character PIN the
							// create button requires.
							System.arraycopy((_etPin.getText().toString()).getBytes("US-ASCII"), 0, binaryBlock, 0, 6);
							System.arraycopy(new byte[] { (byte) 0xFF, (byte) 0x07, (byte) 0x80, (byte) 0x69 }, 0, binaryBlock, 6, 4);
							System.arraycopy((_etPin.getText().toString()).getBytes("US-ASCII"), 0, binaryBlock, 10, 6);
							_mifare.updateBinaryBlock(Mifare.EPURSE_SECTOR_TRAILER_BLOCK_NUMBER, binaryBlock);
							break;
						}

						case UPDATE_BINARY_BLOCK:
						{
							// The phase is switched before authenticating, so the AUTHENTICATE
							// answer writes the first name block.
							_apduCommandSet = APDU_COMMAND_SET.CREATE_CARD_NAME;
							_mifare.authenticate(Mifare.CARD_NAME_BLOCK_NUMBER1, Mifare.KEYTYPES.KEYTYPE_A, (byte) 0x00);
							break;
						}
						default:
						break;
						}
						break;
					}

					case CREATE_CARD_NAME:
					{

						switch (commandResponseType)
						{

						case AUTHENTICATE:
						{
							binaryBlock = new byte[16];
							System.arraycopy(_cardName, 0, binaryBlock, 0, 16);
							_mifare.updateBinaryBlock(Mifare.CARD_NAME_BLOCK_NUMBER1, binaryBlock);
							break;
						}

						case UPDATE_BINARY_BLOCK:
						{
							binaryBlock = new byte[16];

							// P2 of the answered command tells which name block was just written.
							// Block 1 leads to writing bytes 16 to 31 to block 2, block 2 to
							// writing bytes 32 to 47 to block 3, and block 3 to the PIN-trial
							// phase.
							if (apduResponse.getP2() == Mifare.CARD_NAME_BLOCK_NUMBER1)
							{
								System.arraycopy(_cardName, 16, binaryBlock, 0, 16);
								_mifare.updateBinaryBlock(Mifare.CARD_NAME_BLOCK_NUMBER2, binaryBlock);
							}

							else if (apduResponse.getP2() == Mifare.CARD_NAME_BLOCK_NUMBER2)
							{
								System.arraycopy(_cardName, 32, binaryBlock, 0, 16);
								_mifare.updateBinaryBlock(Mifare.CARD_NAME_BLOCK_NUMBER3, binaryBlock);
							}

							else if (apduResponse.getP2() == Mifare.CARD_NAME_BLOCK_NUMBER3)
							{
								_apduCommandSet = APDU_COMMAND_SET.CREATE_CARD_PIN_TRIAL;
								_mifare.authenticate(Mifare.PIN_TRIAL_BLOCK_NUMBER, Mifare.KEYTYPES.KEYTYPE_A, (byte) 0x00);
							}
							break;
						}
						default:
						break;
						}
						break;
					}

					case CREATE_CARD_PIN_TRIAL:
						switch (commandResponseType)
						{
						case AUTHENTICATE:
						{
							// Stores 3 as the starting value of the PIN-trial block. The validity
							// phase later reads it back, and any value above zero is reported as
							// an already created card.
							_mifare.store(Mifare.PIN_TRIAL_BLOCK_NUMBER, 3);
							break;
						}

						case STORE_VALUE:
						{
							// Reaching this step means every write succeeded; pressing OK closes
							// the screen.
							_dialog = _builder.setTitle(getString(R.string.source_label_successful)).setMessage(getString(R.string.label_card_creation_successful))
									.setPositiveButton(_activity.getResources().getString(R.string.ok_button_label), new DialogInterface.OnClickListener()
									{

										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											_activity.finish();
										}
									}).create();

							if (_dialog != null)
							{
								_dialog.show();
							}
							break;
						}

						default:
						break;
						}

					default:
					break;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		/**
		 * Uses its own builder, so the shared one keeps its settings, then returns the screen to
		 * idle.
		 */
		@Override
		public void errorResponse(String errorTitle, String errorMessage)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
			_dialog = builder.setTitle(errorTitle).setMessage(errorMessage).setPositiveButton(_activity.getResources().getString(R.string.ok_button_label), null).create();
			_dialog.show();

			_pbCreateCardProgress.setVisibility(View.GONE);

			_btnCreate.setEnabled(true);

		}
	}

}
