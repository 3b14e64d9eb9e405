/*
 * Runs the SM2 requests through the connected client and checks the results with Bouncy Castle
 * point math on StandInKey.SM2. Key pairs are generated or set on the key, then read back. Texts
 * are encrypted and decrypted under the PIN, and decryption, signing and PIN changes each answer a
 * wrong PIN with -24. A device that cannot be opened gives -0x48 for each request tried.
 */
package com.example.usbkey3a;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.math.ec.ECPoint;
import org.junit.Test;

import standin.StandInKey;

/** SM2 over the WebSocket: key pair, encryption, PIN, signing and verifying. */
public class Sm2Test extends ServedAppCase {
    /**
     * The PIN the key starts with, 16 characters.
     */
    static final String PIN = "1234567812345678";

    @Test
    public void generatedKeyPairIsTheKeysOwn() throws Exception {
        assertEquals(0, client.value(call("StarGenKeyPair", "")));
        // These three carry no Path and return the pair that StarGenKeyPair just made.
        String d = (String) client.value("{\"FunName\":\"GenPriKey\"}");
        String x = (String) client.value("{\"FunName\":\"GenPubKeyX\"}");
        String y = (String) client.value("{\"FunName\":\"GenPubKeyY\"}");
        // The public point must be d times the curve's base point G, normalized to affine
        // coordinates.
        ECPoint q = StandInKey.SM2.getG().multiply(new BigInteger(d, 16)).normalize();
        assertEquals(hex(q.getAffineXCoord().toBigInteger()), x);
        assertEquals(hex(q.getAffineYCoord().toBigInteger()), y);
        // The key itself reports the same public key.
        assertEquals(x, client.value(call("GetPubKeyX", "")));
        assertEquals(y, client.value(call("GetPubKeyY", "")));
    }

    @Test
    public void setKeyPairIsGivenBack() throws Exception {
        BigInteger d = new BigInteger("1F2E3D4C5B6A79881F2E3D4C5B6A79881F2E3D4C5B6A79881F2E3D4C5B6A7988", 16);
        ECPoint q = StandInKey.SM2.getG().multiply(d).normalize();
        String x = hex(q.getAffineXCoord().toBigInteger());
        String y = hex(q.getAffineYCoord().toBigInteger());
        // The user name is padded with spaces to 80 characters, and GetSm2UserName returns those
        // 80 bytes as hex.
        String name = String.format("%-80s", "alice@example.com");
        assertEquals(0, client.value(call("Set_SM2_KeyPair", "\"PriKey\":\"" + hex(d) + "\",\"PubKeyX\":\"" + x
                + "\",\"PubKeyY\":\"" + y + "\",\"sm2UserName\":\"" + name + "\"")));
        assertEquals(x, client.value(call("GetPubKeyX", "")));
        assertEquals(y, client.value(call("GetPubKeyY", "")));
        assertEquals(KeyFunctionsTest.hex(name.getBytes(StandardCharsets.US_ASCII)), client.value(call("GetSm2UserName", "")));
    }

    @Test
    public void encryptedTextComesBackWithTheRightPin() throws Exception {
        // 200 characters of mixed text, as a long case beside the short one.
        String longText = "0123456789abcdefghijklmnopqrstuvwxyz 长文本".repeat(5);
        for (String text : new String[] {"hello 你好", longText}) {
            String enc = (String) client.value(call("SM2_EncString", "\"InString\":\"" + text + "\""));
            assertEquals(text, client.value(call("SM2_DecString", "\"InString\":\"" + enc + "\",\"Pin\":\"" + PIN + "\"")));
            // A wrong PIN gives -24.
            assertEquals(-24, client.call(call("SM2_DecString",
                    "\"InString\":\"" + enc + "\",\"Pin\":\"0000000000000000\"")).getInt("LastError"));
        }
    }

    @Test
    public void pinChangesOnlyWithTheRightOldOne() throws Exception {
        String newPin = "8765432187654321";
        // The old PIN must match; after the change only the new PIN decrypts.
        assertEquals(-24, client.call(call("YtSetPin",
                "\"OldPin\":\"0000000000000000\",\"NewPin\":\"" + newPin + "\"")).getInt("LastError"));
        assertEquals(0, client.value(call("YtSetPin", "\"OldPin\":\"" + PIN + "\",\"NewPin\":\"" + newPin + "\"")));
        String enc = (String) client.value(call("SM2_EncString", "\"InString\":\"pin\""));
        assertEquals("pin", client.value(call("SM2_DecString", "\"InString\":\"" + enc + "\",\"Pin\":\"" + newPin + "\"")));
        assertEquals(-24, client.call(call("SM2_DecString",
                "\"InString\":\"" + enc + "\",\"Pin\":\"" + PIN + "\"")).getInt("LastError"));
    }

    @Test
    public void signaturesVerifyOnlyForTheirMessage() throws Exception {
        for (String sign : new String[] {"YtSign", "YtSign_2"}) {
            String signature = (String) client.value(call(sign, "\"SignMsg\":\"pay 100\",\"Pin\":\"" + PIN + "\""));
            // 128 hex digits, 64 bytes, two 32-byte values.
            assertEquals(128, signature.length());
            assertEquals(true, client.value(call("YtVerfiy", "\"SignMsg\":\"pay 100\",\"Sign\":\"" + signature + "\"")));
            // YtVerfiy reports a mismatch as false with no error.
            assertEquals(false, client.value(call("YtVerfiy", "\"SignMsg\":\"pay 900\",\"Sign\":\"" + signature + "\"")));
            assertEquals(-24, client.call(call(sign,
                    "\"SignMsg\":\"pay 100\",\"Pin\":\"0000000000000000\"")).getInt("LastError"));
        }
    }

    @Test
    public void aKeyThatCannotBeOpenedGetsAnError() throws Exception {
        String noOpen = plugUnopenableDevice();
        // The values only need the right lengths, as each request is expected to fail with -0x48:
        // two copies make a 128-digit signature and the user name is 80 spaces.
        String x = hex(StandInKey.SM2.getG().getAffineXCoord().toBigInteger());
        for (String fields : new String[] {"\"FunName\":\"StarGenKeyPair\"", "\"FunName\":\"GetPubKeyX\"",
                "\"FunName\":\"YtSetPin\",\"OldPin\":\"" + PIN + "\",\"NewPin\":\"" + PIN + "\"",
                "\"FunName\":\"YtVerfiy\",\"SignMsg\":\"pay 100\",\"Sign\":\"" + x + x + "\"",
                "\"FunName\":\"Set_SM2_KeyPair\",\"PriKey\":\"" + x + "\",\"PubKeyX\":\"" + x + "\",\"PubKeyY\":\""
                        + x + "\",\"sm2UserName\":\"" + String.format("%80s", "") + "\""}) {
            // The fields text is the assertion message, naming the request that failed.
            assertEquals(fields, -0x48, client.call("{" + fields + "," + noOpen + "}").getInt("LastError"));
        }
    }

    static String hex(BigInteger value) {
        // 64 uppercase hex digits, zero-padded, for a 32-byte value.
        return String.format("%064X", value);
    }
}
