/*
 * Mix-in for identity-document queries, joined to other gateway interfaces by the composite
 * interfaces.
 */
package net.belrerix.bpms.authgateway.interfaces;

public interface IGetUserInfoEx {
	public int getUserIdentityType(); //返回用户的证件类型,返回值见IdentityType
	public String getUserIdentityNumber();//返回用户的证件号码
}
