/*
 * Each instance makes a new 2048-bit RSA key pair and self-signed certificate with the current
 * millisecond time as serial, so two keys with the same name differ; keyPair is package-visible
 * for AuthGatewayStub's signing.
 */
package gateway;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * 替身(stand-in): 用户的证书密钥。真实环境中它是一个设备,经浏览器的签名控件使用;
 * 这里生成RSA密钥对和CN=commonName的自签名证书(自现在起有效一天),
 * 并像签名控件那样给出带证书、含原文的PKCS#7 SignedData的Base64编码(每行76列)。
 */
public class CertKeyStub {
	final KeyPair keyPair;
	private final X509Certificate certificate;

	public CertKeyStub(String commonName) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		keyPair = kpg.generateKeyPair();
		X500Principal name = new X500Principal("CN=" + commonName);
		Date now = new Date();
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		gen.setSerialNumber(BigInteger.valueOf(now.getTime()));
		gen.setIssuerDN(name);
		gen.setSubjectDN(name);
		gen.setNotBefore(now);
		gen.setNotAfter(new Date(now.getTime() + 24L * 3600 * 1000));
		gen.setPublicKey(keyPair.getPublic());
		gen.setSignatureAlgorithm("SHA256withRSA");
		certificate = gen.generate(keyPair.getPrivate());
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	/**
	 * 对content签名
	 * @return 含原文和签名证书的PKCS#7 SignedData,Base64编码,每行76列
	 */
	public String sign(byte[] content) throws Exception {
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA",
				keyPair.getPrivate(), certificate));
		gen.addCertificates(new JcaCertStore(Collections.singletonList(certificate)));
		byte[] der = gen.generate(new CMSProcessableByteArray(content), true).getEncoded();
		return Base64.getMimeEncoder().encodeToString(der);
	}
}
