/*
 * Certificate-based lookup that also passes a target application ID for the gateway's access
 * control.
 */
package net.belrerix.bpms.authgateway.interfaces;

public interface IGetUserInfoFromCertificateWithApplication extends IGetUserInfoFromCertificate, IApplication {

}
