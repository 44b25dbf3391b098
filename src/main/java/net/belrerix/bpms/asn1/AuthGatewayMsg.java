/*
 * Wraps one gateway message as a two-element DER SEQUENCE: an INTEGER type code, then the body
 * that the code selects (1 ChallengeResponseReq, 2 ChallengeResponseResp, 3 CertificateReq, 4
 * CertificateResp, 5 a DERNull, 6 PolicyResp, 1000 ErrorResp). One constructor builds a message
 * from a code and a body object. The other parses a decoded sequence. Only the body field that
 * matches the code is filled, and getDERObject reads it back through the same switch on type.
 */
package net.belrerix.bpms.asn1;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;

public class AuthGatewayMsg implements DEREncodable {
	/**
	 * Type code that every switch in this class reads to pick the body field.
	 */
	private DERInteger type;
	private ChallengeResponseReq challengeResponseReq;
	private ChallengeResponseResp challengeResponseResp;
	private CertificateReq certificateReq;
	private CertificateResp certificateResp;
	private DERNull policyReq;
	private PolicyResp policyResp;
	private ErrorResp errorResp;
	
	/**
	 * The two range checks together accept 1 through 6 and 1000, so 0 and 7 throw while 1000
	 * passes. A null obj also throws. An obj of the wrong class for the code throws "bad object",
	 * so no instance is returned.
	 */
	public AuthGatewayMsg(int type, DEREncodable obj) {
		if (type > 6 && type != 1000) {
			throw new IllegalArgumentException("bad parames");
		}
				
		if (type < 1) {
			throw new IllegalArgumentException("bad parames");
		}
		if (obj == null) {
			throw new IllegalArgumentException("bad parames");
		}
		this.type = new DERInteger(type);
		
		// Each case requires obj to be the body class for its code; code 5 takes only a DERNull.
		switch (type) {
		case 1:
			if (obj instanceof ChallengeResponseReq)
				this.challengeResponseReq = (ChallengeResponseReq) obj;
			else
				throw new IllegalArgumentException("bad object");
			break;
		case 2:
			if (obj instanceof ChallengeResponseResp)
				this.challengeResponseResp = (ChallengeResponseResp) obj;
			else
				throw new IllegalArgumentException("bad object");
			break;
		case 3:
			if (obj instanceof CertificateReq)
				this.certificateReq = (CertificateReq) obj;
			else
				throw new IllegalArgumentException("bad object");
			break;
		case 4:
			if (obj instanceof CertificateResp)
				this.certificateResp = (CertificateResp) obj;
			else
				throw new IllegalArgumentException("bad object");	
			break;
		case 5:
			if (obj instanceof DERNull)
				this.policyReq = (DERNull) obj;
			else
				throw new IllegalArgumentException("bad object");	
			break;
		case 6:
			if (obj instanceof PolicyResp)
				this.policyResp = (PolicyResp) obj;
			else
				throw new IllegalArgumentException("bad object");	
			break;
		case 1000:
			if (obj instanceof ErrorResp)
				this.errorResp = (ErrorResp) obj;
			else
				throw new IllegalArgumentException("bad object");	
			break;
		}
	}
	/**
	 * Expects exactly two elements, an INTEGER and then either NULL or a SEQUENCE. NULL is
	 * accepted only with code 5. A SEQUENCE goes to the constructor of the body class for the
	 * code, and the classes shown here throw on a malformed sequence.
	 */
	public AuthGatewayMsg(ASN1Sequence seq) {
		if (seq.size() != 2) {
			throw new IllegalArgumentException("bad sequence");
		}
		int index = 0;
		if (seq.getObjectAt(index) instanceof DERInteger)
			this.type = (DERInteger) seq.getObjectAt(index);
		else
			throw new IllegalArgumentException("bad sequence");
		++index;
		if (seq.getObjectAt(index) instanceof DERNull ) {
			if (type.getValue().intValue() != 5)
				throw new IllegalArgumentException("bad sequence");
			// A new DERNull is stored instead of the decoded element; both encode the same way.
			this.policyReq = new DERNull();
		}
		else if (seq.getObjectAt(index) instanceof ASN1Sequence) {
			switch (type.getValue().intValue()) {
			case 1:
				this.challengeResponseReq = new ChallengeResponseReq((ASN1Sequence) seq.getObjectAt(index));
				break;
			case 2:
				this.challengeResponseResp = new ChallengeResponseResp((ASN1Sequence) seq.getObjectAt(index));
				break;
			case 3:
				this.certificateReq = new CertificateReq((ASN1Sequence) seq.getObjectAt(index));
				break;
			case 4:
				this.certificateResp = new CertificateResp((ASN1Sequence) seq.getObjectAt(index));
				break;
			case 6:
				this.policyResp = new PolicyResp((ASN1Sequence) seq.getObjectAt(index));
				break;
			case 1000:
				this.errorResp = new ErrorResp((ASN1Sequence) seq.getObjectAt(index));
				break;
			}
		}
		else 
			throw new IllegalArgumentException("bad sequence");
	}
	
	/**
	 * Rebuilds the pair in wire order. For example, type 5 gives SEQUENCE { INTEGER 5, NULL }.
	 */
	public DERObject getDERObject() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(type);
		switch (type.getValue().intValue()) {
		case 1:
			v.add(challengeResponseReq);
			break;
		case 2:
			v.add(challengeResponseResp);
			break;
		case 3:
			v.add(certificateReq);
			break;
		case 4:
			v.add(certificateResp);
			break;
		case 5:
			v.add(policyReq);
			break;
		case 6:
			v.add(policyResp);
			break;
		case 1000:
			v.add(errorResp);
			break;
		}
		return new DERSequence(v);
	}
	public DERInteger getType() {
		return type;
	}
	/**
	 * When the message is built through the int constructor, only the getter that matches
	 * getType() returns a non-null body.
	 */
	public ChallengeResponseReq getChallengeResponseReq() {
		return challengeResponseReq;
	}
	public ChallengeResponseResp getChallengeResponseResp() {
		return challengeResponseResp;
	}
	public CertificateReq getCertificateReq() {
		return certificateReq;
	}
	public CertificateResp getCertificateResp() {
		return certificateResp;
	}
	public DERNull getPolicyReq() {
		return policyReq;
	}
	public PolicyResp getPolicyResp() {
		return policyResp;
	}
	public ErrorResp getErrorResp() {
		return errorResp;
	}
}
