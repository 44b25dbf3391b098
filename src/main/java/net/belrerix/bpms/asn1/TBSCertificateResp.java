/*
 * Carries a certificate query result as an ASN.1 SEQUENCE: a mandatory version, policy OID,
 * generalized time, status and CertID, then optional user details. The value constructor and the
 * sequence constructor fill the same fields, and getDERObject writes them back in that order.
 * userType and userId are placed untagged, and the remaining optional fields go under explicit
 * context tags 0 to 4. A null field counts as absent and is skipped when encoding, so tagged
 * members always come out in ascending tag order.
 */
package net.belrerix.bpms.asn1;

import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;

public class TBSCertificateResp implements DEREncodable{ 

	private DERInteger version;
	private DERObjectIdentifier policy;
	private DERGeneralizedTime time;
	private DERInteger status;
	private CertID cert;
	private DERInteger userType = null;
	private DERUTF8String userId = null;
	private DERUTF8String userName = null;
	private DERInteger userIdentityType = null;
	private DERUTF8String userIdentityNumber = null;
	private DERUTF8String appId = null;
	private DERBoolean canAccess = null;

	/**
	 * Only version 1 is accepted, and policy, time and cert must be non-null. For the optional
	 * values, 0 in userType or userIdentityType and null in any string mean absent. For example,
	 * userType 0 leaves the field null, so it is neither encoded nor returned by getUserType.
	 */
	public TBSCertificateResp(int version, String policy, Date time, int status, CertID cert,int userType, 
			String userId, String userName,	int userIdentityType, String userIdentityNumber, String appId, boolean canAccess) {
		if (version != 1)
			throw new IllegalArgumentException("version只能为1");
		this.version = new DERInteger(version);
		if (policy == null)
			throw new IllegalArgumentException("null Object");
		this.policy = new DERObjectIdentifier(policy);
		if (time == null)
			throw new IllegalArgumentException("null Object");
		this.time = new DERGeneralizedTime(time);
		this.status = new DERInteger(status);
		if (cert == null)
			throw new IllegalArgumentException("null Object");
		this.cert = cert;
		
		if (userType != 0)
			this.userType = new DERInteger(userType);
		if (userId != null)
			this.userId = new DERUTF8String(userId);
		if (userName != null)
			this.userName = new DERUTF8String(userName);
		if (userIdentityType != 0)
			this.userIdentityType = new DERInteger(userIdentityType);
		if (userIdentityNumber != null)
			this.userIdentityNumber = new DERUTF8String(userIdentityNumber);
		if (appId != null)
			this.appId = new DERUTF8String(appId);
		// canAccess is kept only when appId is given, so this constructor writes the tag 4 element
		// only alongside tag 3.
		if (appId != null)
			this.canAccess = new DERBoolean(canAccess);
		
		
	}

