/*
 * Sends each key request as JSON through the connected client and checks the replies against
 * StandInKey's algorithm and D8's software cipher. Storage tests write and read the key's memory
 * under the default password pair, then check which passwords, addresses and buffer positions are
 * refused and with which code. The password test changes the write pair first and then the read
 * pair, whose change is authorised by the new write pair. Some requests return their code as
 * return_value with LastError 0, so the tests read whichever field carries it.
 */
package com.example.usbkey3a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.math.BigInteger;

import org.json.JSONObject;
import org.junit.Test;

import SoftKey.CD8.D8;
import standin.AppHost;
import standin.StandInKey;

/** Find, simple algorithm, identity, storage, passwords, key cipher and modes over the WebSocket. */
public class KeyFunctionsTest extends ServedAppCase {
    /**
     * JSON fields of the default password pair, FFFFFFFF for both halves.
     */
    static final String FF = "\"HKey\":\"FFFFFFFF\",\"LKey\":\"FFFFFFFF\"";
    /**
     * 32 hex digits, a 16-byte key.
     */
    static final String KEY = "0123456789ABCDEF0011223344556677";

    @Test
    public void findByTheKeysAnswer() throws Exception {
        int in = 0x1234;
        // verf_data is the key's answer to in_data, under algorithm 0x03 for the _2 finds and 0x0a
        // for the _3 finds; each find matches only its own algorithm's answer, else -92.
        String found2 = "\"start\":0,\"in_data\":" + in + ",\"verf_data\":" + StandInKey.algorithm(0x03, in);
        String found3 = "\"start\":0,\"in_data\":" + in + ",\"verf_data\":" + StandInKey.algorithm(0x0a, in);
        assertEquals(StandInKey.PATH, client.value("{\"FunName\":\"FindPort_2\"," + found2 + "}"));
        assertEquals(StandInKey.PATH, client.value("{\"FunName\":\"FindU_2\"," + found2 + "}"));
        assertEquals(StandInKey.PATH, client.value("{\"FunName\":\"FindPort_3\"," + found3 + "}"));
        assertEquals(StandInKey.PATH, client.value("{\"FunName\":\"FindU_3\"," + found3 + "}"));
        assertEquals(-92, client.call("{\"FunName\":\"FindPort_2\"," + found3 + "}").getInt("LastError"));
        assertEquals(-92, client.call("{\"FunName\":\"FindU_3\"," + found2 + "}").getInt("LastError"));
        int highIn = 0x00ABCDEF;
        // FindPort_3 takes the answer as a long; the mask gives a negative int result its unsigned
        // value, -1 becoming 4294967295.
        long unsigned = StandInKey.algorithm(0x0a, highIn) & 0xFFFFFFFFL;
        assertEquals(AppHost.key.device, new D8(MainActivity.mUsbManager).FindPort_3(0, highIn, unsigned));
    }

    @Test
    public void simpleAlgorithmGivesTheKeysResults() throws Exception {
        // -2 covers a negative input.
        for (int in : new int[] {0x12345678, -2}) {
            String data = "\"InData\":" + in;
            // sWrite and sWrite_2 leave their result for sRead, while the Ex calls return it; the
            // _New calls use algorithms 0x0a and 0x0b.
            client.value(call("sWrite", data));
            assertEquals(StandInKey.algorithm(0x03, in), client.value("{\"FunName\":\"sRead\"}"));
            client.value(call("sWrite_2", data));
            assertEquals(StandInKey.algorithm(0x04, in), client.value("{\"FunName\":\"sRead\"}"));
            assertEquals(StandInKey.algorithm(0x03, in), client.value(call("sWriteEx", data)));
            assertEquals(StandInKey.algorithm(0x04, in), client.value(call("sWrite_2Ex", data)));
            assertEquals(StandInKey.algorithm(0x0a, in), client.value(call("sWriteEx_New", data)));
            assertEquals(StandInKey.algorithm(0x0b, in), client.value(call("sWrite_2Ex_New", data)));
        }
    }

    @Test
    public void identity() throws Exception {
        // The 8-byte seed is split: GetID_1 returns its first four bytes, 0x01020304, and GetID_2
        // the last four.
        assertEquals(0, client.value(call("SetID", "\"Seed\":\"0102030405060708\"")));
        assertEquals(0x01020304, client.value(call("GetID_1", "")));
        assertEquals(0x05060708, client.value(call("GetID_2", "")));
        // Chip ID and produce date come back as uppercase hex of the key's bytes.
        assertEquals(hex(AppHost.key.chipId), client.value(call("GetChipID", "")));
        assertEquals(hex(AppHost.key.produceDate), client.value(call("GetProduceDate", "")));
    }

