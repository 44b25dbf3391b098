package net.belrerix.util.encoders;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Base64解码,解码本身交给java.util.Base64
 */
public class Base64 {
	private Base64(){}

	/**
	 * 给定个数的Base64字符最多能解出的字节数
	 */
	public static int getDecodedLength(int encodedLength) {
		return encodedLength / 4 * 3 + encodedLength % 4 * 3 / 4;
	}

	/**
	 * 解码in中从off起的len个字节,写入out中从outOff起的位置
	 * @param flag 1表示跳过回车、换行、空格和制表符,0表示不允许这些字符
	 * @return 写入的字节数,输入不是Base64编码时返回-1
	 */
	public static int decode(byte[] in, int off, int len, byte[] out, int outOff, int flag) {
		ByteArrayOutputStream data = new ByteArrayOutputStream(len);
		for (int i = off; i < off + len; i++) {
			if (flag == 1 && (in[i] == '\r' || in[i] == '\n' || in[i] == ' ' || in[i] == '\t'))
				continue;
			data.write(in[i]);
		}
		byte[] decoded;
		try {
			decoded = java.util.Base64.getDecoder().decode(data.toByteArray());
		} catch (IllegalArgumentException e) {
			return -1;
		}
		System.arraycopy(decoded, 0, out, outOff, decoded.length);
		return decoded.length;
	}

	/**
	 * 解码字符串in,写入out中从outOff起的位置
	 * @see #decode(byte[], int, int, byte[], int, int)
	 */
	public static int decode(String in, byte[] out, int outOff, int flag) {
		byte[] bytes = in.getBytes(StandardCharsets.ISO_8859_1);
		return decode(bytes, 0, bytes.length, out, outOff, flag);
	}
}
