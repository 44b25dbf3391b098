/*
 * Decodes Base64 from a byte array or a String into an array holding exactly the decoded bytes.
 * Each overload returns null for empty input, a non-positive size from Base64.getDecodedLength, or
 * a -1 result from Base64.decode. Both decode into a buffer of that size and copy out the written
 * prefix when fewer bytes came out.
 */
package net.belrerix.bpms.authgateway.utils;

import net.belrerix.util.encoders.Base64;

public class SecuHelper{
	/**
	 * 解Base64编码,错误返回null
	 */
	public static byte[] B64Decode(byte array[], int off, int flag) throws Exception{
		if(array == null || array.length == 0) 
			return null;
        int len = Base64.getDecodedLength(array.length);
        if(len <= 0) 
        	return null;
        byte temp[] = new byte[len];
        int outlen = Base64.decode(array, off, array.length, temp, 0, flag);
        if(outlen == -1){ 
        	return null;
        }else{ 
        	// A buffer filled to its full size is returned without copying.
        	if(outlen == len) 
        		return temp; 
        	byte dest[] = null; 
        	if(outlen < len){ 
        		dest = new byte[outlen]; 
        		System.arraycopy(temp, 0, dest, 0, outlen); 
        		return dest; 
        	}
        }
        // Reached only when decode reports more bytes than the buffer size, which is treated as
        // failure.
        return null; 
    }
	/**
	 * 解Base64编码,错误返回null
	 */
	public static byte[] B64Decode(String array, int off, int flag) throws Exception{
		if(array == null || array.length() ==0) 
			return null;
        int len = Base64.getDecodedLength(array.length());
        if(len <= 0) 
        	return null;
        byte temp[] = new byte[len];
        // The whole string is decoded, and the result is sized by the same rules as in the array
        // overload.
        int outlen = Base64.decode(array, temp, 0, flag);
        if(outlen == -1){ 
        	return null;
        }else{ 
        	if(outlen == len) 
        		return temp; 
        	byte dest[] = null; 
        	if(outlen < len){ 
        		dest = new byte[outlen]; 
        		System.arraycopy(temp, 0, dest, 0, outlen); 
        		return dest; 
        	}
        }
        return null; 
    }
}