    @Test
    public void storageKeepsWhatIsWritten() throws Exception {
        for (String text : new String[] {"hello", "你好，钥匙"}) {
            // YWriteString returns the length that YReadString must be given to read the text
            // back, for ASCII and Chinese text alike.
            Object length = client.value(call("YWriteString", "\"InString\":\"" + text + "\",\"Address\":20," + FF));
            assertEquals(text, client.value(call("YReadString", "\"Address\":20,\"len\":" + length + "," + FF)));
        }
        client.value(call("YWrite", "\"InData\":171,\"Address\":300," + FF));
        // 171 comes back as the signed byte -85.
        assertEquals((int) (byte) 171, client.value(call("YRead", "\"Address\":300," + FF)));

        // Fills 40 buffer bytes with i*7, writes them at address 100, clears the buffer, then
        // reads back, so the values must come from the key.
        for (int i = 0; i < 40; i++) {
            client.value("{\"FunName\":\"SetBuf\",\"pos\":" + i + ",\"InData\":" + (i * 7) + "}");
        }
        assertEquals(0, client.value(call("YWriteEx", "\"Address\":100,\"len\":40," + FF)));
        for (int i = 0; i < 40; i++) {
            client.value("{\"FunName\":\"SetBuf\",\"pos\":" + i + ",\"InData\":0}");
        }
        assertEquals(0, client.value(call("YReadEx", "\"Address\":100,\"len\":40," + FF)));
        // Checks positions 0, 13, 26 and 39, whose i*7 values 0, 91, 182 and 273 come back as the
        // signed bytes 0, 91, -74 and 17.
        for (int i = 0; i < 40; i += 13) {
            assertEquals((int) (byte) (i * 7), client.value("{\"FunName\":\"GetBuf\",\"pos\":" + i + "}"));
        }
    }

    @Test
    public void storageRefusesWrongPasswordsAndAddresses() throws Exception {
        String wrong = "\"HKey\":\"12345678\",\"LKey\":\"12345678\"";
        // Wrong passwords give -82 on writes and -83 on reads; YWriteEx and YReadEx carry the code
        // in return_value instead of LastError.
        assertEquals(-82, client.call(call("YWrite", "\"InData\":1,\"Address\":3," + wrong)).getInt("LastError"));
        assertEquals(-83, client.call(call("YRead", "\"Address\":3," + wrong)).getInt("LastError"));
        assertEquals(-82, client.value(call("YWriteEx", "\"Address\":0,\"len\":8," + wrong)));
        assertEquals(-83, client.value(call("YReadEx", "\"Address\":0,\"len\":8," + wrong)));
        assertEquals(-83, client.call(call("YReadString", "\"Address\":0,\"len\":4," + wrong)).getInt("LastError"));
        // Ten bytes from 490 give -81, YReadString gives -47 for the same run, and the single
        // address 496 gives -81 too.
        assertEquals(-81, client.call(call("YReadEx", "\"Address\":490,\"len\":10," + FF)).getInt("LastError"));
        assertEquals(-47, client.call(call("YReadString", "\"Address\":490,\"len\":10," + FF)).getInt("LastError"));
        assertEquals(-81, client.call(call("YRead", "\"Address\":496," + FF)).getInt("LastError"));
        // Buffer positions out of range give -199 on SetBuf and -198 on GetBuf.
        assertEquals(-199, client.call("{\"FunName\":\"SetBuf\",\"pos\":495,\"InData\":1}").getInt("LastError"));
        assertEquals(-198, client.call("{\"FunName\":\"GetBuf\",\"pos\":-1}").getInt("LastError"));
    }

    @Test
    public void passwordsChangeOnlyWithTheRightOldOne() throws Exception {
        String w2 = "\"HKey\":\"11112222\",\"LKey\":\"33334444\"";
        String r2 = "\"HKey\":\"55556666\",\"LKey\":\"77778888\"";
        // The old write pair must match: a wrong one gives -82, the default gives 0, and
        // afterwards only the new pair writes.
        assertEquals(-82, client.value(call("SetWritePassword",
                "\"W_Hkey\":\"1\",\"W_Lkey\":\"2\",\"new_Hkey\":\"11112222\",\"new_Lkey\":\"33334444\"")));
        assertEquals(0, client.value(call("SetWritePassword",
                "\"W_Hkey\":\"FFFFFFFF\",\"W_Lkey\":\"FFFFFFFF\",\"new_Hkey\":\"11112222\",\"new_Lkey\":\"33334444\"")));
        assertEquals(-82, client.call(call("YWrite", "\"InData\":9,\"Address\":5," + FF)).getInt("LastError"));
        client.value(call("YWrite", "\"InData\":9,\"Address\":5," + w2));

        // SetReadPassword is authorised by the write pair in its W_ fields, so the default is now
        // refused and 11112222/33334444 accepted.
        assertEquals(-82, client.value(call("SetReadPassword",
                "\"W_Hkey\":\"FFFFFFFF\",\"W_Lkey\":\"FFFFFFFF\",\"new_Hkey\":\"55556666\",\"new_Lkey\":\"77778888\"")));
        assertEquals(0, client.value(call("SetReadPassword",
                "\"W_Hkey\":\"11112222\",\"W_Lkey\":\"33334444\",\"new_Hkey\":\"55556666\",\"new_Lkey\":\"77778888\"")));
        // Reads then need the new read pair, and the read pair cannot write.
        assertEquals(9, client.value(call("YRead", "\"Address\":5," + r2)));
        assertEquals(-83, client.call(call("YRead", "\"Address\":5," + FF)).getInt("LastError"));
        assertEquals(-82, client.call(call("YWrite", "\"InData\":9,\"Address\":5," + r2)).getInt("LastError"));
    }

