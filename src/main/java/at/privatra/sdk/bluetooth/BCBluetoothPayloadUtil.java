/*
 * Builds and unpacks the byte frames sent over Bluetooth, each bounded by start byte 2 and end
 * byte 3, where a 2, 3 or 16 inside the body may be preceded by a 16 so the markers stay
 * unambiguous. buildFrame adds a message ID header, encrypt frames AES output, and
 * unescapeControlBytes undoes the escaping on received bytes.
 */
package at.privatra.sdk.bluetooth;

import java.io.ByteArrayOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class BCBluetoothPayloadUtil {

    /**
     * Each byte becomes two lowercase hex digits and a space inside brackets, so {1, -1} gives
     * "[01 ff ]".
     */
    protected static String toHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (byte b : data) {
            sb.append(String.format("%02x ", b));
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Escaping happens first, so the length below counts the inserted escape bytes; a null payload
     * gives a six-byte frame with no body.
     */
    protected static byte[] buildFrame(MessageID msgId, byte[] payload, boolean escape) {
        byte[] result = null;

        if (escape) {
            payload = BCBluetoothPayloadUtil.escapeControlBytes(payload);
        }

        int payloadLength = (payload != null ? payload.length : 0);

        // three header bytes, the payload, two zero bytes and the end byte
        int frameSize = 3 + 1 + payloadLength + 1 + 1;

        int i = 0;
        result = new byte[frameSize];

        // start of packet
        result[i] = 2;
        i++;

        result[i] = msgId.getMessageId();
        i++;

        result[i] = 0;
        i++;

        result[result.length - 3] = 0;
        result[result.length - 2] = 0;

        // end of packet
        result[result.length - 1] = 3;

        if (payload != null) {
            System.arraycopy(payload, 0, result, 3, payload.length);
        }

        return result;
    }

    /**
     * The output is 2, then the escaped IV plus cipher text, then 3. Any cipher failure is logged
     * and rethrown as IllegalStateException.
     */
    protected static byte[] encrypt(byte[] data, byte[] sessionKey) {
        ByteArrayOutputStream bstream = new ByteArrayOutputStream();

        // start marker
        bstream.write(2);

        byte[] encryptedData = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            SecretKeySpec spec = new SecretKeySpec(sessionKey, "AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, spec);
            byte[] encrypted = cipher.doFinal(data);
            // The IV is read back because init was given none, so the provider generated it, and
            // the receiver needs it to decrypt.
            byte[] iv = cipher.getIV();

            // the IV is sent in front of the cipher text
            encryptedData = new byte[encrypted.length + iv.length];
            System.arraycopy(iv, 0, encryptedData, 0, iv.length);
            System.arraycopy(encrypted, 0, encryptedData, iv.length, encrypted.length);
        } catch (Exception e) {
            BluetoothLogger.error("BCBluetoothCryptoAESCipher", "Failed to encrypt data: " + e);
            throw new IllegalStateException("Failed to encrypt data.", e);
        }

        byte[] escaped = escapeControlBytes(encryptedData);
        bstream.write(escaped, 0, escaped.length);

        // end marker
        bstream.write(3);

        return bstream.toByteArray();
    }

    private static byte[] escapeControlBytes(byte[] payload) {
        ByteArrayOutputStream bstream = new ByteArrayOutputStream();
        for (int i = 0; i < payload.length; i++) {
            byte b = payload[i];
            // For example, 41 02 10 becomes 41 10 02 10 10.
            if (b == 2 || b == 3 || b == 16) {
                bstream.write(16);
            }
            bstream.write(b);
        }
        return bstream.toByteArray();
    }

    protected static byte[] unescapeControlBytes(byte[] payload) {
        ByteArrayOutputStream bstream = new ByteArrayOutputStream();

        for (int i = 0; i < payload.length; i++) {
            byte b = payload[i];
            // A 16 followed by another 16 yields one 16 and skips both; a 16 followed by any other
            // byte is dropped and that byte is copied on the next pass, so 10 02 becomes 02. A
            // trailing lone 16 is dropped.
            if (b == 16) {
                if (i < payload.length - 1 && payload[i + 1] == 16) {
                    // skip one control byte
                    bstream.write(b);
                    i++;
                }
            } else {
                bstream.write(b);
            }
        }

        return bstream.toByteArray();
    }

    protected enum MessageID {

        CRYPTO_REQUEST((byte) 0x70),
        CRYPTO_RESPONSE((byte) 0x71),
        BARCODE_TRANSFER((byte) 0x72),
        VEND_RESPONSE((byte) 0x73),
        ERROR((byte) 0x74),
        DISCONNECT((byte) 0x65);

        private byte messageId;

        MessageID(byte next) {
            messageId = next;
        }

        /**
         * Linear scan over the constants; an unknown ID returns null, so callers must check.
         */
        protected static MessageID fromId(byte id) {
            for (MessageID value : MessageID.values()) {
                if (value.getMessageId() == id) {
                    return value;
                }
            }
            return null;
        }

        protected byte getMessageId() {
            return messageId;
        }
    }

}
