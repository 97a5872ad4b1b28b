/*
 * Stand-in for an ACOS3 smart card (contact and contactless), as its reference manual describes
 * it, for the commands the app sends (no real card on these machines). Internal files:
 * personalisation FF 02 (option register, security option register, N_OF_FILE, personalisation
 * byte), security FF 03 (IC, PIN, AC1-AC5 codes), user file management FF 04 (one 7-byte record
 * per user file: record length, number of records, read and write security attributes, file
 * identifier, access flags), account FF 05 and account security FF 06. User files are made from
 * the management records as they are written; N_OF_FILE sizes FF 04 as soon as it is written.
 * Commands: select file, submit code (wrong code 63 Cx, x tries left, blocked at 0 with 69 83),
 * read / write record, get card info (serial, version), inquire account (61 19, then get response),
 * credit, debit and clear card.
 * Account file layout: record 0 TRANSTYP and BALANCE, record 1 the ATREF counter (2 bytes),
 * records 2-3 their backup copy, record 4 MAX BALANCE, record 5 TTREF-C, record 6 TTREF-D. The
 * ATREF the card reports is 4 bytes of its serial number followed by that counter. Account
 * security file: credit, debit, certify and revoke debit keys (single DES). MACs are DES CBC-MACs
 * of 16 bytes, their first 4 bytes: inquire account signs the reference sent, TRANSTYP, BALANCE,
 * ATREF and 00 00 with the key P1 names (00 debit, 01 credit, 02 certify); credit (debit) takes
 * only a MAC of E2 (E6), the amount, the TTREF sent, the ATREF with the next counter and 00 00 by
 * the credit (debit) key, else 63 00 and no change. The debit MAC is checked only when the
 * option register sets DEB_MAC (bit 4).
 * Powering the card up (atr) ends the codes' submitted state and forgets a pending response.
 */