    @Test
    public void keyCipherMatchesTheSoftwareCipher() throws Exception {
        // After SetCal_2, the key's EncString equals D8's software StrEnc under the same key.
        assertEquals(0, client.value(call("SetCal_2", "\"Key\":\"" + KEY + "\"")));
        String enc = (String) client.value(call("EncString", "\"InString\":\"hello\""));
        assertEquals(new D8(null).StrEnc("hello", KEY), enc);
        // Decryption gives hello padded with NULs to one 8-byte block.
        assertEquals("hello\0\0\0", client.value("{\"FunName\":\"DecString\",\"InString\":\"" + enc + "\",\"Key\":\"" + KEY + "\"}"));
        // Cal encrypts the 8-byte buffer in place, matching the first block, 16 hex digits, of
        // StrEnc on bytes 0 to 7.
        assertEquals(new D8(null).StrEnc("\0\1\2\3\4\5\6\7", KEY).substring(0, 16), calOfBlock("Cal"));

        String keyNew = "FEDCBA98765432100F1E2D3C4B5A6978";
        // SetCal_New sets a separate key, so EncString_New gives other text that still decrypts
        // with that key.
        assertEquals(0, client.value(call("SetCal_New", "\"Key\":\"" + keyNew + "\"")));
        String encNew = (String) client.value(call("EncString_New", "\"InString\":\"hello\""));
        assertNotEquals(enc, encNew);
        assertEquals("hello\0\0\0", client.value("{\"FunName\":\"DecString\",\"InString\":\"" + encNew + "\",\"Key\":\"" + keyNew + "\"}"));
        assertEquals(new D8(null).StrEnc("\0\1\2\3\4\5\6\7", keyNew).substring(0, 16), calOfBlock("Cal_New"));

        String setCal = "\"new_Hkey\":\"01020304\",\"new_Lkey\":\"05060708\",";
        // SetCal needs the write pair: a wrong one gives -82, and a device that cannot be opened
        // gives -0x48.
        assertEquals(-82, client.call(call("SetCal", setCal + "\"Hkey\":\"1\",\"Lkey\":\"2\"")).getInt("LastError"));
        assertEquals(0, client.value(call("SetCal", setCal + "\"Hkey\":\"FFFFFFFF\",\"Lkey\":\"FFFFFFFF\"")));
        assertEquals(-0x48, client.call("{\"FunName\":\"SetCal\"," + plugUnopenableDevice() + "," + setCal
                + "\"Hkey\":\"FFFFFFFF\",\"Lkey\":\"FFFFFFFF\"}").getInt("LastError"));
        // SetCal's new pair replaces the first 8 bytes of the SetCal_2 key, so EncString now uses
        // 0102030405060708 followed by KEY's last 16 digits.
        assertEquals(new D8(null).StrEnc("hello", "0102030405060708" + KEY.substring(16)),
                client.value(call("EncString", "\"InString\":\"hello\"")));
    }

    @Test
    public void keyModes() throws Exception {
        assertEquals(0, client.value(call("ReSet", "")));
        assertEquals(0, client.value(call("SetHidOnly", "\"IsHidOnly\":true")));
        // IsUReadOnly is false until SetUReadOnly, and gives -92 for a path with no device.
        assertEquals(false, client.value(call("IsUReadOnly", "")));
        assertEquals(0, client.value(call("SetUReadOnly", "")));
        assertEquals(true, client.value(call("IsUReadOnly", "")));
        JSONObject noKey = client.call("{\"FunName\":\"IsUReadOnly\",\"Path\":\"/dev/none\"}");
        assertEquals(-92, noKey.getInt("LastError"));
    }

    /** SetEncBuf 0..7, the given Cal, then GetEncBuf, as hex. */
    private String calOfBlock(String cal) throws Exception {
        // Loads bytes 0 to 7 into the encryption buffer before the given Cal request.
        for (int i = 0; i < 8; i++) {
            client.value("{\"FunName\":\"SetEncBuf\",\"pos\":" + i + ",\"InData\":" + i + "}");
        }
        assertEquals(0, client.value(call(cal, "")));
        StringBuilder block = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            // GetEncBuf gives signed values; the mask lets %02X print two digits, -1 as FF.
            block.append(String.format("%02X", (Integer) client.value("{\"FunName\":\"GetEncBuf\",\"pos\":" + i + "}") & 0xFF));
        }
        return block.toString();
    }

    static String hex(byte[] bytes) {
        // Signum 1 reads the bytes as unsigned, and a width of two digits per byte keeps leading
        // zero bytes, so {0x00, 0x0A} gives 000A.
        return String.format("%0" + (bytes.length * 2) + "X", new BigInteger(1, bytes));
    }
}
