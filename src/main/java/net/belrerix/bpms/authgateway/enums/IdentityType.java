/*
 * Integer codes for the kind of identity document behind a user, as returned by
 * IGetUserInfoEx.getUserIdentityType.
 */
package net.belrerix.bpms.authgateway.enums;

/**
 * 证件类型枚举
 */
public class IdentityType {
	private IdentityType(){}
	
	/**
	 * 人员身份证号
	 */
	public static final int idcard = 1;
	/**
	 * 人员护照号
	 */
	public static final int passport = 2;
	/**
	 * 人员户口簿号
	 */
	public static final int stammbuch = 3;
	/**
	 * 组织登记证号
	 */
	public static final int other = 4;
}
