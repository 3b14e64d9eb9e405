/*
 * Stand-in for the USB key, a device that is not rebuilt here. It answers each frame that D8 sends
 * by SET_REPORT from its own state, and keeps that answer for the GET_REPORT that follows.
 *
 * Its simple algorithms (see algorithm) take the 4 data bytes as one little-endian word x and answer
 * one word: 0x03 gives x * 5 + 0x01234567, 0x04 gives x ^ 0x5A5AA5A5, 0x0a gives x rotated left by
 * 8 bits plus 0x11111111, 0x0b gives (~x) * 3.
 * Its 512-byte memory holds the read password at 0x1F0 and the write password at 0x1F8, both
 * FFFFFFFF FFFFFFFF at first. Cal and Cal_New run each 8-byte block through D8.EnCode's cipher
 * under their own 16-byte keys; SetCal writes bytes 0..7 of Cal's key.
 * SM2 and SM3 are BouncyCastle's: the key holds an SM2 key pair on sm2p256v1 (a new one at first),
 * an 80-byte user name and a 16-character PIN, first "1234567812345678", which decrypting and
 * signing need. It signs and verifies a digest as SM2Signer's message, with r||s as 64 bytes.
 * Program-key frames (0x8x and 0x7x) answer a 2-byte code first, 0 for success, REFUSED otherwise.
 * Its large memory (28 KB) has its own read and write passwords, two 8-character halves each, first
 * FFFFFFFF FFFFFFFF. The licence figures below are only kept and reported: nothing sets them.
 */
package standin;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import SoftKey.CD8.Covert;
import SoftKey.CD8.D8;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

public class StandInKey {
	public static final String PATH = "/dev/bus/usb/001/002";
	public static final ECDomainParameters SM2 = new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"));
	/** The stand-in key behind each device name, for ShadowKeyConnection. */
	static final Map<String, StandInKey> KEYS = new ConcurrentHashMap<>();

	public final UsbDevice device;
	public final byte version = 0x25;
	public final byte versionEx = 0x31;
	public final byte[] produceDate = "2026-12-16 09:30".getBytes(StandardCharsets.US_ASCII);
	public final byte[] chipId = "USBKEY-CHIP-0001".getBytes(StandardCharsets.US_ASCII);
	public static final int REFUSED = -1;
	public final String openKey = "A1B2C3D4E5F60718";
	public final byte funcVer = 7;
	public final int userId = 40000;
	public final int leaveNumber = 120;
	public final LocalDate limitDate = LocalDate.of(2027, 6, 30);
	public final byte limitBindCount = 5;
	public final byte alreadyBindCount = 2;

	private final byte[] memory = new byte[512];
	private final byte[] id = new byte[8];
	private final byte[] calKey = new byte[16];
	private final byte[] calKeyNew = new byte[16];
	private boolean hidOnly;
	private boolean uReadOnly;
	private final SecureRandom random = new SecureRandom();
	/** SM2 private key, public X and Y, 32 bytes each, then the 80-byte user name. */
	private final byte[] sm2 = new byte[3 * 32 + 80];
	private final byte[] pin = "1234567812345678".getBytes(StandardCharsets.US_ASCII);
	private final byte[] vars = new byte[1024];
	private final byte[] eprom = new byte[28 * 1024];
	/** The large memory's read and write passwords, each as D8 sends them: two 9-byte fields. */
	private final byte[] epromReadPwd = "FFFFFFFF\0FFFFFFFF\0".getBytes(StandardCharsets.US_ASCII);
	private final byte[] epromWritePwd = epromReadPwd.clone();
	private boolean usbOnly;

	private final byte[] answer = new byte[255];