	/**
	 * Reads the mandatory fields by position, checking the type of each and that version is 1.
	 */
	public TBSCertificateResp(ASN1Sequence seq) {
		if (seq.size() < 5 || seq.size() > 13)
			throw new IllegalArgumentException("bad Sequence");
		int index = 0;
		if (!(seq.getObjectAt(index) instanceof DERInteger)) 
			throw new IllegalArgumentException("bad Sequence");
		version = (DERInteger) seq.getObjectAt(index);
		index++;
		if (version.getValue().intValue() != 1)
			throw new IllegalArgumentException("version只能为1");
		
		if (!(seq.getObjectAt(index) instanceof DERObjectIdentifier)) 
			throw new IllegalArgumentException("bad Sequence");
		policy = (DERObjectIdentifier) seq.getObjectAt(index);
		index++;
		
		if (!(seq.getObjectAt(index) instanceof DERGeneralizedTime)) 
			throw new IllegalArgumentException("bad Sequence");
		time = (DERGeneralizedTime) seq.getObjectAt(index);
		index++;
		
		if (!(seq.getObjectAt(index) instanceof DERInteger)) 
			throw new IllegalArgumentException("bad Sequence");
		status = (DERInteger) seq.getObjectAt(index);
		index++;
		
		// A CertID element is used as it is; any other encodable element is handed to the CertID
		// constructor.
		if (seq.getObjectAt(index) instanceof CertID)
			cert = (CertID) (seq.getObjectAt(index++));
		else if (seq.getObjectAt(index) instanceof DEREncodable)
			cert = new CertID(seq.getObjectAt(index++));
		
		// optional untagged fields, then tagged ones
		if (index < seq.size() && seq.getObjectAt(index) instanceof DERInteger)
			userType = (DERInteger)seq.getObjectAt(index++);
		// userType and userId are told apart by type, INTEGER versus UTF8String, so either may be
		// missing while the other is still found.
		if (index < seq.size() && seq.getObjectAt(index) instanceof DERUTF8String)
			userId = (DERUTF8String)seq.getObjectAt(index++);
		ASN1TaggedObject t;
		// Every remaining element must be a tagged object, or the cast throws ClassCastException.
		// Tags may come in any order, a repeated tag overwrites the earlier value, and any tag
		// number other than 0 to 4 throws IllegalArgumentException.
		for (int i = index; i != seq.size(); i++) {
			t = (ASN1TaggedObject)seq.getObjectAt(i);
			switch (t.getTagNo()) {
			case 0 :
				userName = DERUTF8String.getInstance(t, true); break;
			case 1 :
				userIdentityType = DERInteger.getInstance(t, true); break;
			case 2 :
				userIdentityNumber = DERUTF8String.getInstance(t, true); break;
			case 3 :
				appId = DERUTF8String.getInstance(t, true); break;
			case 4 :
				canAccess = DERBoolean.getInstance(t, true); break;
			default :
				throw new IllegalArgumentException("Unknown tag" + t.getTagNo() + "in constructor");
			}
		}
		

		
	}
	
	/**
	 * Unwraps a tagged wrapper, explicit or implicit as the flag says, and parses the inner
	 * SEQUENCE.
	 */
	public static TBSCertificateResp getInstance(ASN1TaggedObject obj, boolean explicit) {
		return new TBSCertificateResp(ASN1Sequence.getInstance(obj, explicit));
	}

	/**
	 * Untagged optional fields are written before the tagged ones because the parser reads
	 * userType and userId only ahead of its tag loop.
	 */
	public DERObject getDERObject() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		if (version.getValue().intValue() != 1)
			throw new IllegalArgumentException("version只能为1");
		v.add(version); // version
		v.add(policy); // policy
		v.add(time);	// time
		v.add(status);
		v.add(cert);
		
		if(userType != null)
			v.add(userType);
		if(userId != null)
			v.add(userId);
		if(userName != null)
			v.add(new DERTaggedObject(true,0,userName));
		if(userIdentityType != null)
			v.add(new DERTaggedObject(true,1,userIdentityType));
		if(userIdentityNumber != null)
			v.add(new DERTaggedObject(true,2,userIdentityNumber));
		if(appId != null)
			v.add(new DERTaggedObject(true,3,appId));
		if(canAccess != null)
			v.add(new DERTaggedObject(true,4,canAccess));
		
		return new DERSequence(v);
	}

	public DERInteger getVersion() {
		return version;
	}
	
	public DERObjectIdentifier getPolicy() {
		return policy;
	}
	
	public DERGeneralizedTime getTime() {
		return time;
	}
	
	public DERInteger getStatus() {
		return status;
	}
	
	public DERInteger getUserType() {
		return userType;
	}
	
	public DERUTF8String getUserId() {
		return userId;
	}
	
	public DERUTF8String getUserName() {
		return userName;
	}
	
	public DERInteger getUserIdentityType() {
		return userIdentityType;
	}
	
	public DERUTF8String getUserIdentityNumber() {
		return userIdentityNumber;
	}
	
	public DERUTF8String getAppId() {
		return appId;
	}
	
	public DERBoolean getCanAccess() {
		return canAccess;
	}
	
	public CertID getCert() {
		return cert;
	}
}
