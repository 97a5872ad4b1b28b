/*
 * Drives an ACOS3 smart card through an attached reader by building command APDUs, queueing them
 * in order and reacting to the card's replies. Each public operation sets currentMethod, replaces
 * _apduCommands with a fresh ordered queue and sends its first entry. The reader calls back into
 * responseApduAvailable after each reply; that method sends the next queued command, and only when
 * the queue is empty does it act on currentMethod. Debit, credit and balance add steps after the
 * account inquiry, such as fetching pending data or sending a MAC-signed transaction. Failures
 * reach errorApduResponse, which uses currentMethod and the failing currentCommand to decide
 * between rewriting the PIN trial counter, reporting a result or reporting an error.
 */
package com.obvario.paymobile.cardreaders.card.acos3;

import android.app.Activity;
import android.util.Log;

import com.obvario.paymobile.R;
import com.obvario.paymobile.activities.Helper;
import com.obvario.paymobile.activities.Paymobile_Main;
import com.obvario.paymobile.cardreaders.card.interfaces.Card;
import com.obvario.paymobile.cardreaders.card.interfaces.CardListener;
import com.obvario.paymobile.cardreaders.card.interfaces.CardListener.RESPONSE_TYPE;
import com.obvario.paymobile.cardreaders.card.interfaces.SmartCardListener;
import com.obvario.paymobile.cardreaders.readers.Apdu;
import com.obvario.paymobile.cardreaders.readers.interfaces.AcsReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
*
* <h1>ACOS 3 Card Operations Library</h1> 
* Sends commands to ACOS 3 Cards.
*
*/

public class Acos3 implements Card, SmartCardListener {

	/*****************************************************/
	/**************    VARIABLE DEFINITIONS  *************/
	/*****************************************************/
	/**
	* Card Communication Interface (PICC, ICC)
	*/
	private CARD_INTERFACE _cardInterface;
	
	/**
	* Account security keys (placeholder values)
	*/
	private byte[] creditKey = new byte[8];
	/**
	 * createCard writes each of these four keys as one record of the account security file;
	 * debitKey and creditKey also key the MAC computed for debit and credit transactions.
	 */
	private byte[] debitKey = new byte[8];
	private byte[] certifyKey = new byte[8];
	private byte[] revokeDebitKey = new byte[8];
	
	/**
	* Stores the reader to send the command to the smart card
	*/
	private AcsReader _reader;

	/**
	* Listener for card operations responses
	*/
	private CardListener _cardListener;
	
	/**
	* Stores current method requested
	*/
	private RESPONSE_TYPE currentMethod;
	
	/**
	* Stores current command sent
	*/
	private APDU_COMMAND currentCommand;
	
	/**
	* Instance of the current activity
	*/
	private Activity _activity;
	
	/**
	* List of APDU commands to be executed
	*/
	private LinkedHashMap<APDU_COMMAND, Apdu> _apduCommands;
	
	/**
	 * Remaining PIN tries. It is set by debit, credit, getCardBalance and the
	 * GET_PIN_ENTRY_NUMBER_OF_TRY reply, and decreasePinEntry lowers it by one before writing it
	 * to the card.
	 */
	private int _attempts;
	/**
	 * Amount kept from debit or credit so the reply handler can build the transaction data and the
	 * final command; it is unboxed there, so a null amount fails when the inquiry reply arrives.
	 */
	private Integer _amount;

	/*****************************************************/
	/**************       CONSTRUCTOR        *************/
	/*****************************************************/
	/*****************************************************
	* CONSTRUCTOR Use this to create instance of Acos3 Card.
	* @param reader
	*		AcsReader to whom the card is on
	******************************************************/
	public Acos3(AcsReader reader, Activity activity) {
		// The constructor registers this object as the reader's smart-card listener, which is how
		// card replies come back to responseApduAvailable and the error callbacks. The queue
		// starts empty, so nothing is sent until an operation method fills it.
		_reader = reader;
		_activity = activity;
		_reader.setSmartCardListener(this);
		_apduCommands = new LinkedHashMap<APDU_COMMAND, Apdu>();
	}
	
