/*
 * Integer user-type codes; IChallengeResponseImpl rejects any reply userType outside this 1 to 3
 * range.
 */
package net.belrerix.bpms.authgateway.enums;

/**
 * 用户类型枚举
 */
public class UserType {
	private UserType(){}
	
	/**
	 * 个人用户
	 */
	public final static int INDIVIDUAL = 1;
	/**
	 * 组织用户
	 */
	public final static int ORGANIZATION = 2;
	/**
	 * 公司职员
	 */
	public final static int EMPLOYEE = 3;
}
