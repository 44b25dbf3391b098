/*
 * Wraps a list of PolicyItem entries as a SEQUENCE of item sequences, parsing each element into a
 * PolicyItem and encoding them back in array order.
 */
package net.belrerix.bpms.asn1;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;

public class PolicyResp implements DEREncodable{ 
	
	private PolicyItem[] items;

	public PolicyResp(PolicyItem[] items) {
		this.items = items;
	}
	
	public PolicyResp(ASN1Sequence seq) {
		if (seq.size() != 0) {
			items = new PolicyItem[seq.size()];
			for (int i = 0; i != seq.size(); i++) {
				items[i] = new PolicyItem((ASN1Sequence)seq.getObjectAt(i));
			}
		} else {
			items = null;
		}
	}
	
	public DERObject getDERObject() {
		// No items, whether null or a zero-length array, encode as NULL instead of an empty
		// SEQUENCE, and the parsing constructor maps an empty sequence to null items.
		if (items == null || items.length == 0) {
			return new DERNull();
		} else {
			ASN1EncodableVector v = new ASN1EncodableVector();
			for (int i = 0; i < items.length; i++) {
				v.add(items[i]);
			}
			return new DERSequence(v);
		}
		
	}

	public PolicyItem[] getItems() {
		return items;
	}

}
