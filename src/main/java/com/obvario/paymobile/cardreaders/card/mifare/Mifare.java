/*
 * Builds PC/SC-style pseudo-APDUs for MIFARE Classic block operations and sends them through an
 * AcsReader, whose replies come back through the SmartCardListener callbacks. Each command method
 * first records its command type in _currentCommand and then sends. When the reader answers,
 * responseApduAvailable or errorApduResponse forwards the APDU to the MifareResponseListener,
 * tagged with that type. One field holds the tag, so a second command issued before the first
 * reply arrives relabels that reply. The constructor registers this object with the reader, and
 * setMifareListener must be called before any reply arrives, since every callback dereferences the
 * listener.
 */
package com.obvario.paymobile.cardreaders.card.mifare;

import android.app.Activity;

import com.obvario.paymobile.R;
import com.obvario.paymobile.cardreaders.card.interfaces.MifareResponseListener;
import com.obvario.paymobile.cardreaders.card.interfaces.SmartCardListener;
import com.obvario.paymobile.cardreaders.readers.Apdu;
import com.obvario.paymobile.cardreaders.readers.interfaces.AcsReader;
import com.obvario.paymobile.cardreaders.readers.usbreader.UsbReader;

import java.nio.ByteBuffer;

public class Mifare implements SmartCardListener {
    // Value block operation codes
    private enum VALUEBLOCKOPERATION {
        STORE(0), INCREMENT(1), DECREMENT(2);
        private final int _id;

        VALUEBLOCKOPERATION(int id) {
            _id = id;
        }
    }

    // Values for auth command keytypes
    public enum KEYTYPES {
        KEYTYPE_A(0x60), KEYTYPE_B(0x61);

        private final int _id;

        KEYTYPES(int id) {
            _id = id;
        }
    }

    /**
     * The value is sent as P1 of the load-key command; the loadAuthKey overload without a
     * structure sends 0x00, the same as VOLATILE.
     */
    public enum KEY_STRUCTURE {
        VOLATILE((byte) 0x00), NON_VOLATILE((byte) 0x20);
        private byte value;

        KEY_STRUCTURE(byte val) {
            this.value = val;
        }
    }

    /**
     * The card name spans the three consecutive blocks 8 to 10, which is 48 bytes at 16 bytes per
     * block.
     */
    public static byte CARD_NAME_BLOCK_NUMBER1 = 8;
    public static byte CARD_NAME_BLOCK_NUMBER2 = 9;
    public static byte CARD_NAME_BLOCK_NUMBER3 = 10;

    public static byte PIN_TRIAL_BLOCK_NUMBER = 12;

    /**
     * On MIFARE Classic, block 4 is the first data block of sector 1 and block 7 is that sector's
     * trailer, which holds its keys and access bits.
     */
    public static byte EPURSE_BLOCK_NUMBER = 4;
    public static byte EPURSE_SECTOR_TRAILER_BLOCK_NUMBER = 7;

    /**
     * Six bytes, matching the key length that loadAuthKey requires.
     */
    public static final byte[] DEFAULT_KEY = {(byte) 0xff, (byte) 0xff, (byte) 0xff,
            (byte) 0xff, (byte) 0xff, (byte) 0xff};

    private AcsReader _reader;
    private MifareResponseListener.APDU_COMMAND_RESPONSE_TYPE _currentCommand;
    private Activity _activity;
    private MifareResponseListener _mifareListener;

    /**
     * Runs on whichever thread the reader calls back on; unlike errorResponse, it is not posted to
     * the UI thread.
     */
    @Override
    public void responseApduAvailable(Apdu apdu) {
        _mifareListener.response(_currentCommand, apdu);
    }

