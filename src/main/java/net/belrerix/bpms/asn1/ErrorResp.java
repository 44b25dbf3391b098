/*
 * Holds an error code and an optional message as an ASN.1 SEQUENCE of an INTEGER followed by an
 * optional UTF8String. One constructor builds it from Java values and the other parses a decoded
 * sequence. getDERObject writes the fields back in the same order and leaves the message out when
 * it is null.
 */
package net.belrerix.bpms.asn1;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;

public class ErrorResp implements DEREncodable{ 
	
	private DERInteger errNo;
	private DERUTF8String errMsg = null;

	public ErrorResp(int errNo, String errMsg) {
		this.errNo = new DERInteger(errNo);
		if(errMsg != null)
			this.errMsg = new DERUTF8String(errMsg);

	}
	
	
	/**
	 * Accepts one or two elements. A second element that is not a UTF8String is passed over, and
	 * errMsg stays null.
	 */
	public ErrorResp(ASN1Sequence seq) {
		int index = 0;
		if (seq.size() != 1 && seq.size()!= 2)
			throw new IllegalArgumentException("bad sequence");
		
		if (!(seq.getObjectAt(index) instanceof DERInteger))
			throw new IllegalArgumentException("bad sequence");
		
		errNo = (DERInteger) seq.getObjectAt(index++);
		// the error message is optional
		if (index < seq.size() && seq.getObjectAt(index) instanceof DERUTF8String) {
			errMsg = (DERUTF8String) seq.getObjectAt(index++);
		}
		
	}

	public DERObject getDERObject() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(errNo);
		if(errMsg != null)
			v.add(errMsg);

		return new DERSequence(v);
	}


	public DERInteger getErrNo() {
		return errNo;
	}

	public DERUTF8String getErrMsg() {
		return errMsg;
	}



	
}
