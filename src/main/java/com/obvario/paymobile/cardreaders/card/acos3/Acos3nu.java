package com.obvario.paymobile.cardreaders.card.acos3;

import android.app.Activity;

import com.obvario.paymobile.activities.EnterCardPin;
import com.obvario.paymobile.cardreaders.card.interfaces.CardListenerNu;
import com.obvario.paymobile.cardreaders.card.interfaces.CardNu;
import com.obvario.paymobile.cardreaders.card.interfaces.SmartCardListener;
import com.obvario.paymobile.cardreaders.readers.Apdu;
import com.obvario.paymobile.cardreaders.readers.interfaces.AcsReader;

public class Acos3nu implements SmartCardListener, CardNu {

    private AcsReader _reader;
    private Activity _activity;

    private String _pin;

    /**
     * <p>Possible class of the card.</p>
     */
    public enum CARD_INTERFACE {PICC, ICC}

    /**
     * <p>Possible type of code the card can use.</p>
     */
    private enum CODE_TYPE {
        AC1(1),
        AC2(2),
        AC3(3),
        AC4(4),
        AC5(5),
        PIN(6),
        IC(7);

        private final int _codeType;

        private CODE_TYPE(int codeType) {
            this._codeType = codeType;
        }

        public int getCodeType() {
            return _codeType;
        }
    }

    /**
     * <p>Data files that are in card's internal storage.</p>
     */
    private enum INTERNAL_FILE {
        MCUID_FILE(0x00),
        MANUFACTURER_FILE(0x01),
        PERSONALIZATION_FILE(0x02),
        SECURITY_FILE(0x03),
        USER_FILE_MGMT_FILE(0x04),
        ACCOUNT_FILE(0x05),
        ACCOUNT_SECURITY_FILE(0x06),
        ATR_FILE(0x07);

        private final int _internalFile;

        INTERNAL_FILE(int internalFile) {
            this._internalFile = internalFile;
        }

        public int getInternalFile() {
            return _internalFile;
        }
    }

    /**
     * @param pin is the card PIN.
     */
    public void setPin(String pin) {
        _pin = pin;
    }

    /**
     * <p>Specifies the types of card information that we can get from the card.</p>
     */
    public enum CARD_INFO_TYPE {
        CARD_SERIAL(0x01),
        EEPROM(0x05),
        VERSION_NUMBER(0x06);

        private final int _cardInfoType;

        CARD_INFO_TYPE(int cardInfoType) {
            this._cardInfoType = cardInfoType;
        }

        private int getCardInfoType() {
            return _cardInfoType;
        }
    }

    public Acos3nu(AcsReader reader, Activity activity) {
        _reader = reader;
        _activity = activity;
        _reader.setSmartCardListener(this);
    }

    /**
     * <p>Selects internal card file.</p>
     *
     * @param file is the internal card file to select.
     * @throws Exception
     */
    public void selectFile(INTERNAL_FILE file) throws Exception {
        byte[] data = new byte[2];
        data[0] = (byte) 0xFF;
        data[1] = (byte) file.getInternalFile();

        selectFile(data);
    }

    /**
     * <p>Selects a card file by ID.</p>
     *
     * @param data is the ID of the card file to select.
     * @throws Exception
     */
    public void selectFile(byte[] data) throws Exception {

        Apdu apdu = new Apdu();
        apdu.setCardCommand(CARD_COMMAND.ACOS3_SELECT_FILE);

        try {
            byte[] apduData = {};
            apdu.setCommand(apduData);
            apdu.setSendData(data);

            _reader.sendCommand(apdu);
        }
        catch (Exception e) {
            throw new Exception("Select File Failed - " + e.getMessage());
        }
    }

    /**
     * <p>Writes data to a selected file in card.</p>
     *
     * @param recordNumber    is the first command parameter (P1).
     * @param recordReference is the second command parameter (P2).
     * @param data            is the data to write.
     * @throws Exception
     */
    public void writeRecord(byte recordNumber, byte recordReference, byte[] data) throws Exception {
        if (data == null || data.length < 1)
            throw new Exception("Data to write is not specified");

        if (data.length > 0xFF)
            throw new Exception("Data to write is too long");

        Apdu apdu = new Apdu();
        apdu.setCardCommand(CARD_COMMAND.ACOS3_WRITE_RECORD);

        byte[] command = new byte[5];
        command[0] = (byte) 0x80;
        command[1] = (byte) 0xD2;
        command[2] = recordNumber;
        command[3] = recordReference;
        command[4] = (byte) data.length;


        apdu.setCommand(command);
        apdu.setSendData(data);

        _reader.sendCommand(apdu);
    }

    /**
     * <p>Gets the specified card information.</p>
     *
     * @param cardInfoType gives the type of card information we want to get.
     * @throws Exception
     */
    public void getCardInfo(CARD_INFO_TYPE cardInfoType) throws Exception {
        Apdu apdu = new Apdu();
        apdu.setCardCommand(CARD_COMMAND.ACOS3_GET_CARD_INFO);

        if (cardInfoType == CARD_INFO_TYPE.CARD_SERIAL) {
            apdu.setCommand(new byte[]{});
        } else if (cardInfoType == CARD_INFO_TYPE.VERSION_NUMBER) {
            apdu.setCommand(new byte[]{});
        } else if (cardInfoType == CARD_INFO_TYPE.EEPROM) {
            apdu.setCommand(new byte[]{});
        }

        _reader.sendCommand(apdu);
    }

    // Implemented methods of SmartCardListener
    @Override
    public void responseApduAvailable(Apdu apdu) {

    }

    @Override
    public void errorApduResponse(Apdu apdu) throws Exception {

    }

    @Override
    public void errorResponse(String errorTitle, final String errorMessage) {
    }


    @Override
    public void setCardListener(CardListenerNu cardListener) {

    }

    @Override
    public void setCommandSet(EnterCardPin.APDU_COMMAND_SET commandSet) {

    }
}
