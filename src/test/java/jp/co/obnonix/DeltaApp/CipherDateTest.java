/*
 * The tests check that DeltaCipher round-trips data and shapes its key to 16 bytes, and that
 * DeltaDate turns calendar fields read as Japan time into epoch seconds.
 */
package jp.co.obnonix.DeltaApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class CipherDateTest {

    @Test
    public void encryptThenDecryptGivesTheInputBack() throws Exception {
        byte[] plain = "save data ①".getBytes(StandardCharsets.UTF_8);
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        byte[] coded = DeltaCipher.encrypt(plain, key);
        assertFalse(Arrays.equals(plain, coded));
        assertArrayEquals(plain, DeltaCipher.decrypt(coded, key));
    }

    /**
     * A shorter key acts as if padded with zero bytes, so a trailing zero changes nothing; bytes
     * past the sixteenth are ignored.
     */
    @Test
    public void keysArePaddedWithZerosOrCutTo16Bytes() throws Exception {
        byte[] plain = "x".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(DeltaCipher.encrypt(plain, "abc\0".getBytes(StandardCharsets.UTF_8)),
                DeltaCipher.encrypt(plain, "abc".getBytes(StandardCharsets.UTF_8)));
        assertArrayEquals(DeltaCipher.encrypt(plain, "0123456789abcdef".getBytes(StandardCharsets.UTF_8)),
                DeltaCipher.encrypt(plain, "0123456789abcdefXYZ".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void convertDatetimeJstGivesEpochSeconds() {
        // The second case gives -32401, which is 9 × 3600 + 1 below zero: the fields are read nine
        // hours ahead of UTC, and earlier instants come out negative.
        assertEquals(946684800L, DeltaDate.ConvertDatetimeJST(100, 0, 1, 9, 0, 0));
        assertEquals(-32401L, DeltaDate.ConvertDatetimeJST(69, 11, 31, 23, 59, 59));
    }
}