	public StandInKey() {
		UsbInterface hid = new UsbInterface(0, 0, "HID", 3, 0, 0);
		hid.setEndpoints(new Parcelable[0]);
		UsbConfiguration configuration = new UsbConfiguration(1, "key", 0x80, 50);
		configuration.setInterfaces(new Parcelable[] {hid});
		device = new UsbDevice.Builder(PATH, 0x3689, 0x8762, 0, 0, 0, "stand-in", "USB key", "1.0",
				new UsbConfiguration[] {configuration}, "0001", false, false, false, false, false)
				.build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "0001";
					}
				});
		Arrays.fill(memory, 0x1F0, 0x200, (byte) 0xFF);
		genKeyPair();
		KEYS.put(PATH, this);
	}

	/** The key's simple algorithm of each command, on the word that D8 sends. */
	public static int algorithm(int command, int x) {
		switch (command) {
			case 0x03:
				return x * 5 + 0x01234567;
			case 0x04:
				return x ^ 0x5A5AA5A5;
			case 0x0a:
				return Integer.rotateLeft(x, 8) + 0x11111111;
			default:
				return ~x * 3;
		}
	}

	/** A frame from D8: command in byte 1; length 21 for the short commands, 255 for the others. */
	synchronized void setReport(byte[] frame, int length) {
		Arrays.fill(answer, (byte) 0);
		int command = frame[1] & 0xFF;
		switch (command) {
			case 0x01:
				answer[0] = version;
				break;
			case 0x05:
				answer[0] = versionEx;
				break;
			case 0x02:
				System.arraycopy(id, 0, answer, 0, 8);
				break;
			case 0x03:
			case 0x04:
			case 0x0a:
			case 0x0b:
				int x = (frame[2] & 0xFF) | (frame[3] & 0xFF) << 8 | (frame[4] & 0xFF) << 16 | frame[5] << 24;
				Covert.var2Buf(answer, 0, algorithm(command, x), 4);
				break;
			case 0x06:
				boolean writable = mayWrite(frame);
				answer[0] = status(writable);
				if (writable) {
					System.arraycopy(frame, 13, calKey, 0, 8);
				}
				break;
			case 0x07:
				System.arraycopy(frame, 2, id, 0, 8);
				break;
			case 0x08:
				cal(frame, calKey);
				break;
			case 0x09:
				// Type 0 sets key bytes 8..15, type 1 bytes 0..7.
				System.arraycopy(frame, 3, calKey, frame[2] == 0 ? 8 : 0, 8);
				break;
			case 0x0c:
				cal(frame, calKeyNew);
				break;
			case 0x0d:
				System.arraycopy(frame, 3, calKeyNew, frame[2] == 0 ? 8 : 0, 8);
				break;
			case 0x0f:
				answer[0] = 0x20;
				System.arraycopy(produceDate, 0, answer, 1, 16);
				break;
			case 0x10:
				if (mayRead(frame)) {
					answer[0] = 0x53;
					answer[1] = memory[((frame[2] & 0xFF) == 0xA0 ? 256 : 0) + (frame[3] & 0xFF)];
				}
				break;
			case 0x11:
				if (mayWrite(frame)) {
					memory[((frame[2] & 0xFF) == 0x60 ? 256 : 0) + (frame[3] & 0xFF)] = frame[4];
					answer[1] = 1;
				}
				break;
			case 0x12:
			case 0x13:
				// The address goes as twice its high byte, then its low byte.
				int address = (frame[2] & 0xFF) / 2 * 256 + (frame[3] & 0xFF);
				int count = frame[4] & 0xFF;
				boolean allowed = (command == 0x12 ? mayRead(frame) : mayWrite(frame)) && address + count <= 512;
				answer[0] = status(allowed);
				if (allowed && command == 0x12) {
					System.arraycopy(memory, address, answer, 1, count);
				} else if (allowed) {
					System.arraycopy(frame, 13, memory, address, count);
				}
				break;
			case 0x20:
				break;
			case 0x42:
				usbOnly = frame[2] == 1;
				hidOnly = frame[3] == 1;
				break;
			case 0x73:
				code(0, userId);
				break;
			case 0x74:
				code(0, leaveNumber);
				break;
			case 0x7b:
				// The check date comes as text, yyyy-MM-dd.
				try {
					LocalDate checkDate = LocalDate.parse(new String(frame, 2, 10, StandardCharsets.US_ASCII));
					code(0, (int) ChronoUnit.DAYS.between(checkDate, limitDate));
				} catch (DateTimeException e) {
					code(REFUSED, 0);
				}
				break;
			case 0x7c:
				code(0, 0);
				answer[2] = limitBindCount;
				answer[3] = alreadyBindCount;
				break;
			case 0x82:
			case 0x88:
				code(0, 0);
				break;
			case 0x84:
			case 0x85:
			case 0x8d:
			case 0x8e:
				programMemory(command, frame);
				break;
			case 0x87:
				byte[] sent = Arrays.copyOfRange(frame, 2, 10);
				code(Arrays.equals(sent, hexBytes(openKey)) ? 0 : REFUSED, 0);
				break;
			case 0x8c:
				answer[1] = funcVer;
				break;
			case 0x8f:
				byte[] password = frame[2] == 1 ? epromWritePwd : epromReadPwd;
				boolean oldRight = Arrays.equals(frame, 3, 21, password, 0, 18);
				if (oldRight) {
					System.arraycopy(frame, 21, password, 0, 18);
				}
				code(oldRight ? 0 : REFUSED, 0);
				break;
			case 0x32:
				System.arraycopy(frame, 2, sm2, 0, sm2.length);
				answer[0] = 0x20;
				break;
			case 0x33:
				System.arraycopy(sm2, 32, answer, 1, sm2.length - 32);
				answer[0] = 0x20;
				break;
			case 0x34:
			case 0x35:
			case 0x36:
			case 0x37:
			case 0x51:
			case 0x52:
				sm2Frame(command, frame);
				break;
			case 0x53:
				if (length > 21) {
					sm2Frame(command, frame);
					break;
				}
				answer[0] = 0x20;
				System.arraycopy(chipId, 0, answer, 1, 16);
				break;
			case 0x55:
				hidOnly = frame[2] == 0;
				break;
			case 0x56:
				uReadOnly = true;
				break;
			case 0x57:
				answer[1] = (byte) (uReadOnly ? 1 : 0);
				break;
			default:
				answer[0] = answer[1] = (byte) 0xFF;
		}
	}

	/** An SM2 frame: status 0x20 in answer byte 0, and byte 1 (byte 2 for 0x35) 0 where refused. */
	private void sm2Frame(int command, byte[] frame) {
		answer[0] = 0x20;
		boolean pinRight = Arrays.equals(frame, 2, 18, pin, 0, 16);
		try {
			switch (command) {
				case 0x34:
					SM2Engine encrypt = new SM2Engine(SM2Engine.Mode.C1C3C2);
					encrypt.init(true, new ParametersWithRandom(publicKey(), random));
					byte[] cipher = encrypt.processBlock(frame, 3, frame[2] & 0xFF);
					System.arraycopy(cipher, 0, answer, 2, cipher.length);
					answer[1] = 1;
					break;
				case 0x35:
					if (pinRight) {
						answer[2] = 0x20;
						SM2Engine decrypt = new SM2Engine(SM2Engine.Mode.C1C3C2);
						decrypt.init(false, privateKey());
						byte[] plain = decrypt.processBlock(frame, 19, frame[18] & 0xFF);
						System.arraycopy(plain, 0, answer, 3, plain.length);
						answer[1] = 1;
					}
					break;
				case 0x36:
					if (pinRight) {
						System.arraycopy(frame, 18, pin, 0, 16);
						answer[1] = 0x20;
					}
					break;
				case 0x37:
					genKeyPair();
					System.arraycopy(sm2, 0, answer, 1, 3 * 32);
					break;
				case 0x52:
					SM2Signer verifier = new SM2Signer(PlainDSAEncoding.INSTANCE);
					verifier.init(false, publicKey());
					verifier.update(frame, 2, 32);
					answer[1] = (byte) (verifier.verifySignature(Arrays.copyOfRange(frame, 34, 98)) ? 1 : 0);
					break;
				default: // 0x51 and 0x53: sign the digest in bytes 18..49
					if (pinRight) {
						SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
						signer.init(true, new ParametersWithRandom(privateKey(), random));
						signer.update(frame, 18, 32);
						System.arraycopy(signer.generateSignature(), 0, answer, 2, 64);
						answer[1] = 0x20;
					}
			}
		} catch (CryptoException | RuntimeException e) {
			answer[1] = 0;
		}
	}

	private void genKeyPair() {
		ECKeyPairGenerator generator = new ECKeyPairGenerator();
		generator.init(new ECKeyGenerationParameters(SM2, random));
		AsymmetricCipherKeyPair pair = generator.generateKeyPair();
		ECPoint q = ((ECPublicKeyParameters) pair.getPublic()).getQ().normalize();
		BigInteger[] values = {((ECPrivateKeyParameters) pair.getPrivate()).getD(),
				q.getAffineXCoord().toBigInteger(), q.getAffineYCoord().toBigInteger()};
		for (int i = 0; i < 3; i++) {
			System.arraycopy(BigIntegers.asUnsignedByteArray(32, values[i]), 0, sm2, 32 * i, 32);
		}
	}

	private ECPrivateKeyParameters privateKey() {
		return new ECPrivateKeyParameters(new BigInteger(1, Arrays.copyOfRange(sm2, 0, 32)), SM2);
	}

	private ECPublicKeyParameters publicKey() {
		return new ECPublicKeyParameters(SM2.getCurve().createPoint(new BigInteger(1, Arrays.copyOfRange(sm2, 32, 64)),
				new BigInteger(1, Arrays.copyOfRange(sm2, 64, 96))), SM2);
	}

	/**
	 * SetVar/GetVar (0x84/0x85) and WriteEprom/ReadEprom (0x8d/0x8e): a 2-byte address, a length,
	 * then the data (from frame byte 6, or 23 after the two password fields of the large memory).
	 */
	private void programMemory(int command, byte[] frame) {
		int address = (frame[2] & 0xFF) | (frame[3] & 0xFF) << 8;
		int count = frame[4] & 0xFF;
		boolean large = command >= 0x8d;
		byte[] area = large ? eprom : vars;
		boolean allowed = address + count <= area.length;
		if (large) {
			boolean write = Arrays.equals(frame, 5, 23, epromWritePwd, 0, 18);
			allowed &= write || command == 0x8e && Arrays.equals(frame, 5, 23, epromReadPwd, 0, 18);
		}
		code(allowed ? 0 : REFUSED, 0);
		if (allowed && (command == 0x84 || command == 0x8d)) {
			System.arraycopy(frame, large ? 23 : 6, area, address, count);
		} else if (allowed) {
			System.arraycopy(area, address, answer, 2, count);
		}
	}

	/** The 2-byte answer code, then a 2-byte value, both little-endian. */
	private void code(int code, int value) {
		Covert.var2Buf(answer, 0, code, 2);
		Covert.var2Buf(answer, 2, value, 2);
	}

	private static byte[] hexBytes(String hex) {
		byte[] bytes = new byte[8];
		for (int i = 0; i < hex.length() / 2; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	private static byte status(boolean success) {
		return (byte) (success ? 0 : 1);
	}

	/** Whether the 8 password bytes at frame byte 5 are the password kept at pwdAddress. */
	private boolean password(byte[] frame, int pwdAddress) {
		return Arrays.equals(frame, 5, 13, memory, pwdAddress, pwdAddress + 8);
	}

	private boolean mayWrite(byte[] frame) {
		return password(frame, 0x1F8);
	}

	private boolean mayRead(byte[] frame) {
		return password(frame, 0x1F0) || mayWrite(frame);
	}

	private void cal(byte[] frame, byte[] key) {
		StringBuilder hexKey = new StringBuilder();
		for (byte b : key) {
			hexKey.append(String.format("%02X", b));
		}
		new D8(null).EnCode(Arrays.copyOfRange(frame, 2, 10), answer, hexKey.toString());
		answer[8] = 0x55;
	}

	synchronized void getReport(byte[] buffer, int length) {
		System.arraycopy(answer, 0, buffer, 0, Math.min(length, answer.length));
	}
}
