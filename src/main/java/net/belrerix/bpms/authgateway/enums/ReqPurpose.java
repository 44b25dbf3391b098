/*
 * Integer codes naming the purpose of a gateway request.
 */
package net.belrerix.bpms.authgateway.enums;

/**
 * 请求目的枚举
 */
public class ReqPurpose {
	private ReqPurpose(){}
	
	public static final int reqlogin = 1;
	public static final int verifycert = 2;
}
