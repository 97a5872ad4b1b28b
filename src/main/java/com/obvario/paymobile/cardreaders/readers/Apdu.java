package com.obvario.paymobile.cardreaders.readers;

import com.obvario.paymobile.cardreaders.card.interfaces.SmartCardListener;

/**
 * One command sent to a card and the card's reply to it. A card class fills the command
 * (header CLA INS P1 P2 P3, send data, expected length); the reader sends {@link #getCommand(boolean)}
 * and fills the reply (status word, receive data) before handing the object back to the card's
 * listener.
 */
public class Apdu {

    /**
     * Length of the command header: CLA INS P1 P2 P3.
     */
    private static final int HEADER_LENGTH = 5;

    private byte _cla;
    private byte _ins;
    private byte _p1;
    private byte _p2;
    private byte _p3;

    /**
     * Data sent after the header; null when the command has none.
     */
    private byte[] _sendData;

    /**
     * Number of reply data bytes the command asks for (Le); 0 when not set.
     */
    private int _lengthExpected;

    private SmartCardListener.CARD_COMMAND _cardCommand;

    /**
     * Status word SW1 SW2 of the reply, set by the reader.
     */
    private byte[] _sw;

    /**
     * Reply data without the status word, set by the reader.
     */
    private byte[] _receiveData;

    /**
     * Sets the command header.
     *
     * @param command the 5 header bytes CLA INS P1 P2 P3, e.g. FF B0 00 08 10
     */
    public void setCommand(byte[] command) {
        // Needs at least 5 bytes or an ArrayIndexOutOfBoundsException is thrown. Bytes after the
        // fifth are ignored, since send data goes through setSendData.
        _cla = command[0];
        _ins = command[1];
        _p1 = command[2];
        _p2 = command[3];
        _p3 = command[4];
    }

    public byte getCla() {
        return _cla;
    }

    public byte getIns() {
        return _ins;
    }

    public byte getP1() {
        return _p1;
    }

    public byte getP2() {
        return _p2;
    }

    public byte getP3() {
        return _p3;
    }

    public void setSendData(byte[] sendData) {
        // The array is kept, not copied, so later changes to it show in getCommand.
        _sendData = sendData;
    }

    public byte[] getSendData() {
        return _sendData;
    }

    /**
     * @param lengthExpected number of reply data bytes the command asks for (Le), 1 to 256
     */
    public void setLengthExpected(int lengthExpected) {
        // There is no range check. The value is cast to one byte in getCommand, so 256 becomes 00
        // and 257 would become 01.
        _lengthExpected = lengthExpected;
    }

    public void setCardCommand(SmartCardListener.CARD_COMMAND cardCommand) {
        _cardCommand = cardCommand;
    }

    public void setSw(byte[] sw) {
        _sw = sw;
    }

    public byte[] getSw() {
        return _sw;
    }

    public void setReceiveData(byte[] receiveData) {
        _receiveData = receiveData;
    }

    public byte[] getReceiveData() {
        return _receiveData;
    }

    /**
     * Builds the command bytes: the header CLA INS P1 P2 P3, then the send data. With false this is
     * what the readers transmit: the header's P3 already gives the data length (Lc) or, for a
     * command without data, the reply length (Le). With true and both send data and an expected
     * length set, Le is added after the data (ISO 7816-4 case 4, 256 written as 00).
     *
     * @param withLengthExpected whether to add the expected length after the send data
     * @return a new array holding the command
     */
    public byte[] getCommand(boolean withLengthExpected) {
        int dataLength = (_sendData != null) ? _sendData.length : 0;
        // Le is added only in case 4. A command without data carries its reply length in P3, so
        // nothing follows the header.
        boolean addLe = withLengthExpected && dataLength > 0 && _lengthExpected > 0;
        // For example, 3 data bytes with Le give 5 + 3 + 1 = 9 bytes.
        byte[] command = new byte[HEADER_LENGTH + dataLength + (addLe ? 1 : 0)];

        command[0] = _cla;
        command[1] = _ins;
        command[2] = _p1;
        command[3] = _p2;
        command[4] = _p3;

        if (dataLength > 0)
            System.arraycopy(_sendData, 0, command, HEADER_LENGTH, dataLength);

        if (addLe)
            command[command.length - 1] = (byte) _lengthExpected;

        return command;
    }
}
