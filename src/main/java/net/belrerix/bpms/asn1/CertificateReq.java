/*
 * Encodes and decodes a certificate request as a DER SEQUENCE with these elements: version (must
 * be 1), an optional policy OID, an optional appId UTF8String, signResp BOOLEAN defaulting to
 * false, getUserInfo ENUMERATED under explicit tag [0] defaulting to 1, a puporse INTEGER, and a
 * CertID. Decoding moves one index through the elements and consumes an optional field only when
 * the next element has that field's class. Encoding leaves out absent fields and fields that hold
 * their default.
 */
package net.belrerix.bpms.asn1;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DEREnumerated;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;

public class CertificateReq implements DEREncodable {
	private DERInteger version;
	private DERObjectIdentifier policy = null;
	private DERUTF8String appId = null;
	private DERBoolean signResp;
	private DEREnumerated getUserInfo;
	private DERInteger puporse;
	private CertID cert;
	
	/**
	 * getUserInfo must be 0 through 3. A null policy or appId leaves the field null, and it is
	 * then left out of the encoding.
	 */
	public CertificateReq(int version, String policy, String appId, boolean signResp,
			int getUserInfo, int puporse, CertID cert) {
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
		this.puporse = new DERInteger(puporse);
		this.cert = cert;
	}
	public CertificateReq(ASN1Sequence seq) {
		// version, puporse and cert give a minimum of 3 elements; adding policy, appId, signResp
		// and the tagged getUserInfo gives a maximum of 7.
		if (seq.size() < 3 || seq.size() > 7) {
			throw new IllegalArgumentException("bad sequence");
		}
		int index = 0;
		//version
		if (seq.getObjectAt(index) instanceof DERInteger)
			this.version = (DERInteger) seq.getObjectAt(index);
		else
			throw new IllegalArgumentException("bad sequence");
		if (this.version.getValue().intValue() != 1) {
			throw new IllegalArgumentException("version只能为1");
		}
		++index;
		//policy
		if (seq.getObjectAt(index) instanceof DERObjectIdentifier) {
			this.policy = (DERObjectIdentifier) seq.getObjectAt(index);
			++index;
		}
		//appId
		if (seq.getObjectAt(index) instanceof DERUTF8String) {
			this.appId = (DERUTF8String) seq.getObjectAt(index);
			++index;
		}
		//signResp
		if (seq.getObjectAt(index) instanceof DERBoolean) {
			this.signResp = (DERBoolean) seq.getObjectAt(index);
			++index;
		}
		else
			this.signResp = new DERBoolean(false);
		//getUserInfo
		if (seq.getObjectAt(index) instanceof DERTaggedObject) {
			DERTaggedObject obj = (DERTaggedObject) seq.getObjectAt(index);
			if (obj.getTagNo() != 0) {
				throw new IllegalArgumentException("bad sequence");
			}
			this.getUserInfo = DEREnumerated.getInstance(obj, true);
			++index;
		}
		else
			this.getUserInfo = new DEREnumerated(1);
		//puporse
		if (seq.getObjectAt(index) instanceof DERInteger) {
			this.puporse = (DERInteger) seq.getObjectAt(index);
			++index;
		}
		else
			throw new IllegalArgumentException("bad sequence");
		//cert
		if (seq.getObjectAt(index) instanceof CertID) {
			this.cert = (CertID) seq.getObjectAt(index);
			++index;
		} 
		else if (seq.getObjectAt(index) instanceof DEREncodable) {
			this.cert = new CertID(seq.getObjectAt(index));
			++index;
		} 
	}
	
	/**
	 * DER leaves out DEFAULT values, so signResp is written only when true and getUserInfo only
	 * when it is not 1. For example, getUserInfo 2 becomes [0] ENUMERATED 2, while 1 is dropped
	 * and decodes back to 1. cert is written untagged in CertID's own form.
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
		v.add(puporse);
		v.add(cert);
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
	public DERInteger getPuporse() {
		return puporse;
	}
	public CertID getCert() {
		return cert;
	}
	
}
