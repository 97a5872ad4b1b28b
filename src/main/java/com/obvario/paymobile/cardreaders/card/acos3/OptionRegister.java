package com.obvario.paymobile.cardreaders.card.acos3;

/**
* The Option Register of the ACOS3 Personalization File: the first
* byte of its record, written by Acos3.configurePersonalizationFile.
*/
public class OptionRegister {

	private final byte _rawValue;
	
	/*****************************************************
	* @param rawValue
	*		the register byte as it is written to the card
	******************************************************/
	public OptionRegister(byte rawValue) {
		// Any byte is kept as given; no bit of it is checked here.
		_rawValue = rawValue;
	}
	
	/**
	* @return the register byte as it is written to the card
	*/
	public byte getRawValue() {
		return _rawValue;
	}
}
