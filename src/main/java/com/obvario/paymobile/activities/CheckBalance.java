package com.obvario.paymobile.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.obvario.paymobile.R;

/**
 * This activity asks for the card PIN and shows the card's
 * balance and name.
 **/
public class CheckBalance extends Activity {

	/**
	 * {@link TextView}s for the card balance and the card name
	 * */
	private TextView _tvBalance, _tvCardName;
	
	/**
	 * {@link #onCreate(Bundle)}
	 **/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// findViewById below needs this layout set first; without it the views are null.
		setContentView(R.layout.check_balance);
		
		/*Find views by Id*/
		this._tvBalance = (TextView) findViewById(R.id.checkBalanceTvBalance);
		// Both views are filled only after a CARD_BALANCE_OK result.
		this._tvCardName = (TextView) findViewById(R.id.checkBalanceTvCardName);
		
		// Sends reader connect and disconnect events to this screen while it is open.
		Paymobile_Main._audioJackReaderBroadCastReceiver.setActivity(this);
		Paymobile_Main._usbReaderBroadCastReceiver.setActivity(this);
		
		// A re-created screen already has its PIN screen open, so it is started only once.
		if (savedInstanceState == null) {
			// Started from onCreate, not onResume, so the PIN screen opens once per new screen.
			Intent intent = new Intent(this, EnterCardPin.class);
			
			/*Sets mode to check balance; no money moves*/
			intent.putExtra(EnterCardPin.INTENT_MODE, EnterCardPin.CHECK_BALANCE);
			intent.putExtra(EnterCardPin.INTENT_AMOUNT, 0.0);
			intent.putExtra(EnterCardPin.INTENT_DISPLAY_AMOUNT, 0.0);
			
			// The result comes back in onActivityResult as one of the RESULT_CODES values.
			startActivityForResult(intent, Paymobile_Main.REQUEST_ENTER_PIN);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result code other than the three below leaves the screen open and unchanged.
		super.onActivityResult(requestCode, resultCode, data);
		
		/*If balance was read, show it with the card name*/
		if (resultCode == Paymobile_Main.RESULT_CODES.CARD_BALANCE_OK.getResultCode()) {
			// The balance comes already formatted in the locale's currency.
			this._tvBalance.setText(data.getStringExtra(
								Paymobile_Main.RESULT_LABEL.CARD_BALANCE.getLabel()));
			// getStringExtra gives null when the extra is missing, hence the check below.
			String cardName = data.getStringExtra(Paymobile_Main.RESULT_LABEL.CARD_NAME.getLabel());
			
			// The name is read from a fixed-size area of the card, padded with zero characters,
			// which trim() removes.
			this._tvCardName.setText(cardName != null ? cardName.trim() : "");
			
		/*If PIN entry was cancelled or the reader was removed, finish this Activity*/
		} else if (resultCode == Paymobile_Main.RESULT_CODES.CHECK_CARD_BALANCE_CANCELLED.getResultCode()
				|| resultCode == Paymobile_Main.RESULT_CODES.READER_REMOVED.getResultCode()) {
			finish();
		}
	}
	
	/** When the activity is resumed from pause, on resume is called
	 * */
	@Override
	protected void onResume() {
		// Android throws if super.onResume is not called.
		super.onResume();
		
		// Set again on resume because the static receivers may have been pointed at another
		// activity meanwhile.
		Paymobile_Main._usbReaderBroadCastReceiver.setActivity(this);
		Paymobile_Main._audioJackReaderBroadCastReceiver.setActivity(this);
		
		/*Sets format*/
		Paymobile_Main.setCurrencyFormat();
	}
}