	/* (non-Javadoc)
	 * @see com.obvario.paymobile.cardreaders.card.interfaces.SmartCardListener#responseApduAvailable()
	 */
	@Override
	public void responseApduAvailable(Apdu apdu) {
		// Scratch buffers for the debit path. transactionData is 32 bytes so that mac can read
		// bytes 8 to 15 and the cipher has a full buffer to work on.
		byte[] transactionData = new byte[32];
		byte[] atref = new byte[6];
		byte[] amount;
		byte[] atrefCounter = new byte[4];
		byte[] debitAmount = new byte[3];
		byte[] mac = new byte[4];
		
		// While commands remain queued, a reply only triggers the next send and its status is not
		// checked here. Only the reply to the last queued command is dispatched on currentMethod.
		if (_apduCommands.isEmpty()) {
			String errHeader;
			String errBody;
			// Each case reports to _cardListener, so a listener must be set before any operation
			// starts or this dispatch fails on the first final reply.
			switch (currentMethod) {
			case IS_CREATED:
				// A 0x91 first status byte from the card-name file selection is reported as an
				// error; any other status is handed to the listener unchanged.
				if (apdu.getSw()[0] == (byte) 0x91) {
					errHeader = _activity.getResources().getString(R.string.paymobile_main_label_error);
					errBody = _activity.getResources().getString(R.string.label_card_already_created);
					_cardListener.error(currentMethod, apdu, errHeader, errBody);
					break;
				}
				_cardListener.responseAvailable(RESPONSE_TYPE.IS_CREATED, apdu.getSw());
				break;
			case GET_CARD_VERSION:				
				_cardListener.responseAvailable(RESPONSE_TYPE.GET_CARD_VERSION, apdu.getReceiveData());
				
				break;
			case INITIALIZE_CARD:
				_cardListener.responseAvailable(RESPONSE_TYPE.INITIALIZE_CARD, apdu.getReceiveData());
				break;
			case CREATE_CARD:
				_cardListener.responseAvailable(RESPONSE_TYPE.CREATE_CARD, _activity.getResources().getString(R.string.label_card_creation_successful));
				break;
			case GET_PIN_ENTRY_NUMBER_OF_TRY:
				// The first byte read from the PIN trial file is cached as the remaining-tries
				// count, so a later decrease starts from the card's stored value.
				_attempts = apdu.getReceiveData()[0];
				_cardListener.responseAvailable(RESPONSE_TYPE.GET_PIN_ENTRY_NUMBER_OF_TRY, apdu.getReceiveData());
				break;
			case SUBMIT_PIN:
				_cardListener.responseAvailable(RESPONSE_TYPE.SUBMIT_PIN, apdu.getSw());
				break;
			case DEBIT:
				// Reply to the inquiry queued by debit. The 0x90 branch signs and sends the debit
				// command. The 0x61 branch keeps currentMethod at DEBIT and fetches pending data,
				// so the fetched reply re-enters this case.
				if (apdu.getSw()[0] == (byte) 0x90) {
					// currentMethod is switched before the debit command is sent, so the card's
					// reply to that command goes to DEBIT_RESPONSE rather than through this case
					// again.
					currentMethod = RESPONSE_TYPE.DEBIT_RESPONSE;
					
					// The inquiry reply supplies the current ATREF and the terminal debit
					// reference (TTREFD) used below.
					InquireAccountResponse res = new InquireAccountResponse(apdu.getReceiveData());
					
					System.arraycopy(res.getAtref(), 0, atref, 0, 6);
					// Bytes 4 and 5 of the six-byte ATREF are placed in the low half of a
					// four-byte array so Helper can treat them as an integer counter.
					System.arraycopy(res.getAtref(), 4, atrefCounter, 2, 2);
					
					// The counter goes up by one, and bytes 2 and 3 of the converted result
					// replace the last two ATREF bytes. The MAC therefore covers the reference the
					// card is expected to hold after this transaction.
					atrefCounter =Helper.intToByte((Helper.byteToInt(atrefCounter)+1));
					System.arraycopy(atrefCounter, 2, atref, 4, 2);
					
					// Transaction data layout: byte 0 equals the debit command's INS byte, bytes 1
					// to 3 hold the amount, bytes 4 to 7 hold TTREFD, bytes 8 to 13 hold the
					// updated ATREF, and the rest stay zero.
					transactionData[0] = (byte) 0xE6;
					
					// Bytes 1 to 3 of Helper's conversion of the amount are used, so only amounts
					// that fit in those three bytes reach the card unchanged.
					amount = Helper.intToByte(_amount);
					System.arraycopy(amount, 1, transactionData, 1, 3);
					System.arraycopy(res.getTtrefd(), 0, transactionData, 4, 4);
					System.arraycopy(atref, 0, transactionData, 8, 6);
					
					// mac overwrites the start of transactionData in place, and its first four
					// bytes become the MAC sent with the debit command.
					mac(transactionData, debitKey);
					System.arraycopy(transactionData, 0, mac, 0, 4);
					System.arraycopy(amount, 1, debitAmount, 0, 3);
					
					try {
						// If building the command throws, the error is only logged and
						// executeCommand finds an empty queue. Nothing is sent and the listener
						// gets no callback.
						_apduCommands.put(APDU_COMMAND.DEBIT, debitCommand(mac, debitAmount, res.getTtrefd()));
					} catch (Exception e) {
						if (Paymobile_Main._isDebug) Log.e("ACOS3", e.getMessage());
					}
					executeCommand();
				}
				// The second status byte is passed as the length to fetch with GET RESPONSE.
				if (apdu.getSw()[0] == (byte) 0x61) {
					try {
						_apduCommands.put(APDU_COMMAND.GET_RESPONSE, getResponse(apdu.getSw()[1]));
					} catch (Exception e) {
						if (Paymobile_Main._isDebug) Log.e("ACOS3", e.getMessage());
					}
					executeCommand();	
				}
				
				break;
			case DEBIT_RESPONSE:
				_cardListener.responseAvailable(RESPONSE_TYPE.DEBIT, apdu.getSw());
				break;
			case CREDIT:
				// The credit path mirrors the debit path but uses TTREFC, the credit INS byte and
				// creditKey. Its final reply is reported through CREDIT_RESPONSE.
				if (apdu.getSw()[0] == (byte) 0x90) {
					if (Paymobile_Main._isDebug) Log.i("TAG", Helper.toHexString(apdu.getReceiveData()));
					
					InquireAccountResponse res = new InquireAccountResponse(apdu.getReceiveData());
					// Set before the credit command is queued, so its reply is reported by the
					// CREDIT_RESPONSE case.
					currentMethod = RESPONSE_TYPE.CREDIT_RESPONSE;
					
					byte[] creditTransactionData = new byte[32];
					byte[] creditAtref = new byte[6];
					byte[] amountBytes = Helper.intToByte(_amount);
					byte[] creditAtrefCounter = new byte[4];
					
					System.arraycopy(res.getAtref(), 0, creditAtref, 0, 6);
					System.arraycopy(res.getAtref(), 4, creditAtrefCounter, 2, 2);
					
					// Same counter step as the debit path: the last two ATREF bytes go up by one
					// before they are signed.
					creditAtrefCounter =Helper.intToByte((Helper.byteToInt(creditAtrefCounter)+1));
					System.arraycopy(creditAtrefCounter, 2, creditAtref, 4, 2);
					
					// The first byte matches the INS byte of creditCommand, so the signed data is
					// tied to a credit.
					creditTransactionData[0] = (byte) 0xE2;
					
					System.arraycopy(amountBytes, 1, creditTransactionData, 1, 3);
					System.arraycopy(res.getTtrefc(), 0, creditTransactionData, 4, 4);
					System.arraycopy(creditAtref, 0, creditTransactionData, 8, 6);
					
					byte[] creditMac = new byte[4];
					// The MAC is computed with creditKey, not debitKey, and only its first four
					// bytes are sent.
					mac(creditTransactionData, creditKey);
					System.arraycopy(creditTransactionData, 0, creditMac, 0, 4);
					
					byte[] creditAmount = new byte[3];
					System.arraycopy(amountBytes, 1, creditAmount, 0, 3);
					
					try {
						_apduCommands.put(APDU_COMMAND.CREDIT, creditCommand(creditMac, creditAmount, res.getTtrefc()));
					} catch (Exception e) {
						if (Paymobile_Main._isDebug) Log.e("ACOS3", e.getMessage());
					}
					
					executeCommand();
				}
				if (apdu.getSw()[0] == (byte) 0x61) {
					try {
						_apduCommands.put(APDU_COMMAND.GET_RESPONSE, getResponse(apdu.getSw()[1]));
					} catch (Exception e) {
						if (Paymobile_Main._isDebug) Log.e("ACOS3", e.getMessage());
					}
					
					executeCommand();	
				}
				break;
			case CREDIT_RESPONSE:
				_cardListener.responseAvailable(RESPONSE_TYPE.CREDIT, apdu.getSw());
				break;
			// A balance reply with 0x90 is parsed at once. With 0x61, currentMethod moves to
			// GET_CARD_BALANCE_RESPONSE so the data fetched by GET RESPONSE is parsed in the next
			// case.
			case GET_CARD_BALANCE:
				if (apdu.getSw()[0] == (byte) 0x90) {
					InquireAccountResponse res = new InquireAccountResponse(apdu.getReceiveData());
					
					_cardListener.responseAvailable(RESPONSE_TYPE.GET_CARD_BALANCE_RESPONSE, res.getBalance());
				}
				if (apdu.getSw()[0] == (byte) 0x61) {
					// Switching first means the fetched reply is not sent back through the 0x61
					// test a second time.
					currentMethod = RESPONSE_TYPE.GET_CARD_BALANCE_RESPONSE;
					try {
						_apduCommands.put(APDU_COMMAND.GET_RESPONSE, getResponse(apdu.getSw()[1]));
					} catch (Exception e) {
						if (Paymobile_Main._isDebug) Log.e("ACOS3", e.getMessage());
					}
					executeCommand();	
				}
				break;
			case GET_CARD_BALANCE_RESPONSE:
				// Only a 0x90 reply reaches the listener here; any other status gives no callback
				// from this case.
				if (apdu.getSw()[0] == (byte) 0x90) {
					InquireAccountResponse res = new InquireAccountResponse(apdu.getReceiveData());
					_cardListener.responseAvailable(RESPONSE_TYPE.GET_CARD_BALANCE_RESPONSE, res.getBalance());
				}
				break;
			case GET_NAME:
				_cardListener.responseAvailable(RESPONSE_TYPE.GET_NAME, apdu.getReceiveData());
				break;
			case DECREASE_PIN_ENTRY_NUMBER_OF_TRY:
				_cardListener.responseAvailable(RESPONSE_TYPE.DECREASE_PIN_ENTRY_NUMBER_OF_TRY, apdu.getReceiveData());
				break;
			case IS_CARD_VALID:
				_cardListener.responseAvailable(RESPONSE_TYPE.IS_CARD_VALID, apdu.getReceiveData());
				break;
			case RESET_PIN_ENTRY_NUMBER_OF_TRY:
				_cardListener.responseAvailable(RESPONSE_TYPE.RESET_PIN_ENTRY_NUMBER_OF_TRY, apdu.getSw());
				break;
			case FORMAT_CARD:
				_cardListener.responseAvailable(RESPONSE_TYPE.FORMAT_CARD, apdu.getSw());
				break;
				
			}
		}
		else executeCommand();
	}

