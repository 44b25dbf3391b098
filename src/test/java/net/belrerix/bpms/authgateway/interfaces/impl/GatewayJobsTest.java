/*
 * Runs each verification job class over HTTP against an AuthGatewayStub on a free local port.
 * CertKeyStub keys with the CNs zhangsan, acme, lisi and nobody pick users from
 * stubs/users.properties, and nobody gets UNREGISTER. The helpers signed and withCert set the URL
 * plus either challenge and signature or certificate, so each test adds only its job-specific
 * settings, calls verify and checks the getters. A second gateway signs with its own key, which
 * the configured gateway certificate does not match. The failure tests map bad input, an
 * unreachable server and missing settings to specific AuthGatewayException subclasses.
 */
package net.belrerix.bpms.authgateway.interfaces.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import gateway.AuthGatewayStub;
import gateway.CertKeyStub;
import net.belrerix.bpms.authgateway.enums.CertStatus;
import net.belrerix.bpms.authgateway.exceptions.AuthGatewayException;
import net.belrerix.bpms.authgateway.exceptions.ChallengeMismatchException;
import net.belrerix.bpms.authgateway.exceptions.NetwareException;
import net.belrerix.bpms.authgateway.exceptions.ServerException;
import net.belrerix.bpms.authgateway.exceptions.VerifySignatureFailException;
import net.belrerix.bpms.authgateway.interfaces.IAuthGateway;
import net.belrerix.bpms.authgateway.interfaces.IChallengeResponse;
import net.belrerix.bpms.authgateway.interfaces.IGetUserInfoFromCertificate;

/**
 * 八个验证任务,经HTTP访问网关替身,用户见stubs/users.properties;
 * 另一个网关替身otherGateway用自己的证书签名应答,不是设置的网关证书
 */
