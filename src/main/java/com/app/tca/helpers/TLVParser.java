package com.app.tca.helpers;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

/**
 * Reads the BER-TLV hex that the card reader hands over for online processing. Every tag is
 * given under its upper-case hex, and the reader's own tags under the names the app uses:
 * C0 is onlineMessageKsn, C2 encOnlineMessage and C4 maskedPAN (ASCII, given as text).
 */
public class TLVParser {

    public static Hashtable<String, String> parseToHashtable(String tlv) {

        Hashtable<String, String> result = new Hashtable<String, String>();

        if (tlv != null) {
            String hex = tlv.trim().toUpperCase();
            parse(hex, 0, hex.length() - hex.length() % 2, result);
        }

        return result;
    }

    private static void parse(String hex, int pos, int end, Hashtable<String, String> result) {

        try {

            while (pos + 4 <= end) {

                int first = Integer.parseInt(hex.substring(pos, pos + 2), 16);

                // 00 and FF may pad between elements
                if (first == 0x00 || first == 0xFF) {
                    pos += 2;
                    continue;
                }

                // A tag whose low five bits are all set goes on while the next byte has bit 8 set
                int tagEnd = pos + 2;

                if ((first & 0x1F) == 0x1F) {

                    int next;

                    do {
                        next = Integer.parseInt(hex.substring(tagEnd, tagEnd + 2), 16);
                        tagEnd += 2;
                    } while ((next & 0x80) != 0);
                }

                String tag = hex.substring(pos, tagEnd);

                // Short length in one byte, or 81/82 followed by one or two length bytes
                int length = Integer.parseInt(hex.substring(tagEnd, tagEnd + 2), 16);
                int valueStart = tagEnd + 2;

                if (length > 0x80) {
                    int count = length & 0x7F;
                    length = Integer.parseInt(hex.substring(valueStart, valueStart + 2 * count), 16);
                    valueStart += 2 * count;
                }

                int valueEnd = valueStart + 2 * length;

                if (valueEnd > end) {
                    return;
                }

                String value = hex.substring(valueStart, valueEnd);

                result.put(tag, value);

                if (tag.equals("C0")) {
                    result.put("onlineMessageKsn", value);
                } else if (tag.equals("C2")) {
                    result.put("encOnlineMessage", value);
                } else if (tag.equals("C4")) {
                    result.put("maskedPAN", new String(toBytes(value), StandardCharsets.US_ASCII));
                }

                // A constructed tag holds further elements
                if ((first & 0x20) != 0) {
                    parse(hex, valueStart, valueEnd, result);
                }

                pos = valueEnd;
            }

        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private static byte[] toBytes(String hex) {

        byte[] bytes = new byte[hex.length() / 2];

        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }

        return bytes;
    }
}
