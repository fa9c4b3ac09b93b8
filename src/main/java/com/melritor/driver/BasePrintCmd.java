/*
 * Builds printer command sequences and passes each one to the abstract WriteCmd overloads, which a
 * subclass implements to carry the bytes to a device. Three families share that one output path.
 * Escape-byte commands cover text style, barcodes, raster images, stored logos and network setup.
 * Tsc_ lines and Cpcl_/CPCL_ lines are CRLF-terminated text; a CPCL job opens with a "!" header
 * from Cpcl_Begin and closes with FORM and PRINT from Cpcl_endPro. Shared state is mCharsetName
 * for text encoding, mState checked by Begin, mPrintImageTask so only one background raster job
 * runs at a time, and sbCmdStr, which keeps a command trace when isDebug is set.
 */
package com.melritor.driver;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Abstract base: it only assembles bytes and strings, and every method ends in a WriteCmd call, so
 * transport, threading and error handling all belong to the subclass's WriteCmd overloads.
 */
public abstract class BasePrintCmd {
    public static final String CPCL_CMD_BARSENSE = "BAR-SENSE";
    public static final String CPCL_CMD_GAPSENSE = "GAP-SENSE";
    /**
     * Connection state holding one of the STATE_ constants; in this class only Begin reads it, and
     * it is never assigned here, so a subclass must keep it current or Begin silently does
     * nothing.
     */
    protected int mState;
    private final String TAG = "BasePrintCmd";
    protected static final int STATE_NONE = 0;
    protected static final int STATE_CONNECTED = 1;
    protected static final int STATE_CONNECTING = 2;
    protected static final int STATE_LISTEN = 3;
    /**
     * Charset name used by PrintStr and printString to encode text; setCharsetName replaces it,
     * except with null, which keeps the previous value.
     */
    protected String mCharsetName = "";
    /**
     * The most recent background raster job; printImage and defineNVLogo check its status so a new
     * image or logo upload does not start while it is still RUNNING.
     */
    protected PrintImageTask mPrintImageTask;

    /**
     * Public, static and mutable, so a change made through any instance alters the "!" header that
     * Cpcl_Begin writes for every instance; Vertical_Resolution below behaves the same way.
     */
    public static String Lateral_Resolution = "200";
    public static String Vertical_Resolution = "200";