public class GatewayJobsTest {
	/**
	 * One challenge for all signed jobs; the job compares it with the content carried inside the
	 * signature.
	 */
	private static final byte[] CHALLENGE = "challenge-0123456789".getBytes();
	/**
	 * Both gateways load the same users file, so they answer alike and differ only in the key that
	 * signs their answers.
	 */
	private static AuthGatewayStub gateway, otherGateway;
	private static String url;
	private static X509Certificate gatewayCert;
	private static CertKeyStub zhangsan, acme, lisi, nobody;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system choose a free port; getURL reports the one actually bound.
		gateway = new AuthGatewayStub(0, "stubs/users.properties");
		url = gateway.getURL();
		gatewayCert = gateway.getCertificate();
		otherGateway = new AuthGatewayStub(0, "stubs/users.properties");
		zhangsan = new CertKeyStub("zhangsan");
		acme = new CertKeyStub("acme");
		lisi = new CertKeyStub("lisi");
		nobody = new CertKeyStub("nobody");
	}

	@AfterClass
	public static void stop() {
		gateway.stop();
		otherGateway.stop();
	}

	/**
	 * Generic so the caller keeps the concrete job type and can go on with job-specific setters.
	 */
	private static <T extends IChallengeResponse> T signed(T job, CertKeyStub key) throws Exception {
		job.setURL(url);
		job.setChallenge(CHALLENGE);
		job.setSignature(key.sign(CHALLENGE));
		return job;
	}

	private static <T extends IGetUserInfoFromCertificate> T withCert(T job, CertKeyStub key) {
		job.setURL(url);
		job.setCertificate(key.getCertificate());
		return job;
	}

	/**
	 * Only the URL changes; the job keeps the first gateway's certificate, so the other gateway's
	 * signature cannot verify. This leaves the job pointed at otherGateway, which is why each test
	 * calls it last.
	 */
	private static void assertOtherGatewayRefused(IAuthGateway job) {
		job.setURL(otherGateway.getURL());
		assertThrows(VerifySignatureFailException.class, job);
	}

	/**
	 * CERTOK plus the three basic user fields that every job exposes.
	 */
	private static void assertUser(IAuthGateway job, int userType, String userId, String userName) {
		assertEquals(CertStatus.CERTOK, job.getStatus());
		assertEquals(userType, job.getUserType());
		assertEquals(userId, job.getUserId());
		assertEquals(userName, job.getUserName());
	}

	@Test
	public void challengeResponse() throws Exception {
		// acme's entry carries a taxpayer number and sub-user, and the returned certificate must
		// equal the one that signed the challenge.
		IChallengeResponseImpl job = signed(new IChallengeResponseImpl(), acme);
		job.setGatewaycert(gatewayCert);
		job.verify();
		assertUser(job, 2, "o2001", "示例科技有限公司");
		assertEquals("91110108MA01ABCD2X", job.getTaxpayerNum());
		assertEquals("001", job.getSubuser());
		assertEquals(acme.getCertificate(), job.getCertificate());
		assertOtherGatewayRefused(job);
	}

	@Test
	public void challengeResponseWithApplication() throws Exception {
		IChallengeResponseWithApplicationImpl job = signed(new IChallengeResponseWithApplicationImpl(), lisi);
		job.setApplicationId("mail");
		job.setGatewaycert(gatewayCert);
		job.verify();
		assertUser(job, 3, "e3001", "李四");
		// lisi's entry lists mail among the allowed app ids.
		assertTrue(job.canAccess());
		assertOtherGatewayRefused(job);
	}

	@Test
	public void challengeResponseWithGetUserInfoEx() throws Exception {
		IChallengeResponseWithGetUserInfoExImpl job = signed(new IChallengeResponseWithGetUserInfoExImpl(), zhangsan);
		job.setGatewaycert(gatewayCert);
		job.verify();
		assertUser(job, 1, "u1001", "张三");
		// Identity type and number come back because this job asks for credential information.
		assertEquals(1, job.getUserIdentityType());
		assertEquals("110101199003071234", job.getUserIdentityNumber());
		assertOtherGatewayRefused(job);
	}

	@Test
	public void challengeResponseWithApplicationAndGetUserInfoEx() throws Exception {
		IChallengeResponseWithApplicationAndGetUserInfoExImpl job = signed(
				new IChallengeResponseWithApplicationAndGetUserInfoExImpl(), zhangsan);
		job.setApplicationId("tax");
		job.setGatewaycert(gatewayCert);
		job.verify();
		assertUser(job, 1, "u1001", "张三");
		assertEquals("110101199003071234", job.getUserIdentityNumber());
		// Access to tax is denied, yet the status stays CERTOK, so a refused application does not
		// change the certificate status.
		assertFalse(job.canAccess());
		assertOtherGatewayRefused(job);
	}

	@Test
	public void getUserInfoFromCertificate() throws Exception {
		IGetUserInfoFromCertificateImpl job = withCert(new IGetUserInfoFromCertificateImpl(), zhangsan);
		// Asks for a signed answer; AuthGatewayStub signs certificate answers only when signResp
		// is set, and the other-gateway check needs that signature.
		job.setSignResp(true);
		job.setGatewaycert(gatewayCert);
		job.verify();
		assertUser(job, 1, "u1001", "张三");
		assertOtherGatewayRefused(job);
	}

	@Test
	public void getUserInfoFromCertificateAndGetUserInfoEx() throws Exception {
		IGetUserInfoFromCertificateAndGetUserInfoExImpl job = withCert(new IGetUserInfoFromCertificateAndGetUserInfoExImpl(), acme);
		// Purpose 2 is accepted, while purpose 3 is refused before sending in
		// missingSettingsAreRefusedBeforeSending.
		job.setPurpose(2);
		job.setSignResp(true);
		job.setGatewaycert(gatewayCert);
		job.verify();
		assertUser(job, 2, "o2001", "示例科技有限公司");
		assertEquals(4, job.getUserIdentityType());
		assertEquals("91110108MA01ABCD2X", job.getUserIdentityNumber());
		assertOtherGatewayRefused(job);
	}

	@Test
	public void getUserInfoFromCertificateWithApplication() throws Exception {
		IGetUserInfoFromCertificateWithApplicationImpl job = withCert(new IGetUserInfoFromCertificateWithApplicationImpl(), acme);
		job.setApplicationId("tax");
		job.setSignResp(true);
		job.setGatewaycert(gatewayCert);
		job.verify();
		assertUser(job, 2, "o2001", "示例科技有限公司");
		assertTrue(job.canAccess());

		// 同一实例再验证未注册的证书,不留上一用户的姓名和权限
		job.setCertificate(nobody.getCertificate());
		job.verify();
		assertEquals(CertStatus.UNREGISTER, job.getStatus());
		// Fields are reset to empty strings, not null, when the user is unregistered.
		assertEquals("", job.getUserName());
		assertFalse(job.canAccess());
		assertOtherGatewayRefused(job);
	}

	@Test
	public void getUserInfoFromCertificateWithApplicationAndGetUserInfoEx() throws Exception {
		IGetUserInfoFromCertificateWithApplicationAndGetUserInfoExImpl job = withCert(new IGetUserInfoFromCertificateWithApplicationAndGetUserInfoExImpl(), lisi);
		job.setApplicationId("oa");
		job.setSignResp(true);
		job.setGatewaycert(gatewayCert);
		job.verify();
		assertUser(job, 3, "e3001", "李四");
		// Identity type 2 with number E12345678 is lisi's entry, unlike zhangsan's type 1.
		assertEquals(2, job.getUserIdentityType());
		assertEquals("E12345678", job.getUserIdentityNumber());
		assertTrue(job.canAccess());

		// 同一实例再验证未注册的证书,不留上一用户的信息和权限
		job.setCertificate(nobody.getCertificate());
		job.verify();
		assertEquals(CertStatus.UNREGISTER, job.getStatus());
		assertEquals("", job.getUserName());
		assertEquals("", job.getUserIdentityNumber());
		assertFalse(job.canAccess());
		assertOtherGatewayRefused(job);
	}

	@Test
	public void unregisteredCnOnChallengeResponse() throws Exception {
		IChallengeResponseWithApplicationImpl job = signed(new IChallengeResponseWithApplicationImpl(), nobody);
		job.setApplicationId("oa");
		job.setGatewaycert(gatewayCert);
		job.verify();
		// An unregistered CN is not an exception: the status reports it, numbers are 0, strings
		// empty, no certificate and no access.
		assertEquals(CertStatus.UNREGISTER, job.getStatus());
		assertEquals(0, job.getUserType());
		assertEquals("", job.getUserId());
		assertEquals("", job.getUserName());
		assertNull(job.getCertificate());
		assertFalse(job.canAccess());
	}

	@Test
	public void unregisteredCertificateReportsItsStatus() throws Exception {
		IGetUserInfoFromCertificateImpl job = withCert(new IGetUserInfoFromCertificateImpl(), nobody);
		// No gateway certificate and no signResp here, yet verify completes, unlike the challenge
		// jobs that refuse a missing gateway certificate.
		job.verify();
		assertEquals(CertStatus.UNREGISTER, job.getStatus());
		assertEquals(0, job.getUserType());
		assertEquals("", job.getUserId());
		assertEquals("", job.getUserName());
	}

	@Test
	public void failuresThrowTheirExceptions() throws Exception {
		IChallengeResponseImpl job = signed(new IChallengeResponseImpl(), zhangsan);
		job.setGatewaycert(gatewayCert);
		// The signature still wraps CHALLENGE, so a different challenge must raise
		// ChallengeMismatchException.
		job.setChallenge("another challenge".getBytes());
		assertThrows(ChallengeMismatchException.class, job);

		job.setChallenge(CHALLENGE);
		// Valid Base64 that is not PKCS#7: the gateway cannot parse it and answers an ErrorResp,
		// which the job reports as ServerException with status -1.
		job.setSignature(Base64.getEncoder().encodeToString("no PKCS#7".getBytes()));
		assertThrows(ServerException.class, job);
		assertEquals(-1, job.getStatus());

		job = signed(new IChallengeResponseImpl(), zhangsan);
		job.setGatewaycert(gatewayCert);
		// Fresh job so the earlier failures leave no state behind; nothing listens at deadUrl,
		// giving NetwareException.
		job.setURL(deadUrl());
		assertThrows(NetwareException.class, job);
	}

	/**
	 * The socket is closed on return, so the chosen port has no listener and a connection there
	 * fails.
	 */
	private static String deadUrl() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return "http://127.0.0.1:" + s.getLocalPort() + "/";
		}
	}

	@Test
	public void missingSettingsAreRefusedBeforeSending() throws Exception {
		// 请求若发出,连不上的URL会抛NetwareException
		String deadUrl = deadUrl();
		// A null URL is refused before any connection is tried.
		IChallengeResponseImpl noUrl = signed(new IChallengeResponseImpl(), zhangsan);
		noUrl.setURL(null);
		assertThrows(AuthGatewayException.class, noUrl);

		IChallengeResponseImpl noChallenge = signed(new IChallengeResponseImpl(), zhangsan);
		noChallenge.setURL(deadUrl);
		noChallenge.setGatewaycert(gatewayCert);
		noChallenge.setChallenge(null);
		assertThrows(AuthGatewayException.class, noChallenge);

		// The application job is given no application id, which must be refused.
		IChallengeResponseWithApplicationImpl noApp = signed(new IChallengeResponseWithApplicationImpl(), zhangsan);
		noApp.setURL(deadUrl);
		noApp.setGatewaycert(gatewayCert);
		assertThrows(AuthGatewayException.class, noApp);

		// A challenge job without a gateway certificate is refused, even though signing was not
		// asked for here.
		IChallengeResponseImpl noGatewayCert = signed(new IChallengeResponseImpl(), zhangsan);
		noGatewayCert.setURL(deadUrl);
		assertThrows(AuthGatewayException.class, noGatewayCert);

		IGetUserInfoFromCertificateImpl purpose3 = withCert(new IGetUserInfoFromCertificateImpl(), zhangsan);
		purpose3.setURL(deadUrl);
		purpose3.setPurpose(3);
		assertThrows(AuthGatewayException.class, purpose3);
	}

	/**
	 * The exception class must match exactly, so a subclass of the expected one fails; the
	 * AssertionError from fail is not an AuthGatewayException and passes through.
	 */
	private static void assertThrows(Class<? extends AuthGatewayException> expected, IAuthGateway job) {
		try {
			job.verify();
			fail("no " + expected.getSimpleName());
		} catch (AuthGatewayException e) {
			assertEquals(expected, e.getClass());
		}
	}
}
