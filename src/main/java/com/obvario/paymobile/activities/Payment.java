package com.obvario.paymobile.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obvario.paymobile.R;

/**
 * This activity takes an amount in the locale's currency and
 * debits it from the card.
 **/
public class Payment extends Activity implements View.OnClickListener {

	/** {@link EditText} for the amount to pay **/
	private EditText _etAmount;
	
	/** {@link Button} starting the payment **/
	private Button _btnPay;
	
	/** {@link AlertDialog} showing the payment result **/
	private AlertDialog _alertDialog;
	
	/**
	 * {@link #onCreate(Bundle)}
	 **/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// findViewById below needs this layout set first; without it the views are null.
		setContentView(R.layout.payment);
		
		/*Find views by Id*/
		this._etAmount = (EditText) findViewById(R.id.paymentEtAmount);
		this._btnPay = (Button) findViewById(R.id.paymentBtnPay);
		
		/*Sets listeners*/
		this._btnPay.setOnClickListener(this);
		
		// Sends reader connect and disconnect events to this screen while it is open.
		Paymobile_Main._audioJackReaderBroadCastReceiver.setActivity(this);
		// Set here and again in onResume, which also runs after onCreate.
		Paymobile_Main._usbReaderBroadCastReceiver.setActivity(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result code decides; any other code leaves the screen as it is.
		super.onActivityResult(requestCode, resultCode, data);
		
		/*If Reader was removed*/
		if (resultCode == Paymobile_Main.RESULT_CODES.READER_REMOVED.getResultCode()) {
			
			/*When reader was removed finish this Activity*/
			finish();
			
		/*If payment is successful*/
		} else if (resultCode == Paymobile_Main.RESULT_CODES.DEBIT_OK.getResultCode()) {
			// The new balance, in the locale's currency.
			double balance = data.getExtras().getDouble(
								Paymobile_Main.RESULT_LABEL.CARD_BALANCE.getLabel());
			
			// Bundle.getDouble gives 0.0 when the extra is missing. Only the literal %f is
			// replaced; the text is not passed to String.format.
			showResultDialog(getString(R.string.source_label_payment_successful), 
					getString(R.string.source_label_payment_successful_card_balance_message).
						replace("%f", Paymobile_Main._myCardBalanceDecimalFormatter.format(balance)));
			
		/*If the card balance is lower than the amount*/
		} else if (resultCode == Paymobile_Main.RESULT_CODES.INSUFFICIENT_FUND.getResultCode()) {
			// The card's balance, in the locale's currency; the card is left unchanged.
			double balance = data.getExtras().getDouble(
								Paymobile_Main.RESULT_LABEL.CARD_BALANCE.getLabel());
			
			// The same literal %f replacement, here with the unchanged card balance.
			showResultDialog(getString(R.string.source_label_insufficient_fund), 
					getString(R.string.source_label_insufficient_fund_message).
						replace("%f", Paymobile_Main._myCardBalanceDecimalFormatter.format(balance)));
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

	@Override
	public void onClick(View v) {
		// The amount stays 0.0 for an unknown view or a text that is not a number, and then
		// nothing starts.
		double amount = 0.0;
		
		if (v.getId() == R.id.paymentBtnPay) {
			try {
				// trim lets spaces around the number pass; parseDouble also accepts forms like
				// 1e2.
				amount = Double.parseDouble(this._etAmount.getText().toString().trim());
			} catch (NumberFormatException e) {
				amount = 0.0;
			}
		}
		
		// Zero, negative and NaN amounts fail this test, so no PIN screen opens.
		if (amount > 0.0) {
			Intent intent = new Intent(this, EnterCardPin.class);
			
			/*Sets mode to debit for payment*/
			intent.putExtra(EnterCardPin.INTENT_MODE, EnterCardPin.PAYMENT);
			
			// The typed amount is in the locale's currency; the card holds US dollars scaled by
			// 10000. EnterCardPin drops any fraction of that value, so it is rounded here: 0.57
			// would otherwise become 5699.999... and be cut to 5699.
			intent.putExtra(EnterCardPin.INTENT_AMOUNT, 
					(double) Math.round(Paymobile_Main.getCurrentDollarValue(amount) * 10000));
			
			/*Sets the amount as typed, for display*/
			intent.putExtra(EnterCardPin.INTENT_DISPLAY_AMOUNT, amount);
			
			// The result comes back in onActivityResult as one of the RESULT_CODES values.
			startActivityForResult(intent, Paymobile_Main.REQUEST_ENTER_PIN);
		}
	}
	
	/**
	 * Shows the result of a payment in a new dialog, closing one still shown.
	 **/
	private void showResultDialog(String title, String message) {
		// Dismissing the old dialog keeps results from stacking on screen.
		if (this._alertDialog != null && this._alertDialog.isShowing())
			this._alertDialog.dismiss();
		
		// The new dialog is kept so the next result can close it.
		this._alertDialog = Paymobile_Main.getDialog(this, title, message);
		this._alertDialog.show();
	}
}
