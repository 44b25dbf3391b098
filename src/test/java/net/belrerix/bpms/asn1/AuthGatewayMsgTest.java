/*
 * Checks that AuthGatewayMsg and the bodies it wraps keep their fields through a DER encode and
 * decode, including optional fields left null. It also checks that the constructor refuses some
 * type numbers and a body that does not fit its type. roundTrip is the shared path: it builds the
 * message, writes it with DEROutputStream, parses the bytes back as an ASN1Sequence and asserts
 * the type survived, so each test only compares body fields. Type numbers used here: 1 and 2
 * challenge request and response, 3 and 4 certificate request and response, 5 and 6 policy request
 * and response, 1000 error.
 */
package net.belrerix.bpms.asn1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.util.Date;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.junit.Test;

public class AuthGatewayMsgTest {
	private static final String POLICY = "1.2.156.1.2.3";
	private static final String SHA256_RSA = "1.2.840.113549.1.1.11";
	/**
	 * Short byte array passed wherever certificate bytes go; the tests only compare it back byte
	 * for byte through CertID.getCert().
	 */
	private static final byte[] CERT = { 0x30, 0x03, 0x02, 0x01, 0x05 };

	private static AuthGatewayMsg roundTrip(int type, DEREncodable body) throws Exception {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		new DEROutputStream(o).writeObject(new AuthGatewayMsg(type, body).getDERObject());
		// The cast requires the top-level decoded object to be a SEQUENCE; anything else fails
		// with ClassCastException instead of an assertion message.
		AuthGatewayMsg msg = new AuthGatewayMsg((ASN1Sequence) new ASN1InputStream(o.toByteArray()).readObject());
		assertEquals(type, msg.getType().getValue().intValue());
		return msg;
	}

	@Test
	public void requestsKeepTheirFields() throws Exception {
		// The positional arguments after the first map to getPolicy, getAppId, getSignResp,
		// getGetUserInfo and getSignature, as the assertions below read them; the first argument
		// is not read back here.
		ChallengeResponseReq cr = roundTrip(1, new ChallengeResponseReq(1, POLICY, "oa", true, 3, new byte[] { 9, 8 }))
				.getChallengeResponseReq();
		assertEquals(POLICY, cr.getPolicy().getId());
		assertEquals("oa", cr.getAppId().getString());
		assertTrue(cr.getSignResp().isTrue());
		assertEquals(3, cr.getGetUserInfo().getValue().intValue());
		assertArrayEquals(new byte[] { 9, 8 }, cr.getSignature().getOctets());

		// With null policy and app id, both getters give null rather than an empty value, while
		// signResp false and getUserInfo 1 still come back.
		cr = roundTrip(1, new ChallengeResponseReq(1, null, null, false, 1, new byte[] { 7 })).getChallengeResponseReq();
		assertNull(cr.getPolicy());
		assertNull(cr.getAppId());
		assertFalse(cr.getSignResp().isTrue());
		assertEquals(1, cr.getGetUserInfo().getValue().intValue());

		// getUserInfo 0 and purpose 2 sit next to each other in the argument list, so asserting
		// both separately catches a swap of the two.
		CertificateReq req = roundTrip(3, new CertificateReq(1, null, "tax", true, 0, 2, new CertID(CERT, null)))
				.getCertificateReq();
		assertEquals("tax", req.getAppId().getString());
		assertTrue(req.getSignResp().isTrue());
		assertEquals(0, req.getGetUserInfo().getValue().intValue());
		assertEquals(2, req.getPuporse().getValue().intValue());
		assertArrayEquals(CERT, req.getCert().getCert().getOctets());

		// A policy request has no fields of its own; its DERNull body comes back as DERNull from
		// getPolicyReq.
		assertTrue(roundTrip(5, new DERNull()).getPolicyReq() instanceof DERNull);
	}

