/*
 * Client for the gateway's challenge-response login. The caller sets the URL, the challenge, the
 * Base64 signature over it and, unless setSignResp(false) is used, the gateway certificate, then
 * calls verify. verify DER-encodes a challengereq message, posts it and parses the reply. When
 * signResp is true it checks the reply's signature against the configured certificate, and in
 * every case it requires the echoed challenge to match. On status CERTOK it stores the signer
 * certificate and user fields; on any other status or a failure it blanks them, and a failure also
 * sets status to -1.
 */
package net.belrerix.bpms.authgateway.interfaces.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import net.belrerix.bpms.asn1.AuthGatewayMsg;
import net.belrerix.bpms.asn1.CertID;
import net.belrerix.bpms.asn1.ChallengeResponseReq;
import net.belrerix.bpms.asn1.ChallengeResponseResp;
import net.belrerix.bpms.asn1.ErrorResp;
import net.belrerix.bpms.asn1.TBSChallengeResponseResp;
import net.belrerix.bpms.authgateway.enums.CertStatus;
import net.belrerix.bpms.authgateway.enums.MessageType;
import net.belrerix.bpms.authgateway.enums.UserInfoType;
import net.belrerix.bpms.authgateway.exceptions.AuthGatewayException;
import net.belrerix.bpms.authgateway.exceptions.ChallengeMismatchException;
import net.belrerix.bpms.authgateway.exceptions.ServerException;
import net.belrerix.bpms.authgateway.exceptions.VerifySignatureFailException;
import net.belrerix.bpms.authgateway.interfaces.IChallengeResponse;
import net.belrerix.bpms.authgateway.utils.DataPoster;
import net.belrerix.bpms.authgateway.utils.SecuHelper;

public class IChallengeResponseImpl implements IChallengeResponse {
	private String URL;
	private byte[] challenge;
	private String signedData;
	/**
	 * Defaults to true, so verify demands a gateway certificate and checks the reply signature
	 * unless setSignResp(false) is called first.
	 */
	private boolean signResp = true;
	
	/**
	 * Result fields written by verify once its precondition checks pass; the getters read them
	 * afterwards.
	 */
	private int status;
	private String userId;
	private int userType;
	private X509Certificate cert;
	private String userName;
	private String taxpayerNum; // 统一代码
	private String subuser; // 子户号
	/**
	 * Expected gateway signing certificate; the certificate in a signed reply must be equal to it.
	 */
	private X509Certificate gatewaycert;
	
	public void setChallenge(byte[] challenge) {
		this.challenge = challenge;
	}

	public void setSignature(String signedData) {
		this.signedData = signedData;
	}

