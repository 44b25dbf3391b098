/*
 * Checks that B64Decode reads MIME-style Base64, wrapped at 76 columns as CertKeyStub.sign writes
 * it, and returns null instead of throwing for text that is not Base64.
 */
package net.belrerix.bpms.authgateway.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.util.Base64;

import org.junit.Test;

public class SecuHelperTest {
	@Test
	public void wrappedBase64DecodesAndOtherTextGivesNull() throws Exception {
		byte[] data = new byte[200];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 7);
		// 200 bytes give 268 Base64 characters, which the MIME encoder splits over four lines with
		// CRLF breaks.
		String wrapped = Base64.getMimeEncoder().encodeToString(data);
		assertArrayEquals(data, SecuHelper.B64Decode(wrapped, 0, 1));
		assertNull(SecuHelper.B64Decode("这不是base64!", 0, 1));
	}
}
