/*
 * Encodes bytes in the Base64 layout, three input bytes to four output symbols, but looks up each
 * 6-bit value in ENCODE_TABLE and pads with '='. The result is a byte array rather than a String.
 */
package com.dorberex.plugin.api.crypto;

public final class Base64Encoder {
    private static final byte[] ENCODE_TABLE = {
            'A', 'B', '5', '6', '7', '8', '9', 'H', 'I', 'J', 
            'K', 'L', 'v', 'w', 'x', 'y', 'z', 'R', 'S', 'T', 
            'U', 'V', 'W', 'X', 'Y', 'Z', 'a', 'q', 'r', 's', 
            't', 'u', 'C', 'D', 'E', 'F', 'G', 'g', 'h', 'i', 
            'j', 'k', 'M', 'N', 'O', 'P', 'Q', 'b', 'c', 'd', 
            'e', 'f', '0', '1', '2', '3', '4', 'l', 'm', 'n', 
            'o', 'p', '+', '/' };
    private static final byte ENCODE_PADDING = '=';
    private static final byte[] DECODE_TABLE = new byte[128];

    static {
        for (int i = 0; i < ENCODE_TABLE.length; i++)
            DECODE_TABLE[ENCODE_TABLE[i]] = ((byte) i);
    }

    /**
     * The output length is 4 * ceil(n / 3): 24 bytes give 32 symbols and 25 give 36. An empty
     * input gives an empty array.
     */
    public static byte[] encode(byte[] source) {
        int rem = source.length % 3;
        byte[] destination;
        if (rem == 0)
            destination = new byte[4 * source.length / 3];
        else {
            destination = new byte[4 * (source.length / 3 + 1)];
        }

        int loops = source.length - rem;
        // Handles only whole three-byte groups; loops leaves out the trailing rem bytes.
        int i = 0; for (int j = 0; i < loops; j += 4) {
            int byte0 = source[i] & 0xFF;
            int byte1 = source[(i + 1)] & 0xFF;
            int byte2 = source[(i + 2)] & 0xFF;

            destination[j] = ENCODE_TABLE[(byte0 >>> 2 & 0x3F)];
            // Joins the low 4 bits of byte0 with the high 4 bits of byte1; the & 0x3F drops the
            // bits shifted above six.
            destination[(j + 1)] = ENCODE_TABLE[((byte0 << 4 | byte1 >>> 4) & 0x3F)];
            destination[(j + 2)] = ENCODE_TABLE[((byte1 << 2 | byte2 >>> 6) & 0x3F)];
            destination[(j + 3)] = ENCODE_TABLE[(byte2 & 0x3F)];
            i += 3;
        }

        switch (rem) {
        // One leftover byte yields two symbols and two '=' signs; for 0x00 both symbols are
        // ENCODE_TABLE[0].
        case 1:
            int byte0 = source[(source.length - 1)] & 0xFF;
            destination[(destination.length - 4)] = ENCODE_TABLE[(byte0 >>> 2 & 0x3F)];
            destination[(destination.length - 3)] = ENCODE_TABLE[(byte0 << 4 & 0x3F)];
            destination[(destination.length - 2)] = ENCODE_PADDING;
            destination[(destination.length - 1)] = ENCODE_PADDING;
            break;
        // Two leftover bytes yield three symbols and one '='; the last symbol takes the low 4 bits
        // of byte1 shifted left by 2.
        case 2:
            byte0 = source[(source.length - 2)] & 0xFF;
            int byte1 = source[(source.length - 1)] & 0xFF;

            destination[(destination.length - 4)] = ENCODE_TABLE[(byte0 >>> 2 & 0x3F)];
            destination[(destination.length - 3)] = ENCODE_TABLE[((byte0 << 4 | byte1 >>> 4) & 0x3F)];
            destination[(destination.length - 2)] = ENCODE_TABLE[(byte1 << 2 & 0x3F)];
            destination[(destination.length - 1)] = ENCODE_PADDING;
        }

        return destination;
    }

}
