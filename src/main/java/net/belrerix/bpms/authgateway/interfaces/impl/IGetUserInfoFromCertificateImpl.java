/*
 * Looks up the user identity bound to an X.509 client certificate by posting a DER-encoded
 * certificate request to a gateway URL and parsing the DER reply. Callers configure it through the
 * setters (URL, certificate, purpose, response signing, gateway certificate), call verify, and
 * then read status, userId, userName and userType. When signed responses are requested, verify
 * checks that the signer certificate equals the configured gateway certificate and checks the
 * signature over the TBS part before reading any field. Any failure clears the user fields, sets
 * status to -1 and reaches the caller as an AuthGatewayException.
 */
package net.belrerix.bpms.authgateway.interfaces.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import net.belrerix.bpms.asn1.AuthGatewayMsg;
import net.belrerix.bpms.asn1.CertID;
import net.belrerix.bpms.asn1.CertificateReq;
import net.belrerix.bpms.asn1.CertificateResp;
import net.belrerix.bpms.asn1.ErrorResp;
import net.belrerix.bpms.asn1.TBSCertificateResp;
import net.belrerix.bpms.authgateway.enums.CertStatus;
import net.belrerix.bpms.authgateway.enums.MessageType;
import net.belrerix.bpms.authgateway.enums.ReqPurpose;
import net.belrerix.bpms.authgateway.enums.UserInfoType;
import net.belrerix.bpms.authgateway.exceptions.AuthGatewayException;
import net.belrerix.bpms.authgateway.exceptions.ServerException;
import net.belrerix.bpms.authgateway.exceptions.VerifySignatureFailException;
import net.belrerix.bpms.authgateway.interfaces.IGetUserInfoFromCertificate;
import net.belrerix.bpms.authgateway.utils.DataPoster;