    /**
     * Writes a command, then blocks the calling thread for 100 ms; an interruption of the sleep is
     * caught and only its stack trace is printed.
     */
    public void WakeUpPritner() {
        byte byte_data[] = {};
        try {
            WriteCmd(byte_data);
            // The pause runs on the caller's thread, so calling this from a UI thread stalls it
            // for the full 100 ms.
            Thread.sleep(100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Public trace buffer of sent commands, as lowercase hex for byte commands and as raw text for
     * label commands; it is appended to only when isDebug is true, but Begin empties it on every
     * connected call.
     */
    public StringBuffer sbCmdStr = new StringBuffer("");
    /**
     * Private and fixed at false in this class, so every "if (isDebug)" trace and log branch is
     * skipped unless this declaration changes.
     */
    private boolean isDebug = false;

    /**
     * Starts a job: sends the two-byte 0x1b 0x40 sequence, but only when mState equals
     * STATE_CONNECTED; in any other state it returns before writing and before clearing the trace.
     */
    public void Begin() {
        byte[] cmd = {0x1b, 0x40};
        if (mState != STATE_CONNECTED) {
            return;
        }
        // Clearing happens before the write and regardless of isDebug, so each connected Begin
        // starts a fresh trace.
        sbCmdStr.setLength(0);
        WriteCmd(cmd);
        if (isDebug) {
            sbCmdStr.append(bytesToHexStr(cmd));
        }
    }

    /**
     * Sends 0x1b 0x24 followed by npl then nph as given; neither byte is range-checked.
     */
    public void SetAbsolutePrintPosition(byte npl, byte nph) {
        byte[] cmd = {0x1b, 0x24, 00, 00};
        cmd[2] = npl;
        cmd[3] = nph;
        WriteCmd(cmd);
    }

    /**
     * Like most single-parameter setters below, copies a fixed three-byte template and overwrites
     * its last byte with the caller's value, unchecked, so any byte from -128 to 127 reaches the
     * printer as its 8-bit pattern.
     */
    public void Set4Times_wide(byte n) {
        byte[] cmd = {0x1c, 0x57, 0x00};
        cmd[2] = n;
        if (isDebug) {
            sbCmdStr.append(bytesToHexStr(cmd));
        }
        WriteCmd(cmd);
    }

    public void SetTimes_wide(byte n) {
        byte[] cmd = {0x1b, 0x57, 0x00};
        cmd[2] = n;
        if (isDebug) {
            sbCmdStr.append(bytesToHexStr(cmd));
        }
        WriteCmd(cmd);
    }

    public void SetTimes_high(byte n) {
        byte[] cmd = {0x1b, 0x77, 0x00};
        cmd[2] = n;
        if (isDebug) {
            sbCmdStr.append(bytesToHexStr(cmd));
        }
        WriteCmd(cmd);
    }

    /**
     * Encodes text with mCharsetName and sends it as one write; it adds no line ending, so a
     * following CR or LF call is what ends the line.
     */
    public void PrintStr(String text) {
        Log.d(TAG, "mCharsetName=" + mCharsetName);
        try {
            // If mCharsetName names no supported charset, getBytes throws
            // UnsupportedEncodingException, the catch below prints it and nothing is written or
            // traced.
            byte[] cmd = text.getBytes(mCharsetName);
            WriteCmd(cmd);
            if (isDebug) {
                sbCmdStr.append(bytesToHexStr(cmd));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * When debugging, End logs the whole trace gathered since Begin in one log line.
     */
    public void End() {
        byte[] cmd = {};
        WriteCmd(cmd);
        if (isDebug) {
            Log.d(TAG, "sbCmdStr=" + sbCmdStr.toString());
        }
    }

    public void SetUnderline(byte n) {
        byte[] cmd = {0x1b, 0x2d, 0x00};
        cmd[2] = n;
        WriteCmd(cmd);
    }

    /**
     * SetRowSpacing360, SetRowSpacing180 and SetRowSpacing60 differ only in the second byte (0x2b,
     * 0x33, 0x41); the argument always becomes the third byte.
     */
    public void SetRowSpacing360(byte x) {
        byte[] cmd = {0x1b, 0x2b, 0X00};
        cmd[2] = x;
        WriteCmd(cmd);
        if (isDebug) {
            sbCmdStr.append(bytesToHexStr(cmd));
            Log.d(TAG, "sbCmdStr=" + sbCmdStr.toString());
        }
    }

    public void SetRowSpacing8() {
        byte[] cmd = {0x1b, 0x30};
        WriteCmd(cmd);
        if (isDebug) {
            sbCmdStr.append(bytesToHexStr(cmd));
            Log.d(TAG, "sbCmdStr=" + sbCmdStr.toString());
        }
    }

    /**
     * Unlike SetRowSpacing8 above, this method traces before writing; the bytes sent are the same
     * either way.
     */
    public void SetRowSpacing6() {
        byte[] cmd = {0x1b, 0x32};
        if (isDebug) {
            sbCmdStr.append(bytesToHexStr(cmd));
            Log.d(TAG, "sbCmdStr=" + sbCmdStr.toString());
        }
        WriteCmd(cmd);
    }

    /**
     * Sends the same three bytes as SetLineSpacing below, 0x1b 0x33 x; the only difference is that
     * this method also writes the debug trace.
     */
    public void SetRowSpacing180(byte x) {
        byte[] cmd = {0x1b, 0x33, 0X00};
        cmd[2] = x;
        if (isDebug) {
            sbCmdStr.append(bytesToHexStr(cmd));
            Log.d(TAG, "sbCmdStr=" + sbCmdStr.toString());
        }
        WriteCmd(cmd);
    }

    public void SetRowSpacing60(byte x) {
        byte[] cmd = {0x1b, 0x41, 0X00};
        cmd[2] = x;
        if (isDebug) {
            sbCmdStr.append(bytesToHexStr(cmd));
            Log.d(TAG, "sbCmdStr=" + sbCmdStr.toString());
        }
        WriteCmd(cmd);
    }

    /**
     * Two-byte toggle with no parameter byte: any nonzero form sends 0x1b 0x34, and zero swaps the
     * second byte to send 0x1b 0x35.
     */
    public void SetItalic(byte form) {
        byte[] cmd = {0x1b, 0x34};
        if (form == 0) {
            cmd[1] = 0x35;
        }
        if (isDebug) {
            sbCmdStr.append(bytesToHexStr(cmd));
            Log.d(TAG, "sbCmdStr=" + sbCmdStr.toString());
        }
        WriteCmd(cmd);
    }

    public void SetAlignMode(byte position) {
        byte[] cmd = {0x1b, 0x61, 0x00};
        cmd[2] = position;
        if (isDebug) {
            sbCmdStr.append(bytesToHexStr(cmd));
            Log.d(TAG, "sbCmdStr=" + sbCmdStr.toString());
        }
        WriteCmd(cmd);
    }

    @Deprecated
    public void SetPageLengthRow(byte lines) {
        byte[] cmd = {0x1b, 0x43, 0X00};
        cmd[2] = lines;
        if (isDebug) {
            sbCmdStr.append(bytesToHexStr(cmd));
            Log.d(TAG, "sbCmdStr=" + sbCmdStr.toString());
        }
        WriteCmd(cmd);
    }

    @Deprecated
    public void SetPageLengthInch(byte inches) {
        // Four bytes: cmd[2] stays 0 and the inch count goes into cmd[3]; for example inches 5
        // sends 1b 43 00 05.
        byte[] cmd = {0x1b, 0x43, 0X00, 0X00};
        cmd[3] = inches;
        if (isDebug) {
            sbCmdStr.append(bytesToHexStr(cmd));
            Log.d(TAG, "sbCmdStr=" + sbCmdStr.toString());
        }
        WriteCmd(cmd);
    }

    /**
     * Five-byte sequence with the enum's value() cast to a byte in the middle; the cast keeps only
     * the low 8 bits, so a value of 300 would be sent as 44.
     */
    public void SetPageLength(PageLengthEnum pageLength) {
        byte[] cmd = {0x10, 0x45, (byte) pageLength.value(), 0x10, 0x43};
        WriteCmd(cmd);
    }

    /**
     * Same toggle pattern as SetItalic: a nonzero mode sends 0x1b 0x45, zero sends 0x1b 0x46.
     * SetDualprint below works the same way with 0x47 and 0x48.
     */
    public void SetBold(byte mode) {
        byte[] cmd = {0x1b, 0x45};
        if (mode == 0) {
            cmd[1] = 0x46;
        }
        if (isDebug) {
            sbCmdStr.append(bytesToHexStr(cmd));
            Log.d(TAG, "sbCmdStr=" + sbCmdStr.toString());
        }
        WriteCmd(cmd);
    }

    public void SetDualprint(byte mode) {
        byte[] cmd = {0x1b, 0x47};
        if (mode == 0) {
            cmd[1] = 0x48;
        }
        if (isDebug) {
            sbCmdStr.append(bytesToHexStr(cmd));
            Log.d(TAG, "sbCmdStr=" + sbCmdStr.toString());
        }
        WriteCmd(cmd);
    }

    /**
     * Sends 0x1b 0x4a value; SetSingleHopReverse180 sends the same shape with 0x6a as its second
     * byte.
     */
    public void SetSingleHop180(byte value) {
        byte[] cmd = {0x1b, 0x4a, 00};
        cmd[2] = value;
        if (isDebug) {
            sbCmdStr.append(bytesToHexStr(cmd));
            Log.d(TAG, "sbCmdStr=" + sbCmdStr.toString());
        }
        WriteCmd(cmd);
    }

    public void SetSingleHopReverse180(byte value) {
        byte[] cmd = {0x1b, 0x6a, 00};
        cmd[2] = value;
        if (isDebug) {
            sbCmdStr.append(bytesToHexStr(cmd));
            Log.d(TAG, "sbCmdStr=" + sbCmdStr.toString());
        }
        WriteCmd(cmd);
    }

    public void SetDIRECTION(byte value) {
        byte[] cmd = {0x1b, 0x55, 00};
        cmd[2] = value;
        if (isDebug) {
            sbCmdStr.append(bytesToHexStr(cmd));
            Log.d(TAG, "sbCmdStr=" + sbCmdStr.toString());
        }
        WriteCmd(cmd);
    }

    public void SetFontStyle(byte mode) {
        byte[] cmd = {0x1b, 0x71, 0x00};
        cmd[2] = mode;
        if (isDebug) {
            sbCmdStr.append(bytesToHexStr(cmd));
            Log.d(TAG, "sbCmdStr=" + sbCmdStr.toString());
        }
        WriteCmd(cmd);
    }

    /**
     * CR and LF each send one byte, 0x0d and 0x0a, and both are traced in debug mode; LF is also
     * what the raster loops send after their final band group.
     */
    public void CR() {
        byte[] cmd = {0x0d};
        if (isDebug) {
            sbCmdStr.append(bytesToHexStr(cmd));
        }
        WriteCmd(cmd);
    }

    public void LF() {
        byte[] cmd = {0x0a};
        if (isDebug) {
            sbCmdStr.append(bytesToHexStr(cmd));
        }
        WriteCmd(cmd);
    }

    public void SelftestPrint() {
        byte byte_data[] = {};
        WriteCmd(byte_data);
    }

    /**
     * A null argument is ignored, so the previous charset name stays in effect; any other string
     * is stored without checking, and a bad name fails only later, inside PrintStr or printString.
     */
    public void setCharsetName(String charsetName) {
        if (charsetName != null) {
            this.mCharsetName = charsetName;
        }
    }

    public void SelChineseCodepage() {
        byte[] cmd = {0x1b, 0x6b};
        if (isDebug) {
            sbCmdStr.append(bytesToHexStr(cmd));
            Log.d(TAG, "sbCmdStr=" + sbCmdStr.toString());
        }
        WriteCmd(cmd);
    }

    public void SetRightSpacing(byte n) {
        byte[] cmd = {0x1b, 0x20, 0X00};
        cmd[2] = n;
        WriteCmd(cmd);
    }

    public void SetDefaultSetting() {
        byte byte_data[] = {};
        WriteCmd(byte_data);
    }

    public void Beep(byte n, byte t) {
        byte[] cmd = {0x1b, 0x42, 0X00, 0X00};
        cmd[2] = n;
        cmd[3] = t;
        WriteCmd(cmd);
    }

    public void StatusInquiry() {
        byte byte_data[] = {};
        WriteCmd(byte_data);
    }

    public void SetRelativePrintPosition(byte npl, byte nph) {
        byte[] cmd = {0x1b, 0x5c, 00, 00};
        cmd[2] = npl;
        cmd[3] = nph;
        WriteCmd(cmd);
    }

    public void SetDefaultLineSpacing() {
        byte byte_data[] = {};
        WriteCmd(byte_data);
    }

    /**
     * Same bytes as SetRowSpacing180, 0x1b 0x33 n, but with no debug trace.
     */
    public void SetLineSpacing(byte n) {
        byte[] cmd = {0x1b, 0x33, 0X00};
        cmd[2] = n;
        WriteCmd(cmd);
    }

    public void SetLeftStartSpacing(byte nl, byte nh) {
        byte[] cmd = {0x1d, 0x4c, 00, 00};
        cmd[2] = nl;
        cmd[3] = nh;
        WriteCmd(cmd);
    }

    public void SetAreaWidth(byte nl, byte nh) {
        byte[] cmd = {0x1d, 0x57, 00, 00};
        cmd[2] = nl;
        cmd[3] = nh;
        WriteCmd(cmd);
    }

    public void SetChineseMode() {
        byte byte_data[] = {};
        WriteCmd(byte_data);
    }

    public void SetCharacterPrintMode(byte n) {
        byte[] cmd = {0x1b, 0x21, 0X00};
        cmd[2] = n;
        WriteCmd(cmd);
    }

    public void SetCharacterFont(byte n) {
        byte[] cmd = {0x1b, 0x4d, 0X00};
        cmd[2] = n;
        WriteCmd(cmd);
    }

    public void SetRotate(byte n) {
        byte[] cmd = {0x1b, 0x56, 0X00};
        cmd[2] = n;
        WriteCmd(cmd);
    }

    public void SetPrintRotate(byte n) {
        byte[] cmd = {0x1f, 0x6a, 0x00};
        cmd[2] = n;
        WriteCmd(cmd);
    }

    public void SetInvertPrint(byte n) {
        byte[] cmd = {0x1b, 0x7b, 0X00};
        cmd[2] = n;
        WriteCmd(cmd);
    }

    public void SetFontEnlarge(byte n) {
        byte[] cmd = {0x1d, 0x21, 0X00};
        cmd[2] = n;
        WriteCmd(cmd);
    }

    public void SetBlackReversePrint(byte n) {
        byte[] cmd = {0x1d, 0x42, 0X00};
        cmd[2] = n;
        WriteCmd(cmd);
    }

    public void SetChineseCharacterMode(byte n) {
        byte[] cmd = {0x1c, 0x21, 0X00};
        cmd[2] = n;
        WriteCmd(cmd);
    }

    public void SetChineseUnderline(byte n) {
        byte[] cmd = {0x1c, 0x2d, 0X00};
        cmd[2] = n;
        WriteCmd(cmd);
    }

    /**
     * Eight bytes: three leading zero bytes, then 0x1b 0x70 and the three arguments; the 0x40 and
     * 0x50 in the template are always overwritten by t1 and t2.
     */
    public void OpenDrawer(byte m, byte t1, byte t2) {
        byte[] cmd = {0X00, 0x00, 0x00, 0x1b, 0x70, 00, 0x40, 0x50};
        cmd[5] = m;
        cmd[6] = t1;
        cmd[7] = t2;
        WriteCmd(cmd);
    }

    public void CutPaper() {
        byte empty[] = {};
        WriteCmd(empty);
    }

    public void PartialCutPaper() {
        byte byte_data[] = {};
        WriteCmd(byte_data);
    }

    /**
     * Three-byte form sending 0x1d 0x56 n; the overload below adds distance as a fourth byte.
     */
    public void FeedAndCutPaper(byte n) {
        byte[] cmd = {0x1d, 0x56, 0x00};
        cmd[2] = n;
        WriteCmd(cmd);
    }

    public void FeedAndCutPaper(byte n, byte distance) {
        byte[] cmd = {0x1d, 0x56, 0x00, 0x00};
        cmd[2] = n;
        cmd[3] = distance;
        WriteCmd(cmd);
    }

    public void SetHRIPosition(byte n) {
        byte[] cmd = {0x1d, 0x48, 0x00};
        cmd[2] = n;
        WriteCmd(cmd);
    }

    public void SetCodeMarginLeft(byte nl, byte nh) {
        byte[] cmd = {0x1d, 0x78, 00, 00};
        cmd[2] = nl;
        cmd[3] = nh;
        WriteCmd(cmd);
    }

    /**
     * Routes to the per-symbology method; a type with no case here, or a null type (which makes
     * the switch throw NullPointerException), never reaches WriteCmd. CODABAR is routed to CODEBAR
     * and CODE128 to the private Code128.
     */
    public void AddCodePrint(BarcodeType type, String content) {
        switch (type) {
            case UPC_A:
                UPCA(content);
                break;
            case UPC_E:
                UPCE(content);
                break;
            case EAN13:
                EAN13(content);
                break;
            case EAN8:
                EAN8(content);
                break;
            case CODE39:
                CODE39(content);
                break;
            case ITF:
                ITF(content);
                break;
            case CODABAR:
                CODEBAR(content);
                break;
            case CODE93:
                CODE93(content);
                break;
            case CODE128:
                Code128(content);
                break;
            case QR_CODE:
                CODE_QR_CODE(content);
                break;
            default:
                break;
        }

    }

    /**
     * Buffer is 3 header bytes, the characters, and a trailing 0x00, hence length + 4. For example
     * "12345" becomes 1d 6b 00 31 32 33 34 35 00, nine bytes. An empty string passes both checks
     * and sends just 1d 6b 00 00.
     */
    public void UPCA(String CODE) {
        int lenth = CODE.length();
        byte[] cmd = new byte[lenth + 4];
        int i;
        int count = 0;
        cmd[count++] = 0x1d;
        cmd[count++] = 0x6b;
        cmd[count++] = 0x00;
        // Validation runs after the header is filled in but before anything is written, so a
        // single non-digit character aborts the whole call silently, with no write and no error.
        for (i = 0; i < lenth; i++) {
            if ((CODE.charAt(i) > '9') || (CODE.charAt(i) < '0'))
                return;
        }
        // Strings longer than 30 characters are dropped silently; UPCE, EAN13, EAN8, ITF, CODE39,
        // CODEBAR and CODE93 apply the same limit and differ only in the third byte and in the
        // character test.
        if (lenth > 30)
            return;

        for (i = 0; i < lenth; i++) {
            // Each char is cast straight to a byte; the digit check above guarantees values
            // 0x30-0x39 here.
            cmd[count++] = (byte) CODE.charAt(i);
        }
        cmd[count++] = 0x00;
        WriteCmd(cmd);
    }

    public void UPCE(String CODE) {
        int lenth = CODE.length();
        byte[] cmd = new byte[lenth + 4];
        int i;
        int count = 0;
        cmd[count++] = 0x1d;
        cmd[count++] = 0x6b;
        cmd[count++] = 0x01;
        for (i = 0; i < lenth; i++) {
            if ((CODE.charAt(i) > '9') || (CODE.charAt(i) < '0'))
                return;
        }
        if (lenth > 30)
            return;

        for (i = 0; i < lenth; i++) {
            cmd[count++] = (byte) CODE.charAt(i);
        }
        cmd[count++] = 0x00;
        WriteCmd(cmd);
    }

    public void EAN13(String CODE) {
        int lenth = CODE.length();
        byte[] cmd = new byte[lenth + 4];
        int i;
        int count = 0;
        cmd[count++] = 0x1d;
        cmd[count++] = 0x6b;
        cmd[count++] = 0x02;
        for (i = 0; i < lenth; i++) {
            if ((CODE.charAt(i) > '9') || (CODE.charAt(i) < '0'))
                return;
        }
        if (lenth > 30)
            return;

        for (i = 0; i < lenth; i++) {
            cmd[count++] = (byte) CODE.charAt(i);
        }
        cmd[count++] = 0x00;
        WriteCmd(cmd);
    }

    public void EAN8(String CODE) {
        int lenth = CODE.length();
        byte[] cmd = new byte[lenth + 4];
        int i;
        int count = 0;
        cmd[count++] = 0x1d;
        cmd[count++] = 0x6b;
        cmd[count++] = 0x03;
        for (i = 0; i < lenth; i++) {
            if ((CODE.charAt(i) > '9') || (CODE.charAt(i) < '0'))
                return;
        }
        if (lenth > 30)
            return;

        for (i = 0; i < lenth; i++) {
            cmd[count++] = (byte) CODE.charAt(i);
        }
        cmd[count++] = 0x00;
        WriteCmd(cmd);
    }

    /**
     * Accepts any char from 32 (space) to 127 inclusive rather than only digits; anything outside
     * that range aborts without writing. CODEBAR and CODE93 use the same range.
     */
    public void CODE39(String CODE) {
        int lenth = CODE.length();
        byte[] cmd = new byte[lenth + 4];
        int i;
        int count = 0;
        cmd[count++] = 0x1d;
        cmd[count++] = 0x6b;
        cmd[count++] = 0x04;
        for (i = 0; i < lenth; i++) {
            if ((CODE.charAt(i) > 127) || (CODE.charAt(i) < 32))
                return;
        }
        if (lenth > 30)
            return;

        for (i = 0; i < lenth; i++) {
            cmd[count++] = (byte) CODE.charAt(i);
        }
        cmd[count++] = 0x00;
        WriteCmd(cmd);
    }

    public void ITF(String CODE) {
        int lenth = CODE.length();
        byte[] cmd = new byte[lenth + 4];
        int i;
        int count = 0;
        cmd[count++] = 0x1d;
        cmd[count++] = 0x6b;
        cmd[count++] = 0x05;
        for (i = 0; i < lenth; i++) {
            if ((CODE.charAt(i) > '9') || (CODE.charAt(i) < '0'))
                return;
        }
        if (lenth > 30)
            return;

        for (i = 0; i < lenth; i++) {
            cmd[count++] = (byte) CODE.charAt(i);
        }
        cmd[count++] = 0x00;
        WriteCmd(cmd);
    }

    public void CODEBAR(String CODE) {
        int lenth = CODE.length();
        byte[] cmd = new byte[lenth + 4];
        int i;
        int count = 0;
        cmd[count++] = 0x1d;
        cmd[count++] = 0x6b;
        cmd[count++] = 0x06;
        for (i = 0; i < lenth; i++) {
            if ((CODE.charAt(i) > 127) || (CODE.charAt(i) < 32))
                return;
        }
        if (lenth > 30)
            return;

        for (i = 0; i < lenth; i++) {
            cmd[count++] = (byte) CODE.charAt(i);
        }
        cmd[count++] = 0x00;
        WriteCmd(cmd);
    }

    public void CODE93(String CODE) {
        int lenth = CODE.length();
        byte[] cmd = new byte[lenth + 4];
        int i;
        int count = 0;
        cmd[count++] = 0x1d;
        cmd[count++] = 0x6b;
        cmd[count++] = 0x07;
        for (i = 0; i < lenth; i++) {
            if ((CODE.charAt(i) > 127) || (CODE.charAt(i) < 32))
                return;
        }
        if (lenth > 30)
            return;

        for (i = 0; i < lenth; i++) {
            cmd[count++] = (byte) CODE.charAt(i);
        }
        cmd[count++] = 0x00;
        WriteCmd(cmd);
    }

    /**
     * Code 128 subset B: the data follows "{B", every '{' is doubled,
     * and the check character is appended.
     */
    public void Code128_B(String CODE) {
        int lenth = CODE.length();
        // Fixed 1 KB buffer; with at most 42 characters, each '{' doubled, plus the 6 header bytes
        // and at most 2 check bytes, at most 92 bytes are used, and Arrays.copyOf trims the buffer
        // to count before sending.
        byte[] cmd = new byte[1024];
        int i;
        int j;
        int count = 0;
        int sum = 0;
        int code128start = 104;
        int num_add = 0;
        // {B
        cmd[count++] = 0x1d;
        cmd[count++] = 0x6b;
        cmd[count++] = 'I';         //format
        // Placeholder; the real payload length is patched into cmd[3] once the check character's
        // size is known.
        cmd[count++] = 0x00;        //length
        cmd[count++] = '{';         //{B
        cmd[count++] = 'B';
        // Both checks run after the six header bytes are staged, so a rejected string writes
        // nothing.
        for (i = 0; i < lenth; i++) {
            if ((CODE.charAt(i) > 127) || (CODE.charAt(i) < 32))
                return;
        }
        if (lenth > 42)
            return;
        // {{
        for (i = 0; i < lenth; i++) {
            // A literal '{' is sent twice and counted in num_add; for example "a{b" is sent as
            // a{{b with num_add = 1, which is added to the length byte below.
            cmd[count++] = (byte) CODE.charAt(i);
            if (CODE.charAt(i) == '{') {
                cmd[count++] = (byte) CODE.charAt(i);
                num_add++;
            }
        }
        // check sum
        for (i = 0, j = 1; i < lenth; i++, j++) {
            // Weighted sum over the original characters, with the doubled '{' bytes not counted:
            // each char's value minus 32 times its 1-based position.
            sum += j * (CODE.charAt(i) - 32);
        }
        // Adds the start value 104 and reduces mod 103. Example "A": 'A'-32 = 33, so 104+33 = 137,
        // and 137 % 103 = 34, sent as char 34+32 = 'B'. The length byte is then 1+3+0 = 4,
        // covering "{B", "A" and "B". Characters are at least 32, so the result always lands in
        // 0-102 and one branch below always applies.
        sum = (code128start + sum) % 103;
        // Check values 0-95 fit in one printable byte, so the payload is the 2 bytes of "{B", the
        // data, the num_add extra bytes and 1 check byte. Values 96-102 are sent as a two-byte '{'
        // escape instead, so their branches add 4 rather than 3.
        if (sum >= 0 && sum <= 95) {
            cmd[count++] = (byte) (sum + 32);
            cmd[3] = (byte) (lenth + 3 + num_add);
        } else if (sum == 96) {
            cmd[count++] = '{';
            cmd[count++] = '3';
            cmd[3] = (byte) (lenth + 4 + num_add);
        } else if (sum == 97) {
            cmd[count++] = '{';
            cmd[count++] = '2';
            cmd[3] = (byte) (lenth + 4 + num_add);
        } else if (sum == 98) {
            cmd[count++] = '{';
            cmd[count++] = 'S';
            cmd[3] = (byte) (lenth + 4 + num_add);
        } else if (sum == 99) {
            cmd[count++] = '{';
            cmd[count++] = 'C';
            cmd[3] = (byte) (lenth + 4 + num_add);
        } else if (sum == 100) {
            cmd[count++] = '{';
            cmd[count++] = '4';
            cmd[3] = (byte) (lenth + 4 + num_add);
        } else if (sum == 101) {
            cmd[count++] = '{';
            cmd[count++] = 'A';
            cmd[3] = (byte) (lenth + 4 + num_add);
        } else if (sum == 102) {
            cmd[count++] = '{';
            cmd[count++] = '1';
            cmd[3] = (byte) (lenth + 4 + num_add);
        }
        // Sends only the bytes actually filled, 6 header bytes plus the data, the doubled braces
        // and the check characters.
        WriteCmd(Arrays.copyOf(cmd, count));
    }

    /**
     * Unlike the other symbologies, this one does no character or length check: header 1d 6b 08,
     * the chars cast to bytes, then a 0x00 terminator.
     */
    private void Code128(String CODE) {
        int lenth = CODE.length();
        byte[] cmd = new byte[lenth + 4];
        int i;
        int count = 0;
        cmd[count++] = 0x1d;
        cmd[count++] = 0x6b;
        cmd[count++] = 0x08;
        for (i = 0; i < lenth; i++) {
            cmd[count++] = (byte) CODE.charAt(i);
        }
        cmd[count++] = 0x00;
        WriteCmd(cmd);
    }

    private void CODE_QR_CODE(String CODE) {
        byte[] command1 = {};
        byte[] command2 = {};
        // getBytes() with no argument encodes with the platform default charset, not mCharsetName,
        // so the length bytes count encoded bytes, not characters.
        byte[] content = CODE.getBytes();
        // Payload length plus 3, split into low and high bytes; for example a 10-byte content
        // gives 13 and 0, and a 300-byte content gives 303, which is 47 and 1.
        byte byte1 = (byte) ((content.length + 3) % 256);
        byte byte2 = (byte) ((content.length + 3) / 256);
        byte[] command3 = {0x1d, 0x28, 0x6b, byte1, byte2, 0x31, 0x50, 0x30};
        ByteBuffer buffer = ByteBuffer.allocateDirect(command3.length + content.length);
        buffer.put(command3, 0, command3.length);
        buffer.put(content, 0, content.length);

        byte[] command4 = {};
        byte[] command5 = {};
        byte[] command6 = {};
        WriteCmd(command1);
        WriteCmd(command2);
        // Six writes go out in a fixed order, and only the third carries the 8-byte header
        // followed by the content.
        WriteCmd(buffer.array());
        WriteCmd(command4);
        WriteCmd(command5);
        WriteCmd(command6);
    }

    public void printParameterSet(byte[] data) {
        WriteCmd(data);
    }

    // Print a string encoded with the current charset
    public void printString(String data) {
        // Encodes with mCharsetName; the IOException catch also covers
        // UnsupportedEncodingException, and in that case neither write happens.
        try {
            WriteCmd(data.getBytes(mCharsetName));
            byte[] empty = {};
            WriteCmd(empty);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Print the raw bytes
    public void printByteData(byte[] data) {
        // Passes the caller's array straight to WriteCmd with no copy or check, then makes a
        // second write.
        WriteCmd(data);
        byte[] empty = {};
        WriteCmd(empty);
    }

    /**
     * Four bytes, 1f 62 44, then 01 when useAutomaticIP is true and 00 when it is false.
     */
    public void setDhcp(boolean useAutomaticIP) {
        byte readBuffer1[] = new byte[4];
        readBuffer1[0] = 0x1f;
        readBuffer1[1] = 0x62;
        readBuffer1[2] = 0x44;
        if (true == useAutomaticIP)
            readBuffer1[3] = 0x01;
        else
            readBuffer1[3] = 0x00;
        WriteCmd(readBuffer1);
    }

    /**
     * Twenty bytes in three groups: 1f 69 with the IP's four octets, 1f 25 00 with the subnet's,
     * and 1f 25 01 with the gateway's; every argument must be a dotted string with at least four
     * numeric parts.
     */
    public void setStaticIp(String ip, String subnet, String gateway) {
        byte readBuffer1[] = new byte[20];
        String[] arraySplit1 = ip.split("\\.");
        String[] arraySplit2 = subnet.split("\\.");
        String[] arraySplit3 = gateway.split("\\.");
        readBuffer1[0] = 0x1f;
        readBuffer1[1] = 0x69;
        // Short.parseShort then a byte cast keeps the octet's 8-bit pattern, so "192" becomes byte
        // -64 (0xC0). A non-numeric part throws NumberFormatException and fewer than four parts
        // throws ArrayIndexOutOfBoundsException; neither is caught in this method.
        readBuffer1[2] = (byte) Short.parseShort(arraySplit1[0]);
        readBuffer1[3] = (byte) Short.parseShort(arraySplit1[1]);
        readBuffer1[4] = (byte) Short.parseShort(arraySplit1[2]);
        readBuffer1[5] = (byte) Short.parseShort(arraySplit1[3]);
        readBuffer1[6] = 0x1f;
        readBuffer1[7] = 0x25;
        readBuffer1[8] = 0x00;
        readBuffer1[9] = (byte) Short.parseShort(arraySplit2[0]);
        readBuffer1[10] = (byte) Short.parseShort(arraySplit2[1]);
        readBuffer1[11] = (byte) Short.parseShort(arraySplit2[2]);
        readBuffer1[12] = (byte) Short.parseShort(arraySplit2[3]);
        readBuffer1[13] = 0x1f;
        readBuffer1[14] = 0x25;
        readBuffer1[15] = 0x01;
        readBuffer1[16] = (byte) Short.parseShort(arraySplit3[0]);
        readBuffer1[17] = (byte) Short.parseShort(arraySplit3[1]);
        readBuffer1[18] = (byte) Short.parseShort(arraySplit3[2]);
        readBuffer1[19] = (byte) Short.parseShort(arraySplit3[3]);

        WriteCmd(readBuffer1);
    }

    /**
     * Layout is 1f 77, the ssid length byte, the ssid bytes, three zero bytes, then 0 or 1 from
     * flag; the array size 3 + ssid + 3 + 1 matches that exactly.
     */
    private void setOpen(String ssid, byte flag) {
        byte readBuffer1[] = new byte[3 + ssid.length() + 3 + 1];
        int i = 3;
        int j = 0;
        readBuffer1[0] = 0x1f;
        readBuffer1[1] = 0x77;
        // The length is cast to a byte and each char keeps only its low 8 bits, so an ssid over
        // 255 chars or with non-Latin-1 characters is not sent as given.
        readBuffer1[2] = (byte) ssid.length();
        for (j = 0; j < ssid.length(); j++)
            readBuffer1[i++] = (byte) ssid.charAt(j);
        readBuffer1[i++] = (byte) 0x00;
        readBuffer1[i++] = (byte) 0x0;
        readBuffer1[i++] = (byte) 0x0;
        if (flag == 0)
            readBuffer1[i++] = (byte) 0x0;
        else
            readBuffer1[i++] = (byte) 0x1;

        WriteCmd(readBuffer1);
    }

    private void setWPA(
            String ssid,
            String password,
            byte isDhcp,
            byte encryptionType,
            byte keyType) {
        // Size check: 3 header bytes, the ssid, the encryption byte, the key-type byte, the
        // password length byte, the password and a DHCP byte, which equals 3 + ssid + 3 + password
        // + 1 with no slack.
        byte readBuffer1[] = new byte[3 + ssid.length() + 3 + password.length() + 1];
        int i = 3;
        readBuffer1[0] = 0x1f;
        readBuffer1[1] = 0x77;

        //set ssid
        readBuffer1[2] = (byte) ssid.length();
        for (int j = 0; j < ssid.length(); j++) {
            readBuffer1[i++] = (byte) ssid.charAt(j);
        }

        //encryption
        if (encryptionType == 0)
            readBuffer1[i++] = (byte) 0x02;
        else
            readBuffer1[i++] = (byte) 0x03;

        //keyType
        if (keyType == 0) {
            readBuffer1[i++] = (byte) 0x01;
        } else {
            readBuffer1[i++] = (byte) 0x00;
        }

        //password
        readBuffer1[i++] = (byte) password.length();
        for (int j = 0; j < password.length(); j++)
            readBuffer1[i++] = (byte) password.charAt(j);

        //Dhcp
        if (isDhcp == 0)
            readBuffer1[i++] = (byte) 0x0;
        else
            readBuffer1[i++] = (byte) 0x1;

        WriteCmd(readBuffer1);
    }

    private void setWEP(String ssid, String password, byte isDhcp, byte keyType) {
        // Same size as setWPA; here the two selector bytes both come from keyType, sent as 00 01
        // when keyType is 0 and 01 00 otherwise.
        byte readBuffer1[] = new byte[3 + ssid.length() + 3 + password.length() + 1];
        int i = 3;

        readBuffer1[0] = 0x1f;
        readBuffer1[1] = 0x77;

        //set ssid
        readBuffer1[2] = (byte) ssid.length();
        for (int j = 0; j < ssid.length(); j++) {
            readBuffer1[i++] = (byte) ssid.charAt(j);
        }

        //keyType
        if (keyType == 0) {
            readBuffer1[i++] = (byte) 0x00;
            readBuffer1[i++] = (byte) 0x01;
        } else {
            readBuffer1[i++] = (byte) 0x01;
            readBuffer1[i++] = (byte) 0x00;
        }

        //password
        readBuffer1[i++] = (byte) password.length();
        for (int j = 0; j < password.length(); j++)
            readBuffer1[i++] = (byte) password.charAt(j);

        //Dhcp
        if (isDhcp == 0)
            readBuffer1[i++] = (byte) 0x0;
        else
            readBuffer1[i++] = (byte) 0x1;

        WriteCmd(readBuffer1);
    }


    /**
     * @param fun    0: open network, 1: WPA, otherwise WEP
     * @param isDhcp 0: disable DHCP, otherwise enable DHCP
     */
    public void setWifiParam(String ssid, String password, byte fun, byte authentication,
                             byte encryptionType, byte keyType, byte isDhcp) {
        // A null ssid returns before anything is sent; the length test can never be true, so an
        // empty ssid still goes through.
        if (ssid == null || ssid.length() < 0)
            return;
        try {
            // setWifiParam passes its authentication argument into setWPA's encryptionType slot
            // and its encryptionType argument into setWPA's keyType slot, and setWPA never sees
            // keyType. Any exception, such as a null password on the WPA or WEP path, is caught
            // and printed, so the caller gets no error.
            if (fun == 0)
                setOpen(ssid, isDhcp);
            else if (1 == fun)
                setWPA(ssid, password, isDhcp, authentication, encryptionType);
            else
                setWEP(ssid, password, isDhcp, keyType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Four bytes 1c 70 num 00; the mode argument does not affect what is sent.
     */
    public void printNVLogo(byte num, int mode) {
        byte readBuffer1[] = {0x1c, 0x70, 0x00, 0x00};
        readBuffer1[2] = num;
        WriteCmd(readBuffer1);
    }

    /*
     * Defines NV logos: 0x1c 0x71 count, then for each logo
     * xL xH yL yH (size in 8-dot units) followed by the image data.
     */
    public boolean defineNVLogo(String[] logolist, int mode) {
        // Refuses with false while a background raster task is RUNNING, so logo data is not
        // interleaved with image bands on the same connection.
        if (mPrintImageTask != null && mPrintImageTask.getStatus() == AsyncTask.Status.RUNNING) {
            return false;
        }

        int logoNum = logolist.length;
        byte readBuffer4[] = new byte[3];
        readBuffer4[0] = 0x1c;
        readBuffer4[1] = 0x71;
        // The logo count goes out first as one byte and wraps above 255; the per-logo headers and
        // data follow in array order.
        readBuffer4[2] = (byte) logoNum;
        WriteCmd(readBuffer4);

        for (int n = 0; n < logolist.length; n++) {
            // A path that yields no bitmap stops the loop with false, but the count header and
            // every earlier logo have already been written.
            Bitmap mBitmap = BitmapConvertUtil.returnBitmap(logolist[n]);
            if (mBitmap == null) {
                Log.e("logolist============", logolist[n]);
                return false;
            }
            // Mode 0 limits the bitmap to 384 dots wide and any other mode to 576; 4000 is the
            // height limit passed along with it.
            mBitmap = BitmapConvertUtil.decodeSampledBitmapFromBitmap(mBitmap, mode == 0 ? 384 : 576, 4000);
            byte[] logoData = BitmapConvertUtil.getNVLogoByte(mBitmap);
            byte readBuffer5[] = new byte[4];
            // Width and height are sent in 8-dot units, rounded up and split into low and high
            // bytes; for example a 384x100 bitmap gives 48, 0, 13, 0 because (100+7)/8 = 13.
            readBuffer5[0] = (byte) ((mBitmap.getWidth() + 7) / 8 % 256);
            readBuffer5[1] = (byte) ((mBitmap.getWidth() + 7) / 8 / 256);
            readBuffer5[2] = (byte) ((mBitmap.getHeight() + 7) / 8 % 256);
            readBuffer5[3] = (byte) ((mBitmap.getHeight() + 7) / 8 / 256);
            WriteCmd(readBuffer5);
            WriteCmd(logoData);
        }
        return true;
    }

    /**
     * Inner, non-static AsyncTask, so doInBackground calls the enclosing instance's WriteCmd, LF
     * and TAG on the background thread; WriteCmd implementations therefore have to handle calls
     * from that thread.
     */
    protected class PrintImageTask extends AsyncTask<Void, Void, Void> {
        private Bitmap bitmap;
        private int type;
        private PrintImageTaskCallBack mprintImageCallBack;
        private int currpage;
        private int curcopies;

        public PrintImageTask(final Bitmap bitmap, int type, PrintImageTaskCallBack printImageTaskCallBack,
                              int curcopies, int currpage) {
            this.bitmap = bitmap;
            this.type = type;
            this.mprintImageCallBack = printImageTaskCallBack;
            this.curcopies = curcopies;
            this.currpage = currpage;
        }

        @Override
        protected Void doInBackground(Void... params) {
            int height = 0;
            int width = 0;
            byte[] pSend;
            Bitmap tmpBitmap = bitmap;
            // Both sides are rounded up to a multiple of 8, so a 100-row bitmap is treated as 104
            // rows, which is 13 bands of 8 dots.
            height = (tmpBitmap.getHeight() + 7) / 8 * 8;
            width = (tmpBitmap.getWidth() + 7) / 8 * 8;
            Log.d(TAG, "desWidth=" + width);
            Log.d(TAG, "desHeight=" + height);
            // The converted bitmap data is indexed below as consecutive 8-dot bands, each one
            // width bytes long, with one byte per column.
            byte[] data = BitmapConvertUtil.getNVLogoByte(tmpBitmap);
            Log.d(TAG, "data.length=" + data.length);

            // Band count rounded up to a multiple of 3; for example 13 bands gives (13+2)/3*3 =
            // 15, so the loop below runs 15/3 = 5 times.
            int fillDestHeight = ((height / 8) + 2) / 3 * 3;
            Log.d(TAG, "fillDestHeight=" + fillDestHeight);
            // One send buffer of 3 bytes per column is reused for every group of three bands.
            pSend = new byte[(width * 3)];

            for (int j = 0; j < fillDestHeight / 3; j++) {
                for (int k = 0; k < width; k++) {
                    // Interleaves the three bands column by column, so column k's bytes sit at
                    // k*3, k*3+1 and k*3+2, giving 24 vertical dots per column.
                    for (int i = 0; i < 3; i++)
                        pSend[k * 3 + i] = data[(j * 3 + i) * width + k];
                }

                byte[] cmd1 = {0x1b, 0x2a, 0x27, 00, 00};
                // Column count split into low and high bytes; for example width 384 gives 128 and
                // 1.
                cmd1[3] = (byte) (width % 256);
                cmd1[4] = (byte) (width / 256);
                WriteCmd(cmd1);

                Log.d(TAG, String.format("pSend[%d]=%s", j, bytesToHexStr(pSend)));
                WriteCmd(pSend);
                byte empty[] = {};
                WriteCmd(empty);
            }
            // After the last group, one line feed is sent through the outer instance's LF.
            LF();
            return null;
        }
    }

    /**
     * Holds page range, copy count and the command object for a caller; ExecEnd does nothing by
     * default and is not called by the code in this class, so any subclass override runs only if
     * other code calls it.
     */
    public static abstract class PrintImageTaskCallBack {
        public int frompage = 0;
        public int topage = 0;
        public int totalCopies = 0;
        public BasePrintCmd basePrintCmd = null;

        public PrintImageTaskCallBack(BasePrintCmd basePrintCmd_) {
            this.basePrintCmd = basePrintCmd_;
        }

        public void ExecEnd(int page, int copies) {
        }
    }

    /**
     * Starts a new background job only when no task exists or the previous one is no longer
     * RUNNING; returns false, without queuing, when one is still running.
     */
    public boolean printImage(Bitmap bitmap, int type, PrintImageTaskCallBack printImageTaskCallBack, int fromindex, int copies) {
        boolean bRet = false;
        // A PENDING or FINISHED task both count as idle here, so a task created but not yet
        // started would be replaced.
        if (mPrintImageTask == null || mPrintImageTask.getStatus() != AsyncTask.Status.RUNNING) {
            mPrintImageTask = new PrintImageTask(bitmap, type, printImageTaskCallBack,
                    fromindex, copies);
            mPrintImageTask.execute();
            bRet = true;
        }
        return bRet;
    }

    /**
     * Same guard as the overload above, with no callback and zero page and copy values.
     */
    public boolean printImage(Bitmap bitmap, int type) {
        boolean bRet = false;
        if (mPrintImageTask == null || mPrintImageTask.getStatus() != AsyncTask.Status.RUNNING) {
            mPrintImageTask = new PrintImageTask(bitmap, type, null, 0, 0);
            mPrintImageTask.execute();
            bRet = true;
        }
        return bRet;
    }

    /**
     * Same band conversion as PrintImageTask.doInBackground, but it runs and blocks on the calling
     * thread and ignores mPrintImageTask, so it can overlap with a running background job.
     */
    public void printImageSync(Bitmap bitmap) {
        int height = 0;
        int width = 0;
        byte[] pSend;

        height = (bitmap.getHeight() + 7) / 8 * 8;
        width = (bitmap.getWidth() + 7) / 8 * 8;

        Log.d(TAG, "desWidth=" + width);
        Log.d(TAG, "desHeight=" + height);
        byte[] data = BitmapConvertUtil.getNVLogoByte(bitmap);
        Log.d(TAG, "data.length=" + data.length);

        // Example: a 48-row bitmap gives 6 bands, rounded up to 6, so 2 groups of 24 dot rows are
        // sent.
        int fillDestHeight = ((height / 8) + 2) / 3 * 3;
        Log.d(TAG, "fillDestHeight=" + fillDestHeight);
        pSend = new byte[(width * 3)];

        for (int j = 0; j < fillDestHeight / 3; j++) {
            for (int k = 0; k < width; k++) {
                for (int i = 0; i < 3; i++)
                    pSend[k * 3 + i] = data[(j * 3 + i) * width + k];
            }

            byte[] cmd1 = {0x1b, 0x2a, 0x27, 00, 00};
            cmd1[3] = (byte) (width % 256);
            cmd1[4] = (byte) (width / 256);
            WriteCmd(cmd1);

            Log.d(TAG, String.format("pSend[%d]=%s", j, bytesToHexStr(pSend)));
            WriteCmd(pSend);
            // After each group, sends a carriage return and then 1b 4a 24; the 24 is the number of
            // dot rows one three-band group covers.
            byte feed[] = {0x0d, 0x1b, 0x4a, 24};
            WriteCmd(feed);
        }
        LF();
    }

    /**
     * Appends CRLF and encodes with the platform default charset, not mCharsetName.
     */
    public void SendLabelCMD(String cmd) {
        WriteCmd((cmd + "\r\n").getBytes());
    }

    /**
     * Tsc_ wrappers only delegate to the unprefixed method of the same name.
     */
    public void Tsc_CodePrint(String x, String y, String codetype,
                              String height, String readable,
                              String rotation, String narrow,
                              String wide, String coding) {
        CodePrint(x, y, codetype, height, readable, rotation, narrow, wide, coding);
    }

    /**
     * Concatenates the 24 slots into one line, for example BARCODE 10,20,"128",50,1,0,2,2,"ABC"
     * followed by CRLF; the remaining slots of the 1024-element array are never read.
     */
    public void CodePrint(String x, String y, String codetype,
                          String Height, String readable,
                          String Rotation, String Narrow,
                          String wide, String coding) {
        StringBuffer mStringBuffer = new StringBuffer();
        // StringBuffer.append turns a null argument into the literal text "null", so a missing
        // argument still produces a line, just a wrong one.
        String[] barcode = new String[1024];
        barcode[0] = "BARCODE";
        barcode[1] = " ";
        barcode[2] = x;
        barcode[3] = ",";
        barcode[4] = y;
        barcode[5] = ",";
        barcode[6] = "\"";
        barcode[7] = codetype;
        barcode[8] = "\"";
        barcode[9] = ",";
        barcode[10] = Height;
        barcode[11] = ",";
        barcode[12] = readable;
        barcode[13] = ",";
        barcode[14] = Rotation;
        barcode[15] = ",";
        barcode[16] = Narrow;
        barcode[17] = ",";
        barcode[18] = wide;
        barcode[19] = ",";
        barcode[20] = "\"";
        barcode[21] = coding;
        barcode[22] = "\"";
        barcode[23] = "\r\n";
        for (int i = 0; i < 24; i++) {
            mStringBuffer.append(barcode[i]);
        }
        // The String overload of WriteCmd sends the line, so its encoding is up to the subclass.
        WriteCmd(mStringBuffer.toString());
    }

    public void Tsc_SetPRINT(String setnumber, String byspeednumber) {
        SetPRINT(setnumber, byspeednumber);
    }

    /**
     * Produces "PRINT set,speed" followed by CRLF; for example ("1","1") gives PRINT 1,1.
     */
    public void SetPRINT(String setnumber, String byspeednumber) {
        StringBuffer mStringBuffer = new StringBuffer();
        String[] barcode = new String[1024];
        barcode[0] = "PRINT";
        barcode[1] = " ";
        barcode[2] = setnumber;
        barcode[3] = ",";
        barcode[4] = byspeednumber;
        barcode[5] = "\r\n";
        for (int i = 0; i < 6; i++) {
            mStringBuffer.append(barcode[i]);
        }
        WriteCmd(mStringBuffer.toString());
    }

    public void Tsc_PrintText(String x, String y, String font, String Rotation,
                              String xzoom, String yzoom, String note) {
        PrintText(x, y, font, Rotation, xzoom, yzoom, note);
    }

    public void PrintText(String x, String y, String font, String Rotation,
                          String xzoom, String yzoom, String note) {
        StringBuffer mStringBuffer = new StringBuffer();
        String[] barcode = new String[1024];
        barcode[0] = "TEXT";
        barcode[1] = " ";
        barcode[2] = x;
        barcode[3] = ",";
        barcode[4] = y;
        barcode[5] = ",";
        barcode[6] = "\"";
        barcode[7] = font;
        barcode[8] = "\"";
        barcode[9] = ",";
        barcode[10] = Rotation;
        barcode[11] = ",";
        barcode[12] = xzoom;
        barcode[13] = ",";
        barcode[14] = yzoom;
        barcode[15] = ",";
        barcode[16] = "\"";
        // Every space is removed from the text before it is quoted, so "A B" prints as "AB"; other
        // whitespace is left alone, and a null note throws NullPointerException.
        barcode[17] = note.replaceAll(" ", "");
        barcode[18] = "\"";
        barcode[19] = "\r\n";
        for (int i = 0; i < 20; i++) {
            mStringBuffer.append(barcode[i]);
        }
        WriteCmd(mStringBuffer.toString());
    }

    public void Tsc_drawBitMap(String x, String y, String Width, String Height,
                               String Pattern, byte byteimage[]) {
        drawBitMap(x, y, Width, Height, Pattern, byteimage);
    }

    /**
     * Three separate writes: the text header ending in a comma, the raw image bytes unchanged,
     * then CRLF; the byte array must already match the given width, height and pattern.
     */
    public void drawBitMap(String x, String y, String Width, String Height,
                           String Pattern, byte byteimage[]) {
        StringBuffer mStringBuffer = new StringBuffer();
        String[] barcode = new String[1024];
        barcode[0] = "BITMAP";
        barcode[1] = " ";
        barcode[2] = x;
        barcode[3] = ",";
        barcode[4] = y;
        barcode[5] = ",";
        barcode[6] = Width;
        barcode[7] = ",";
        barcode[8] = Height;
        barcode[9] = ",";
        barcode[10] = Pattern;
        barcode[11] = ",";
        for (int i = 0; i < 12; i++) {
            mStringBuffer.append(barcode[i]);
        }
        WriteCmd(mStringBuffer.toString());
        WriteCmd(byteimage);
        WriteCmd("\r\n");
    }

    public void Tsc_SetCLS() {
        SetCLS();
    }

    public void SetCLS() {
        byte[] cmd = {};
        WriteCmd(cmd);
    }

    /**
     * A fixed ASCII line, encoded with the platform default charset.
     */
    public void Tsc_SelftestPrint() {
        byte[] cmd = "SELFTEST\r\n".getBytes();
        WriteCmd(cmd);
    }

    public void Tsc_SetSize(String x, String y) {
        SetSize(x, y);
    }

    /**
     * Appends " mm" to each value; for example ("60","40") gives SIZE 60 mm,40 mm followed by
     * CRLF. SetGAP builds the same shape with GAP.
     */
    public void SetSize(String x, String y) {
        StringBuffer mStringBuffer = new StringBuffer();
        String[] barcode = new String[1024];
        barcode[0] = "SIZE";
        barcode[1] = " ";
        barcode[2] = x;
        barcode[3] = " ";
        barcode[4] = "mm";
        barcode[5] = ",";
        barcode[6] = y;
        barcode[7] = " ";
        barcode[8] = "mm";
        barcode[9] = "\r\n";
        for (int i = 0; i < 10; i++) {
            mStringBuffer.append(barcode[i]);
        }
        WriteCmd(mStringBuffer.toString());
    }

    public void Tsc_SetGAP(String x, String y) {
        SetGAP(x, y);
    }

    public void SetGAP(String x, String y) {
        StringBuffer mStringBuffer = new StringBuffer();
        String[] barcode = new String[1024];
        barcode[0] = "GAP";
        barcode[1] = " ";
        barcode[2] = x;
        barcode[3] = " ";
        barcode[4] = "mm";
        barcode[5] = ",";
        barcode[6] = y;
        barcode[7] = " ";
        barcode[8] = "mm";
        barcode[9] = "\r\n";
        for (int i = 0; i < 10; i++) {
            mStringBuffer.append(barcode[i]);
        }
        WriteCmd(mStringBuffer.toString());
    }

    public void Tsc_SetOFFSET(String n) {
        SetOFFSET(n);
    }

    /**
     * Produces OFFSET n mm followed by CRLF.
     */
    public void SetOFFSET(String n) {
        StringBuffer mStringBuffer = new StringBuffer();
        String[] barcode = new String[1024];
        barcode[0] = "OFFSET";
        barcode[1] = " ";
        barcode[2] = n;
        barcode[3] = " ";
        barcode[4] = "mm";
        barcode[5] = "\r\n";
        for (int i = 0; i < 6; i++) {
            mStringBuffer.append(barcode[i]);
        }
        WriteCmd(mStringBuffer.toString());
    }

    public void Tsc_SetSPEED(String x) {
        SetSPEED(x);
    }

    public void SetSPEED(String x) {
        StringBuffer mStringBuffer = new StringBuffer();
        String[] barcode = new String[1024];
        barcode[0] = "SPEED";
        barcode[1] = " ";
        barcode[2] = x;
        barcode[3] = "\r\n";
        for (int i = 0; i < 4; i++) {
            mStringBuffer.append(barcode[i]);
        }
        WriteCmd(mStringBuffer.toString());
    }

    public void Tsc_SetDENSITY(String n) {
        SetDENSITY(n);
    }

    public void SetDENSITY(String n) {
        StringBuffer mStringBuffer = new StringBuffer();
        String[] barcode = new String[1024];
        barcode[0] = "DENSITY";
        barcode[1] = " ";
        barcode[2] = n;
        barcode[3] = "\r\n";
        for (int i = 0; i < 4; i++) {
            mStringBuffer.append(barcode[i]);
        }
        WriteCmd(mStringBuffer.toString());
    }

    public void Tsc_SetDIRECTION(String n) {
        SetDIRECTION(n);
    }

    /**
     * An empty argument is replaced by "0"; a null argument throws NullPointerException at equals.
     */
    public void SetDIRECTION(String n) {
        if (n.equals("")) {
            n = "0";
        }
        StringBuffer mStringBuffer = new StringBuffer();
        String[] barcode = new String[1024];
        barcode[0] = "DIRECTION";
        barcode[1] = " ";
        barcode[2] = n;
        barcode[3] = "\r\n";
        for (int i = 0; i < 4; i++) {
            mStringBuffer.append(barcode[i]);
        }
        WriteCmd(mStringBuffer.toString());
    }

    public void Tsc_SetREFERENCE(String x, String y) {
        SetREFERENCE(x, y);
    }

    /**
     * Produces REFERENCE x,y followed by CRLF; the values are not checked.
     */
    public void SetREFERENCE(String x, String y) {
        StringBuffer mStringBuffer = new StringBuffer();
        String[] barcode = new String[1024];
        barcode[0] = "REFERENCE";
        barcode[1] = " ";
        barcode[2] = x;
        barcode[3] = ",";
        barcode[4] = y;
        barcode[5] = "\r\n";
        for (int i = 0; i < 6; i++) {
            mStringBuffer.append(barcode[i]);
        }
        WriteCmd(mStringBuffer.toString());
    }

    public void Tsc_SetSHIFT(String n) {
        SetSHIFT(n);
    }

    public void SetSHIFT(String n) {
        StringBuffer mStringBuffer = new StringBuffer();
        String[] barcode = new String[1024];
        barcode[0] = "SHIFT";
        barcode[1] = " ";
        barcode[2] = n;
        barcode[3] = "\r\n";
        for (int i = 0; i < 4; i++) {
            mStringBuffer.append(barcode[i]);
        }
        WriteCmd(mStringBuffer.toString());
    }

    public void Tsc_SetCODEPAGE(String x) {
        SetCODEPAGE(x);
    }

    public void SetCODEPAGE(String x) {
        StringBuffer mStringBuffer = new StringBuffer();
        String[] barcode = new String[1024];
        barcode[0] = "CODEPAGE";
        barcode[1] = " ";
        barcode[2] = x;
        barcode[3] = "\r\n";
        for (int i = 0; i < 4; i++) {
            mStringBuffer.append(barcode[i]);
        }
        WriteCmd(mStringBuffer.toString());
    }

    public void Tsc_SetFEED(String x) {
        SetFEED(x);
    }

    public void SetFEED(String x) {
        StringBuffer mStringBuffer = new StringBuffer();
        String[] barcode = new String[1024];
        barcode[0] = "FEED";
        barcode[1] = " ";
        barcode[2] = x;
        barcode[3] = "\r\n";
        for (int i = 0; i < 4; i++) {
            mStringBuffer.append(barcode[i]);
        }
        WriteCmd(mStringBuffer.toString());
    }

    public void Tsc_SetBACKFEED(String x) {
        SetBACKFEED(x);
    }

    public void SetBACKFEED(String x) {
        StringBuffer mStringBuffer = new StringBuffer();
        String[] barcode = new String[1024];
        barcode[0] = "BACKFEED";
        barcode[1] = " ";
        barcode[2] = x;
        barcode[3] = "\r\n";
        for (int i = 0; i < 4; i++) {
            mStringBuffer.append(barcode[i]);
        }
        WriteCmd(mStringBuffer.toString());
    }

    public void Tsc_SetFORMFEED() {
        SetFORMFEED();
    }

    /**
     * SetFORMFEED and SetHOME send fixed single-word lines with no parameters.
     */
    public void SetFORMFEED() {
        WriteCmd("FORMFEED\r\n".getBytes());
    }

    public void Tsc_SetHOME() {
        SetHOME();
    }

    public void SetHOME() {
        WriteCmd("HOME\r\n".getBytes());
    }

    public void Tsc_SetSOUND(String x, String y) {
        SetSOUND(x, y);
    }

    public void SetSOUND(String x, String y) {
        StringBuffer mStringBuffer = new StringBuffer();
        String[] barcode = new String[1024];
        barcode[0] = "SOUND";
        barcode[1] = " ";
        barcode[2] = x;
        barcode[3] = ",";
        barcode[4] = y;
        barcode[5] = "\r\n";
        for (int i = 0; i < 6; i++) {
            mStringBuffer.append(barcode[i]);
        }
        WriteCmd(mStringBuffer.toString());
    }

    /**
     * Fixed line BEEP followed by CRLF; it does not use the escape-byte Beep(n, t) above.
     */
    public void Tsc_Beep() {
        StringBuffer mStringBuffer = new StringBuffer();
        String[] barcode = new String[1024];
        barcode[0] = "BEEP";
        barcode[1] = "\r\n";
        for (int i = 0; i < 2; i++) {
            mStringBuffer.append(barcode[i]);
        }
        WriteCmd(mStringBuffer.toString());
    }

    /**
     * Produces LIMITFEED x mm followed by CRLF.
     */
    public void Tsc_SetLIMITFEED(String x) {
        StringBuffer mStringBuffer = new StringBuffer();
        String[] barcode = new String[1024];
        barcode[0] = "LIMITFEED";
        barcode[1] = " ";
        barcode[2] = x;
        barcode[3] = " ";
        barcode[4] = "mm";
        barcode[5] = "\r\n";
        for (int i = 0; i < 6; i++) {
            mStringBuffer.append(barcode[i]);
        }
        WriteCmd(mStringBuffer.toString());
    }

    /**
     * Produces BAR x,y,width,height followed by CRLF.
     */
    public void Tsc_SetBAR(String x, String y, String width, String height) {
        StringBuffer mStringBuffer = new StringBuffer();
        String[] barcode = new String[1024];
        barcode[0] = "BAR";
        barcode[1] = " ";
        barcode[2] = x;
        barcode[3] = ",";
        barcode[4] = y;
        barcode[5] = ",";
        barcode[6] = width;
        barcode[7] = ",";
        barcode[8] = height;
        barcode[9] = "\r\n";
        for (int i = 0; i < 10; i++) {
            mStringBuffer.append(barcode[i]);
        }
        WriteCmd(mStringBuffer.toString());
    }

    /**
     * Produces BOX startx,starty,endx,endy,thickness followed by CRLF.
     */
    public void Tsc_drawBox(String startx, String starty, String endx,
                            String endy, String linethickness) {
        StringBuffer mStringBuffer = new StringBuffer();
        String[] barcode = new String[1024];
        barcode[0] = "BOX";
        barcode[1] = " ";
        barcode[2] = startx;
        barcode[3] = ",";
        barcode[4] = starty;
        barcode[5] = ",";
        barcode[6] = endx;
        barcode[7] = ",";
        barcode[8] = endy;
        barcode[9] = ",";
        barcode[10] = linethickness;
        barcode[11] = "\r\n";
        for (int i = 0; i < 12; i++) {
            mStringBuffer.append(barcode[i]);
        }
        WriteCmd(mStringBuffer.toString());
    }

    /**
     * The file name is wrapped in double quotes but not escaped, so a quote inside it ends the
     * quoted field early.
     */
    public void Tsc_PutBmp(String x, String y, String file) {
        StringBuffer mStringBuffer = new StringBuffer();
        String[] barcode = new String[1024];
        barcode[0] = "PUTBMP";
        barcode[1] = " ";
        barcode[2] = x;
        barcode[3] = ",";
        barcode[4] = y;
        barcode[5] = ",";
        barcode[6] = "\"";
        barcode[7] = file;
        barcode[8] = "\"";
        barcode[9] = "\r\n";
        for (int i = 0; i < 10; i++) {
            mStringBuffer.append(barcode[i]);
        }
        WriteCmd(mStringBuffer.toString());
    }

    public void Tsc_PutPcx(String x, String y, String file) {
        StringBuffer mStringBuffer = new StringBuffer();
        String[] barcode = new String[1024];
        barcode[0] = "";
        barcode[1] = " ";
        barcode[2] = x;
        barcode[3] = ",";
        barcode[4] = y;
        barcode[5] = ",";
        barcode[6] = "\"";
        barcode[7] = file;
        barcode[8] = "\"";
        barcode[9] = "\r\n";
        for (int i = 0; i < 10; i++) {
            mStringBuffer.append(barcode[i]);
        }
        WriteCmd(mStringBuffer.toString());
    }

    /**
     * Produces ERASE startx,starty,endx,endy followed by CRLF.
     */
    public void Tsc_ClearData(String startx, String starty,
                              String endx, String endy) {
        StringBuffer mStringBuffer = new StringBuffer();
        String[] barcode = new String[1024];
        barcode[0] = "ERASE";
        barcode[1] = " ";
        barcode[2] = startx;
        barcode[3] = ",";
        barcode[4] = starty;
        barcode[5] = ",";
        barcode[6] = endx;
        barcode[7] = ",";
        barcode[8] = endy;
        barcode[9] = "\r\n";
        for (int i = 0; i < 10; i++) {
            mStringBuffer.append(barcode[i]);
        }
        WriteCmd(mStringBuffer.toString());
    }

    /**
     * Produces REVERSE startx,starty,width,height followed by CRLF.
     */
    public void Tsc_SetReverse(String startx, String starty,
                               String width, String height) {
        StringBuffer mStringBuffer = new StringBuffer();
        String[] barcode = new String[1024];
        barcode[0] = "REVERSE";
        barcode[1] = " ";
        barcode[2] = startx;
        barcode[3] = ",";
        barcode[4] = starty;
        barcode[5] = ",";
        barcode[6] = width;
        barcode[7] = ",";
        barcode[8] = height;
        barcode[9] = "\r\n";
        for (int i = 0; i < 10; i++) {
            mStringBuffer.append(barcode[i]);
        }
        WriteCmd(mStringBuffer.toString());
    }

    public void Tsc_loadProFile(String x) {
        StringBuffer mStringBuffer = new StringBuffer();
        String[] barcode = new String[1024];
        barcode[0] = "DOWNLOAD";
        barcode[1] = " ";
        barcode[2] = x;
        barcode[3] = "\r\n";
        for (int i = 0; i < 4; i++) {
            mStringBuffer.append(barcode[i]);
        }
        WriteCmd(mStringBuffer.toString());
    }

    /**
     * Produces DOWNLOAD "name",size,date followed by CRLF; the size is passed on as given and is
     * not checked against any data.
     */
    public void Tsc_loadDateFile(String filename, String filesize, String date) {
        StringBuffer mStringBuffer = new StringBuffer();
        String[] barcode = new String[1024];
        barcode[0] = "DOWNLOAD";
        barcode[1] = " ";
        barcode[2] = "\"";
        barcode[3] = filename;
        barcode[4] = "\"";
        barcode[5] = ",";
        barcode[6] = filesize;
        barcode[7] = ",";
        barcode[8] = date;
        barcode[9] = "\r\n";
        for (int i = 0; i < 10; i++) {
            mStringBuffer.append(barcode[i]);
        }
        WriteCmd(mStringBuffer.toString());
    }

    public void Tsc_endPro() {
        endPro();
    }

    public void endPro() {
        byte[] cmd = {};
        WriteCmd(cmd);
    }

    public void Tsc_setCounter(String x, String y) {
        StringBuffer mStringBuffer = new StringBuffer();
        String[] barcode = new String[1024];
        // The label and its first argument are joined with no separator: ("1","1") gives SET
        // COUNTER @1,1.
        barcode[0] = "SET COUNTER";
        barcode[1] = " ";
        barcode[2] = "@";
        barcode[3] = x;
        barcode[4] = ",";
        barcode[5] = y;
        barcode[6] = "\r\n";
        for (int i = 0; i < 7; i++) {
            mStringBuffer.append(barcode[i]);
        }
        WriteCmd(mStringBuffer.toString());
    }

    public void Tsc_downloadfile(String path, String filename) {
        // try-with-resources closes the stream on every path, including when a write throws.
        try (FileInputStream fin = new FileInputStream(path)) {
            // The buffer is sized from available(), which for a local file stream is normally the
            // remaining file length; the size placed in the header is this buffer length.
            byte[] b = new byte[fin.available()];
            int[] j = new int[b.length];
            byte[] command = ("DOWNLOAD \"" + filename + "\"," + b.length + ",").getBytes();
            // Reads into the buffer until end of stream; an empty file skips the loop and sends a
            // header with size 0 and no data bytes.
            while (b.length > 0 && fin.read(b) != -1) {
            }
            WriteCmd(command);
            WriteCmd(b);
            WriteCmd("\r\n");
        } catch (Exception ee) {
            // Any failure, such as a missing file, is printed to standard output; if opening
            // fails, nothing is written.
            System.out.print(ee.getMessage());
        }
    }

    public void Tsc_KILL(String x) {
        StringBuffer mStringBuffer = new StringBuffer();
        String[] barcode = new String[1024];
        barcode[0] = "KILL";
        barcode[1] = " ";
        barcode[2] = "\"";
        barcode[3] = x;
        barcode[4] = "\"";
        barcode[5] = "\r\n";
        for (int i = 0; i < 6; i++) {
            mStringBuffer.append(barcode[i]);
        }
        WriteCmd(mStringBuffer.toString());
    }

    //----------------------------------------------Label printer command

    public void Cpcl_ExecCMD(String cmd) {
        // Appends CRLF and sends the line with the platform default charset.
        WriteCmd((cmd + "\r\n").getBytes());
    }

    /**
     * Header line "! 0 lateral vertical H quantity"; with the default resolutions and ("400","1")
     * it gives ! 0 200 200 400 1 followed by CRLF.
     */
    public void Cpcl_Begin(String H, String Quantity) {
        StringBuffer mStringBuffer = new StringBuffer();
        String[] barcode = new String[1024];
        barcode[0] = "!";
        barcode[1] = " ";
        barcode[2] = "0";
        barcode[3] = " ";
        barcode[4] = Lateral_Resolution;
        barcode[5] = " ";
        barcode[6] = Vertical_Resolution;
        barcode[7] = " ";
        barcode[8] = H;
        barcode[9] = " ";
        barcode[10] = Quantity;
        barcode[11] = "\r\n";
        for (int i = 0; i < 12; i++) {
            mStringBuffer.append(barcode[i]);
        }
        String cmd = mStringBuffer.toString();
        // In debug mode the trace is reset here, so it holds only the current CPCL job;
        // Cpcl_endPro logs it once that job ends.
        if (isDebug) {
            sbCmdStr.setLength(0);
            sbCmdStr.append(cmd);
        }

        WriteCmd(cmd);
    }

    public void Cpcl_endPro() {
        if (isDebug) {
            sbCmdStr.append("FORM\r\n");
            sbCmdStr.append("PRINT\r\n");
            Log.d(TAG, "sbCmdStr=" + sbCmdStr.toString());
        }
        // Ends a CPCL job by sending both closing lines in a single write.
        WriteCmd("FORM\r\nPRINT\r\n".getBytes());
    }

    public void Cpcl_SetPageWeight(String width) {
        String cmd = "" + width + "\r\n";
        if (isDebug) {
            sbCmdStr.append(cmd);
        }
        WriteCmd(cmd);
    }

    public void Cpcl_PrintText(String n, String size, String x, String y, String text) {
        StringBuffer mStringBuffer = new StringBuffer();
        String[] barcode = new String[1024];
        barcode[0] = "";
        barcode[1] = " ";
        barcode[2] = n;
        barcode[3] = " ";
        barcode[4] = size;
        barcode[5] = " ";
        barcode[6] = x;
        barcode[7] = " ";
        barcode[8] = y;
        barcode[9] = " ";
        barcode[10] = text;
        barcode[11] = "\r\n";
        for (int i = 0; i < 12; i++) {
            mStringBuffer.append(barcode[i]);
        }
        String cmd = mStringBuffer.toString();
        if (isDebug) {
            sbCmdStr.append(cmd);
        }
        WriteCmd(cmd);
    }

    public void Cpcl_PrintText90(String n, String size, String x, String y, String text) {
        StringBuffer mStringBuffer = new StringBuffer();
        String[] barcode = new String[1024];
        barcode[0] = "";
        barcode[1] = " ";
        barcode[2] = n;
        barcode[3] = " ";
        barcode[4] = size;
        barcode[5] = " ";
        barcode[6] = x;
        barcode[7] = " ";
        barcode[8] = y;
        barcode[9] = " ";
        barcode[10] = text;
        barcode[11] = "\r\n";
        for (int i = 0; i < 12; i++) {
            mStringBuffer.append(barcode[i]);
        }
        String cmd = mStringBuffer.toString();
        if (isDebug) {
            sbCmdStr.append(cmd);
        }
        WriteCmd(cmd);
    }

    public void Cpcl_PrintText180(String n, String size, String x, String y, String text) {
        StringBuffer mStringBuffer = new StringBuffer();
        String[] barcode = new String[1024];
        barcode[0] = "";
        barcode[1] = " ";
        barcode[2] = n;
        barcode[3] = " ";
        barcode[4] = size;
        barcode[5] = " ";
        barcode[6] = x;
        barcode[7] = " ";
        barcode[8] = y;
        barcode[9] = " ";
        barcode[10] = text;
        barcode[11] = "\r\n";
        for (int i = 0; i < 12; i++) {
            mStringBuffer.append(barcode[i]);
        }
        String cmd = mStringBuffer.toString();
        if (isDebug) {
            sbCmdStr.append(cmd);
        }
        WriteCmd(cmd);
    }

    public void Cpcl_PrintText270(String n, String size, String x, String y, String text) {
        StringBuffer mStringBuffer = new StringBuffer();
        String[] barcode = new String[1024];
        barcode[0] = "";
        barcode[1] = " ";
        barcode[2] = n;
        barcode[3] = " ";
        barcode[4] = size;
        barcode[5] = " ";
        barcode[6] = x;
        barcode[7] = " ";
        barcode[8] = y;
        barcode[9] = " ";
        barcode[10] = text;
        barcode[11] = "\r\n";
        for (int i = 0; i < 12; i++) {
            mStringBuffer.append(barcode[i]);
        }
        String cmd = mStringBuffer.toString();
        if (isDebug) {
            sbCmdStr.append(cmd);
        }
        WriteCmd(cmd);
    }

    /**
     * Cpcl_TONE, Cpcl_SPEED, Cpcl_SETFF and Cpcl_ONFEED each send one keyword line with their
     * arguments separated by spaces.
     */
    public void Cpcl_TONE(String wide) {
        String cmd = "TONE " + wide + "\r\n";
        if (isDebug) {
            sbCmdStr.append(cmd);
        }
        WriteCmd(cmd.getBytes());
    }

    public void Cpcl_SPEED(String writespeed) {
        String cmd = "SPEED " + writespeed + "\r\n";
        if (isDebug) {
            sbCmdStr.append(cmd);
        }
        WriteCmd(cmd.getBytes());
    }

    /**
     * Produces SETFF n s followed by CRLF.
     */
    public void Cpcl_SETFF(String n, String s) {
        String cmd = "SETFF " + n + " " + s + "\r\n";
        if (isDebug) {
            sbCmdStr.append(cmd);
        }
        WriteCmd(cmd.getBytes());
    }

    public void Cpcl_ONFEED(String s) {
        String cmd = "ON-FEED " + s + "\r\n";
        if (isDebug) {
            sbCmdStr.append(cmd);
        }
        WriteCmd(cmd.getBytes());
    }

    public void Cpcl_NOPACE() {
        if (isDebug) {
            sbCmdStr.append("NO-PACE\r\n");
        }
        WriteCmd("NO-PACE\r\n".getBytes());
    }

    public void Cpcl_AUTOPACE() {
        if (isDebug) {
            sbCmdStr.append("AUTO-PACE\r\n");
        }
        WriteCmd("AUTO-PACE\r\n".getBytes());
    }

    public void Cpcl_PACE() {
        if (isDebug) {
            sbCmdStr.append("PACE\r\n");
        }
        WriteCmd("PACE\r\n".getBytes());
    }

    public void Cpcl_JOURNAL() {
        if (isDebug) {
            sbCmdStr.append("JOURNAL\r\n");
        }
        WriteCmd("JOURNAL\r\n".getBytes());
    }

    /**
     * Direction 0, 1 and 2 select LEFT, CENTER and RIGHT; any other direction leaves coding empty,
     * so an empty byte array is written. A null units argument throws NullPointerException at
     * trim.
     */
    public void Cpcl_Align(int direction, String units) {
        String coding = "";
        // A blank units string is not prefixed, so the command stays a bare keyword; for example
        // (1,"200") gives CENTER 200 and (0,"") gives LEFT, each followed by CRLF.
        if (!units.trim().equals("")) {
            units = " " + units;
        }
        switch (direction) {
            case 0:
                coding = "LEFT" + units + "\r\n";
                break;
            case 1:

                coding = "CENTER" + units + "\r\n";
                break;
            case 2:
                coding = "RIGHT" + units + "\r\n";
                break;
        }
        WriteCmd(coding.getBytes());
    }


    public void Cpcl_BARCODETEXT(String font, String size, String offset) {
        String cmd = String.format("", font, size, offset);
        if (isDebug) {
            sbCmdStr.append(cmd);
        }
        WriteCmd(cmd.getBytes());
    }

    /**
     * Space-separated BARCODE line, for example BARCODE 128 1 1 50 0 0 ABC followed by CRLF;
     * Cpcl_VBARCODE produces the same line with VBARCODE.
     */
    public void Cpcl_BARCODE(String type, String narrow, String wide,
                             String height, String x, String y, String barcode) {
        StringBuffer mStringBuffer = new StringBuffer();
        String[] barcode_ = new String[1024];
        barcode_[0] = "BARCODE";
        barcode_[1] = " ";
        barcode_[2] = type;
        barcode_[3] = " ";
        barcode_[4] = narrow;
        barcode_[5] = " ";
        barcode_[6] = wide;
        barcode_[7] = " ";
        barcode_[8] = height;
        barcode_[9] = " ";
        barcode_[10] = x;
        barcode_[11] = " ";
        barcode_[12] = y;
        barcode_[13] = " ";
        barcode_[14] = barcode;
        barcode_[15] = "\r\n";
        for (int i = 0; i < 16; i++) {
            mStringBuffer.append(barcode_[i]);
        }
        String cmd = mStringBuffer.toString();
        if (isDebug) {
            sbCmdStr.append(cmd);
        }
        WriteCmd(cmd);
    }

    public void Cpcl_VBARCODE(String type, String narrow, String wide,
                              String height, String x, String y, String barcode) {
        StringBuffer mStringBuffer = new StringBuffer();
        String[] barcode_ = new String[1024];
        barcode_[0] = "VBARCODE";
        barcode_[1] = " ";
        barcode_[2] = type;
        barcode_[3] = " ";
        barcode_[4] = narrow;
        barcode_[5] = " ";
        barcode_[6] = wide;
        barcode_[7] = " ";
        barcode_[8] = height;
        barcode_[9] = " ";
        barcode_[10] = x;
        barcode_[11] = " ";
        barcode_[12] = y;
        barcode_[13] = " ";
        barcode_[14] = barcode;
        barcode_[15] = "\r\n";
        for (int i = 0; i < 16; i++) {
            mStringBuffer.append(barcode_[i]);
        }
        String cmd = mStringBuffer.toString();
        if (isDebug) {
            sbCmdStr.append(cmd);
        }
        WriteCmd(cmd);
    }

    public void CPCL_PrintPCX(String path, String x, String y) {
        try (FileInputStream fin = new FileInputStream(path)) {
            byte[] b = new byte[fin.available()];
            int[] j = new int[b.length];
            String cmd = String.format("", x, y);
            byte[] command = cmd.getBytes();
            while (fin.read(b) != -1) {
            }
            if (isDebug) {
                sbCmdStr.append(cmd);
            }
            WriteCmd(command);
            String hexStr = bytesToHexStr(b);
            WriteCmd(hexStr);
            WriteCmd("\r\n");
        } catch (Exception ee) {
            System.out.print(ee.getMessage());
        }
    }

    public void CPCL_PrintPCX(String x, String y, byte[] b) {

        try {
            int[] j = new int[b.length];
            String cmd = String.format("", x, y);
            byte[] command = cmd.getBytes();
            WriteCmd(command);
            WriteCmd(b);
            WriteCmd("\r\n");
        } catch (Exception ee) {
            System.out.print(ee.getMessage());
        }
    }

    /**
     * Two hex characters per byte; for example "1b40" gives {0x1b, 0x40}. An odd trailing
     * character is ignored, and a non-hex pair throws NumberFormatException.
     */
    public static byte[] hexStr2Bytes(String src) {
        int m = 0, n = 0;
        int l = src.length() / 2;
        byte[] ret = new byte[l];
        for (int i = 0; i < l; i++) {
            m = i * 2 + 1;
            n = m + 1;
            // parseInt with radix 16 accepts upper- or lower-case digits, and the value 0-255 is
            // stored as a byte, so "ff" becomes -1.
            ret[i] = (byte) Integer.parseInt(src.substring(i * 2, m) + src.substring(m, n), 16);
        }
        return ret;
    }

    /**
     * Two lowercase hex digits per byte with no separator; for example {0x1b, 0x0a} gives "1b0a".
     * The initial capacity is only a hint, and the buffer grows as needed.
     */
    public static String bytesToHexStr(byte[] bcd) {
        StringBuffer s = new StringBuffer(bcd.length);
        String sTemp;
        for (int i = 0; i < bcd.length; i++) {
            // Masking with 0xFF turns a negative byte into 0-255, so -1 becomes "ff" rather than a
            // sign-extended "ffffffff".
            sTemp = Integer.toHexString(0xFF & bcd[i]);
            // A single-digit result gets a leading 0, keeping every byte exactly two characters
            // wide.
            if (sTemp.length() < 2)
                s.append(0);
            s.append(sTemp.toLowerCase());
        }
        return s.toString();
    }

    /**
     * Decodes pairs of hex digits case-insensitively, then builds a String with the platform
     * default charset; for example "4142" gives "AB".
     */
    public static String hexStr2Str(String hexStr) {
        String str = "0123456789ABCDEF";
        char[] hexs = hexStr.toUpperCase().toCharArray();
        byte[] bytes = new byte[hexStr.length() / 2];
        int n;
        for (int i = 0; i < bytes.length; i++) {
            // indexOf returns -1 for a non-hex character, which yields a wrong byte with no
            // exception; an odd trailing character is ignored.
            n = str.indexOf(hexs[2 * i]) * 16;
            n += str.indexOf(hexs[2 * i + 1]);
            bytes[i] = (byte) (n & 0xff);
        }
        return new String(bytes);
    }

    /**
     * Sends three writes: the header line, the image bytes as a lowercase hex string via
     * bytesToHexStr, then CRLF; in debug mode only the header line is traced.
     */
    public void CPCL_PrintEGImage(String x, String y, String width, String height, byte[] image) {
        StringBuffer mStringBuffer = new StringBuffer();
        String[] barcode = new String[1024];
        barcode[0] = "";
        barcode[1] = " ";
        barcode[2] = x;
        barcode[3] = " ";
        barcode[4] = y;
        barcode[5] = " ";
        barcode[6] = width;
        barcode[7] = " ";
        barcode[8] = height;
        barcode[9] = " ";
        barcode[10] = "\r\n";
        for (int i = 0; i < 11; i++) {
            mStringBuffer.append(barcode[i]);
        }
        String cmd = mStringBuffer.toString();
        WriteCmd(cmd);
        String hexStr = bytesToHexStr(image);
        WriteCmd(hexStr);
        WriteCmd("\r\n");
        if (isDebug) {
            sbCmdStr.append(cmd);
        }
    }

    /**
     * Sends SETMAG x y and its CRLF as two separate writes.
     */
    public void CPCL_SETMAG(String x, String y) {
        WriteCmd(String.format("SETMAG %s %s", x, y));
        WriteCmd("\r\n");
    }

    /**
     * Produces !U1 SETBOLD width followed by CRLF.
     */
    public void CPCL_SETBOLD(String width) {
        WriteCmd(String.format("!U1 SETBOLD %s\r\n", width));
    }

    /**
     * Produces BOX x0 y0 x1 y1 width followed by CRLF.
     */
    public void CPCL_BOX(String x0, String y0, String x1, String y1, String width) {
        WriteCmd(String.format("BOX %s %s %s %s %s\r\n", x0, y0, x1, y1, width));
    }

    public void CPCL_LINE(String x0, String y0, String x1, String y1, String width) {
        WriteCmd(String.format("", x0, y0, x1, y1, width));
    }

    public void CPCL_INVERSELINE(String x0, String y0, String x1, String y1, String width) {
        WriteCmd(String.format("", x0, y0, x1, y1, width));
    }

    /**
     * CPCL_End and CPCL_ABORT send fixed single-word lines.
     */
    public void CPCL_End() {
        WriteCmd("END\r\n");
    }

    public void CPCL_ABORT() {
        WriteCmd("ABORT\r\n");
    }

    /**
     * The first line is the type, then an empty slot, so two spaces come before x:
     * ("B","10","20","M2","U6",...) gives B  10 20 M2 U6 followed by CRLF.
     */
    public void CPCL_QRCODE(String type, String x, String y, String style, String level, String code) {
        StringBuffer mStringBuffer = new StringBuffer();
        String[] barcode = new String[1024];
        barcode[0] = type;
        barcode[1] = " ";
        barcode[2] = "";
        barcode[3] = " ";
        barcode[4] = x;
        barcode[5] = " ";
        barcode[6] = y;
        barcode[7] = " ";
        barcode[8] = "" + style;
        barcode[9] = " ";
        barcode[10] = "" + level;
        barcode[11] = "\r\n";
        for (int i = 0; i < 12; i++) {
            mStringBuffer.append(barcode[i]);
        }
        String cmd = mStringBuffer.toString();
        WriteCmd(cmd);
        // The code text is written exactly as given, with nothing added, and is followed directly
        // by the ENDQR line.
        WriteCmd(code);

        WriteCmd("ENDQR\r\n");
        if (isDebug) {
            sbCmdStr.append(cmd);
            sbCmdStr.append(code);
        }
    }

    /**
     * Every command in this class goes out through one of these four overloads; the subclass
     * decides encoding, transport and error handling.
     */
    public abstract void WriteCmd(String write_str);

    /**
     * Variant with an extra flag, errdisconnect; it is not called anywhere in this class.
     */
    public abstract void WriteCmd(String write_str, boolean errdisconnect);

    /**
     * The byte overload carries all escape-byte commands, raster bands and raw file data; the
     * array is passed straight from the builder methods.
     */
    public abstract void WriteCmd(byte[] out);

    /**
     * Variant with a waittime argument; it is not called anywhere in this class.
     */
    public abstract void WriteCmd(byte[] out, int waittime);

}
