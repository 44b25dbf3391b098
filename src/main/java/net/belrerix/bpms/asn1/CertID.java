/*
 * Models a choice between a certificate carried as raw bytes in an OCTET STRING and a certificate
 * named by a DigestInfo hash. getDERObject encodes whichever form is held, with no tag, so
 * enclosing structures add their own tag. getInstance unwraps a tagged element after looking at
 * its inner type.
 */
package net.belrerix.bpms.asn1;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.DigestInfo;

public class CertID implements DEREncodable {
	private DigestInfo certHash;
	private DEROctetString cert;
	
	/**
	 * Exactly one of cert and hash must be non-null; both null or both set throws.
	 */
	public CertID(byte []cert, DigestInfo hash) {
		if (cert == null && hash == null) {
			throw new IllegalArgumentException("bad construtor params");
		}
		if (cert != null && hash != null) {
			throw new IllegalArgumentException("bad construtor params");
		}
		if (cert != null)
			this.cert = new DEROctetString(cert);
		this.certHash = hash;
	}
	
	/**
	 * Chooses by runtime class: an OCTET STRING becomes cert, a SEQUENCE is parsed as a
	 * DigestInfo, and a DigestInfo object is kept as it is.
	 */
	public CertID(DEREncodable obj) {
		if (obj instanceof DEROctetString) {
			this.cert = (DEROctetString) obj.getDERObject();
		}
		else if (obj instanceof ASN1Sequence) {
			this.certHash = new DigestInfo((ASN1Sequence)obj);
		}
		else if (obj instanceof DigestInfo) {
			this.certHash = (DigestInfo) obj;
		}
		else
			throw new IllegalArgumentException("bad DEREncodable");
	}

	/**
	 * Each constructor sets one field, and cert is checked first.
	 */
	public DERObject getDERObject() {
		if (cert != null) {
			return cert.getDERObject();
		}
		else {
			return certHash.getDERObject();
		}
	}
	
	/**
	 * Looks at the inner element to choose OCTET STRING or SEQUENCE, then lets the library unwrap
	 * it with the given explicit flag; any other inner type throws.
	 */
	public static CertID getInstance(ASN1TaggedObject obj, boolean explicit) {
		if (obj.getObject() instanceof DEROctetString) {
			return new CertID(DEROctetString.getInstance(obj, explicit));
		}
		if (obj.getObject() instanceof ASN1Sequence) {
			return new CertID(ASN1Sequence.getInstance(obj, explicit));
		}
		else
			throw new IllegalArgumentException("bad ASN1TaggedObject");
	}

	public DigestInfo getCertHash() {
		return certHash;
	}

	public DEROctetString getCert() {
		return cert;
	}
}
