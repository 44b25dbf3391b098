/*
 * Encodes and decodes the ChallengeResponseReq message as a DER SEQUENCE with these elements:
 * version (must be 1), an optional policy OID, an optional appId UTF8String, signResp BOOLEAN
 * defaulting to false, getUserInfo ENUMERATED under explicit tag [0] defaulting to 1, and a
 * required signature OCTET STRING. Parsing moves one index through the elements and takes each
 * optional field only when the next element has the expected class. Encoding drops absent fields
 * and fields equal to their default.
 */
package net.belrerix.bpms.asn1;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DEREnumerated;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;

public class ChallengeResponseReq implements DEREncodable {
	private DERInteger version;
	private DERObjectIdentifier policy = null;
	private DERUTF8String appId = null;
	private DERBoolean signResp;
	private DEREnumerated getUserInfo;
	private DEROctetString signature;
	
	/**
	 * version must be 1 and getUserInfo must be 0 through 3. A null policy or appId is left out of
	 * the encoding.
	 */
	public ChallengeResponseReq(int version, String policy, String appId, boolean signResp,
			int getUserInfo, byte[] signature) {
		if (version != 1) {
			throw new IllegalArgumentException("version must be 1");
		}
		this.version = new DERInteger(version);
		if (policy != null)
			this.policy = new DERObjectIdentifier(policy);
		if (appId != null)
			this.appId = new DERUTF8String(appId);
		this.signResp = new DERBoolean(signResp);
		if (getUserInfo < 0 || getUserInfo > 3) {
			throw new IllegalArgumentException("bad param getUserInfo");
		}
		this.getUserInfo = new DEREnumerated(getUserInfo);
		this.signature = new DEROctetString(signature);
	}
	public ChallengeResponseReq(ASN1Sequence seq) {
		// version and signature give a minimum of 2 elements; adding policy, appId, signResp and
		// the tagged getUserInfo gives a maximum of 6.
		if (seq.size() < 2 || seq.size() > 6) {
			throw new IllegalArgumentException("bad sequence");
		}
		int index = 0;
		if (seq.getObjectAt(0) instanceof DERInteger)
			this.version = (DERInteger) seq.getObjectAt(0);
		else
			throw new IllegalArgumentException("bad Sequence");
		if (this.version.getValue().intValue() != 1) {
			throw new IllegalArgumentException("version must be 1");
		}
		
		++index;
		// Optional fields are matched by class in a fixed order, so the elements must appear in
		// this order.
		if (seq.getObjectAt(index) instanceof DERObjectIdentifier) {
			this.policy = (DERObjectIdentifier) seq.getObjectAt(index);
			++index;
		}
		if (seq.getObjectAt(index) instanceof DERUTF8String) {
			this.appId = (DERUTF8String) seq.getObjectAt(index);
			++index;
		}
		if (seq.getObjectAt(index) instanceof DERBoolean) {
			this.signResp = (DERBoolean) seq.getObjectAt(index);
			++index;
		}
		else
			this.signResp = new DERBoolean(false);
		
		// Only context tag [0] is valid here, and its content is read as an explicitly tagged
		// ENUMERATED.
		if (seq.getObjectAt(index) instanceof DERTaggedObject) {
			DERTaggedObject obj = (DERTaggedObject) seq.getObjectAt(index);
			if (obj.getTagNo() != 0)
				throw new IllegalArgumentException("bad ChallengeResponseReq");
			this.getUserInfo = DEREnumerated.getInstance(obj, true);
			++index;
		}
		else
			this.getUserInfo = new DEREnumerated(1);
		// signature must come next. For example, [INTEGER 1, OCTET STRING] parses with both
		// defaults applied: signResp false and getUserInfo 1.
		if (seq.getObjectAt(index) instanceof DEROctetString) {
			this.signature = (DEROctetString) seq.getObjectAt(index);
			++index;
		}
		else
			throw new IllegalArgumentException("bad Sequence");
	}
	/**
	 * Unwraps a tagged SEQUENCE with the given explicit flag, then parses it with the sequence
	 * constructor.
	 */
	public static ChallengeResponseReq getInstance(ASN1TaggedObject obj, boolean explicit) {
		return new ChallengeResponseReq(ASN1Sequence.getInstance(obj, explicit));
	}
	
	/**
	 * Follows DER's rule of leaving out DEFAULT values. signResp is written only when true, and
	 * getUserInfo only when it is not 1, wrapped in the explicit [0] that the parser expects.
	 */
	public DERObject getDERObject() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		if (version.getValue().intValue() != 1) {
			throw new IllegalArgumentException("version must be 1");
		}
		v.add(version);
		if (policy != null)
			v.add(policy);
		if (appId != null)
			v.add(appId);
		if (signResp.isTrue())
			v.add(signResp);
		if (getUserInfo != null && getUserInfo.getValue().intValue() != 1) {
			v.add(new DERTaggedObject(true, 0, getUserInfo));
		}
		v.add(signature);
		return new DERSequence(v);
	}
	public DERInteger getVersion() {
		return version;
	}
	public DERObjectIdentifier getPolicy() {
		return policy;
	}
	public DERUTF8String getAppId() {
		return appId;
	}
	public DERBoolean getSignResp() {
		return signResp;
	}
	public DEREnumerated getGetUserInfo() {
		return getUserInfo;
	}
	public DEROctetString getSignature() {
		return signature;
	}
}
