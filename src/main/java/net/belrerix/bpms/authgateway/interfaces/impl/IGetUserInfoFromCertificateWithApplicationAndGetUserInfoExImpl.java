/*
 * Asks an authentication gateway about one X.509 client certificate and keeps the user details it
 * returns. The caller sets the gateway URL, certificate and application id, and optionally the
 * purpose and response signing, then calls verify(). verify DER-encodes a certificate request,
 * posts it, parses the DER reply, optionally checks the reply's signature against the configured
 * gateway certificate, then validates each field of the signed body. The getters report the state
 * left by the last verify call. On any failure inside the request, that state is reset and an
 * AuthGatewayException is thrown.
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
import net.belrerix.bpms.authgateway.interfaces.IGetUserInfoFromCertificateWithApplicationAndGetUserInfoEx;
import net.belrerix.bpms.authgateway.utils.DataPoster;

public class IGetUserInfoFromCertificateWithApplicationAndGetUserInfoExImpl
		implements IGetUserInfoFromCertificateWithApplicationAndGetUserInfoEx {
	private String URL;
	private String userId;
	private int userType;
	private String userName;
	/**
	 * Certificate status reported by the gateway; set to -1 when verify fails after its
	 * preconditions pass.
	 */
	private int status;
	private X509Certificate cert;
	private String applicationId;
	private boolean access;
	/**
	 * Between 1 and 4 after a CERTOK reply, -1 after a non-OK status or a failure, and 0 before
	 * any verify call.
	 */
	private int userIdentityType;
	private String userIdentityNumber;
	/**
	 * verify accepts only reqlogin or verifycert, so any other value set here makes verify throw
	 * before anything is sent.
	 */
	private int purpose = ReqPurpose.reqlogin;
	/**
	 * Sent inside the request. When true, verify also requires gatewaycert and checks the reply's
	 * signature.
	 */
	private boolean signResp = false;
	private X509Certificate gatewaycert; // 网关证书,响应的签名证书须与之一致

	/**
	 * False until a verify call receives a CERTOK reply whose access flag is true.
	 */
	public boolean canAccess() {
		return this.access;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public void setCertificate(X509Certificate certificate) {
		this.cert = certificate;
	}

	public int getStatus() {
		return this.status;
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

	public void setPurpose(int purpose) {
		this.purpose = purpose;
	}

	public void setSignResp(boolean signResp) {
		this.signResp = signResp;
	}

	public void setGatewaycert(X509Certificate gatewaycert) {
		this.gatewaycert = gatewaycert;
	}

	public void verify() throws AuthGatewayException {
		// These precondition checks run before the try block, so failing one throws without
		// clearing results from an earlier call.
		if (this.URL == null || "".equalsIgnoreCase(this.URL)) {
			throw new AuthGatewayException("请先设置网关的URL");
		}
		if (this.cert == null) {
			throw new AuthGatewayException("请先设置证书");
		}
		if (this.applicationId == null || "".equalsIgnoreCase(this.applicationId)) {
			throw new AuthGatewayException("请先设置应用id");
		}
		if (this.purpose != ReqPurpose.reqlogin && this.purpose != ReqPurpose.verifycert) {
			throw new AuthGatewayException("无效的请求目的");
		}
		if (this.signResp && this.gatewaycert == null) {
			throw new AuthGatewayException("请先设置网关证书");
		}

		DataPoster dataPoster = new DataPoster();
		byte[] respDerMsg = null;
		ByteArrayOutputStream bOut = null;
		DEROutputStream dOut = null;
		ByteArrayOutputStream bOut2 = null;
		DEROutputStream dOut2 = null;
		ASN1InputStream asn1is = null;
		InputStream is = null;

		try {
			// The request identifies the certificate by its full DER encoding; the same bytes are
			// later compared with the certificate echoed in the reply.
			CertID certID = new CertID(this.cert.getEncoded(), null);
			CertificateReq req = new CertificateReq(1, null, this.applicationId, this.signResp, UserInfoType.both, this.purpose, certID);

			AuthGatewayMsg msg = new AuthGatewayMsg(MessageType.certreq, req);

			bOut = new ByteArrayOutputStream();
			dOut = new DEROutputStream(bOut);
			dOut.writeObject(msg.getDERObject());

			byte[] derCode = bOut.toByteArray();
			// The reply is raw DER bytes. A null or empty reply is treated as a server error.
			respDerMsg = dataPoster.postData(this.URL, derCode);

			if (respDerMsg == null || respDerMsg.length == 0) {
				throw new ServerException("服务器返回空数据");
			}

			asn1is = new ASN1InputStream(new ByteArrayInputStream(respDerMsg));

			// If the top-level object is not a sequence, the cast throws ClassCastException, which
			// the generic catch wraps into AuthGatewayException.
			ASN1Sequence seq = (ASN1Sequence) asn1is.readObject();
			AuthGatewayMsg respMsg = new AuthGatewayMsg(seq);

			if (respMsg.getType() == null) {
				throw new AuthGatewayException("服务器没有返回请求类型");
			}

			int respType = respMsg.getType().getValue().intValue();

			// An error reply becomes a ServerException carrying the gateway's code and text.
			// Through the catch blocks, the caller always ends up with an AuthGatewayException.
			if (respType == MessageType.errorresp) {
				if (respMsg.getErrorResp() == null) {
					throw new AuthGatewayException("服务器没有返回错误信息");
				}

				ErrorResp errorResp = respMsg.getErrorResp();

				int errorNum = errorResp.getErrNo().getValue().intValue();
				String errorString = errorResp.getErrMsg().getString();
				throw new ServerException("服务器返回错误响应,响应码:" + errorNum + ",错误信息为:" + errorString);
			}

			if (respType != MessageType.certresp) {
				throw new ServerException("错误的响应类型");
			}

			CertificateResp certificateResp = respMsg.getCertificateResp();
			TBSCertificateResp tbs = certificateResp.getTbs();

			// The signature covers only the TBS part. The gateway's certificate and algorithm
			// identifier travel next to it in the reply.
			if (this.signResp) {
				byte[] signature = certificateResp.getSignature().getOctets();
				CertID signCertID = certificateResp.getCert();
				if (signCertID == null) {
					throw new ServerException("服务器没有返回签名证书");
				}
				DEROctetString derOctetCert = signCertID.getCert();
				if (derOctetCert == null) {
					throw new ServerException("服务器没有返回签名证书");
				}
				byte[] bCert = derOctetCert.getOctets();
				if (bCert == null || bCert.length == 0) {
					throw new ServerException("服务器没有返回签名证书");
				}
				AlgorithmIdentifier algOut = certificateResp.getSignAlgo();
				if (algOut == null) {
					throw new Exception("服务器没有返回签名算法");
				}

				// The algorithm is chosen by the OID string from the reply, so an installed
				// provider must map that OID to a Signature implementation.
				Signature sigOut = Signature.getInstance(algOut.getObjectId().getId());

				is = new ByteArrayInputStream(bCert);
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				X509Certificate cert = (X509Certificate) cf.generateCertificate(is);
				// Certificate.equals compares encoded forms. Checking this before initVerify means
				// a reply validly signed with any other key is still rejected.
				if (!cert.equals(this.gatewaycert)) {
					throw new VerifySignatureFailException("服务器返回的签名证书不是网关证书");
				}
				sigOut.initVerify(cert);
				is.close();
				bOut2 = new ByteArrayOutputStream();
				dOut2 = new DEROutputStream(bOut2);
				// The parsed TBS is re-encoded to DER for verification. This works because DER is
				// canonical, so the bytes match what the gateway signed.
				dOut2.writeObject(tbs.getDERObject());
				byte[] derTbs = bOut2.toByteArray();
				sigOut.update(derTbs);
				if (!sigOut.verify(signature)) {
					throw new VerifySignatureFailException("验证ChallengeResponseResp签名失败");
				}

			}

			// Only version 1 of the signed body is accepted. Any other number fails through the
			// generic catch.
			if (tbs.getVersion() == null) {
				throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,Version为空");
			}
			int version = tbs.getVersion().getValue().intValue();
			if (version != 1) {
				throw new Exception("TBSChallengeResponseResp的version只能为1");
			}

			if (tbs.getStatus() == null) {
				throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,status为空");
			}

			int status = tbs.getStatus().getValue().intValue();
			this.status = status;

			// A non-OK status is not an error. The status code is kept, the user fields are
			// blanked and access is false, and verify returns normally.
			if (status != CertStatus.CERTOK) {
				this.userId = "";
				this.userType = 0;
				this.userName = "";
				this.access = false;
				this.userIdentityType = -1;
				this.userIdentityNumber = "";
			} else {
				// On CERTOK, every user field must be present and in range, or the whole call
				// fails and the state is reset.
				if ((tbs.getUserId() == null) || (tbs.getUserType() == null)) {
					throw new Exception("服务器返回TBSChallengeResponseResp出错,userid或usertype为空");
				}
				this.userId = tbs.getUserId().getString();
				this.userType = tbs.getUserType().getValue().intValue();

				// Valid types are 1 to 3 inclusive; for example, 0 or 4 is rejected.
				if (this.userType < 1 || this.userType > 3) {
					throw new Exception("服务器返回TBSChallengeResponseResp出错,无效的usertype");
				}

				if (tbs.getUserName() == null) {
					throw new Exception("服务器返回TBSChallengeResponseResp出错,userName为空");
				}
				this.userName = tbs.getUserName().getString();

				if (tbs.getUserIdentityType() == null) {
					throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,UserIdentityType为空");
				}

				int userIdentityType = tbs.getUserIdentityType().getValue().intValue();
				if (userIdentityType < 1 || userIdentityType > 4) {
					throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,无效的用户证件类型");
				}
				this.userIdentityType = userIdentityType;

				if (tbs.getUserIdentityNumber() == null) {
					throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,UserIdentityNumber为空");
				}

				if (tbs.getUserIdentityNumber().getString().length() == 0) {
					throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,UserIdentityNumber内容为空");
				}
				this.userIdentityNumber = tbs.getUserIdentityNumber().getString();

				// DEROctetString equality compares the octets, so this ties the reply to the exact
				// certificate sent in the request.
				if (tbs.getCert().getCert() == null) {
					throw new Exception("服务器返回TBSChallengeResponseResp出错，没有返回客户端证书");
				}
				if (!tbs.getCert().getCert().equals(certID.getCert())) {
					throw new Exception("服务器返回TBSChallengeResponseResp出错，返回的客户端证书不是所请求的证书");
				}

				if (tbs.getAppId() == null) {
					throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,appid为空");
				}

				if (tbs.getAppId().getString().length() == 0) {
					throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,appid没有内容");
				}
				// The comparison ignores case, so a returned "App1" matches a configured "app1".
				if (!tbs.getAppId().getString().equalsIgnoreCase(this.applicationId)) {
					throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,appid不一致");
				}

				if (tbs.getCanAccess() == null) {
					throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,access为空");
				}
				this.access = tbs.getCanAccess().isTrue();
			}

		} catch (IllegalArgumentException e) {
			this.userId = "";
			this.userType = 0;
			this.userName = "";
			this.access = false;
			this.userIdentityType = -1;
			this.userIdentityNumber = "";
			this.status = -1;
			e.printStackTrace();
			throw new AuthGatewayException(e.getMessage());
		} catch (AuthGatewayException e) {
			this.userId = "";
			this.userType = 0;
			this.userName = "";
			this.access = false;
			this.userIdentityType = -1;
			this.userIdentityNumber = "";
			this.status = -1;
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			this.userId = "";
			this.userType = 0;
			this.userName = "";
			this.access = false;
			this.userIdentityType = -1;
			this.userIdentityNumber = "";
			this.status = -1;
			e.printStackTrace();
			throw new AuthGatewayException(e.getMessage());
		} finally {
			// An exception thrown while closing replaces whatever the try block produced,
			// including a normal return.
			try {
				if (bOut != null) {
					bOut.close();
				}
				if (dOut != null) {
					dOut.close();
				}
				if (bOut2 != null) {
					bOut2.close();
				}
				if (dOut2 != null) {
					dOut2.close();
				}
				if (asn1is != null) {
					asn1is.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new AuthGatewayException(e.getMessage());
			}
		}
	}

	/**
	 * Null before any verify call, "" after a failure or a non-OK status, and non-empty after a
	 * CERTOK reply.
	 */
	public String getUserIdentityNumber() {
		return this.userIdentityNumber;
	}

	/**
	 * Reads the same field that verify sets to -1 on any failure inside the request.
	 */
	public int getUserIdentityType() {
		return this.userIdentityType;
	}

}
