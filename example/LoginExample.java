/*
 * Runs a challenge-response login and then a certificate lookup against a gateway from the command
 * line, and prints what each job returns. The random 32-byte challenge is signed by a CertKeyStub
 * key made for the given CN. The same key's certificate feeds the second job, so both calls
 * concern one user. target/gateway.cer is read before any request, so a missing file ends the run
 * with an exception and nothing is sent.
 */
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import gateway.CertKeyStub;
import net.belrerix.bpms.authgateway.interfaces.impl.IChallengeResponseWithApplicationAndGetUserInfoExImpl;
import net.belrerix.bpms.authgateway.interfaces.impl.IGetUserInfoFromCertificateImpl;

/**
 * 示例: 调用本库的Web应用。生成随机挑战值,由用户的证书密钥(替身CertKeyStub)签名,
 * 经网关做挑战应答认证,再用该证书向网关取用户信息。网关的签名应答用网关替身写出的target/gateway.cer验证。
 * 用法: LoginExample [网关URL,默认http://127.0.0.1:8080/] [CN,默认zhangsan] [应用id,默认oa]
 */
public class LoginExample {
	public static void main(String[] args) throws Exception {
		String url = args.length > 0 ? args[0] : "http://127.0.0.1:8080/";
		String cn = args.length > 1 ? args[1] : "zhangsan";
		String appId = args.length > 2 ? args[2] : "oa";

		byte[] challenge = new byte[32];
		new SecureRandom().nextBytes(challenge);
		CertKeyStub key = new CertKeyStub(cn);
		X509Certificate gatewayCert;
		try (InputStream in = new FileInputStream("target/gateway.cer")) {
			gatewayCert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}

		IChallengeResponseWithApplicationAndGetUserInfoExImpl login = new IChallengeResponseWithApplicationAndGetUserInfoExImpl();
		login.setURL(url);
		login.setChallenge(challenge);
		// The signature wraps the challenge as its signed content, so setChallenge and
		// setSignature must carry the same bytes; GatewayJobsTest shows that a different challenge
		// makes verify throw ChallengeMismatchException.
		login.setSignature(key.sign(challenge));
		login.setApplicationId(appId);
		login.setGatewaycert(gatewayCert);
		login.verify();
		System.out.println("挑战应答认证: 状态=" + login.getStatus() + ", 用户类型=" + login.getUserType()
				+ ", 用户id=" + login.getUserId() + ", 姓名=" + login.getUserName()
				+ ", 证件类型=" + login.getUserIdentityType() + ", 证件号码=" + login.getUserIdentityNumber()
				+ ", 可访问" + appId + "=" + login.canAccess());

		IGetUserInfoFromCertificateImpl info = new IGetUserInfoFromCertificateImpl();
		info.setURL(url);
		info.setCertificate(key.getCertificate());
		info.verify();
		System.out.println("证书取用户信息: 状态=" + info.getStatus() + ", 用户类型=" + info.getUserType()
				+ ", 用户id=" + info.getUserId() + ", 姓名=" + info.getUserName());
	}
}
