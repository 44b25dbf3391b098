/*
 * Represents ChallengeResponseResp as a DER SEQUENCE of a TBSChallengeResponseResp, followed by an
 * optional CertID under explicit tag [0], an optional AlgorithmIdentifier and an optional
 * signature OCTET STRING. It is built either from objects or from a decoded sequence. getDERObject
 * writes back only the fields that are set, in that same order.
 */
package net.belrerix.bpms.asn1;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class ChallengeResponseResp implements DEREncodable {
	private TBSChallengeResponseResp tbs;
	private CertID cert = null;
	private AlgorithmIdentifier signAlgo = null;
	private DEROctetString signature = null;
	
	/**
	 * A null tbs throws. The other arguments may be null and then stay unset. Signature bytes are
	 * wrapped in a new OCTET STRING.
	 */
	public ChallengeResponseResp(TBSChallengeResponseResp tbs, CertID cert, AlgorithmIdentifier signAlgo,
			byte []signature) {
		if (tbs == null) {
			throw new IllegalArgumentException("null tbs");
		}
		this.tbs = tbs;
		if (cert != null)
			this.cert =cert;
		if (signAlgo != null)
			this.signAlgo = signAlgo;
		if (signature != null) {
			this.signature = new DEROctetString(signature);
		}
	}
	public ChallengeResponseResp(ASN1Sequence seq) {
		// The size ranges from tbs alone up to tbs plus cert, algorithm and signature.
		if (seq.size() < 1 || seq.size() > 4) {
			throw new IllegalArgumentException("bad Sequence");
		}
		int index = 0;
		if (seq.getObjectAt(index) instanceof TBSChallengeResponseResp) {
			this.tbs = (TBSChallengeResponseResp) seq.getObjectAt(index);
			++index;
		}
		else if (seq.getObjectAt(index) instanceof ASN1Sequence) {
			this.tbs = new TBSChallengeResponseResp((ASN1Sequence)seq.getObjectAt(index));
			++index;
		}
		else
			throw new IllegalArgumentException("bad Sequence");
		
		// With more than one element, index 1 exists, so the cert test needs no bounds check. The
		// later tests compare index with size because cert or the algorithm may be missing. For
		// example, [tbs, [0]cert, sig] sets cert at index 1, finds no algorithm, and reads the
		// signature at index 2.
		if (seq.size() > 1) {
			if (seq.getObjectAt(index) instanceof CertID) {
				this.cert = (CertID) seq.getObjectAt(index);
				++index;
			}
			else if (seq.getObjectAt(index) instanceof ASN1TaggedObject) {
				ASN1TaggedObject t = (ASN1TaggedObject) seq.getObjectAt(index);
				this.cert = CertID.getInstance(t, true);
				++index;
			}
			
			if (index < seq.size() && seq.getObjectAt(index) instanceof AlgorithmIdentifier) {
				this.signAlgo = (AlgorithmIdentifier) seq.getObjectAt(index);
				++index;
			}
			else if (index < seq.size() && seq.getObjectAt(index) instanceof ASN1Sequence) {
				this.signAlgo = new AlgorithmIdentifier((ASN1Sequence)seq.getObjectAt(index));
				++index;
			}
			if (index < seq.size() && seq.getObjectAt(index) instanceof DEROctetString) {
				this.signature = (DEROctetString) seq.getObjectAt(index);
				++index;
			}
		}
	}
	public static ChallengeResponseResp getInstance(ASN1TaggedObject obj, boolean explicit) {
		return new ChallengeResponseResp(ASN1Sequence.getInstance(obj, explicit));
	}
	
	/**
	 * cert gets an explicit [0] tag. This matches CertID.getInstance(t, true) in the parser and
	 * keeps the CertID's OCTET STRING or SEQUENCE form distinct from the AlgorithmIdentifier that
	 * may follow.
	 */
	public DERObject getDERObject() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(tbs);
		if (cert != null)
			v.add(new DERTaggedObject(true, 0, cert));
		if (signAlgo != null)
			v.add(signAlgo);
		if (signature != null)
			v.add(signature);
		return new DERSequence(v);
	}
	public TBSChallengeResponseResp getTbs() {
		return tbs;
	}
	public CertID getCert() {
		return cert;
	}
	public AlgorithmIdentifier getSignAlgo() {
		return signAlgo;
	}
	public DEROctetString getSignature() {
		return signature;
	}
}