public class IGetUserInfoFromCertificateImpl implements
		IGetUserInfoFromCertificate {
	private X509Certificate cert;
	/**
	 * Defaults to a login request; verify rejects any value other than reqlogin or verifycert.
	 */
	private int purpose = ReqPurpose.reqlogin;
	/**
	 * When true, the request asks the gateway to sign its reply, and verify then requires
	 * gatewaycert to be set.
	 */
	private boolean signResp = false;
	private X509Certificate gatewaycert; // 网关证书,响应的签名证书须与之一致
	private String userId;
	private String userName;

	private int userType;
	/**
	 * Holds the status reported by the gateway, or -1 after verify fails for any reason.
	 */
	private int status;

	private String URL;

	public void setCertificate(X509Certificate cert) {
		this.cert = cert;

	}

	public int getStatus() {
		return status;
	}

	public String getUserId() {
		return this.userId;
	}

	public String getUserName() {
		return this.userName;
	}

	public int getUserType() {
		return this.userType;
	}

	public void setURL(String URL) {
		this.URL = URL;
	}

	/**
	 * Preconditions are checked in a fixed order (URL, certificate, purpose, gateway certificate),
	 * so the first missing setting is the one reported.
	 */
	public void verify() throws AuthGatewayException {
		if (URL == null || "".equalsIgnoreCase(URL))
			throw new AuthGatewayException("请先设置网关的URL");
		if (this.cert == null)
			throw new AuthGatewayException("请先设置证书");
		if ((purpose != ReqPurpose.reqlogin) && purpose != ReqPurpose.verifycert)
			throw new AuthGatewayException("无效的请求目的");
		if (signResp && gatewaycert == null)
			throw new AuthGatewayException("请先设置网关证书");
		DataPoster dataPoster = new DataPoster();

		byte[] respDerMsg = null;
		ByteArrayOutputStream bOut = null;
		DEROutputStream dOut = null;
		ByteArrayOutputStream tbsBytesOut = null;
		DEROutputStream tbsDerOut = null;
		ASN1InputStream asn1is = null;
		InputStream certIs = null;
		try {
			// 构造请求
			CertID certID = new CertID(cert.getEncoded(), null);

			// The leading 1 is the request version. The server is asked to identify the user by
			// user id.
			CertificateReq req = new CertificateReq(1, null, null, signResp, UserInfoType.userId,
					purpose, certID);

			AuthGatewayMsg msg = new AuthGatewayMsg(MessageType.certreq, req);
			bOut = new ByteArrayOutputStream();
			dOut = new DEROutputStream(bOut);
			// The message is serialized in DER, and these bytes form the POST body.
			dOut.writeObject(msg.getDERObject());
			byte derCode[] = bOut.toByteArray();
			// 发送数据
			respDerMsg = dataPoster.postData(URL, derCode);
			if (respDerMsg == null || respDerMsg.length == 0)
				throw new ServerException("服务器返回空数据");
			asn1is = new ASN1InputStream(new ByteArrayInputStream(respDerMsg));
			// The cast assumes the reply's top-level object is a SEQUENCE. Any other shape raises
			// ClassCastException, which the generic handler turns into an AuthGatewayException.
			ASN1Sequence seq = (ASN1Sequence) asn1is.readObject();
			AuthGatewayMsg respMsg = new AuthGatewayMsg(seq);

			// 验证type是否为正确类型
			if (respMsg.getType() == null) {
				throw new AuthGatewayException("服务器没有返回请求类型");
			}
			int respType = respMsg.getType().getValue().intValue();
			// An error response is converted into a ServerException that carries the server's
			// error number and message, so no user fields are read from it.
			if (respType == MessageType.errorresp) {
				if (respMsg.getErrorResp() == null)
					throw new AuthGatewayException("服务器没有返回错误信息");
				ErrorResp errorResp = respMsg.getErrorResp();
				int errorNum = errorResp.getErrNo().getValue().intValue();
				String errorString = errorResp.getErrMsg().getString();
				throw new ServerException("服务器返回错误响应,响应码:" + errorNum
						+ ",错误信息为:" + errorString);
			} else if (respType != MessageType.certresp) {
				throw new ServerException("错误的响应类型");
			}
			CertificateResp certificateResp = respMsg.getCertificateResp();
			TBSCertificateResp tbs = certificateResp.getTbs();
			// 验证服务器的签名
			if (signResp == true) {
				byte[] signature = certificateResp.getSignature().getOctets();
				CertID signCertID = certificateResp.getCert();
				if (signCertID == null)
					throw new ServerException("服务器没有返回签名证书");
				DEROctetString derOctetCert = signCertID.getCert();
				if (derOctetCert == null)
					throw new ServerException("服务器没有返回签名证书");
				byte[] bCert = derOctetCert.getOctets();
				if (bCert == null || bCert.length == 0)
					throw new ServerException("服务器没有返回签名证书");
				// signature
				AlgorithmIdentifier algOut = certificateResp.getSignAlgo();
				if (algOut == null)
					throw new Exception("服务器没有返回签名算法");
				// The verification algorithm is looked up from the object identifier string the
				// server supplies.
				Signature sigOut = Signature.getInstance(algOut.getObjectId()
						.getId());
				certIs = new ByteArrayInputStream(bCert);
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				X509Certificate cert = (X509Certificate) cf
						.generateCertificate(certIs);
				// X509Certificate equality compares encoded forms, so the signer must be
				// byte-identical to the configured gateway certificate.
				if (!cert.equals(gatewaycert))
					throw new VerifySignatureFailException("服务器返回的签名证书不是网关证书");
				sigOut.initVerify(cert);
				certIs.close();

				// 编码TBSCertificateResp
				tbsBytesOut = new ByteArrayOutputStream();
				tbsDerOut = new DEROutputStream(tbsBytesOut);
				// The signature is checked over a fresh DER re-encoding of the TBS structure,
				// which must match byte for byte what the server signed.
				tbsDerOut.writeObject(tbs.getDERObject());
				byte derTbs[] = tbsBytesOut.toByteArray();
				sigOut.update(derTbs);
				// 进行验证签名
				if (sigOut.verify(signature) == false) {
					throw new VerifySignatureFailException("验证ChallengeResponseResp签名失败");
				}
			}
			// 检查版本号是否等于1
			if (tbs.getVersion() == null) {
				throw new AuthGatewayException(
						"服务器返回TBSChallengeResponseResp出错,Version为空");
			}
			int version = tbs.getVersion().getValue().intValue();
			// Only version 1 is accepted; any other value fails the whole call.
			if (version != 1) {
				throw new Exception("TBSChallengeResponseResp的version只能为1");
			}
			if (tbs.getStatus() == null) {
				throw new AuthGatewayException(
						"服务器返回TBSChallengeResponseResp出错,status为空");
			}
			int status = tbs.getStatus().getValue().intValue();
			// Status is stored before the identity checks, but the catch blocks overwrite it with
			// -1 if a later check throws.
			this.status = status;
			if (status == CertStatus.CERTOK) {
				if (tbs.getUserId() == null || tbs.getUserType() == null) {
					throw new Exception(
							"服务器返回TBSChallengeResponseResp出错,userid或usertype为空");
				}
				this.userId = tbs.getUserId().getString();
				this.userType = tbs.getUserType().getValue().intValue();

				// Only user types 1 to 3 are accepted. For example, 0 or 4 is rejected, which
				// resets all fields.
				if (this.userType < 1 || this.userType > 3) {

					throw new Exception(
							"服务器返回TBSChallengeResponseResp出错,无效的usertype");
				} else {
					if (tbs.getUserName() == null)
						throw new Exception(
								"服务器返回TBSChallengeResponseResp出错,userName为空");
					this.userName = tbs.getUserName().getString();
					if (tbs.getCert().getCert() == null)
						throw new Exception(
								"服务器返回TBSChallengeResponseResp出错，没有返回客户端证书");
					// Compares the echoed certificate octets with those sent, so the answer must
					// concern the requested certificate.
					if (!tbs.getCert().getCert().equals(certID.getCert()))
						throw new Exception(
								"服务器返回TBSChallengeResponseResp出错，返回的客户端证书不是所请求的证书");
				}
			} else {
				// A non-OK status clears the identity fields, so values from an earlier call do
				// not remain.
				this.userId = "";
				this.userType = 0;
				this.userName = "";
			}
		}
		catch (IllegalArgumentException e) {
			this.userId = "";
			this.userType = 0;
			this.userName = "";
			this.status = -1;
			e.printStackTrace();
			throw new AuthGatewayException(e.getMessage());
		}
		catch (AuthGatewayException e) {
			this.userId = "";
			this.userType = 0;
			this.userName = "";
			this.status = -1;
			e.printStackTrace();
			throw e;			
		}
		catch (Exception e) {
			this.userId = "";
			this.userType = 0;
			this.userName = "";
			this.status = -1;
			e.printStackTrace();
			throw new AuthGatewayException(e.getMessage());
		}
		finally{
			// Every stream that was opened is closed here. A failure while closing is itself
			// reported as an AuthGatewayException.
			try{
			if (bOut != null)
				bOut.close();
			if (dOut != null)
				dOut.close();

			if (tbsBytesOut != null)
				tbsBytesOut.close();
			if (tbsDerOut != null)
				tbsDerOut.close();
			if (asn1is != null)
				asn1is.close();
			if (certIs != null)
				certIs.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new AuthGatewayException(e.getMessage());
		}
		}
	
	}

	/**
	 * Takes effect only on the next verify call, which validates the value.
	 */
	public void setPurpose(int purpose) {
		this.purpose = purpose;
	}

	public void setSignResp(boolean signResp) {
		this.signResp = signResp;
	}

	/**
	 * Consulted only when signResp is true.
	 */
	public void setGatewaycert(X509Certificate gatewaycert) {
		this.gatewaycert = gatewaycert;
	}

}
