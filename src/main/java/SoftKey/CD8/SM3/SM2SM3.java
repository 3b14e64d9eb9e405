package SoftKey.CD8.SM3;

import org.bouncycastle.crypto.digests.SM3Digest;

import java.nio.charset.Charset;

public class SM2SM3 {

	/**
	 * The 32-byte SM3 digest of the text's GB2312 bytes.
	 */
	public static byte[] GetMsgHash(String msg) {
		byte[] data = msg.getBytes(Charset.forName("gb2312"));
		SM3Digest digest = new SM3Digest();
		digest.update(data, 0, data.length);
		byte[] hash = new byte[digest.getDigestSize()];
		digest.doFinal(hash, 0);
		return hash;
	}
}