	/**
	 * Handles a failed command. currentMethod names the operation and currentCommand names the
	 * step that failed, since executeCommand records each key just before sending it. Unlisted
	 * operations report a generic transmit error.
	 */
	@Override
	public void errorApduResponse(final Apdu response) throws Exception {
		Log.i("", "Error Apdu Response Triggered");
		Log.i("", currentMethod.toString());

		switch (currentMethod) {
		
		// Wrong PIN: write the decreased number of remaining tries to the card
		case DEBIT:
		case CREDIT:
			// A 0x63 status to the PIN submission in a debit or credit starts a rewrite of the PIN
			// trial file with one fewer try; the new queue's final reply is reported as
			// DECREASE_PIN_ENTRY_NUMBER_OF_TRY. Any other failure in these operations falls to the
			// generic error below.
			if (currentCommand == APDU_COMMAND.SUBMIT_CODE)
				if (response.getSw()[0] == (byte) 0x63) {
					currentMethod = RESPONSE_TYPE.DECREASE_PIN_ENTRY_NUMBER_OF_TRY;
					decreasePinEntry();
					executeCommand();
					break;
				}
			_cardListener.error(RESPONSE_TYPE.ERROR, response,
					_activity.getResources().getString(R.string.paymobile_main_label_error),
					_activity.getResources().getString(R.string.source_label_error_transmit_command_failed));
			break;
		case SUBMIT_PIN:
			// Same retry-counter rewrite as for debit and credit. Failures other than 0x63 on the
			// PIN submission give no callback.
			if (currentCommand == APDU_COMMAND.SUBMIT_CODE)
				if (response.getSw()[0] == (byte) 0x63) {
					currentMethod = RESPONSE_TYPE.DECREASE_PIN_ENTRY_NUMBER_OF_TRY;
					decreasePinEntry();
					executeCommand();
				}
			break;
			
		case IS_CARD_VALID:
			Log.i("", "Inside Card Valid Switch");
			Log.i("", currentCommand.toString());
			
			// The listener is called on the UI thread here. currentCommand is read when the
			// runnable runs, not when it is posted.
			_activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Only a failed selection of the PIN trial file is reported; a failure of the
					// following read only logs.
					if(currentCommand == APDU_COMMAND.SELECT_PIN_TRIAL_FILE) {
						Log.i("", "Inside of Card Valid");
						_cardListener.error(currentMethod, response, "", "");
					} else{
						Log.i("", "Not inside of Card Valid");
					}
				}
			});

			break;
			
		case GET_CARD_BALANCE:
			if (currentCommand == APDU_COMMAND.SUBMIT_CODE)
				if (response.getSw()[0] == (byte) 0x63)
					_cardListener.error(currentMethod, response, "", "");
			// falls through
		case IS_CREATED:
			// A failed selection of the card-name file is delivered as a normal IS_CREATED result
			// carrying the status bytes, so the listener decides from those bytes.
			if (currentCommand == APDU_COMMAND.SELECT_CARD_NAME_FILE)
				_cardListener.responseAvailable(RESPONSE_TYPE.IS_CREATED, response.getSw());
			break;

		// Any other operation, including createCard, initializeCard and the name, version and
		// format reads, ends here with the generic transmit-failure error.
		default:
			Log.i("", "Default error Triggered");
			_cardListener.error(RESPONSE_TYPE.ERROR, response, 
					_activity
						.getResources()
							.getString(R.string.paymobile_main_label_error), 
					_activity
						.getResources()
							.getString(R.string.source_label_error_transmit_command_failed)); 
			
		}
	}
	
	/**
	 * Reader-level errors have no APDU, so the listener gets null for it and the call is posted to
	 * the UI thread.
	 */
	@Override
	public void errorResponse(final String label, final String description) {
		_activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				_cardListener.error(RESPONSE_TYPE.ERROR, null, label, description);
			}
		});
	}

	/*****************************************************
	* Use this to set the card interface of the SAM.
	* @param cardinterface
	*		Card Interface of the SAM (PICC, ICC)
	******************************************************/
	public void setCardInterface(CARD_INTERFACE cardinterface)
	{
		_cardInterface = cardinterface;
	}

	/**
	* Submit Code APDU packet to be sent to Card
	* @param codeType
	*		Code type (AC1 - AC5, PIN, IC)
	* @param code
	*		Code for authentication
	* @return 
	*		APDU Packet for Authentication
	******************************************************/
	private Apdu submitCode(CODE_TYPE codeType, String code) throws Exception
	{
		// The string's ASCII bytes are the code, so callers pad PINs to eight characters to match
		// the Lc byte fixed in the overload below.
		return submitCode(codeType, code.getBytes("ASCII"));
	}
	
	/**
	* Submit Code APDU packet to be sent to Card
	* @param codeType
	*		Code type (AC1 - AC5, PIN, IC)
	* @param code
	*		Code for authentication
	* @return 
	*		APDU Packet for Authentication
	******************************************************/
	private Apdu submitCode(CODE_TYPE codeType, byte[] code) throws Exception
	{
		// The header sets P1 to the code type and fixes Lc at 8. For example, PIN gives 80 20 06
		// 00 08 followed by the eight code bytes; a code of another length is still sent as given.
		Apdu apdu = new Apdu();
		byte[] cmdBuffer;

		// P1 - P2
		cmdBuffer = new byte[5];
		cmdBuffer[0] = (byte) 0x80;
		cmdBuffer[1] = (byte) 0x20;
		cmdBuffer[2] = (byte) codeType.getCodeType();
		cmdBuffer[3] = (byte) 0x00;
		cmdBuffer[4] = (byte) 0x08;
		
		apdu.setCommand(cmdBuffer);
		apdu.setSendData(code);
		
		return apdu;
		
	}
	
	/**
	* Create Select File APDU packet to be sent to Card
	* @param fileId
	*		Internal File
	* @return
	*		File Selection APDU Packet
	******************************************************/
	private Apdu selectFile(INTERNAL_FILE fileId) throws Exception{
		// Internal files are addressed as FF followed by the file number, so ACCOUNT_FILE selects
		// FF 05.
		byte[] fileData = new byte[2];
		fileData[0] = (byte) 0xFF;
		fileData[1] = (byte) fileId.getInternalFile();
		return selectFile(fileData);
	}
	
	/**
	* Create Select File APDU packet to be sent to Card
	* @param fileData
	*		File identifier in two bytes
	* @return
	*		File Selection APDU Packet
	******************************************************/
	private Apdu selectFile(byte[] fileData) throws Exception{
		// Selects by a two-byte identifier with Lc fixed at 2; the same path serves internal files
		// (FF xx) and user files such as AA 01.
		Apdu apdu = new Apdu();
		
		try{
			// P1 - P2
			apdu.setCommand(new byte[] {(byte) 0x80, (byte) 0xA4, (byte) 0x00, (byte) 0x00, (byte) 0x02});
			apdu.setSendData(fileData);
			return apdu;
		}catch(Exception e){
			throw new Exception("Select File Failed - " + e.getMessage());
		}
	}

	/**
	* Read Record APDU packet to be sent to Card
	* @param recordNumber - Record Number of File
	* @param recordReference
	*		Second parameter byte (P2) of the command
	* @param bytesToRead
	*		Number of bytes to read
	* @return 
	*		APDU Packet for file record reading
	******************************************************/
	public Apdu readRecord(byte recordNumber, byte recordReference, byte bytesToRead) throws Exception
	{
		// P3 is the number of bytes expected back; getName asks for 0x30 (48) and the PIN trial
		// reads ask for 1.
		Apdu apdu = new Apdu();
		byte[] cmd;
		
		// Host Command: P1 - P2 - P3
		cmd = new byte[] {(byte) 0x80, (byte) 0xB2, recordNumber, recordReference, bytesToRead};
		
		apdu.setCommand(cmd);
		
		return apdu;
	}
	
	/**
	* Write Record APDU packet to be sent to Card
	* @param recordNumber - Record Number of File
	* @param recordReference
	*		Second parameter byte (P2) of the command
	* @param dataToWrite
	*		Data to write (1 to 255 bytes)
	* @return 
	*		APDU Packet for file record writing
	******************************************************/
	public Apdu writeRecord(byte recordNumber, byte recordReference, byte[] dataToWrite) throws Exception
	{
		// Writes into whatever file was last selected, so callers always queue a selectFile before
		// it. The record length becomes P3.
		Apdu apdu = new Apdu();
		byte[] cmd;
		
		// The length must fit in the one-byte P3; 255 becomes 0xFF, and longer data would not fit,
		// so it is rejected here.
		if ( dataToWrite == null || dataToWrite.length < 1 ) {
			throw new Exception("Data to write is not specified");
		}
		
		if ( dataToWrite.length > 255 ) {
			throw new Exception("Data to write is too long");
		}
		
		// Host Command: P1 - P2 - P3
		cmd = new byte[] {(byte) 0x80, (byte) 0xD2, recordNumber, recordReference, (byte) dataToWrite.length};
		
		apdu.setCommand(cmd);
		apdu.setSendData(dataToWrite);
		
		return apdu;
	}
	
	/**
	* Get Response APDU packet to be sent to Card
	* @param length
	*		Number of response bytes available
	* @return 
	*		APDU Packet for response retrieval
	******************************************************/
	public Apdu getResponse(byte length) throws Exception
	{
		// length is taken from the second status byte of a 0x61 reply and goes into P3.
		Apdu apdu = new Apdu();
		byte[] cmd = {(byte) 0x80, (byte) 0xC0, (byte) 0x00, (byte) 0x00, length};
		
		// Host Command: P1 - P2 - P3
		apdu.setCommand(cmd);
		
		return apdu;
	}
	
	/**
	* Debit command to card
	* @param mac
	*		Mac Code for authentication
	* @param amount
	*		Debit Amount
	* @param terminalTransactionReference
	*		Terminal transaction reference
	* @return 
	*		APDU Packet for debit command
	******************************************************/
	public Apdu debitCommand(byte[] mac, byte[] amount, byte[] terminalTransactionReference) throws Exception
	{
		// The data is the 4-byte MAC, then the 3-byte amount, then the 4-byte terminal reference,
		// 4 + 3 + 4 = 11 bytes, which matches the 0x0B Lc. The checks keep the real length equal
		// to that header.
		Apdu apdu = new Apdu();
		byte[] cmdBuffer;
		
		if ( mac == null || mac.length != 4 ) {
			throw new Exception("MAC length should be 4 bytes");
		}
		
		if ( amount == null || amount.length != 3 ) {
			throw new Exception("Amount length should be 3 bytes");
		}
		
		if ( terminalTransactionReference == null || terminalTransactionReference.length != 4 ) {
			throw new Exception("Terminal transaction reference should be 4 bytes");
		}
		
		cmdBuffer = new byte[]{(byte) 0x80, (byte) 0xE6, (byte) 0x00, (byte) 0x00, (byte) 0x0B};
		
		// Concatenated in the order MAC, amount, reference; changing the order would no longer
		// match the layout the MAC was computed over in responseApduAvailable.
		byte[] data = new byte[mac.length + amount.length + terminalTransactionReference.length];
		
		System.arraycopy(mac, 0, data, 0, mac.length);
		System.arraycopy(amount, 0, data, mac.length, amount.length);
		System.arraycopy(terminalTransactionReference, 0, data, mac.length + amount.length, terminalTransactionReference.length);
		
		// Host Command: P1 - P2 - P3
		apdu.setCommand(cmdBuffer);
		apdu.setSendData(data);
		
		return apdu;
	}
	
	/**
	* Credit command to card
	* @param mac
	*		Mac Code for authentication
	* @param amount
	*		Credit Amount
	* @param terminalTransactionReference
	*		Terminal transaction reference
	* @return 
	*		APDU Packet for credit command
	******************************************************/
	public Apdu creditCommand(byte[] mac, byte[] amount, byte[] terminalTransactionReference) throws Exception
	{
		// Same 11-byte layout and checks as debitCommand; only the INS byte differs.
		Apdu apdu = new Apdu();
		byte[] cmdBuffer;
		
		if ( mac == null || mac.length != 4 ) {
			throw new Exception("MAC length should be 4 bytes");
		}
		
		if ( amount == null || amount.length != 3 ) {
			throw new Exception("Amount length should be 3 bytes");
		}
		
		if ( terminalTransactionReference == null || terminalTransactionReference.length != 4 ) {
			throw new Exception("Terminal transaction reference should be 4 bytes");
		}
		
		cmdBuffer = new byte[]{(byte) 0x80, (byte) 0xE2, (byte) 0x00, (byte) 0x00, (byte) 0x0B};
		
		byte[] data = new byte[mac.length + amount.length + terminalTransactionReference.length];
		
		System.arraycopy(mac, 0, data, 0, mac.length);
		System.arraycopy(amount, 0, data, mac.length, amount.length);
		System.arraycopy(terminalTransactionReference, 0, data, mac.length + amount.length, terminalTransactionReference.length);
		
		// Host Command: P1 - P2 - P3
		apdu.setCommand(cmdBuffer);
		apdu.setSendData(data);
		
		return apdu;
	}
	
	/**
	* Inquire Account Data Command to card
	* @param keyset
	*		AC Key Set
	* @param random
	*		Random challenge code
	* @return 
	*		APDU Packet for account data inquiry
	******************************************************/
	public Apdu inquireAccount(byte keyset, byte[] random) throws Exception
	{
		// The keyset goes in P1 and the four challenge bytes are the data. Callers here always
		// pass keyset 2 and a fixed challenge.
		Apdu apdu = new Apdu();
		byte[] cmdBuffer;

		if ( random == null || random.length != 4 ) {
			throw new Exception("Random data length should be 4 bytes");
		}
		
		cmdBuffer = new byte[]{(byte) 0x80, (byte) 0xE4, keyset, (byte) 0x00, (byte) 0x04};
		
		// Host Command: P1 - P2 - P3
		apdu.setCommand(cmdBuffer);
		apdu.setSendData(random);
		
		return apdu;
	}
	
	/**
	 * Builds a four-byte record of option register, security option register, file count and a
	 * zero byte, written as record 0 of whatever file is selected. initializeCard therefore queues
	 * the personalization file selection first.
	 */
	public Apdu configurePersonalizationFile(OptionRegister opr, SecurityOptionRegister sopr, byte numberOfFiles)
			throws Exception {
		byte[] personalizationData = new byte[] {
				opr.getRawValue(), 
				sopr.getRawValue(), 
				numberOfFiles,
				(byte) 0x00
		};
		
		return writeRecord((byte) 0x00, (byte) 0x00, personalizationData);
	}
	
	/**
	 * All three info types share INS 0x14 and differ in P1 and expected length. EEPROM expects 0
	 * bytes while the others expect 8.
	 */
	public Apdu getCardInfo(CARD_INFO_TYPE cardInfoType) throws Exception
	{
		Apdu apduCommand;
		apduCommand = new Apdu();
		if ( cardInfoType == CARD_INFO_TYPE.CARD_SERIAL )
		{
			// Host Command: P1
			apduCommand.setCommand(new byte[]{(byte) 0x80, (byte) 0x14, (byte) 0x00, (byte) 0x00, (byte) 0x08});
		}
		else if ( cardInfoType == CARD_INFO_TYPE.VERSION_NUMBER )
		{
			apduCommand.setCommand(new byte[]{(byte) 0x80, (byte) 0x14, (byte) 0x06, (byte) 0x00, (byte) 0x08});
		}
		else if ( cardInfoType == CARD_INFO_TYPE.EEPROM )
		{
			// Host Command: P1
			apduCommand.setCommand(new byte[]{(byte) 0x80, (byte) 0x14, (byte) 0x05, (byte) 0x00, (byte) 0x00});
		}
		
		return apduCommand;
	}
	
	/**
	 * A bare five-byte header with no data; formatCard queues it after the IC code.
	 */
	public Apdu clearCard() throws Exception{
		
		Apdu apdu = new Apdu();
		byte[] cmdBuffer;
		
		cmdBuffer = new byte[]{(byte) 0x80, (byte) 0x30, (byte) 0x00, (byte) 0x00, (byte) 0x00};
		
		apdu.setCommand(cmdBuffer);

		return apdu;	
	}
	
	
	/* (non-Javadoc)
	 * @see com.obvario.paymobile.cardreaders.card.interfaces.Card#setReader()
	 */
	@Override
	public void setReader(AcsReader reader) {
		// Only swaps the reader; this object is not registered as the new reader's listener,
		// unlike in the constructor.
		_reader = reader;
	}

	/* (non-Javadoc)
	 * @see com.obvario.paymobile.cardreaders.card.interfaces.Card#setCardListener()
	 */
	@Override
	public void setCardListener(CardListener cardListener) {
		// Must be called before any operation completes, since every reply and error path calls
		// _cardListener.
		_cardListener = cardListener;
	}
	
	/* (non-Javadoc)
	 * @see com.obvario.paymobile.cardreaders.card.interfaces.Card#getVersion()
	 */
	@Override
	public void getVersion() throws Exception {
		// Set card method
		currentMethod = RESPONSE_TYPE.GET_CARD_VERSION;
		// One command; its reply is dispatched as GET_CARD_VERSION with the received bytes.
		_apduCommands = new LinkedHashMap<APDU_COMMAND, Apdu>();
		
		_apduCommands.put(APDU_COMMAND.GET_CARD_INFO, getCardInfo(CARD_INFO_TYPE.VERSION_NUMBER));
		executeCommand();
	}

	/**
	 * Submits the IC code, selects the personalization file, then writes its configuration record.
	 * The file count of 2 matches the two user-file records createCard writes.
	 */
	public void initializeCard() throws Exception {
		// Set current card method
		currentMethod = RESPONSE_TYPE.INITIALIZE_CARD;
		
		// Clears the current apdu command list
		// and adds new commands to send to card
		OptionRegister opr = new OptionRegister((byte) 0x01);
		SecurityOptionRegister sopr = new SecurityOptionRegister();		
		_apduCommands = new LinkedHashMap<APDU_COMMAND, Apdu>();
		
		// The IC code goes first in each of these sequences so that the writes after it run with
		// that code already presented.
		_apduCommands.put(APDU_COMMAND.SUBMIT_IC_CODE, submitCode(CODE_TYPE.IC, "ACOSTEST"));
		_apduCommands.put(APDU_COMMAND.SELECT_PERSONALIZTION_FILE, selectFile(INTERNAL_FILE.PERSONALIZATION_FILE));		
		_apduCommands.put(APDU_COMMAND.CONFIGURATION_PERSONALIZATION_FILE, configurePersonalizationFile(opr, sopr, (byte) 2));		
		// Execute generated commands
		executeCommand();
	}

	/* (non-Javadoc)
	 * @see com.obvario.paymobile.cardreaders.card.interfaces.Card#createCard()
	 */
	@Override
	public void createCard(String pin, String cardName) throws Exception {
		
		// Personalizes a card in one queue: IC code, PIN record, user-file definitions, eight
		// account records, four account keys, then the name and PIN-trial user files. Only the
		// final write's reply reaches the CREATE_CARD case.
		byte[] nameBuffer;
		byte[] nameBuffer2;
				
		// The name is trimmed and encoded as UTF-16, then copied into a 48-byte buffer. Shorter
		// names are zero-filled, and longer ones are cut at byte 48, which can split a character.
		nameBuffer = cardName.trim().getBytes("UTF-16");		
		nameBuffer2 = new byte[48];

		// Set card method
		currentMethod = RESPONSE_TYPE.CREATE_CARD;
		
		String pinData;	
		// Pads the PIN with spaces to at least eight characters, so "1234" becomes "1234" followed
		// by four spaces; longer PINs are not shortened.
		pinData = String.format("%-8s", pin);
		
		
		System.arraycopy(nameBuffer, 0, nameBuffer2, 0, Math.min(nameBuffer.length, nameBuffer2.length));
		
		// Clears the current apdu command list
		_apduCommands = new LinkedHashMap<APDU_COMMAND, Apdu>();
		
		// Adds Pin Trial, Card Name,
		// Account File Records, Security Account File
		_apduCommands.put(APDU_COMMAND.SUBMIT_IC_CODE, submitCode(CODE_TYPE.IC, "ACOSTEST"));

		// Record 1 of the security file receives the padded PIN as US-ASCII bytes.
		_apduCommands.put(APDU_COMMAND.SELECT_SECURITY_FILE, selectFile(INTERNAL_FILE.SECURITY_FILE));
		_apduCommands.put(APDU_COMMAND.WRITE_CARD_PIN, writeRecord((byte) 0x01, (byte) 0x00, pinData.getBytes("US-ASCII")));
				
		_apduCommands.put(APDU_COMMAND.SELECT_USER_FILE_MANAGEMENT_FILE, selectFile(INTERNAL_FILE.USER_FILE_MGMT_FILE));
		// These two records define the user files later selected as AA 01 and AA 02. The first
		// record's leading 0x30 (48) equals the name buffer size and the second's leading 0x01
		// equals the one-byte PIN-trial record.
		_apduCommands.put(APDU_COMMAND.WRITE_CARD_NAME_CONFIG_DATA, writeRecord((byte) 0x00, (byte) 0x00, new byte[] {(byte) 0x30, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0xAA, (byte) 0x01, (byte) 0x00}));
		_apduCommands.put(APDU_COMMAND.WRITE_CARD_PIN_TRIAL_CONFIG_DATA, writeRecord((byte) 0x01, (byte) 0x00, new byte[] {(byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0xAA, (byte) 0x02, (byte) 0x00}));
		
		_apduCommands.put(APDU_COMMAND.SELECT_ACCOUNT_FILE, selectFile(INTERNAL_FILE.ACCOUNT_FILE));
		_apduCommands.put(APDU_COMMAND.WRITE_CARD_ACCOUNT_FILE_0, writeRecord((byte) 0x00, (byte) 0x00, new byte[] {(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00}));
		_apduCommands.put(APDU_COMMAND.WRITE_CARD_ACCOUNT_FILE_1, writeRecord((byte) 0x01, (byte) 0x00, new byte[] {(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00}));
		_apduCommands.put(APDU_COMMAND.WRITE_CARD_ACCOUNT_FILE_2, writeRecord((byte) 0x02, (byte) 0x00, new byte[] {(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00}));
		_apduCommands.put(APDU_COMMAND.WRITE_CARD_ACCOUNT_FILE_3, writeRecord((byte) 0x03, (byte) 0x00, new byte[] {(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00}));
		_apduCommands.put(APDU_COMMAND.WRITE_CARD_ACCOUNT_FILE_4, writeRecord((byte) 0x04, (byte) 0x00, new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0x00}));
		_apduCommands.put(APDU_COMMAND.WRITE_CARD_ACCOUNT_FILE_5, writeRecord((byte) 0x05, (byte) 0x00, new byte[] {(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00}));
		_apduCommands.put(APDU_COMMAND.WRITE_CARD_ACCOUNT_FILE_6, writeRecord((byte) 0x06, (byte) 0x00, new byte[] {(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00}));
		_apduCommands.put(APDU_COMMAND.WRITE_CARD_ACCOUNT_FILE_7, writeRecord((byte) 0x07, (byte) 0x00, new byte[] {(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00}));

		_apduCommands.put(APDU_COMMAND.SELECT_ACCOUNT_SECURITY_FILE, selectFile(INTERNAL_FILE.ACCOUNT_SECURITY_FILE));
		// Key records are written in the order credit, debit, certify, revoke-debit as records 0
		// to 3; the MAC code uses creditKey and debitKey.
		_apduCommands.put(APDU_COMMAND.WRITE_CARD_ACCOUNT_SECURITY_CREDIT_KEY, writeRecord((byte) 0x00, (byte) 0x00, creditKey));
		_apduCommands.put(APDU_COMMAND.WRITE_CARD_ACCOUNT_SECURITY_DEBIT_KEY, writeRecord((byte) 0x01, (byte) 0x00, debitKey));
		_apduCommands.put(APDU_COMMAND.WRITE_CARD_ACCOUNT_SECURITY_CERTIFY_KEY, writeRecord((byte) 0x02, (byte) 0x00, certifyKey));
		_apduCommands.put(APDU_COMMAND.WRITE_CARD_ACCOUNT_SECURITY_REVOKE_DEBIT_KEY, writeRecord((byte) 0x03, (byte) 0x00, revokeDebitKey));
		
		// The name file must be selected again after the account files, because each write goes to
		// the currently selected file.
		_apduCommands.put(APDU_COMMAND.SELECT_CARD_NAME_FILE, selectFile(new byte[] {(byte) 0xAA, (byte) 0x01}));
		_apduCommands.put(APDU_COMMAND.WRITE_CARD_NAME, writeRecord((byte) 0x00, (byte) 0x00, nameBuffer2));
		_apduCommands.put(APDU_COMMAND.SELECT_PIN_TRIAL_FILE, selectFile(new byte[] {(byte) 0xAA, (byte) 0x02}));
		// The try counter starts at 3, the same value resetPinEntryNumberOfTriesCount writes.
		_apduCommands.put(APDU_COMMAND.WRITE_PIN_TRIAL, writeRecord((byte) 0x00, (byte) 0x00, new byte[] {(byte) 0x03}));
		
		executeCommand();
	}

	/* (non-Javadoc)
	 * @see com.obvario.paymobile.cardreaders.card.interfaces.Card#debit()
	 */
	@Override
	public void debit(String pin, Integer amount, int attempts) throws Exception {
		// Queues the PIN submission and an account inquiry. The inquiry reply then drives the
		// MAC-signed debit inside responseApduAvailable, so amount and attempts are stored in
		// fields for that later step.
		byte[] inquireAccountData = {0x31, 0x31, 0x31, 0x31};				

		currentMethod = RESPONSE_TYPE.DEBIT;
		
		// Kept so a wrong-PIN failure can write attempts minus one; with attempts 3 the card
		// receives 2.
		_attempts = attempts;
		_amount = amount;

		String pinData;
		pinData = String.format("%-8s", pin);
		
		_apduCommands = new LinkedHashMap<APDU_COMMAND, Apdu>();
		_apduCommands.put(APDU_COMMAND.SUBMIT_CODE, submitCode(CODE_TYPE.PIN, pinData));
		_apduCommands.put(APDU_COMMAND.INQUIRE_ACCOUNT, inquireAccount((byte) 0x02, inquireAccountData));
		
		executeCommand();
	}
	

	/* (non-Javadoc)
	 * @see com.obvario.paymobile.cardreaders.card.interfaces.Card#credit()
	 */
	@Override
	public void credit(String pin, Integer amount, int attempts) throws Exception {
		// Same flow as debit, but the inquiry reply leads to a credit signed with creditKey.
		byte[] inquireAccountData = {0x31, 0x31, 0x31, 0x31};				

		currentMethod = RESPONSE_TYPE.CREDIT;
		
		_attempts = attempts;
		_amount = amount;

		String pinData;
		pinData = String.format("%-8s", pin);
		
		_apduCommands = new LinkedHashMap<APDU_COMMAND, Apdu>();
		_apduCommands.put(APDU_COMMAND.SUBMIT_CODE, submitCode(CODE_TYPE.PIN, pinData));
		_apduCommands.put(APDU_COMMAND.INQUIRE_ACCOUNT, inquireAccount((byte) 0x02, inquireAccountData));
		
		executeCommand();
	}

	/* (non-Javadoc)
	 * @see com.obvario.paymobile.cardreaders.card.interfaces.Card#submitPin()
	 */
	@Override
	public void submitPin(String pin) throws Exception {
		// Only submits the PIN. A 0x63 failure rewrites the try counter from _attempts, which this
		// method does not set, so it uses whatever value is already held.
		currentMethod = RESPONSE_TYPE.SUBMIT_PIN;
		String pinData;
		pinData = String.format("%-8s", pin);
		
		_apduCommands = new LinkedHashMap<APDU_COMMAND, Apdu>();
		_apduCommands.put(APDU_COMMAND.SUBMIT_CODE, submitCode(CODE_TYPE.PIN, pinData));
	
		executeCommand();
	}

	/* (non-Javadoc)
	 * @see com.obvario.paymobile.cardreaders.card.interfaces.Card#getPinEntryNumberOfTries()
	 */
	@Override
	public void getPinEntryNumberOfTries() throws Exception {
		// Reads one byte from the PIN trial file; the reply handler stores it in _attempts and
		// forwards the raw bytes.
		currentMethod = RESPONSE_TYPE.GET_PIN_ENTRY_NUMBER_OF_TRY;
		
		_apduCommands = new LinkedHashMap<APDU_COMMAND, Apdu>();
		_apduCommands.put(APDU_COMMAND.SELECT_PIN_TRIAL_FILE, selectFile(new byte[] {(byte) 0xAA, (byte) 0x02}));
		_apduCommands.put(APDU_COMMAND.READ_RECORD, readRecord((byte) 0x00, (byte) 0x00, (byte) 0x01));
		
		executeCommand();
		
	}
	
	/* (non-Javadoc)
	 * @see com.obvario.paymobile.cardreaders.card.interfaces.Card#resetPinEntryNumberOfTriesCount()
	 */
	@Override
	public void resetPinEntryNumberOfTriesCount() throws Exception {
		// Writes 3 back into the PIN trial file, restoring the count createCard sets.
		currentMethod = RESPONSE_TYPE.RESET_PIN_ENTRY_NUMBER_OF_TRY;
		_apduCommands = new LinkedHashMap<APDU_COMMAND, Apdu>();
		_apduCommands.put(APDU_COMMAND.SELECT_PIN_TRIAL_FILE, selectFile(new byte[] {(byte) 0xAA, (byte) 0x02}));
		_apduCommands.put(APDU_COMMAND.WRITE_PIN_TRIAL, writeRecord((byte) 0x00, (byte) 0x00, new byte[] {(byte) 0x03}));
		executeCommand();
	}
	
	/* (non-Javadoc)
	 * @see com.obvario.paymobile.cardreaders.card.interfaces.Card#decreasePinEntryNumberOfTries()
	 */
	@Override
	public void decreasePinEntryNumberOfTries(int attempts) throws Exception {
		// The caller supplies the new count directly; it is cast to one byte, so 200 is stored as
		// 0xC8.
		currentMethod = RESPONSE_TYPE.DECREASE_PIN_ENTRY_NUMBER_OF_TRY;
		
		_apduCommands = new LinkedHashMap<APDU_COMMAND, Apdu>();
		_apduCommands.put(APDU_COMMAND.SELECT_PIN_TRIAL_FILE, selectFile(new byte[] {(byte) 0xAA, (byte) 0x02}));
		_apduCommands.put(APDU_COMMAND.WRITE_PIN_TRIAL, writeRecord((byte) 0x00, (byte) 0x00, new byte[] {(byte) attempts}));
		executeCommand();
	}
	
	/**
	 * Decrements the remaining attempts and queues the commands
	 * that write them to the pin trial file.
	 */
	private void decreasePinEntry() throws Exception {
		// Lowers the cached count before building the write, so the card receives the new value;
		// at 0 the cast byte becomes 0xFF. It only fills the queue, and callers must call
		// executeCommand to start it.
		_attempts--;
		_apduCommands = new LinkedHashMap<APDU_COMMAND, Apdu>();
		_apduCommands.put(APDU_COMMAND.SELECT_PIN_TRIAL_FILE, selectFile(new byte[] {(byte) 0xAA, (byte) 0x02}));
		_apduCommands.put(APDU_COMMAND.WRITE_PIN_TRIAL, writeRecord((byte) 0x00, (byte) 0x00, new byte[] {(byte) _attempts}));
	}

	/* (non-Javadoc)
	 * @see com.obvario.paymobile.cardreaders.card.interfaces.Card#getCardBalance()
	 */
	@Override
	public void getCardBalance(String pin, int attempts) throws Exception {
		// Submits the PIN, then inquires the account; the balance is parsed from the inquiry
		// reply, fetched through GET RESPONSE if the card signals 0x61.
		byte[] inquireAccountData = {0x31, 0x31, 0x31, 0x31};			

		currentMethod = RESPONSE_TYPE.GET_CARD_BALANCE;
		_attempts = attempts;
		String pinData;
		pinData = String.format("%-8s", pin);
		
		_apduCommands = new LinkedHashMap<APDU_COMMAND, Apdu>();
		_apduCommands.put(APDU_COMMAND.SUBMIT_CODE, submitCode(CODE_TYPE.PIN, pinData));
		_apduCommands.put(APDU_COMMAND.INQUIRE_ACCOUNT, inquireAccount((byte) 0x02, inquireAccountData));
		
		executeCommand();
	}
	

	/* (non-Javadoc)
	 * @see com.obvario.paymobile.cardreaders.card.interfaces.Card#getName()
	 */
	@Override
	public void getName() throws Exception {
		// Reads 48 bytes from the AA 01 file, the size createCard writes, and forwards them raw
		// without decoding.
		currentMethod = RESPONSE_TYPE.GET_NAME;
		
		_apduCommands = new LinkedHashMap<APDU_COMMAND, Apdu>();
		_apduCommands.put(APDU_COMMAND.SELECT_CARD_NAME_FILE, selectFile(new byte[] {(byte) 0xAA, (byte) 0x01}));
		_apduCommands.put(APDU_COMMAND.READ_RECORD, readRecord((byte) 0x00, (byte) 0x00, (byte) 0x30));
		
		executeCommand();
	}

	/* (non-Javadoc)
	 * @see com.obvario.paymobile.cardreaders.card.interfaces.Card#isCreated()
	 */
	@Override
	public void isCreated() throws Exception {
		// Only selects AA 01. A success goes to the IS_CREATED reply case and a failure to the
		// IS_CREATED error case.
		currentMethod = RESPONSE_TYPE.IS_CREATED;
		
		_apduCommands = new LinkedHashMap<APDU_COMMAND, Apdu>();
		_apduCommands.put(APDU_COMMAND.SELECT_CARD_NAME_FILE, selectFile(new byte[] {(byte) 0xAA, (byte) 0x01}));
		executeCommand();
	}

	/**
	 * Selects AA 02 and reads its one byte. Only a failure of the selection is reported as an
	 * error; a successful read forwards the byte.
	 */
	@Override
	public void isCardValid() throws Exception {
		Log.d("ACOS3 Create card", "inside isCardValid()");
		currentMethod = RESPONSE_TYPE.IS_CARD_VALID;
		_apduCommands = new LinkedHashMap<APDU_COMMAND, Apdu>();
		_apduCommands.put(APDU_COMMAND.SELECT_PIN_TRIAL_FILE, selectFile(new byte[] {(byte) 0xAA, (byte) 0x02}));
		_apduCommands.put(APDU_COMMAND.READ_RECORD, readRecord((byte) 0x00, (byte) 0x00, (byte) 0x01));
		executeCommand();
	}

	@Override
	public void formatCard(String pin) throws Exception {
		// Presents the IC code then clears the card; the pin argument is not sent.
		currentMethod = RESPONSE_TYPE.FORMAT_CARD;
		
		_apduCommands = new LinkedHashMap<APDU_COMMAND, Apdu>();
		_apduCommands.put(APDU_COMMAND.SUBMIT_IC_CODE, submitCode(CODE_TYPE.IC, "ACOSTEST"));
		_apduCommands.put(APDU_COMMAND.CLEAR_CARD, clearCard());
		executeCommand();
	}

	/*****************************************************/
	/************            HELPERS             *********/
	/*****************************************************/

	/**
	* Card Information Types
	******************************************************/
	public static enum CARD_INFO_TYPE {
		/**
		 * Values used for P1 of the card-info command in getCardInfo.
		 */
		CARD_SERIAL(0x01),
		EEPROM(0x05),
		VERSION_NUMBER(0x06);

		private final int _cardInfoType;
		
		private CARD_INFO_TYPE(int cardInfoType) {
			this._cardInfoType = cardInfoType;
		}

		private int getCardInfoType() {
			return _cardInfoType;
		}
	}
	
	/**
	* ACOS3 Internal File for Selection
	******************************************************/
	private enum INTERNAL_FILE {
		/**
		 * Each value is the second byte of an FF xx selection identifier built by selectFile.
		 */
		MCUID_FILE(0x00),
		MANUFACTURER_FILE(0x01),
		PERSONALIZATION_FILE(0x02),
		SECURITY_FILE(0x03),
		USER_FILE_MGMT_FILE(0x04),
		ACCOUNT_FILE(0x05),
		ACCOUNT_SECURITY_FILE(0x06),
		ATR_FILE(0x07);
		
		private final int _internalFile;
		private INTERNAL_FILE(int fileNumber) {
			this._internalFile = fileNumber;
		}
		
		public int getInternalFile() {
			return _internalFile;
		}
	}
	
	/**
	* ACOS3 Code Type for Authentication
	******************************************************/
	private enum CODE_TYPE {
		/**
		 * The value is placed in P1 of the submit-code command.
		 */
		AC1(0x01),
		AC2(0x02),
		AC3(0x03),
		AC4(0x04),
		AC5(0x05),
		PIN(0x06),
		IC(0x07);
		
		private final int _codeType;
		private CODE_TYPE(int codeType) {
			this._codeType = codeType;
		}
		
		public int getCodeType() {
			return _codeType;
		}
	}	
	
		
	/*****************************************************/
	/*****************     ENUMERATIONS    ***************/
	/*****************************************************/
	/**
	* ACOS3 Card Interfaces
	******************************************************/
	public static enum CARD_INTERFACE {
		/**
		 * Stored by setCardInterface.
		 */
		PICC,
		ICC
	}
	
	/**
	 * Keys of the command queue. Since a LinkedHashMap keeps one entry per key, a sequence cannot
	 * queue the same step twice, and errorApduResponse compares currentCommand against these keys.
	 */
	private enum APDU_COMMAND {
		GET_RESPONSE("Get Response"),
		SUBMIT_CODE("Submit Code"),
		SUBMIT_IC_CODE("Submit IC Code"),
		GET_CARD_INFO("Get card info"),
		CLEAR_CARD("Clear Card"),
		
		SELECT_PERSONALIZTION_FILE("Select Personaliztion File"),
		SELECT_SECURITY_FILE("Select Security File"),
		SELECT_USER_FILE_MANAGEMENT_FILE("Select User File Management File"),
		SELECT_ACCOUNT_FILE("Select Account File"),
		SELECT_ACCOUNT_SECURITY_FILE("Select Account Security File"),
		SELECT_CARD_NAME_FILE("Select Card Name File"),
		SELECT_PIN_TRIAL_FILE("Select Pin Trial File"),
		
		READ_RECORD("Read Record"),
		
		WRITE_CARD_NAME_CONFIG_DATA("Write Card Name Config Data"),
		WRITE_CARD_PIN_TRIAL_CONFIG_DATA("Write Card Pin Trial Config Data"),
		WRITE_CARD_NAME("Write Card Name"),
		WRITE_PIN_TRIAL("Pin Trial"),
		WRITE_CARD_ACCOUNT_FILE_0("Write Card Account File Record 0"),
		WRITE_CARD_ACCOUNT_FILE_1("Write Card Account File Record 1"),
		WRITE_CARD_ACCOUNT_FILE_2("Write Card Account File Record 2"),
		WRITE_CARD_ACCOUNT_FILE_3("Write Card Account File Record 3"),
		WRITE_CARD_ACCOUNT_FILE_4("Write Card Account File Record 4"),
		WRITE_CARD_ACCOUNT_FILE_5("Write Card Account File Record 5"),
		WRITE_CARD_ACCOUNT_FILE_6("Write Card Account File Record 6"),
		WRITE_CARD_ACCOUNT_FILE_7("Write Card Account File Record 7"),
		WRITE_CARD_PIN("Write Card Pin"),
		WRITE_CARD_ACCOUNT_SECURITY_CREDIT_KEY("Write Card Account Security File Credit Key"),
		WRITE_CARD_ACCOUNT_SECURITY_DEBIT_KEY("Write Card Account Security File Debit Key"),
		WRITE_CARD_ACCOUNT_SECURITY_CERTIFY_KEY("Write Card Account Security File Certify Key"),
		WRITE_CARD_ACCOUNT_SECURITY_REVOKE_DEBIT_KEY("Write Card Account Security File Revoke Debit Key"),
		
		INQUIRE_ACCOUNT("Inquire Amount"),
		CREDIT("Credit"),
		DEBIT("Debit"),
		
		CONFIGURATION_PERSONALIZATION_FILE("Configure Personalization File");
		
		private String _command;
		private APDU_COMMAND(String command) {
			_command = command;
		}
		public String getCommand () {
			return _command;
		}
	}
	
	/**
	 * Sends the oldest queued command. Insertion order comes from the LinkedHashMap, and an empty
	 * queue sends nothing, which is how a sequence ends.
	 */
	private void executeCommand() {		
		if(!_apduCommands.isEmpty()){
			// Reads the first entry from the iterator; the removal happens below, after the key is
			// saved.
			Map.Entry<APDU_COMMAND, Apdu> command = _apduCommands.entrySet().iterator().next();

			currentCommand = command.getKey();
			// The key is recorded in currentCommand before sending, so a failed reply can be
			// traced to this step.
			Apdu apdu = _apduCommands.remove(command.getKey());
			
			_reader.sendCommand(apdu);
		}
	}
	
	/**
	 * X must hold at least 16 bytes. X's first block is encrypted, XORed with bytes 8 to 15, then
	 * encrypted again. The result is left in X's first eight bytes and callers keep four of them.
	 */
	private void mac(byte[] X, byte[] key)
	{
		int i;

		// DES replaces only X[0..7], leaving bytes 8 onward as plain input for the XOR step.
		DES(X, key);
		for(i=0; i<8; i++) X[i] = (byte) (X[i] ^ X[i + 8]);
		// The second pass again encrypts the whole buffer, but only the first eight bytes are
		// written back.
		DES(X, key);
	}
	
	/**
	 * Encrypts the whole indata array and copies the first eight output bytes back over indata.
	 * The rest of indata is unchanged.
	 */
	private static void DES(byte[] indata,byte[] key){
		byte[] key2 = new byte[8];
		byte[] data;
		
		// Only the first eight key bytes are used, and a shorter key throws here, outside the try
		// block.
		for(int dd = 0; dd < key2.length; dd++){
			key2[dd] = key[dd];
		}
		
		// Any cipher or key error is printed and indata is left as it was, so mac continues with
		// unencrypted bytes.
		try {
		        DESKeySpec dks = new DESKeySpec(key2);
		        SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
		        SecretKey desKey = skf.generateSecret(dks);
		        Cipher cipher = Cipher.getInstance("DES");

		        // Encrypt
		        cipher.init(Cipher.ENCRYPT_MODE, desKey);
		        // The output can be longer than eight bytes; only its first block is kept.
		        data = process(indata, cipher);

		        for(int dd = 0; dd < 8; dd++){
		        	indata[dd] = data[dd];
		        }
		        
		    } catch (Exception e) {
		        e.printStackTrace();
		    }
	}

   /**
    * Streams indata through the cipher to the end, so the cipher finishes its final block and any
    * padding its transformation adds appears in the output.
    */
   private static byte[] process(byte[] indata, Cipher cipher) throws Exception {

        ByteArrayInputStream in = new ByteArrayInputStream(indata);
        CipherInputStream cin = new CipherInputStream(in, cipher);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int c;
        // read returns -1 at end of stream; each other value is one output byte.
        while ((c = cin.read()) >= 0) {
            out.write(c);
        }
        return out.toByteArray();
    }
}
