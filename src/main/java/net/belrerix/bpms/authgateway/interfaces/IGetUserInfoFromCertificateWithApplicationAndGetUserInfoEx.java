/*
 * Certificate-based lookup combined with a target application ID and identity-document queries in
 * one type.
 */
package net.belrerix.bpms.authgateway.interfaces;

public interface IGetUserInfoFromCertificateWithApplicationAndGetUserInfoEx extends IApplication,
		IGetUserInfoFromCertificate, IGetUserInfoEx {

}
