/*
 * Integer message-type tags for gateway messages. IChallengeResponseImpl sends challengereq and
 * accepts only challengeresp or errorresp back.
 */
package net.belrerix.bpms.authgateway.enums;

/**
 * 请求类型枚举
 */
public class MessageType {
	/**
	 * Constants only; the private constructor blocks instances.
	 */
	private MessageType(){}
	
	/**
	 * 请求登录
	 */
	public static final int challengereq = 1;
	/**
	 * 登录响应
	 */
	public static final int challengeresp = 2;
	/**
	 * 请求证书
	 */
	public static final int certreq = 3;
	/**
	 * 返回证书
	 */
	public static final int certresp = 4;
	/**
	 * 请求访问控制
	 */
	public static final int policyreq = 5;
	/**
	 * 返回访问控制
	 */
	public static final int policyresp = 6;
	/**
	 * 错误响应
	 */
	public static final int errorresp = 1000;
}
