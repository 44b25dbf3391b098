/*
 * Pairs a policy object identifier with a flag that marks it as the default, encoded as a
 * two-element SEQUENCE of OID then BOOLEAN. An item is built from a dotted OID string, or parsed
 * from a decoded sequence directly or through getInstance for a tagged wrapper. getDERObject
 * writes it back in that same order.
 */
package net.belrerix.bpms.asn1;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;

public class PolicyItem implements DEREncodable{ 
	
	private DERObjectIdentifier policy;
	private DERBoolean isdefault;

	public PolicyItem(String policy, boolean isdefault) {
		if (policy == null)
			throw new IllegalArgumentException("null object");
		this.policy = new DERObjectIdentifier(policy);
		this.isdefault = new DERBoolean(isdefault);
	}
	
	/**
	 * Elements are cast without type checks, so a sequence in the wrong order fails with
	 * ClassCastException.
	 */
	public PolicyItem(ASN1Sequence seq) {
		int index = 0;
		if (seq.size() != 2)
			throw new IllegalArgumentException("bad sequence");
		
		policy = (DERObjectIdentifier) seq.getObjectAt(index++);
		isdefault = (DERBoolean) seq.getObjectAt(index++);
	}
	
	public static PolicyItem getInstance(ASN1TaggedObject obj, boolean explicit) {
		return new PolicyItem(ASN1Sequence.getInstance(obj, explicit));
	}

	public DERObject getDERObject() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(policy);
		v.add(isdefault);
		return new DERSequence(v);
	}

	public DERObjectIdentifier getPolicy() {
		return policy;
	}

	public DERBoolean getIsdefault() {
		return isdefault;
	}

}
