/*
 * Authenticates a user against a gateway and stores the user details it returns. verify() checks
 * the configured inputs, DER-encodes a challenge request that wraps the decoded signature, and
 * posts it to the URL. It parses the reply and, when signResp is set, checks the reply's signature
 * against gatewaycert. It then requires the echoed content to match the challenge and fills the
 * result fields that the getters read. Callers set the URL, challenge, signature and, unless
 * signResp is turned off, the gateway certificate, then call verify() and only then read the
 * getters.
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
import net.belrerix.bpms.authgateway.interfaces.IChallengeResponseWithGetUserInfoEx;
import net.belrerix.bpms.authgateway.utils.DataPoster;
import net.belrerix.bpms.authgateway.utils.SecuHelper;

/**
 * 挑战/响应认证 小返包实现
 */
public class IChallengeResponseWithGetUserInfoExImpl implements
		IChallengeResponseWithGetUserInfoEx {

	/**
	 * The URL, challenge and signedData fields are inputs; status and the user fields after them
	 * are outputs that verify() overwrites.
	 */
	private String URL; // 网关URL
	private byte[] challenge; // 挑战值
	private String signedData; // base64之后
	/**
	 * Holds the status code from the gateway's reply, or -1 after any failure inside verify(); it
	 * stays 0 until verify() completes once.
	 */
	private int status;
	private String userId;
	private int userType;
	private X509Certificate cert;
	private String userName;
	/**
	 * Accepted values are 1 to 4 when set; it is -1 after a non-OK status or a failure.
	 */
	private int userIdentityType;
	private String userIdentityNumber;
	private boolean signResp = true; // 是否验证响应签名
	private X509Certificate gatewaycert; // 网关证书,响应的签名证书须与之一致

	public X509Certificate getCertificate() {
		return cert;
	}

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

	public void setURL(String url) {
		this.URL = url;
	}

	/**
	 * These checks throw before the try block, so a call rejected here leaves the results of any
	 * earlier verify() in place.
	 */
	public void verify() throws AuthGatewayException {
		// 预先检查数据
		if (URL == null || "".equalsIgnoreCase(URL))
			throw new AuthGatewayException("请先设置网关的URL");
		if (challenge == null || challenge.length == 0)
			throw new AuthGatewayException("请先设置挑战值");
		if (signedData == null || "".equalsIgnoreCase(signedData))
			throw new AuthGatewayException("请先设置签名值");
		// A gateway certificate is needed only when response signatures are checked.
		if (signResp && gatewaycert == null)
			throw new AuthGatewayException("请先设置网关证书");

		// 初始化数据
		DataPoster dataPoster = new DataPoster();
		// The streams are declared outside the try so the finally block can close whichever ones
		// were opened.
		byte[] respDerMsg = null;
		ByteArrayOutputStream bOut = null;
		DEROutputStream dOut = null;
		ByteArrayOutputStream bOut2 = null;
		DEROutputStream dOut2 = null;
		ASN1InputStream asn1is = null;
		InputStream certIs = null;
		byte[] bCert = null;
		CertificateFactory cf = null;
		byte[] bersigndata = null;

		// 验证签名
		try {
			// base64反编码
			bersigndata = SecuHelper.B64Decode(signedData, 0, 1);
			// A null result is thrown as a plain Exception, which the general catch wraps into an
			// AuthGatewayException.
			if (bersigndata == null)
				throw new Exception("signedData base64反编码失败");
			// 生成请求数据的DER码
			ChallengeResponseReq req = new ChallengeResponseReq(1, null, null,
					true, UserInfoType.both, bersigndata);
			AuthGatewayMsg msg = new AuthGatewayMsg(MessageType.challengereq, req);
			bOut = new ByteArrayOutputStream();
			dOut = new DEROutputStream(bOut);
			dOut.writeObject(msg.getDERObject());
			byte[] derCode = bOut.toByteArray();

			// 发送数据
			respDerMsg = dataPoster.postData(URL, derCode);
			// A null or empty body is rejected here, before it reaches the ASN.1 parser.
			if (respDerMsg == null || respDerMsg.length == 0)
				throw new ServerException("服务器返回空数据");

			// 处理响应数据
			asn1is = new ASN1InputStream(new ByteArrayInputStream(respDerMsg));
			// If the reply is not an ASN.1 SEQUENCE, the cast throws ClassCastException, which the
			// general catch turns into an AuthGatewayException.
			ASN1Sequence seq = (ASN1Sequence) asn1is.readObject();
			AuthGatewayMsg respMsg = new AuthGatewayMsg(seq);

			if (respMsg.getType() == null)
				throw new AuthGatewayException("服务器没有返回请求类型");

			// The reply type chooses the branch: an error reply is thrown with its code and text,
			// a challenge reply is processed, and any other type throws.
			int respType = respMsg.getType().getValue().intValue();
			if (respType == MessageType.errorresp) { // 错误码
				if (respMsg.getErrorResp() == null)
					throw new AuthGatewayException("服务器没有返回错误信息");
				ErrorResp errorResp = respMsg.getErrorResp();
				int errorNum = errorResp.getErrNo().getValue().intValue();
				String errorString = errorResp.getErrMsg().getString();
				throw new ServerException("服务器返回错误响应,响应码:" + errorNum + ",错误信息为:"
						+ errorString);
			} else if (respType == MessageType.challengeresp) { // 小返包
				ChallengeResponseResp challengeResponseResp = respMsg
						.getChallengeResponseResp();
				TBSChallengeResponseResp tbs = challengeResponseResp.getTbs();
				// When signResp is false, the reply is trusted without a signature check and is
				// only parsed.
				if (signResp) { // 验证响应签名
					byte[] signature = challengeResponseResp.getSignature()
							.getOctets();
					CertID certID = challengeResponseResp.getCert();
					if (certID == null) {
						throw new ServerException("服务器没有返回签名证书");
					}
					DEROctetString derOctetCert = certID.getCert();
					if (derOctetCert == null) {
						throw new ServerException("服务器没有返回签名证书");
					}
					bCert = derOctetCert.getOctets();
					if (bCert == null || bCert.length == 0)
						throw new ServerException("服务器没有返回签名证书");

					AlgorithmIdentifier algOut = challengeResponseResp
							.getSignAlgo();
					if (algOut == null)
						throw new Exception("服务器没有返回签名算法");
					// 构造Signature对象
					Signature sigOut = Signature.getInstance(algOut
							.getObjectId().getId());
					// 获取证书
					certIs = new ByteArrayInputStream(bCert);
					cf = CertificateFactory.getInstance("X.509");
					// This local certificate is the gateway's signing certificate; it hides the
					// cert field, which is set only from the TBS certificate further down.
					X509Certificate cert = (X509Certificate) cf
							.generateCertificate(certIs);
					// Certificate.equals compares the encoded forms, so the reply's certificate
					// must be byte-identical to the configured gatewaycert.
					if (!cert.equals(gatewaycert))
						throw new VerifySignatureFailException(
								"服务器返回的签名证书不是网关证书");
					sigOut.initVerify(cert);
					certIs.close();
					// 获取TBSChallengeResponseResp的DER码
					bOut2 = new ByteArrayOutputStream();
					dOut2 = new DEROutputStream(bOut2);
					// The TBS structure is re-encoded to DER, and the signature is checked over
					// exactly those bytes.
					dOut2.writeObject(tbs.getDERObject());
					byte[] derTbs = bOut2.toByteArray();
					// 验证签名
					sigOut.update(derTbs);
					if (!sigOut.verify(signature))
						throw new VerifySignatureFailException(
								"验证ChallengeResponseResp签名失败");
				}
				// 分析TBSChallengeResponseResp
				if (tbs.getVersion() == null)
					throw new AuthGatewayException(
							"服务器返回TBSChallengeResponseResp出错,Version为空");
				int version = tbs.getVersion().getValue().intValue();
				// Any version other than 1 is rejected before the content and user fields are
				// read.
				if (version != 1)
					throw new Exception("TBSChallengeResponseResp的version只能为1");
				if (tbs.getContent() == null)
					throw new AuthGatewayException(
							"服务器返回TBSChallengeResponseResp出错,Content为空");
				byte[] content = tbs.getContent().getOctets();
				if (content.length == 0)
					throw new AuthGatewayException(
							"服务器返回TBSChallengeResponseResp出错,Content内容长度为0");
				// The gateway must echo the exact challenge bytes; this check ties the reply to
				// this request.
				if (Arrays.equals(content, challenge) == false)
					throw new ChallengeMismatchException("挑战值不一致!");
				if (tbs.getStatus() == null)
					throw new AuthGatewayException(
							"服务器返回TBSChallengeResponseResp出错,status为空");
				int status = tbs.getStatus().getValue().intValue();

				// A non-OK status is stored and returned without an exception, so callers must
				// check getStatus() and not rely on verify() throwing.
				this.status = status;
				if (status != CertStatus.CERTOK) {
					this.userId = "";
					this.userType = 0;
					this.cert = null;
					this.userName = "";
					this.userIdentityType = -1;
					this.userIdentityNumber = "";
				} else { // 验证通过，获取用户信息
					if (tbs.getCert() == null)
						throw new AuthGatewayException(
								"服务器返回TBSChallengeResponseResp出错,cert为空");
					byte[] bSignCert = tbs.getCert().getOctets();
					if (bSignCert.length == 0)
						throw new AuthGatewayException(
								"服务器返回TBSChallengeResponseResp出错,cert内容为0");
					// This certificate belongs to the authenticated user and is what
					// getCertificate() returns.
					certIs = new ByteArrayInputStream(bSignCert);
					cf = CertificateFactory.getInstance("X.509");
					X509Certificate signCert = (X509Certificate) cf
							.generateCertificate(certIs);
					certIs.close();
					this.cert = signCert;

					if (tbs.getUserType() == null)
						throw new AuthGatewayException(
								"服务器返回TBSChallengeResponseResp出错,usertype为空");
					int userType = tbs.getUserType().getValue().intValue();
					// Only user types 1 to 3 are accepted; 0 is kept for the cleared state.
					if (userType < 1 || userType > 3)
						throw new AuthGatewayException(
								"服务器返回TBSChallengeResponseResp出错,无效的usertype");
					this.userType = userType;

					if (tbs.getUserId() == null)
						throw new AuthGatewayException(
								"服务器返回TBSChallengeResponseResp出错,userid为空");
					// An empty user id is rejected, so on an OK status getUserId() never returns
					// an empty string.
					if (tbs.getUserId().getString().length() == 0)
						throw new AuthGatewayException(
								"服务器返回TBSChallengeResponseResp出错,userid内容为空");
					this.userId = tbs.getUserId().getString();

					if (tbs.getUserName() == null)
						throw new AuthGatewayException(
								"服务器返回TBSChallengeResponseResp出错,UserName为空");
					if (tbs.getUserName().getString().length() == 0)
						throw new AuthGatewayException(
								"服务器返回TBSChallengeResponseResp出错,UserName内容为空");
					this.userName = tbs.getUserName().getString();

					if (tbs.getUserIdentityType() == null)
						throw new AuthGatewayException(
								"服务器返回TBSChallengeResponseResp出错,UserIdentityType为空");
					int userIdentityType = tbs.getUserIdentityType().getValue()
							.intValue();
					if (userIdentityType < 1 || userIdentityType > 4)
						throw new AuthGatewayException(
								"服务器返回TBSChallengeResponseResp出错,无效的用户证件类型");
					this.userIdentityType = userIdentityType;

					if (tbs.getUserIdentityNumber() == null)
						throw new AuthGatewayException(
								"服务器返回TBSChallengeResponseResp出错,UserIdentityNumber为空");
					if (tbs.getUserIdentityNumber().getString().length() == 0)
						throw new AuthGatewayException(
								"服务器返回TBSChallengeResponseResp出错,UserIdentityNumber内容为空");
					this.userIdentityNumber = tbs.getUserIdentityNumber()
							.getString();
				}
			} else
				throw new ServerException("错误的响应类型");
		} catch (IllegalArgumentException ie) {
			// Both catch blocks reset every output and set status to -1, so no partial user data
			// survives a failure.
			userId = "";
			userType = 0;
			cert = null;
			userName = "";
			userIdentityType = -1;
			userIdentityNumber = "";
			status = -1; // 验证错误
			ie.printStackTrace();
			// The IllegalArgumentException is wrapped using only its message, so callers see an
			// AuthGatewayException.
			throw new AuthGatewayException(ie.getMessage());
		} catch (Exception e) {
			userId = "";
			userType = 0;
			cert = null;
			userName = "";
			userIdentityType = -1;
			userIdentityNumber = "";
			status = -1; // 验证错误
			e.printStackTrace();
			// An AuthGatewayException and its subclasses are rethrown unchanged; any other
			// exception is wrapped using only its message.
			if (e instanceof AuthGatewayException)
				throw (AuthGatewayException) e;
			throw new AuthGatewayException(e.getMessage());
		} finally {
			// 关闭各种资源
			try {
				// Each stream is null-checked because an early failure can leave later streams
				// unopened.
				if (bOut != null)
					bOut.close();
				if (dOut != null)
					dOut.close();
				if (bOut2 != null)
					bOut2.close();
				if (dOut2 != null)
					dOut2.close();
				if (asn1is != null)
					asn1is.close();
				// certIs may already have been closed in the try; closing a ByteArrayInputStream
				// again has no effect.
				if (certIs != null)
					certIs.close();
			} catch (Exception e) {
				e.printStackTrace();
				throw new AuthGatewayException(e.getMessage());
			}
		}
	}

	public String getUserIdentityNumber() {
		return userIdentityNumber;
	}

	public int getUserIdentityType() {
		return userIdentityType;
	}

	/**
	 * 设置是否验证响应签名,默认为true
	 * 
	 * @param signResp
	 *            是否验证响应签名
	 */
	public void setSignResp(boolean signResp) {
		// Turning this off also removes the need to call setGatewaycert before verify().
		this.signResp = signResp;
	}

	public void setGatewaycert(X509Certificate gatewaycert) {
		this.gatewaycert = gatewaycert;
	}
}
