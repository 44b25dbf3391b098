/*
 * Runs one challenge-response round trip to an authentication gateway. The caller first sets the
 * gateway URL, the challenge bytes, the Base64 signed data and the application id, plus the
 * gateway certificate unless response signing is turned off, and then calls verify. verify
 * DER-encodes a request, posts it and decodes the reply. It can check the reply's signature
 * against the gateway certificate, then checks the echoed challenge and application id and stores
 * the returned status and user details in fields. The getters only read those fields, so they hold
 * gateway data only after verify has returned normally.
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
import net.belrerix.bpms.authgateway.interfaces.IChallengeResponseWithApplicationAndGetUserInfoEx;
import net.belrerix.bpms.authgateway.utils.DataPoster;
import net.belrerix.bpms.authgateway.utils.SecuHelper;

/**
 * 文件名: IChallengeResponseWithApplicationAndGetUserInfoExImpl.java
 * 文件功能描述:对接口IChallengeResponseWithApplicationAndGetUserInfoEx的具体实现
 */
public class IChallengeResponseWithApplicationAndGetUserInfoExImpl implements
		IChallengeResponseWithApplicationAndGetUserInfoEx {

    /**
     * Holds the gateway's user type, which is 1 to 3 after a CERTOK reply and 0 otherwise;
     * getUserType returns this field.
     */
    private int signerType;//签名人类型
    private String URL;
    private byte[] challenge;
    private String signedData;
    private String userId;
    private X509Certificate cert;
    private String userName;
    private int userIdentityType;
    private String userIdentityNumber;
    private boolean access;
    /**
     * Holds the status code from the signed reply, even when it is not CERTOK; verify sets it to
     * -1 when it ends in an exception from the request or parsing steps.
     */
    private int status;//响应状态
    private String applicationId;
    /**
     * When true, verify requires gatewaycert and checks the reply signature; when false, the whole
     * signature and certificate block is skipped.
     */
    private boolean signResp = true;//默认应答签名为true
    /**
     * Compared with the certificate embedded in the reply by Certificate.equals, which compares
     * encoded forms.
     */
    private X509Certificate gatewaycert;//网关证书,应答的签名证书须与之一致
    
	/**
	 * Returns the certificate taken from the signed content, not gatewaycert; it is null until a
	 * CERTOK reply has been parsed.
	 */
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
		return signerType;
	}

	public void setURL(String url) {
		this.URL = url;
	}

	public String getUserIdentityNumber() {
		return userIdentityNumber;
	}

	public int getUserIdentityType() {
		return userIdentityType;
	}

	/**
	 * Stays false unless the last verify parsed a CERTOK reply and the gateway granted access.
	 */
	public boolean canAccess() {
		return access;
	}

	public void setApplicationId(String id) {
		applicationId = id;
	}

	public void setSignResp(boolean signResp) {
		this.signResp = signResp;
	}

	public void setGatewaycert(X509Certificate gatewaycert) {
		this.gatewaycert = gatewaycert;
	}

	/**
	 * Checks all preconditions before any network call, so a missing setting fails fast with no
	 * request sent.
	 */
	public void verify() throws AuthGatewayException 
	{  	
		if (URL == null || "".equalsIgnoreCase(URL)) {
			throw new AuthGatewayException("请先设置网关的URL");
		}

		if (challenge == null || challenge.length == 0) {
			throw new AuthGatewayException("请先设置挑战值");
		}
		if (signedData == null || "".equalsIgnoreCase(signedData)) {
			throw new AuthGatewayException("请先设置签名值");
		}
		if (applicationId == null || "".equalsIgnoreCase(applicationId)) {
			throw new AuthGatewayException("请先设置应用id");
		}
		
		// The gateway certificate is needed only when the reply signature will be checked.
		if (signResp && gatewaycert == null) {
			throw new AuthGatewayException("请先设置网关证书");
		}

		DataPoster dataPoster = new DataPoster();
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
		try {
			// A null result is turned into a generic Exception, which the catch below wraps in an
			// AuthGatewayException carrying its message.
			bersigndata = SecuHelper.B64Decode(signedData, 0, 1);
			if(bersigndata == null){
				throw new Exception("signedData base64反编码失败");
			}
	    	//构造挑战应答请求
	        ChallengeResponseReq req = new ChallengeResponseReq(1,null,applicationId,true,UserInfoType.both,bersigndata); 
	        // The request is built with version 1, the application id, a request for both kinds of
	        // user info and the decoded signed data, then wrapped in a message tagged as a
	        // challenge request.
	        AuthGatewayMsg msg = new AuthGatewayMsg(MessageType.challengereq,req);
	        bOut = new ByteArrayOutputStream();
	        dOut = new DEROutputStream(bOut);
	        dOut.writeObject(msg.getDERObject());
	        byte[] derCode = bOut.toByteArray();
	        
			// The DER bytes of the whole message are posted; an empty or null reply is treated as
			// a server failure.
			respDerMsg = dataPoster.postData(URL, derCode);
			if (respDerMsg == null || respDerMsg.length == 0) {
				throw new ServerException("服务器返回空数据");
			}
			
			asn1is = new ASN1InputStream(
					new ByteArrayInputStream(respDerMsg));
			// If the reply's top-level object is not a sequence, the cast throws
			// ClassCastException, which the generic catch wraps.
			ASN1Sequence seq = (ASN1Sequence) asn1is.readObject();
			AuthGatewayMsg respMsg = new AuthGatewayMsg(seq);
			if (respMsg.getType() == null) {
				throw new AuthGatewayException("服务器没有返回请求类型");
			}
			int respType = respMsg.getType().getValue().intValue();
			// An error reply is never treated as data: its number and text go into a
			// ServerException, e.g. number 5 with text "x" gives "…响应码:5,错误信息为:x".
			if (respType == MessageType.errorresp) {
				if (respMsg.getErrorResp() == null) {
					throw new AuthGatewayException("服务器没有返回错误信息");
				}
				ErrorResp errorResp = respMsg.getErrorResp();
				int errorNum = errorResp.getErrNo().getValue().intValue();
				String errorString = errorResp.getErrMsg().getString();
				throw new ServerException("服务器返回错误响应,响应码:"
						+ errorNum + ",错误信息为:" + errorString);
			} else if (respType == MessageType.challengeresp) {
				ChallengeResponseResp challengeResponseResp = respMsg
						.getChallengeResponseResp();
				TBSChallengeResponseResp tbs = challengeResponseResp.getTbs();
				if(signResp){
					byte[] signature = challengeResponseResp.getSignature().getOctets();
					CertID certID = challengeResponseResp.getCert();
					if (certID == null) {
						throw new ServerException("服务器没有返回签名证书");
					}
					DEROctetString derOctetCert = certID.getCert();
					if (derOctetCert == null) {
						throw new ServerException("服务器没有返回签名证书");
					}
					bCert = derOctetCert.getOctets();
					if (bCert == null || bCert.length == 0) {
						throw new ServerException("服务器没有返回签名证书");
					}
					AlgorithmIdentifier algOut = challengeResponseResp
							.getSignAlgo();
					if (algOut == null) {
						throw new Exception("服务器没有返回签名算法");
					}

					// The algorithm OID string from the reply is used directly as the JCA
					// Signature algorithm name.
					Signature sigOut = Signature.getInstance(algOut
							.getObjectId().getId());
					certIs = new ByteArrayInputStream(bCert);
					cf = CertificateFactory.getInstance("X.509");
					X509Certificate cert = (X509Certificate) cf
							.generateCertificate(certIs);
					// The signing certificate must equal the configured gateway certificate before
					// it is used to verify.
					if (!cert.equals(gatewaycert)) {
						throw new VerifySignatureFailException(
								"服务器返回的签名证书不是网关证书");
					}
					sigOut.initVerify(cert);

					certIs.close();

					bOut2 = new ByteArrayOutputStream();
					dOut2 = new DEROutputStream(bOut2);
					// The signature is checked over a fresh DER encoding of the tbs part, so it
					// only verifies if the gateway signed exactly those DER bytes.
					dOut2.writeObject(tbs.getDERObject());
					byte[] derTbs = bOut2.toByteArray();
					sigOut.update(derTbs);
					if (!sigOut.verify(signature)) {
						throw new VerifySignatureFailException(
								"验证ChallengeResponseResp签名失败");
					}
				}

				if (tbs.getVersion() == null) {
					throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,Version为空");
				}
				int version = tbs.getVersion().getValue().intValue();
				// Any version other than 1 is rejected even after a valid signature.
				if (version != 1) {
					throw new Exception("TBSChallengeResponseResp的version只能为1");
				}

				if (tbs.getContent() == null) {
					throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,Content为空");
				}
				byte[] content = tbs.getContent().getOctets();
				if (content.length == 0) {
					throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,Content内容长度为0");
				}

				// The returned content must match the challenge byte for byte; a reply echoing 15
				// of 16 bytes fails here.
				if (!Arrays.equals(content, challenge)) {
					throw new ChallengeMismatchException("挑战值不一致!");
				}

				if (tbs.getStatus() == null) {
					throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,status为空");
				}
				int status = tbs.getStatus().getValue().intValue();
				this.status = status;
				
				// A non-CERTOK status is not an error: user fields are cleared but status keeps
				// the gateway's value and verify returns normally, so callers must check
				// getStatus.
				if(status != CertStatus.CERTOK){
					this.userId = "";
					this.signerType = 0;
					this.cert = null;
					this.userName = "";
					this.userIdentityType = -1;
					this.userIdentityNumber = "";
					this.access = false;
				}
				else{

					if (tbs.getCert() == null) {
						throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,cert为空");
					}
					byte[] bSignCert = tbs.getCert().getOctets();
					if (bSignCert.length == 0) {
						throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,cert内容为0");
					}
					// The user's certificate is parsed from the signed content and becomes the
					// value that getCertificate returns.
					certIs = new ByteArrayInputStream(bSignCert);
					cf = CertificateFactory.getInstance("X.509");
					X509Certificate signCert = (X509Certificate) cf.generateCertificate(certIs);
					certIs.close();
					this.cert = signCert;
					
					if (tbs.getUserType() == null) {
						throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,usertype为空");
					}
					int userType = tbs.getUserType().getValue().intValue();
					// Only user types 1, 2 and 3 are accepted; for example 0 or 4 throws.
					if (userType < 1 || userType > 3) {
						throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,无效的usertype");
					}
					this.signerType = userType;
					
					if (tbs.getUserId() == null) {
						throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,userid为空");
					}
					if (tbs.getUserId().getString().length() == 0) {
						throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,userid内容为空");
					}
					this.userId = tbs.getUserId().getString();
					
					if (tbs.getUserName() == null) {
						throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,UserName为空");
					}
					if (tbs.getUserName().getString().length() == 0) {
						throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,UserName内容为空");
					}
					this.userName = tbs.getUserName().getString();
					
					if (tbs.getUserIdentityType() == null) {
						throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,UserIdentityType为空");
					}
					int userIdentityType = tbs.getUserIdentityType().getValue().intValue();
					// Identity types must lie between 1 and 4 inclusive.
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

					if (tbs.getAppId() == null) {
						throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,appid为空");
					}
					if (tbs.getAppId().getString().length() == 0) {
						throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,appid没有内容");
					}
					// The application id is compared ignoring case, so "App01" matches a
					// configured "app01".
					if(!tbs.getAppId().getString().equalsIgnoreCase(applicationId)){
						throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,appid不一致");
					}
					
					if (tbs.getCanAccess() == null) {
						throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,access为空");
					}
					this.access = tbs.getCanAccess().isTrue();
				}
			} else {
				throw new ServerException("错误的响应类型");
			}
		} catch(IllegalArgumentException e){
			this.userId = "";
			this.signerType = 0;
			this.cert = null;
			this.userName = "";
			this.userIdentityType = -1;
			this.userIdentityNumber = "";
			this.access = false;
			status = -1;
			e.printStackTrace();
			throw new AuthGatewayException(e.getMessage());
		}catch (Exception e) {
			this.userId = "";
			this.signerType = 0;
			this.cert = null;
			this.userName = "";
			this.userIdentityType = -1;
			this.userIdentityNumber = "";
			this.access = false;
			status = -1;
			e.printStackTrace();
			if (e instanceof AuthGatewayException) {
				throw (AuthGatewayException) e;
			}
			throw new AuthGatewayException(e.getMessage());
		} finally {
			// If closing a stream fails, the AuthGatewayException thrown here replaces any
			// exception already propagating from the try block.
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
				if (certIs != null) {
					certIs.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new AuthGatewayException(e.getMessage());
			}
		}
	}
}
