package com.obvario.paymobile.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.obvario.paymobile.R;

/**
 * This activity allows reloading a card with one of the
 * offered amounts.
 **/
public class ReloadCard extends Activity implements View.OnClickListener {

	/**
	 * {@link Button}s for the reload amounts
	 * */
	private Button _btn20, _btn50, _btn100;
	
	/** {@link AlertDialog} showing the reload result **/
	private AlertDialog _alertDialog; 
	
	/**
	 * {@link #onCreate(Bundle)}
	 **/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.reload_card);
		
		/*Find views by Id*/
		this._btn20 = (Button) findViewById(R.id.reloadCardBtn20);
		this._btn50 = (Button) findViewById(R.id.reloadCardBtn50);
		this._btn100 = (Button) findViewById(R.id.reloadCardBtn100);
		
		/*Sets listeners*/
		this._btn20.setOnClickListener(this);
		this._btn50.setOnClickListener(this);
		this._btn100.setOnClickListener(this);
		
		// Sends reader connect and disconnect events to this screen while it is open.
		Paymobile_Main._audioJackReaderBroadCastReceiver.setActivity(this);
		Paymobile_Main._usbReaderBroadCastReceiver.setActivity(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		/*If Reader was removed*/
		if (resultCode == Paymobile_Main.RESULT_CODES.READER_REMOVED.getResultCode()) {
			
			/*When reader was removed finish this Activity*/
			finish();
			
		/*If reload card is successful*/
		} else if (resultCode == Paymobile_Main.RESULT_CODES.CREDIT_OK.getResultCode()) {
			// A successful credit must carry this extra, or data is null and this line throws.
			double balance = data.getExtras().getDouble(
								Paymobile_Main.RESULT_LABEL.CARD_BALANCE.getLabel());
			
			this._alertDialog = Paymobile_Main.getDialog(this, getString(
							R.string.source_label_reload_successful), 
							getString(R.string.source_label_payment_successful_card_balance_message).
								replace("%f", Paymobile_Main._myCardBalanceDecimalFormatter.format(balance)));
			
			this._alertDialog.show();
			
		/*If reload card is cancelled*/
		} else if (resultCode == Paymobile_Main.RESULT_CODES.CREDIT_CANCELLED.getResultCode()) {
			/*Do nothing*/
		}
	}
	
	/** When the activity is resumed from pause, on resume is called
	 * */
	@Override
	protected void onResume() {
		super.onResume();
		
		// Set again on resume because the static receivers may have been pointed at another
		// activity meanwhile.
		Paymobile_Main._usbReaderBroadCastReceiver.setActivity(this);
		Paymobile_Main._audioJackReaderBroadCastReceiver.setActivity(this);
		
		/*Sets format*/
		Paymobile_Main.setCurrencyFormat();
	}

	@Override
	public void onClick(View v) {
		// The value stays 0.0 for an unknown view, and then nothing starts.
		Double amount = 0.0;
		
		switch (v.getId()) {
			case R.id.reloadCardBtn20:
				amount = 20.00;
				// Amounts are sent scaled by 10000, so 20.00 becomes 200000. display_amount undoes
				// this scaling before the currency conversion.
				amount = amount * 10000;
				break;
				
			case R.id.reloadCardBtn50:
				amount = 50.00;
				amount = amount * 10000;
				break;

			case R.id.reloadCardBtn100:
				amount = 100.00;
				amount = amount * 10000;
				break;

			default:
				break;
		}
		
		if (amount > 0.0) {
			Intent intent = new Intent(this, EnterCardPin.class);
			
			/*Sets mode to credit for reload card*/
			intent.putExtra(EnterCardPin.INTENT_MODE, EnterCardPin.RELOAD);
			/*Sets amount*/
			intent.putExtra(EnterCardPin.INTENT_AMOUNT, amount);
			
			/*Sets currency format*/
			intent.putExtra(EnterCardPin.INTENT_DISPLAY_AMOUNT, Paymobile_Main.getCurrentCurrencyValue(amount/10000));
			
			// The result comes back in onActivityResult as one of the RESULT_CODES values.
			startActivityForResult(intent, Paymobile_Main.REQUEST_ENTER_PIN);
		}
	}
}
