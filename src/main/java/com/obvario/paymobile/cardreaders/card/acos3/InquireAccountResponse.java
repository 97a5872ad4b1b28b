package com.obvario.paymobile.cardreaders.card.acos3;

/**
* The ACOS3 Inquire Account reply as Get Response returns it:
* MAC (4), TRANSTYP (1), BALANCE (3), ATREF (6), MAX BALANCE (3),
* TTREF-C (4), TTREF-D (4), 25 bytes in all, numbers big-endian.
*/
public class InquireAccountResponse {

	/**
	 * Offsets follow the layout above: BALANCE after MAC (4) and TRANSTYP (1) at 5, ATREF at 5 + 3
	 * = 8, TTREF-C at 8 + 6 + 3 = 17 (MAX BALANCE is skipped), and TTREF-D at 17 + 4 = 21.
	 */
	private static final int BALANCE_OFFSET = 5;
	private static final int BALANCE_LENGTH = 3;
	private static final int ATREF_OFFSET = 8;
	private static final int ATREF_LENGTH = 6;
	private static final int TTREFC_OFFSET = 17;
	private static final int TTREFD_OFFSET = 21;
	private static final int TTREF_LENGTH = 4;
	
	/**
	 * The getters return these arrays themselves, so a caller that writes to one changes this
	 * object.
	 */
	private byte[] _balance;
	private byte[] _atref;
	private byte[] _ttrefc;
	private byte[] _ttrefd;
	
	/*****************************************************
	* @param response
	*		the reply data, without the status word
	******************************************************/
	public InquireAccountResponse(byte[] response) {
		// The last part ends at 21 + 4 = 25, so a reply shorter than 25 bytes makes
		// System.arraycopy throw, and a null reply throws a NullPointerException.
		_balance = copy(response, BALANCE_OFFSET, BALANCE_LENGTH);
		_atref = copy(response, ATREF_OFFSET, ATREF_LENGTH);
		_ttrefc = copy(response, TTREFC_OFFSET, TTREF_LENGTH);
		_ttrefd = copy(response, TTREFD_OFFSET, TTREF_LENGTH);
	}
	
	/**
	* @return the 3 balance bytes, big-endian
	*/
	public byte[] getBalance() {
		return _balance;
	}
	
	/**
	* @return the 6 bytes of the account transaction reference (ATREF)
	*/
	public byte[] getAtref() {
		return _atref;
	}
	
	/**
	* @return the 4 bytes of the terminal transaction reference of the last credit (TTREF-C)
	*/
	public byte[] getTtrefc() {
		return _ttrefc;
	}
	
	/**
	* @return the 4 bytes of the terminal transaction reference of the last debit (TTREF-D)
	*/
	public byte[] getTtrefd() {
		return _ttrefd;
	}
	
	private static byte[] copy(byte[] source, int offset, int length) {
		byte[] part = new byte[length];
		System.arraycopy(source, offset, part, 0, length);
		return part;
	}
}
