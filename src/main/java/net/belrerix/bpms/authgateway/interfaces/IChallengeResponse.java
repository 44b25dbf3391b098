/*
 * Challenge-response login contract: set the challenge and its signature, call verify, then read
 * the status and signer certificate.
 */
package net.belrerix.bpms.authgateway.interfaces;

import java.security.cert.X509Certificate;

public interface IChallengeResponse extends IAuthGateway {
	public void setChallenge(byte[] challenge);//设置挑战码
	public void setSignature(String signature);//设置签名结果
	public X509Certificate getCertificate();//返回解析出的签名证书
}