    @Override
    public void errorResponse(String errorTitle, String errorMessage) {
        // The listener is called on the UI thread, and the incoming errorTitle is replaced with
        // the localized error label; only errorMessage is passed through.
        _activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                _mifareListener
                        .errorResponse(
                                _activity.getResources().getString(R.string.paymobile_main_label_error),
                                errorMessage);

            }
        });

    }

    /**
     * Error replies take the same path as normal ones, so the listener must check the APDU status
     * itself to tell them apart.
     */
    @Override
    public void errorApduResponse(Apdu apdu) {
        _mifareListener.response(_currentCommand, apdu);
    }

    /**
     * Builds a 5-byte header with the block number in P2 and a data length of 5. The data is the
     * operation id followed by the value in big-endian order, which is ByteBuffer's default. For
     * example, DECREMENT of 300 (0x12C) gives data 02 00 00 01 2C.
     */
    private Apdu valueBlock(byte blockNumber,
                            VALUEBLOCKOPERATION valueBlockOperation, int value) throws Exception {
        Apdu command = new Apdu();
        byte[] header = new byte[]{(byte) 0xFF, (byte) 0xD7, (byte) 0x00, blockNumber, (byte) 0x05};
        command.setCommand(header);
        // Integer.SIZE / 8 is 4, the byte length of an int.
        byte[] valueArray = ByteBuffer.allocate(Integer.SIZE / 8).putInt(value).array();
        byte[] data = new byte[5];
        data[0] = (byte) valueBlockOperation._id;
        System.arraycopy(valueArray, 0, data, 1, Integer.SIZE / 8);
        command.setSendData(data);

        return command;
    }

    /**
     * Only builds and sends the command; the result arrives later through the listener, tagged
     * STORE_VALUE.
     */
    public void store(byte blockNumber, int value) throws Exception {
        _currentCommand = MifareResponseListener.APDU_COMMAND_RESPONSE_TYPE.STORE_VALUE;
        _reader.sendCommand(valueBlock(blockNumber, VALUEBLOCKOPERATION.STORE, value));
    }

    public void decrement(byte blockNumber, int value) throws Exception {
        _currentCommand = MifareResponseListener.APDU_COMMAND_RESPONSE_TYPE.DECREMENT;
        _reader.sendCommand(valueBlock(blockNumber, VALUEBLOCKOPERATION.DECREMENT, value));
    }

    public void increment(byte blockNumber, int value) throws Exception {
        _currentCommand = MifareResponseListener.APDU_COMMAND_RESPONSE_TYPE.INCREMENT;
        _reader.sendCommand(valueBlock(blockNumber, VALUEBLOCKOPERATION.INCREMENT, value));
    }

    /**
     * Asks for 4 bytes back, the size of the stored value; no data is sent, so only the header and
     * expected length go to the reader.
     */
    public void inquireAmount(byte blockNumber) throws Exception {
        _currentCommand = MifareResponseListener.APDU_COMMAND_RESPONSE_TYPE.INQUIRE_AMOUNT;
        Apdu command = new Apdu();
        byte[] header = new byte[]{(byte) 0xFF, (byte) 0xB1, (byte) 0x00, blockNumber, (byte) 0x04};
        command.setCommand(header);
        command.setLengthExpected(Integer.SIZE / 8);
        _reader.sendCommand(command);
    }

    /**
     * The header length byte 0x10 and the expected length of 16 both ask for one full block; the
     * send data is set to an empty array rather than left unset.
     */
    public void readBinaryBlock(byte blockNumber) throws Exception {
        _currentCommand = MifareResponseListener.APDU_COMMAND_RESPONSE_TYPE.READ_BINARY_BLOCK;
        Apdu command = new Apdu();
        byte[] header = new byte[]{(byte) 0xFF, (byte) 0xB0, (byte) 0x00, blockNumber, (byte) 0x10};
        command.setCommand(header);
        byte[] data = {};
        command.setSendData(data);
        command.setLengthExpected(16);
        _reader.sendCommand(command);
    }

    /**
     * Data longer than 16 bytes is rejected with an exception. Shorter data is padded with zero
     * bytes, so writing 10 bytes leaves bytes 10 to 15 of the block as zero.
     */
    public void updateBinaryBlock(byte blockNumber, byte[] data) throws Exception {
        _currentCommand = MifareResponseListener.APDU_COMMAND_RESPONSE_TYPE.UPDATE_BINARY_BLOCK;
        if (data.length > 16) {
            throw new Exception("Data has invalid length");
        } else if (data.length != 16) {
            // Pad shorter data to a full 16-byte block
            byte[] padded = new byte[16];
            for (int i = 0; i < data.length; i++)
                padded[i] = data[i];

            data = padded;
        }
        Apdu command = new Apdu();
        byte[] header = new byte[]{(byte) 0xFF, (byte) 0xD6, (byte) 0x00, blockNumber, (byte) 0x10};
        command.setCommand(header);
        command.setSendData(data);
        _reader.sendCommand(command);
    }

    /**
     * The key must be exactly 6 bytes, or an exception is thrown before anything is sent. The key
     * slot number goes in P2, and a 2-byte reply is expected.
     */
    public void loadAuthKey(KEY_STRUCTURE keyStructure, byte keyNumber, byte[] authKey) throws Exception {
        _currentCommand = MifareResponseListener.APDU_COMMAND_RESPONSE_TYPE.LOAD_AUTHENTICATION_KEY;
        if (authKey.length != 6) {
            throw new Exception("Invalid key length");
        }
        Apdu command = new Apdu();
        byte[] header = new byte[]{(byte) 0xFF, (byte) 0x82, keyStructure.value, keyNumber, (byte) 0x06};
        command.setCommand(header);
        command.setSendData(authKey);
        command.setLengthExpected(2);
        _reader.sendCommand(command);
    }

    /**
     * Builds the same command as the other overload but always sends P1 0x00, which matches
     * KEY_STRUCTURE.VOLATILE.
     */
    public void loadAuthKey(byte keyNumber, byte[] authKey) throws Exception {
        _currentCommand = MifareResponseListener.APDU_COMMAND_RESPONSE_TYPE.LOAD_AUTHENTICATION_KEY;
        if (authKey.length != 6) {
            throw new Exception("Invalid key length");
        }
        Apdu command = new Apdu();
        byte[] header = new byte[]{(byte) 0xFF, (byte) 0x82, (byte) 0x00, keyNumber, (byte) 0x06};
        command.setCommand(header);
        command.setSendData(authKey);
        command.setLengthExpected(2);
        _reader.sendCommand(command);
    }

    /**
     * Key slot numbers above 0x20 are rejected before sending. The 5-byte data holds two fixed
     * leading bytes, then the block number, the key type id and the key slot number, using the
     * same slot numbering that loadAuthKey writes into.
     */
    public void authenticate(byte blockNumber, Mifare.KEYTYPES keyType,
                             byte authKeyNumber) throws Exception {
        _currentCommand = MifareResponseListener.APDU_COMMAND_RESPONSE_TYPE.AUTHENTICATE;
        if (authKeyNumber > 0x20) {
            throw new Exception("Key number is invalid");
        } else {
            Apdu command = new Apdu();
            byte[] header = new byte[]{(byte) 0xFF, (byte) 0x86, (byte) 0x00, (byte) 0x00, (byte) 0x05};
            command.setCommand(header);
            byte[] authData = new byte[5];
            authData[0] = (byte) 0x01;
            authData[1] = (byte) 0x00;
            authData[2] = blockNumber;
            authData[3] = (byte) keyType._id;
            authData[4] = authKeyNumber;
            command.setSendData(authData);

            _reader.sendCommand(command);
        }
    }

    /**
     * Builds the same command as the three-argument overload; waitTime only takes effect when the
     * reader is a UsbReader, and any other reader sends without it.
     */
    public void authenticate(byte blockNumber, Mifare.KEYTYPES keyType,
                             byte authKeyNumber, int waitTime) throws Exception {
        _currentCommand = MifareResponseListener.APDU_COMMAND_RESPONSE_TYPE.AUTHENTICATE;
        if (authKeyNumber > 0x20) {
            throw new Exception("Key number is invalid");
        } else {
            Apdu command = new Apdu();
            byte[] header = new byte[]{(byte) 0xFF, (byte) 0x86, (byte) 0x00, (byte) 0x00, (byte) 0x05};
            command.setCommand(header);
            byte[] authData = new byte[5];
            authData[0] = (byte) 0x01;
            authData[1] = (byte) 0x00;
            authData[2] = blockNumber;
            authData[3] = (byte) keyType._id;
            authData[4] = authKeyNumber;
            command.setSendData(authData);

            // Only the USB reader supports a wait time
            if (_reader instanceof UsbReader) {
                UsbReader reader = (UsbReader) _reader;
                reader.sendCommand(command, waitTime);
            } else {
                _reader.sendCommand(command);
            }
        }

    }

    /**
     * Registering this object as the reader's SmartCardListener is what routes the reader's
     * replies to the callbacks above.
     */
    public Mifare(AcsReader reader, Activity activity) {
        _reader = reader;
        _activity = activity;
        _reader.setSmartCardListener(this);
    }

    public void setMifareListener(MifareResponseListener mifareListener) {
        _mifareListener = mifareListener;
    }
}