package com.obvario.devices;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Acos3Card implements SimCard {

    /** Contact ATR (T=0), with the historical bytes T1-T14 of a card in its first stage: 41 01 38 ... 01 90 00. */
    private static final byte[] ATR_CONTACT = MifareCard.hex("3B BE 11 00 00 41 01 38 00 00 00 00 00 00 00 00 01 90 00");
    /** ATR a PC/SC contactless reader builds from the card's ATS historical bytes (41 01 38). */
    private static final byte[] ATR_CONTACTLESS = MifareCard.hex("3B 83 80 01 41 01 38 7A");
    private static final byte[] VERSION = MifareCard.hex("41 01 38 00 00 00 00 00");
    private static final byte[] IC_CODE = "ACOSTEST".getBytes(StandardCharsets.US_ASCII);
    private static final int MAX_TRIES = 3;
    private static final int DEB_MAC = 0x10; // option register bit
    private static final int PERSONALISATION = 0xFF02, SECURITY = 0xFF03, MANAGEMENT = 0xFF04,
            ACCOUNT = 0xFF05, ACCOUNT_SECURITY = 0xFF06;

    /** A file of fixed-length records; user files carry their security attributes. */
    private static class EF {
        final byte[][] records;
        final int readAttr, writeAttr;

        EF(int recordLength, int count, int readAttr, int writeAttr) {
            records = new byte[count][recordLength];
            this.readAttr = readAttr;
            this.writeAttr = writeAttr;
        }
    }

    private final byte[] _serial;
    private final Map<Integer, EF> _files = new LinkedHashMap<>();
    private final int[] _triesLeft = new int[8]; // by code reference: 1-5 AC1-AC5, 6 PIN, 7 IC
    private int _submitted; // bit per code reference
    private Integer _current;
    private byte[] _pending;

    /** A card as it leaves the factory: nothing personalised, factory IC code, no user files. */
    public Acos3Card(byte[] serial8) {
        _serial = serial8.clone();
        clear();
        Arrays.fill(_triesLeft, MAX_TRIES);
    }

    public Acos3Card() {
        this(MifareCard.hex("11 22 33 44 55 66 77 88"));
    }

    @Override
    public synchronized byte[] atr(boolean contactless) {
        _submitted = 0;
        _current = null;
        _pending = null;
        return (contactless ? ATR_CONTACTLESS : ATR_CONTACT).clone();
    }

    @Override
    public synchronized byte[] transmit(byte[] apdu) {
        byte[] pending = _pending;
        _pending = null;
        if (apdu == null || apdu.length < 5)
            return MifareCard.sw(0x6700);
        if (apdu[0] != (byte) 0x80)
            return MifareCard.sw(0x6E00);
        int p1 = apdu[2] & 0xFF, p3 = apdu[4] & 0xFF;
        byte[] data = Arrays.copyOfRange(apdu, 5, apdu.length);
        boolean sendsData = apdu[1] == (byte) 0xA4 || apdu[1] == (byte) 0x20 || apdu[1] == (byte) 0xD2
                || apdu[1] == (byte) 0xE4 || apdu[1] == (byte) 0xE2 || apdu[1] == (byte) 0xE6;
        if (data.length != (sendsData ? p3 : 0))
            return MifareCard.sw(0x6700);
        switch (apdu[1]) {
            case (byte) 0xA4: { // select file
                if (p3 != 2)
                    return MifareCard.sw(0x6700);
                int fid = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
                if (!_files.containsKey(fid))
                    return MifareCard.sw(0x6A82);
                _current = fid;
                return MifareCard.sw(fid >= PERSONALISATION && fid <= ACCOUNT_SECURITY ? 0x9000 : 0x9100 | userFileIndex(fid));
            }
            case (byte) 0x20: { // submit code: P1 code reference
                if (p1 < 1 || p1 > 7 || p3 != 8)
                    return MifareCard.sw(p3 != 8 ? 0x6700 : 0x6B00);
                if (_triesLeft[p1] == 0)
                    return MifareCard.sw(0x6983);
                byte[] code = _files.get(SECURITY).records[p1 == 7 ? 0 : p1 == 6 ? 1 : p1 + 1];
                if (Arrays.equals(code, data)) {
                    _triesLeft[p1] = MAX_TRIES;
                    _submitted |= 1 << p1;
                    return MifareCard.sw(0x9000);
                }
                _submitted &= ~(1 << p1);
                return MifareCard.sw(0x63C0 | --_triesLeft[p1]);
            }
            case (byte) 0xB2: // read record: P1 record number, P3 length
            case (byte) 0xD2: { // write record
                boolean write = apdu[1] == (byte) 0xD2;
                if (_current == null)
                    return MifareCard.sw(0x6986);
                EF ef = _files.get(_current);
                if (p1 >= ef.records.length)
                    return MifareCard.sw(0x6A83);
                if (p3 == 0 || p3 > ef.records[p1].length)
                    return MifareCard.sw(0x6700);
                if (!allowed(_current, write ? ef.writeAttr : ef.readAttr))
                    return MifareCard.sw(0x6982);
                if (!write)
                    return MifareCard.withSw(Arrays.copyOf(ef.records[p1], p3), 0x9000);
                System.arraycopy(data, 0, ef.records[p1], 0, p3);
                if (_current == PERSONALISATION)
                    resizeManagement(ef.records[0][2] & 0xFF);
                else if (_current == MANAGEMENT)
                    makeUserFiles();
                return MifareCard.sw(0x9000);
            }
            case (byte) 0x14: { // get card info: P1 00 serial, 06 version
                byte[] info = p1 == 0x00 ? _serial : p1 == 0x06 ? VERSION : null;
                if (info == null)
                    return MifareCard.sw(0x6B00);
                return p3 == 8 ? MifareCard.withSw(info, 0x9000) : MifareCard.sw(0x6C08);
            }
            case (byte) 0xE4: { // inquire account: P1 key set, 4 bytes of reference
                if (p1 > 2 || p3 != 4)
                    return MifareCard.sw(p3 != 4 ? 0x6700 : 0x6B00);
                byte[][] acc = _files.get(ACCOUNT).records;
                byte[] reply = new byte[25]; // MAC 4, then TRANSTYP and BALANCE 4
                System.arraycopy(acc[0], 0, reply, 4, 4);
                System.arraycopy(atref(0), 0, reply, 8, 6); // ATREF 6
                System.arraycopy(acc[4], 0, reply, 14, 3); // MAX BALANCE 3
                System.arraycopy(acc[5], 0, reply, 17, 4); // TTREF-C 4
                System.arraycopy(acc[6], 0, reply, 21, 4); // TTREF-D 4
                byte[] signed = Arrays.copyOf(data, 16);
                System.arraycopy(reply, 4, signed, 4, 10);
                System.arraycopy(mac(_files.get(ACCOUNT_SECURITY).records[p1 == 0 ? 1 : p1 == 1 ? 0 : 2], signed), 0, reply, 0, 4);
                _pending = reply;
                return MifareCard.sw(0x6100 | reply.length);
            }
            case (byte) 0xC0: // get response
                if (pending == null)
                    return MifareCard.sw(0x6985);
                if (p3 != pending.length) {
                    _pending = pending;
                    return MifareCard.sw(0x6C00 | pending.length);
                }
                return MifareCard.withSw(pending, 0x9000);
            case (byte) 0xE2: // credit: MAC 4, amount 3, TTREF 4
            case (byte) 0xE6: { // debit
                if (p3 != 0x0B)
                    return MifareCard.sw(0x6700);
                if (p1 != 0)
                    return MifareCard.sw(0x6B00);
                byte[][] acc = _files.get(ACCOUNT).records;
                boolean credit = apdu[1] == (byte) 0xE2;
                if (credit || (_files.get(PERSONALISATION).records[0][0] & DEB_MAC) != 0) {
                    byte[] signed = new byte[16];
                    signed[0] = apdu[1];
                    System.arraycopy(data, 4, signed, 1, 7); // amount, TTREF
                    System.arraycopy(atref(1), 0, signed, 8, 6);
                    byte[] key = _files.get(ACCOUNT_SECURITY).records[credit ? 0 : 1];
                    if (!Arrays.equals(Arrays.copyOf(mac(key, signed), 4), Arrays.copyOf(data, 4)))
                        return MifareCard.sw(0x6300);
                }
                int amount = number(data, 4, 3);
                int balance = number(acc[0], 1, 3);
                int newBalance = credit ? balance + amount : balance - amount;
                if (newBalance < 0 || newBalance > number(acc[4], 0, 3))
                    return MifareCard.sw(0x6B20);
                int atref = number(acc[1], 0, 2) + 1;
                acc[0] = new byte[] {apdu[1], (byte) (newBalance >> 16), (byte) (newBalance >> 8), (byte) newBalance};
                acc[1] = new byte[] {(byte) (atref >> 8), (byte) atref, 0, 0};
                acc[2] = acc[0].clone();
                acc[3] = acc[1].clone();
                acc[credit ? 5 : 6] = Arrays.copyOfRange(data, 7, 11);
                return MifareCard.sw(0x9000);
            }
            case (byte) 0x30: // clear card
                if ((_submitted & (1 << 7)) == 0)
                    return MifareCard.sw(0x6982);
                if ((_files.get(PERSONALISATION).records[0][3] & 0x80) != 0)
                    return MifareCard.sw(0x6985);
                clear();
                return MifareCard.sw(0x9000);
            default:
                return MifareCard.sw(0x6D00);
        }
    }

    /** The ATREF: 4 bytes of the serial number, then the account counter plus the given step. */
    private byte[] atref(int step) {
        int counter = number(_files.get(ACCOUNT).records[1], 0, 2) + step;
        byte[] atref = Arrays.copyOfRange(_serial, 4, 10);
        atref[4] = (byte) (counter >> 8);
        atref[5] = (byte) counter;
        return atref;
    }

    /** DES CBC-MAC (zero IV) of 16 bytes under an 8-byte key. */
    private static byte[] mac(byte[] key, byte[] data) {
        try {
            Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
            byte[] block = des.doFinal(data, 0, 8);
            for (int i = 0; i < 8; i++)
                block[i] ^= data[8 + i];
            return des.doFinal(block);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The balance in the account file (0 to FF FF FF). */
    public synchronized int balance() {
        return number(_files.get(ACCOUNT).records[0], 1, 3);
    }

    /** A copy of record n of file fid (e.g. 0xAA01, 0xFF05), or null when there is no such file or record. */
    public synchronized byte[] record(int fid, int n) {
        EF ef = _files.get(fid);
        return (ef == null || n >= ef.records.length) ? null : ef.records[n].clone();
    }

    /** Tries left before the card blocks its PIN (its own counter, 3 after a right PIN). */
    public synchronized int pinTriesLeft() {
        return _triesLeft[6];
    }

    /** Erases personalisation, codes but the IC code, user files and account; what clear card does. */
    private void clear() {
        _files.clear();
        _files.put(PERSONALISATION, new EF(4, 1, 0, 0));
        _files.put(SECURITY, new EF(8, 7, 0, 0));
        _files.put(MANAGEMENT, new EF(7, 0, 0, 0));
        _files.put(ACCOUNT, new EF(4, 8, 0, 0));
        _files.put(ACCOUNT_SECURITY, new EF(8, 4, 0, 0));
        _files.get(SECURITY).records[0] = IC_CODE.clone();
        for (int c = 1; c < 7; c++)
            _triesLeft[c] = MAX_TRIES;
        _current = null;
    }

    /** Internal files ask for the IC code; user files for the codes their attribute names (bit 7 IC, 6 PIN, 5-1 AC5-AC1). */
    private boolean allowed(int fid, int attr) {
        if (fid >= PERSONALISATION && fid <= ACCOUNT_SECURITY)
            return (_submitted & (1 << 7)) != 0;
        int needed = ((attr & 0x80) != 0 ? 1 << 7 : 0) | ((attr & 0x40) != 0 ? 1 << 6 : 0) | (attr & 0x3E);
        return (_submitted & needed) == needed;
    }

    private void resizeManagement(int count) {
        EF old = _files.get(MANAGEMENT);
        EF ef = new EF(7, count, 0, 0);
        for (int i = 0; i < Math.min(count, old.records.length); i++)
            ef.records[i] = old.records[i];
        _files.put(MANAGEMENT, ef);
        makeUserFiles();
    }

    /** One user file per management record with a record length; a new or changed one starts with records of 00. */
    private void makeUserFiles() {
        Map<Integer, EF> old = new LinkedHashMap<>(_files);
        _files.keySet().removeIf(fid -> fid < PERSONALISATION || fid > ACCOUNT_SECURITY);
        for (byte[] r : _files.get(MANAGEMENT).records) {
            int fid = ((r[4] & 0xFF) << 8) | (r[5] & 0xFF);
            EF ef = new EF(r[0] & 0xFF, r[1] & 0xFF, r[2] & 0xFF, r[3] & 0xFF), was = old.get(fid);
            if (was != null && was.records.length == ef.records.length && was.readAttr == ef.readAttr
                    && was.writeAttr == ef.writeAttr && (ef.records.length == 0 || was.records[0].length == (r[0] & 0xFF)))
                ef = was;
            if (ef.records.length > 0 && ef.records[0].length > 0 && !_files.containsKey(fid))
                _files.put(fid, ef);
        }
        if (_current != null && !_files.containsKey(_current))
            _current = null;
    }

    private int userFileIndex(int fid) {
        byte[][] records = _files.get(MANAGEMENT).records;
        for (int i = 0; i < records.length; i++)
            if ((((records[i][4] & 0xFF) << 8) | (records[i][5] & 0xFF)) == fid)
                return i;
        return 0;
    }

    private static int number(byte[] b, int offset, int length) {
        int v = 0;
        for (int i = offset; i < offset + length; i++)
            v = (v << 8) | (b[i] & 0xFF);
        return v;
    }
}
