/*
 * Encodes bytes as four symbols for every three input bytes using encodeTable, and decodes them
 * back through decodeTable. The static initializer builds decodeTable as the inverse of
 * encodeTable. Both methods are stateless apart from these two tables, which the static block
 * fills before any call. Null or empty input is returned unchanged by both.
 */
package com.normenix.util;

import java.io.IOException;

public final class Base64 {

    private Base64() {
    }

    /**
     * Output symbols indexed by the 6-bit values 0 to 63 that the masks in encode produce.
     */
    private static final byte[] encodeTable;

    /**
     * Maps each symbol byte back to its 6-bit position. It covers only byte values 0 to 127 and is
     * filled in the static block.
     */
    private static byte[] decodeTable;

    public static final byte[] encode(byte[] data) throws IOException {
        if (data == null || data.length == 0) {
            return (data);
        }

        // Output length rounds up to whole four-byte groups: 4 input bytes give (4+2)/3*4 = 8.
        byte[] encodedData = new byte[((data.length + 2) / 3) * 4];

        int i = 0;
        int index = 0;
        // Consumes full three-byte groups. The mask after each shift strips the sign extension of
        // Java's signed bytes.
        while (i < data.length - 2) {
            encodedData[index++] = encodeTable[(data[i] >>> 2) & 0x3F];
            encodedData[index++] = encodeTable[(data[i + 1] >>> 4) & 0x0F | (data[i] << 4) & 0x3F];
            encodedData[index++] = encodeTable[(data[i + 2] >>> 6) & 0x03 | (data[i + 1] << 2) & 0x3F];
            encodedData[index++] = encodeTable[data[i + 2] & 0x3F];

            i += 3;
        }

        // One leftover byte yields two symbols, two leftover bytes yield three. With 4 input
        // bytes, one byte is left and 6 symbols are written before padding.
        if (i < data.length) {
            encodedData[index++] = encodeTable[(data[i] >>> 2) & 0x3F];

            if (i < data.length - 1) {
                encodedData[index++] = encodeTable[(data[i + 1] >>> 4) & 0x0F | (data[i] << 4) & 0x3F];
                encodedData[index++] = encodeTable[(data[i + 1] << 2) & 0x3F];
            } else {
                encodedData[index++] = encodeTable[(data[i] << 4) & 0x3F];
            }
        }

        // Fills the rest of the last group with the pad byte 61, which is two pads in the 4-byte
        // example.
        i = index;
        while (i < encodedData.length) {
            encodedData[index++] = 61;
            i++;
        }

        return (encodedData);
    }

    public static final byte[] decode(byte[] encodedData) throws IOException {
        int maxLength;
        int realLength;
        int index;

        if (encodedData == null || encodedData.length == 0) {
            return (encodedData);
        }

        maxLength = encodedData.length;
        realLength = maxLength;
        // Trailing pad bytes 61 are stripped to find the real symbol count.
        while (encodedData[realLength - 1] == 61) {
            realLength--;
        }

        // Each four-symbol group carries one byte fewer than its symbols: 8 symbols with 2 pads
        // give 6 - 8/4 = 4 decoded bytes.
        byte[] decodedData = new byte[realLength - encodedData.length / 4];

        for (int i = 0; i < encodedData.length; i++) {
            encodedData[i] = decodeTable[encodedData[i]];
        }

        int i = 0;
        // Rebuilds three bytes from each four symbols while at least three output slots remain;
        // the last one or two bytes are set below.
        for (index = 0; index < decodedData.length - 2; index += 3) {
            decodedData[index] = (byte) (encodedData[i] << 2 & 0xFF | (encodedData[i + 1] >>> 4) & 0x03);
            decodedData[index + 1] = (byte) (encodedData[i + 1] << 4 & 0xFF | (encodedData[i + 2] >>> 2) & 0x0F);
            decodedData[index + 2] = (byte) (encodedData[i + 2] << 6 & 0xFF | encodedData[i + 3] & 0x3F);

            i += 4;
        }

        // For 4 decoded bytes the loop stops at index 3, so this writes the fourth byte from
        // symbols 4 and 5. The next check then sees index 4 and writes nothing.
        if (index < decodedData.length) {
            decodedData[index] = (byte) (encodedData[i] << 2 & 0xFF | (encodedData[i + 1] >>> 4) & 0x03);
        }

        ++index;

        if (index < decodedData.length) {
            decodedData[index] = (byte) (encodedData[i + 1] << 4 & 0xFF | (encodedData[i + 2] >>> 2) & 0x0F);
        }

        return (decodedData);
    }

    static {
        encodeTable = new byte[] {65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85,
                                  86, 87, 88, 89, 90, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109,
                                  110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 48, 49, 50, 51, 52,
                                  53, 54, 55, 56, 57, 43, 47};

        decodeTable = new byte[128];
        for (int i = 0; i < encodeTable.length; i++) {
            decodeTable[encodeTable[i]] = (byte) i;
        }
    }
}
