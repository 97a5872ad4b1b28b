package com.obvario.paymobile.cardreaders.card.acos3;

/**
* The Security Option Register of the ACOS3 Personalization File: the
* second byte of its record, written by Acos3.configurePersonalizationFile.
* Its bits concern the secret codes (IC, PIN, AC1 to AC5); this app
* sets none of them, so the register is 00.
*/
public class SecurityOptionRegister {

	private final byte _rawValue;
	
	/*****************************************************
	* A register with no bit set (00).
	******************************************************/
	public SecurityOptionRegister() {
		// No constructor takes another value, so this class never yields a register with a secret
		// code bit set.
		_rawValue = (byte) 0x00;
	}
	
	/**
	* @return the register byte as it is written to the card
	*/
	public byte getRawValue() {
		return _rawValue;
	}
}
