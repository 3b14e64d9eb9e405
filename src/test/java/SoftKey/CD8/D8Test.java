/*
 * Drives D8 directly against the host's UsbManager, with a new StandInKey's device listed and
 * permitted before each test. The tests cover opening and programming the key, licence data, large
 * memory behind its password pairs, the software and raw ciphers, SM2 buffers and the simple
 * algorithm. Two of them end by checking that get_LastError is still 0.
 */
package SoftKey.CD8;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.nio.charset.StandardCharsets;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInKey;

/** D8's public calls that the app does not reach, on the host's UsbManager and the stand-in key. */
@RunWith(RobolectricTestRunner.class)
public class D8Test {
    /**
     * The default value of both halves of a password pair, passed as both halves in the
     * large-memory test.
     */
    static final String FF = "FFFFFFFF";
    StandInKey key;
    UsbDevice device;
    D8 d8;

    @Before
    public void plugKey() {
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        key = new StandInKey();
        device = key.device;
        // The true lists the device with permission already granted.
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        d8 = new D8(usb);
    }

    @Test(timeout = 60000)
    public void programKeys() {
        // A wrong 8-byte open key is refused with StandInKey.REFUSED, and FindD8 then finds no
        // device for it.
        assertEquals(StandInKey.REFUSED, d8.OpenKey("0011223344556677", device));
        assertNull(d8.FindD8(0, "0011223344556677"));
        // Nine bytes, the right key plus 00, give -8025 rather than the refusal, so a wrong length
        // fails apart from a wrong value.
        assertEquals(-8025, d8.OpenKey(key.openKey + "00", device));
        try {
            // Hex is read in pairs, so an odd count of digits runs past the end of the string and
            // throws.
            d8.OpenKey("A1B", device);
            fail();
        } catch (StringIndexOutOfBoundsException oddLength) {
        }
        assertEquals(0, d8.OpenKey(key.openKey, device));
        assertEquals(device, d8.FindD8(0, key.openKey));
        assertEquals(0, d8.RunFuntion("main", device));
        // A function name of 25 characters gives -79, while main runs.
        assertEquals(-79, d8.RunFuntion("a_function_name_of_25_chr", device));
        // 600 bytes of i*31, so neighbouring bytes differ, are written at offset 10 and read back
        // whole.
        byte[] vars = new byte[600];
        for (int i = 0; i < vars.length; i++) {
            vars[i] = (byte) (i * 31);
        }
        assertEquals(0, d8.SetVar(vars, 10, vars.length, device));
        assertArrayEquals(vars, d8.GetVar(10, vars.length, device));
        assertEquals(0, d8.CloseKey(device));
        // GetFuncVer still answers after CloseKey.
        assertEquals(key.funcVer, d8.GetFuncVer(device));
        assertEquals(0, d8.get_LastError());
    }

    @Test
    public void licenceDataIsReported() {
        assertEquals(key.userId, d8.GetUserID(device));
        assertEquals(key.leaveNumber, d8.GetLeaveNumber(device));
        // Worked case: the date ten days before the key's limit date, as text, leaves 10 days.
        assertEquals(10, d8.GetLeaveDays(key.limitDate.minus(10, ChronoUnit.DAYS).toString(), device));
        assertEquals(key.limitBindCount, d8.GetLimitBindCount(device));
        assertEquals(key.alreadyBindCount, d8.GetAlreadyBindCount(device));
        assertEquals(0, d8.get_LastError());
    }

    @Test
    public void largeMemoryKeepsDataBehindItsPasswords() {
        byte[] data = new byte[500];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7 + 1);
        }
        // 500 bytes at address 1000 with the default passwords come back unchanged.
        assertEquals(0, d8.WriteEprom(data, 1000, data.length, FF, FF, device));
        byte[] read = new byte[500];
        assertEquals(0, d8.ReadEprom(read, 1000, read.length, FF, FF, device));
        assertArrayEquals(data, read);
        assertEquals(StandInKey.REFUSED, d8.WriteEprom(data, 0, 8, "1", "2", device));
        assertEquals(StandInKey.REFUSED, d8.ReadEprom(read, 0, 8, "1", "2", device));

        // Changing the write password needs the old pair; after the change only W1 and W2 may
        // write.
        assertEquals(StandInKey.REFUSED, d8.NewSetWritePassword("1", "2", "W1", "W2", device));
        assertEquals(0, d8.NewSetWritePassword(FF, FF, "W1", "W2", device));
        assertEquals(StandInKey.REFUSED, d8.WriteEprom(data, 0, 8, FF, FF, device));
        assertEquals(0, d8.WriteEprom(data, 0, 8, "W1", "W2", device));
        // FFFFFFFF is accepted as the old pair here even though the write password is now W1/W2;
        // from then on reads need R1 and R2.
        assertEquals(0, d8.NewSetReadPassword(FF, FF, "R1", "R2", device));
        assertEquals(0, d8.ReadEprom(read, 1000, 8, "R1", "R2", device));
        assertEquals(StandInKey.REFUSED, d8.ReadEprom(read, 1000, 8, FF, FF, device));

        // The 6 is a byte count: two GB2312 characters of two bytes each plus ok; reading 6 bytes
        // at 40 gives the text back.
        assertEquals(6, d8.NewWriteString("钥匙ok", 40, FF, FF, device));
        assertEquals("钥匙ok", d8.NewReadString(40, 6, FF, FF, device));
    }

    @Test
    public void softwareCipherAndRawCalls() {
        String k = "00112233445566778899AABBCCDDEEFF";
        String enc = d8.StrEnc("软件加密 text", k);
        // Decryption keeps one trailing NUL, and DecString with the same key gives the same text
        // as StrDec.
        assertEquals("软件加密 text\0", d8.StrDec(enc, k));
        assertEquals("软件加密 text\0", d8.DecString(enc, k));
        byte[] block = "8 bytes!".getBytes(StandardCharsets.US_ASCII);
        byte[] cipher = new byte[8];
        byte[] back = new byte[8];
        // One 8-byte block under the 16-byte key from 32 hex digits; the cipher must differ from
        // the block and DeCode restores it.
        d8.EnCode(block, cipher, k);
        assertFalse(Arrays.equals(block, cipher));
        d8.DeCode(cipher, back, k);
        assertArrayEquals(block, back);

        byte[] plain = new byte[300];
        for (int i = 0; i < plain.length; i++) {
            plain[i] = (byte) i;
        }
        byte[] sm2 = d8.SM2_EncBuf(plain, plain.length, device);
        // Expected size is 300 bytes plus 97 for each of three pieces, 591 in all; 97 is an SM2
        // ciphertext's 65-byte point and 32-byte SM3 digest.
        assertEquals(300 + 3 * 97, sm2.length);
        assertArrayEquals(plain, d8.SM2_DecBuf(sm2, sm2.length, "1234567812345678", device));

        assertEquals(0, d8.SetU(true, false, device));
        assertEquals(0, d8.sWrite(77, device));
        // sRead gives the result of the last write: algorithm 0x03 after sWrite and 0x04 after
        // sWrite_2.
        assertEquals(StandInKey.algorithm(0x03, 77), d8.sRead(device));
        assertEquals(0, d8.sWrite_2(77, device));
        assertEquals(StandInKey.algorithm(0x04, 77), d8.sRead(device));
        assertEquals(key.versionEx, d8.NT_GetVersionEx(device));
    }
}