	@Test
	public void responsesKeepTheirFields() throws Exception {
		// After the date come status 0, signed content {1,2}, the certificate bytes, then user
		// type, id, name, identity type and number, app id, access flag, taxpayer number and
		// sub-user; AuthGatewayStub fills them in the same order.
		TBSChallengeResponseResp tbs = new TBSChallengeResponseResp(1, POLICY, new Date(), 0, new byte[] { 1, 2 }, CERT,
				2, "o2001", "示例科技有限公司", 4, "91110108MA01ABCD2X", "tax", true, "91110108MA01ABCD2X", "001");
		// Response order is TBS part, signer CertID, signature algorithm, then signature bytes.
		ChallengeResponseResp cr = roundTrip(2, new ChallengeResponseResp(tbs, new CertID(CERT, null),
				new AlgorithmIdentifier(SHA256_RSA), new byte[] { 5 })).getChallengeResponseResp();
		assertArrayEquals(CERT, cr.getCert().getCert().getOctets());
		assertEquals(SHA256_RSA, cr.getSignAlgo().getObjectId().getId());
		assertArrayEquals(new byte[] { 5 }, cr.getSignature().getOctets());
		TBSChallengeResponseResp t = cr.getTbs();
		assertArrayEquals(new byte[] { 1, 2 }, t.getContent().getOctets());
		assertEquals(2, t.getUserType().getValue().intValue());
		assertEquals("o2001", t.getUserId().getString());
		assertEquals("示例科技有限公司", t.getUserName().getString());
		assertEquals(4, t.getUserIdentityType().getValue().intValue());
		assertEquals("91110108MA01ABCD2X", t.getUserIdentityNumber().getString());
		assertEquals("tax", t.getAppId().getString());
		assertTrue(t.getCanAccess().isTrue());
		assertEquals("91110108MA01ABCD2X", t.getTaxpayernum().getString());
		assertEquals("001", t.getSubuser().getString());

		// TBSCertificateResp takes a CertID where the challenge TBS takes content and certificate
		// bytes, and has no taxpayer number or sub-user arguments (12 arguments against 15).
		CertificateResp resp = roundTrip(4, new CertificateResp(new TBSCertificateResp(1, POLICY, new Date(), 0,
				new CertID(CERT, null), 1, "u1001", "张三", 1, "110101199003071234", "oa", false),
				new CertID(CERT, null), new AlgorithmIdentifier(SHA256_RSA), new byte[] { 6 })).getCertificateResp();
		assertEquals(SHA256_RSA, resp.getSignAlgo().getObjectId().getId());
		assertArrayEquals(new byte[] { 6 }, resp.getSignature().getOctets());
		TBSCertificateResp ct = resp.getTbs();
		assertArrayEquals(CERT, ct.getCert().getCert().getOctets());
		assertEquals("张三", ct.getUserName().getString());
		assertEquals("110101199003071234", ct.getUserIdentityNumber().getString());
		assertFalse(ct.getCanAccess().isTrue());

		// Two items make sure the list keeps its order: item 0 is the default one and item 1 keeps
		// the second OID.
		PolicyItem[] items = roundTrip(6, new PolicyResp(new PolicyItem[] { new PolicyItem(POLICY, true),
				new PolicyItem("1.2.156.1.2.4", false) })).getPolicyResp().getItems();
		assertEquals(2, items.length);
		assertTrue(items[0].getIsdefault().isTrue());
		assertEquals("1.2.156.1.2.4", items[1].getPolicy().getId());

		// The non-ASCII error text must come back unchanged, together with errNo 17.
		ErrorResp err = roundTrip(1000, new ErrorResp(17, "签名无效")).getErrorResp();
		assertEquals(17, err.getErrNo().getValue().intValue());
		assertEquals("签名无效", err.getErrMsg().getString());
	}

	@Test
	public void tbsCertificateRespWithOnlyRequiredFieldsReadsBack() throws Exception {
		// Status 6 with every optional user field null, and no CertID, algorithm or signature in
		// the response; only status, certificate and a null userId are checked.
		TBSCertificateResp tbs = roundTrip(4, new CertificateResp(new TBSCertificateResp(1, POLICY, new Date(), 6,
				new CertID(CERT, null), 0, null, null, 0, null, null, false), null, null, null)).getCertificateResp().getTbs();
		assertEquals(6, tbs.getStatus().getValue().intValue());
		assertArrayEquals(CERT, tbs.getCert().getCert().getOctets());
		assertNull(tbs.getUserId());
	}

	@Test
	public void responsesWithoutSignatureReadBack() throws Exception {
		// Signer CertID present but algorithm and signature null: each optional part reads back on
		// its own, and the missing ones give null.
		CertificateResp resp = roundTrip(4, new CertificateResp(new TBSCertificateResp(1, POLICY, new Date(), 6,
				new CertID(CERT, null), 0, null, null, 0, null, null, false), new CertID(CERT, null), null, null))
				.getCertificateResp();
		assertArrayEquals(CERT, resp.getCert().getCert().getOctets());
		assertNull(resp.getSignAlgo());
		assertNull(resp.getSignature());

		// Here the algorithm is present but the signature is null, the opposite mix to the case
		// above.
		ChallengeResponseResp cr = roundTrip(2, new ChallengeResponseResp(new TBSChallengeResponseResp(1, POLICY,
				new Date(), 6, new byte[] { 1 }, CERT, 0, null, null, 0, null, null, false, null, null),
				new CertID(CERT, null), new AlgorithmIdentifier(SHA256_RSA), null)).getChallengeResponseResp();
		assertEquals(SHA256_RSA, cr.getSignAlgo().getObjectId().getId());
		assertNull(cr.getSignature());
	}

	@Test
	public void unknownTypeOrWrongBodyIsRefused() {
		ErrorResp err = new ErrorResp(1, null);
		// Types 0, 7 and 999 must each throw IllegalArgumentException from the constructor.
		for (int type : new int[] { 0, 7, 999 }) {
			try {
				new AuthGatewayMsg(type, err);
				// fail throws AssertionError, which this catch does not take, so a type that is
				// accepted still fails the test.
				fail("type " + type);
			} catch (IllegalArgumentException expected) {
			}
		}
		try {
			// 2 is a valid type, but an ErrorResp body for it must still be refused, so the body
			// class is checked against the type.
			new AuthGatewayMsg(2, err);
			fail("ErrorResp as type 2");
		} catch (IllegalArgumentException expected) {
		}
	}
}
