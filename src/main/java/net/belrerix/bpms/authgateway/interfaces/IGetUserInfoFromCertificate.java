/*
 * Gateway contract variant that takes a certificate directly instead of a signed challenge.
 */
package net.belrerix.bpms.authgateway.interfaces;

import java.security.cert.X509Certificate;

public interface IGetUserInfoFromCertificate extends IAuthGateway {
	public void setCertificate(X509Certificate cert);
}
