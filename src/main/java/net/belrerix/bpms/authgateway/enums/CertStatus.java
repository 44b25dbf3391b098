/*
 * Integer certificate status codes for gateway replies. Zero means the certificate is valid,
 * positive codes are problem states, and negative codes cover format errors and unsupported
 * gateways.
 */
package net.belrerix.bpms.authgateway.enums;

/**
 * 证书状态
 */
public class CertStatus {
	/**
	 * 证书正常
	 */
	public final static int CERTOK = 0;
	/**
	 * 证书吊销
	 */
	public final static int REVOKE = 1;
	/**
	 * 证书挂失
	 */
	public final static int LOST = 2;
	/**
	 * 证书状态未知
	 */
	public final static int UNSURE = 3;
	/**
	 * 证书过期
	 */
	public final static int OUTDATE = 4;
	/**
	 * 证书不受信任
	 */
	public final static int UNTRUST = 5;
	/**
	 * 证书未注册
	 */
	public final static int UNREGISTER = 6;
	/**
	 * 证书格式错误
	 */
	public final static int WRONGFORMAT = -1;
	/**
	 * 网关不支持
	 */
	public final static int UNSURPPORT = -2;
	
	/**
	 * Private, so the class only holds constants and is never instantiated.
	 */
	private CertStatus(){}
}
