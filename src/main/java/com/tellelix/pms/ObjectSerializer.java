/*
 * Turns any Serializable object into a string made only of the letters 'a' to 'p' and back. It
 * runs standard Java serialization and encodes each resulting byte as two letters. A null object
 * becomes "" and a null or empty string becomes null, so null survives the round trip. Any failure
 * inside either method is rethrown as an unchecked RuntimeException.
 */
package com.tellelix.pms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ObjectSerializer {
    public static String serialize(Serializable object) throws IOException {

            // Empty string marks a null object; deserialize maps it back to null.
            if (object == null) {
                return "";
            }
            try {
                ByteArrayOutputStream serialObj = new ByteArrayOutputStream();
                ObjectOutputStream objStream = new ObjectOutputStream(serialObj);
                objStream.writeObject(object);
                objStream.close();
                return encodeBytes(serialObj.toByteArray());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }



    }
    public static Object deserialize(String str) throws IOException {

            if (str == null || str.length() == 0)
                return null;
            try {
                ByteArrayInputStream serialObj = new ByteArrayInputStream(decodeBytes(str));
                ObjectInputStream objStream = new ObjectInputStream(serialObj);
                return objStream.readObject();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }


    }

    // Encodes each byte as two letters 'a'..'p', one per nibble
    public static String encodeBytes(byte[] bytes) {
        StringBuffer strBuf = new StringBuffer();

        for (int i = 0; i < bytes.length; i++) {
            // The & 0xF masks away sign extension: byte 0x3C gives 'd','m', and byte -1 (0xFF)
            // shifts to -1, masks to 15 and gives 'p','p'.
            strBuf.append((char) (((bytes[i] >> 4) & 0xF) + 'a'));
            strBuf.append((char) (((bytes[i]) & 0xF) + 'a'));
        }

        return strBuf.toString();
    }
    public static byte[] decodeBytes(String str) {
        // Input length must be even; an odd length makes charAt(i + 1) throw on the last
        // character.
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < str.length(); i += 2) {
            char c = str.charAt(i);
            bytes[i / 2] = (byte) ((c - 'a') << 4);
            c = str.charAt(i + 1);
            // Reverses the encoding: "dm" gives 3 << 4 = 48 plus 12 = 60 (0x3C); "pp" gives 240,
            // stored as byte -16, plus 15 = -1.
            bytes[i / 2] += (c - 'a');
        }
        return bytes;
    }
}
