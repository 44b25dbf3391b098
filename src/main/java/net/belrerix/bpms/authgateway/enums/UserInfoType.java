/*
 * Integer codes for how much identity data the gateway returns; IChallengeResponseImpl always
 * requests userId.
 */
package net.belrerix.bpms.authgateway.enums;

/**
 * 用户信息枚举
 */
public class UserInfoType {
	private UserInfoType(){}
	
	/**
	 * 不返回用户身份信息
	 */
	public static final int none = 0;
	/**
	 * 返回用户标识,即userId
	 */
	public static final int userId = 1;
	/**
	 * 返回用户身份证件号
	 */
	public static final int userCredential = 2;
	/**
	 * 返回所有信息
	 */
	public static final int both = 3;
}
