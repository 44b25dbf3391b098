/*
 * Certificate-based lookup that can also report the user's identity document type and number.
 */
package net.belrerix.bpms.authgateway.interfaces;

public interface IGetUserInfoFromCertificateAndGetUserInfoEx extends IGetUserInfoFromCertificate, IGetUserInfoEx {

}