	public int getStatus() {
		return status;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public int getUserType() {
		return userType;
	}

	public void setURL(String URL) {
		this.URL = URL;
	}

	/**
	 * Builds, sends and checks one challengereq exchange. Every exception inside the try block
	 * resets the result fields and surfaces as AuthGatewayException or one of its subclasses.
	 */
	public void verify() throws AuthGatewayException {
		// These checks run before the try block, so a missing URL, challenge, signature or gateway
		// certificate throws with earlier results left untouched.
		if (URL == null || "".equalsIgnoreCase(URL))
			throw new AuthGatewayException("请先设置网关的URL");
		if (challenge == null || challenge.length == 0)
			throw new AuthGatewayException("请先设置挑战值");
		if (signedData == null || "".equalsIgnoreCase(signedData))
			throw new AuthGatewayException("请先设置签名值");
		// The gateway certificate is required only when the reply signature will be checked.
		if (signResp && gatewaycert == null)
			throw new AuthGatewayException("请先设置网关证书");

		DataPoster dataPoster = new DataPoster();
		byte[] respDerMsg = null;

		ByteArrayOutputStream o = null;
		DEROutputStream dOut = null;
		ByteArrayOutputStream o1 = null;
		DEROutputStream dOut1 = null;
		ASN1InputStream asn1is = null;
		InputStream is = null;
		byte[] bCert = null;
		CertificateFactory cf = null;
		byte[] bersigndata = null;
		try {
			// A null decode result becomes a plain Exception, which the last catch wraps in
			// AuthGatewayException with the same message.
			bersigndata = SecuHelper.B64Decode(signedData, 0, 1);
			if (bersigndata == null)
				throw new Exception("signedData base64反编码失败");
			// The request carries the signResp flag, asks for UserInfoType.userId and embeds the
			// decoded signature bytes.
			ChallengeResponseReq req = new ChallengeResponseReq(1, null, null,
					signResp, UserInfoType.userId, bersigndata);
			AuthGatewayMsg msg = new AuthGatewayMsg(MessageType.challengereq,req);
			o = new ByteArrayOutputStream();
			dOut = new DEROutputStream(o);
			dOut.writeObject(msg.getDERObject());
			byte[] derCode = o.toByteArray();
			// The encoded request goes to DataPoster.postData with the URL; its result is parsed
			// as the DER reply, and a null or empty result becomes ServerException.
			respDerMsg = dataPoster.postData(URL, derCode);
			if (respDerMsg == null || respDerMsg.length == 0)
				throw new ServerException("服务器返回空数据");

			asn1is = new ASN1InputStream(new ByteArrayInputStream(
					respDerMsg));
			// A top-level object that is not a sequence fails this cast, and the generic catch
			// wraps the failure as AuthGatewayException.
			ASN1Sequence seq = (ASN1Sequence) asn1is
					.readObject();
			AuthGatewayMsg respMsg = new AuthGatewayMsg(seq);

			if (respMsg.getType() == null)
				throw new AuthGatewayException("服务器没有返回请求类型");

			int respType = respMsg.getType().getValue().intValue();
			// An error reply becomes a ServerException carrying the gateway's error number and
			// message, and no result fields are read from it.
			if (respType == MessageType.errorresp) {
				if (respMsg.getErrorResp() == null)
					throw new AuthGatewayException("服务器没有返回错误信息");
				ErrorResp errorResp = respMsg.getErrorResp();
				int errorNum = errorResp.getErrNo().getValue().intValue();
				String errorString = errorResp.getErrMsg().getString();
				throw new ServerException("服务器返回错误响应,响应码:" + errorNum
						+ ",错误信息为:" + errorString);
			}
			// Anything other than errorresp or challengeresp is rejected.
			if (respType != MessageType.challengeresp)
				throw new ServerException("错误的响应类型");

			ChallengeResponseResp challengeResponseResp = respMsg
					.getChallengeResponseResp();
			TBSChallengeResponseResp tbs = challengeResponseResp.getTbs();

			// With signResp true, the reply must carry a certificate equal to gatewaycert and a
			// valid signature over tbs. This is checked before any tbs field is used.
			if (signResp) {
				byte[] signature = challengeResponseResp.getSignature()
						.getOctets();
				CertID certID = challengeResponseResp.getCert();
				if (certID == null)
					throw new ServerException("服务器没有返回签名证书");
				DEROctetString derOctetCert = certID.getCert();
				if (derOctetCert == null)
					throw new ServerException("服务器没有返回签名证书");
				bCert = derOctetCert.getOctets();
				if (bCert == null || bCert.length == 0)
					throw new ServerException("服务器没有返回签名证书");

				AlgorithmIdentifier algOut = challengeResponseResp.getSignAlgo();
				if (algOut == null)
					throw new Exception("服务器没有返回签名算法");

				// The algorithm OID string goes straight to Signature.getInstance, so an installed
				// provider must know that OID; otherwise the failure surfaces as
				// AuthGatewayException.
				Signature sigOut = Signature.getInstance(algOut.getObjectId().getId());
				is = new ByteArrayInputStream(bCert);
				cf = CertificateFactory.getInstance("X.509");
				X509Certificate cert = (X509Certificate) cf.generateCertificate(is);
				// X509Certificate.equals compares encoded forms, so any certificate other than the
				// configured one fails here.
				if (!cert.equals(gatewaycert))
					throw new VerifySignatureFailException("服务器返回的签名证书不是网关证书");
				sigOut.initVerify(cert);
				is.close();

				// The verified bytes are the DER re-encoding of tbs, so the signature covers every
				// field read from tbs below.
				o1 = new ByteArrayOutputStream();
				dOut1 = new DEROutputStream(o1);
				dOut1.writeObject(tbs.getDERObject());
				byte[] derTbs = o1.toByteArray();
				sigOut.update(derTbs);
				if (!sigOut.verify(signature))
					throw new VerifySignatureFailException("验证ChallengeResponseResp签名失败");
			}
			// A missing version is an AuthGatewayException; any value other than 1 is a plain
			// Exception that the last catch wraps.
			if (tbs.getVersion() == null)
				throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,Version为空");

			int version = tbs.getVersion().getValue().intValue();
			if (version != 1)
				throw new Exception("TBSChallengeResponseResp的version只能为1");
			if (tbs.getContent() == null)
				throw new AuthGatewayException(
						"服务器返回TBSChallengeResponseResp出错,Content为空");
			byte[] content = tbs.getContent().getOctets();
			if (content.length == 0)
				throw new AuthGatewayException(
						"服务器返回TBSChallengeResponseResp出错,Content内容长度为0");
			// The echo must match exactly: for example, a 16-byte challenge against a 15-byte echo
			// fails even when every shared byte matches.
			if (!Arrays.equals(content, challenge))
				throw new ChallengeMismatchException("挑战值不一致!");

			if (tbs.getStatus() == null)
				throw new AuthGatewayException(
						"服务器返回TBSChallengeResponseResp出错,status为空");
			// Status is stored before branching, so a non-CERTOK reply still reports its code; for
			// example, REVOKE gives status 1 with blank user fields.
			int status = tbs.getStatus().getValue().intValue();
			this.status = status;
			if (status != CertStatus.CERTOK) {
				this.userId = "";
				this.userType = 0;
				this.cert = null;
				this.userName = "";
				this.taxpayerNum = "";
				this.subuser = "";
			} else {
				// On CERTOK the signer certificate, a userType from 1 to 3 and a non-empty userId
				// are mandatory. A missing one throws, and the catch then overwrites the stored
				// CERTOK with -1.
				if (tbs.getCert() == null)
					throw new AuthGatewayException(
							"服务器返回TBSChallengeResponseResp出错,cert为空");
				byte[] bSignCert = tbs.getCert().getOctets();
				if (bSignCert.length == 0)
					throw new AuthGatewayException(
							"服务器返回TBSChallengeResponseResp出错,cert内容为0");
				is = new ByteArrayInputStream(bSignCert);
				cf = CertificateFactory.getInstance("X.509");
				X509Certificate signCert = (X509Certificate) cf.generateCertificate(is);
				is.close();
				this.cert = signCert;
				if (tbs.getUserType() == null)
					throw new AuthGatewayException(
							"服务器返回TBSChallengeResponseResp出错,usertype为空");
				int userType = tbs.getUserType().getValue().intValue();
				// For example, userType 4 fails here and verify ends with status -1.
				if (userType < 1 || userType > 3)
					throw new AuthGatewayException(
							"服务器返回TBSChallengeResponseResp出错,无效的usertype");
				this.userType = userType;
				if (tbs.getUserId() == null)
					throw new AuthGatewayException(
							"服务器返回TBSChallengeResponseResp出错,userid为空");
				if (tbs.getUserId().getString().length() == 0)
					throw new AuthGatewayException(
							"服务器返回TBSChallengeResponseResp出错,userid内容为空");
				this.userId = tbs.getUserId().getString();
				// The user name and taxpayer number fall back to empty strings when their string
				// value is null; subuser also tolerates a missing field.
				if (tbs.getUserName().getString() != null)
					this.userName = tbs.getUserName().getString();
				else
					this.userName = "";
				if (tbs.getTaxpayernum().getString() != null)
					this.taxpayerNum = tbs.getTaxpayernum().getString(); //统一代码
				else
					this.taxpayerNum = "";
				if (tbs.getSubuser() != null
						&& tbs.getSubuser().getString() != null)
					this.subuser = tbs.getSubuser().getString(); //子户号
				else
					this.subuser = "";
			}
		} catch (IllegalArgumentException e) {
			// Each catch blanks the same result fields and sets status to -1, the value of
			// CertStatus.WRONGFORMAT, so a failed verify keeps no data from an earlier call.
			this.userId = "";
			this.userType = 0;
			this.cert = null;
			this.userName = "";
			this.taxpayerNum = "";
			this.subuser = "";
			this.status = -1;
			e.printStackTrace();
			throw new AuthGatewayException(e.getMessage());
		} catch (AuthGatewayException e) {
			// Gateway exceptions, including ServerException and ChallengeMismatchException from
			// the try block, are rethrown unchanged after the reset.
			this.userId = "";
			this.userType = 0;
			this.cert = null;
			this.userName = "";
			this.taxpayerNum = "";
			this.subuser = "";
			this.status = -1;
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			// Any other exception, such as a certificate parse or signature engine failure, is
			// wrapped in AuthGatewayException with only its message.
			this.userId = "";
			this.userType = 0;
			this.cert = null;
			this.userName = "";
			this.taxpayerNum = "";
			this.subuser = "";
			this.status = -1;
			e.printStackTrace();
			throw new AuthGatewayException(e.getMessage());
		} finally {
			// Closes each stream that was opened; a failure while closing is itself reported as
			// AuthGatewayException.
			try {
				if(o != null) o.close();
				if(dOut != null) dOut.close();
				if (o1 != null) o1.close();
				if (dOut1 != null) dOut1.close();
				if (asn1is != null) asn1is.close();
				if (is != null) is.close();
			} catch (Exception e1) {
				e1.printStackTrace();
				throw new AuthGatewayException(e1.getMessage());
			}
		} 
	}

	/**
	 * Signer certificate from the last CERTOK reply; it is null after a non-CERTOK status or a
	 * failed verify.
	 */
	public X509Certificate getCertificate() {
		return cert;
	}

	/**
	 * 签名方式的选择，默认为签名方式
	 * @param signResp true表示要求网关对响应签名并验证该签名，false表示不验证响应签名
	 */
	public void setSignResp(boolean signResp) {
		// verify reads this both in its preconditions and in the request, so set it before calling
		// verify.
		this.signResp = signResp;
	}
	
	public X509Certificate getGatewaycert() {
		return gatewaycert;
	}
	
	/**
	 * Must be set before verify while signResp is true.
	 */
	public void setGatewaycert(X509Certificate gatewaycert) {
		this.gatewaycert = gatewaycert;
	}
	
	/**
	 * 获取统一码
	 * 
	 * @return 统一码
	 */
	public String getTaxpayerNum() {
		// Unified code from the last CERTOK reply, or empty after any other status or a failure.
		return taxpayerNum;
	}

	/**
	 * 设置统一码
	 * 
	 * @param taxpayerNum 统一码
	 */
	public void setTaxpayerNum(String taxpayerNum) {
		// The next verify call that reaches the reply overwrites this value.
		this.taxpayerNum = taxpayerNum;
	}

	/**
	 * 获取子户号
	 * 
	 * @return 子户号
	 */
	public String getSubuser() {
		// Subuser number from the last CERTOK reply, or empty after any other status or a failure.
		return subuser;
	}

	/**
	 * 设置子户号
	 * 
	 * @param subuser 子户号
	 */
	public void setSubuser(String subuser) {
		// The next verify call that reaches the reply overwrites this value.
		this.subuser = subuser;
	}

}
