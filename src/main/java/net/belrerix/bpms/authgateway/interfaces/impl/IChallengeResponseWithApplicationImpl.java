/*
 * Runs a challenge-response login check for one application against an authentication gateway. The
 * caller sets the URL, challenge, Base64 signature and application id, plus the gateway
 * certificate unless response checking is turned off, then calls verify. verify DER-encodes a
 * request, posts it with DataPoster and parses the DER reply. If response checking is on, it
 * checks the reply's signature with the configured gateway certificate; in every case it matches
 * the echoed challenge and application id. Success fills the result fields that the getters read;
 * any failure clears them, sets status to -1 and throws AuthGatewayException.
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
import net.belrerix.bpms.authgateway.interfaces.IChallengeResponseWithApplication;
import net.belrerix.bpms.authgateway.utils.DataPoster;
import net.belrerix.bpms.authgateway.utils.SecuHelper;

/**
 * 带应用id的挑战应答认证接口实现
 *
 */
public class IChallengeResponseWithApplicationImpl implements IChallengeResponseWithApplication {

	private X509Certificate cert;//签名证书,认证成功时有效
	/**
	 * The array is stored by reference, so changes the caller makes before verify are seen. It is
	 * never sent; it is only compared with the content the gateway echoes back.
	 */
	private byte[] challenge;
	/**
	 * Base64 text of the client's signature, decoded in verify and sent as the request payload.
	 */
	private String signedData;
	private String URL;
	/**
	 * verify writes -1 here when it fails; otherwise this holds the status code the gateway
	 * returned.
	 */
	private int status;//0-成功
	private String userId;//认证成功时有效
	private String userName;//认证成功时有效
	private int userType;//有效取值为1到3
	private boolean access;//是否能登录应用
	private String applicationId;
	private boolean signResp = true; //是否验证服务器返回数据的签名
	private X509Certificate gatewaycert; //网关证书,服务器返回的签名证书须与之一致
	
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

	public void setURL(String URL) {
		this.URL = URL;
	}
	
	/**
	 * All inputs are checked before any network call, so a missing setting fails without sending a
	 * request. The gateway certificate is required only while signResp is true.
	 */
	public void verify() throws AuthGatewayException {
		if (URL == null || "".equalsIgnoreCase(URL)) {
			throw new AuthGatewayException("请先设置网关的URL");
		}
		if (this.challenge == null || this.challenge.length == 0) {
			throw new AuthGatewayException("请先设置挑战值");
		}
		if (this.signedData == null || "".equalsIgnoreCase(this.signedData)) {
			throw new AuthGatewayException("请先设置签名值");
		}
		if (this.applicationId == null || "".equalsIgnoreCase(this.applicationId)) {
			throw new AuthGatewayException("请先设置应用id");
		}
		if (this.signResp && this.gatewaycert == null) {
			throw new AuthGatewayException("请先设置网关证书");
		}
		// The streams are declared outside the try so the finally block can close whichever ones
		// were opened.
		DataPoster dataPoster = new DataPoster();
		byte[] respDerMsg = null;
		ByteArrayOutputStream bOut = null;
		DEROutputStream dOut = null;
		ByteArrayOutputStream bOut2 = null;
		DEROutputStream dOut2 = null;
		ASN1InputStream asn1is = null;
		InputStream certIs = null;
		byte[] bCert = null;
		CertificateFactory cf=null;
		byte[] bersigndata = null;
		try {
			bersigndata = SecuHelper.B64Decode(signedData, 0, 1);
			// A null decode result becomes a plain Exception, which the last catch wraps as
			// AuthGatewayException.
			if(bersigndata==null) throw new Exception("signedData base64反编码失败");
			// The request carries the application id and the decoded signature but not the
			// challenge.
			ChallengeResponseReq req=new ChallengeResponseReq(1, null, applicationId,
					true, UserInfoType.userId, bersigndata);
			AuthGatewayMsg msg=new AuthGatewayMsg(MessageType.challengereq,req);

			bOut = new ByteArrayOutputStream();
			dOut = new DEROutputStream(bOut);
			dOut.writeObject(msg.getDERObject());
			byte[] derCode = bOut.toByteArray();
			
			// 由网络模块将该请求发送给认证网关，服务器端将处理完毕的数据再发回给该接口，以供处理
			respDerMsg = dataPoster.postData(URL, derCode);

			if (respDerMsg == null || respDerMsg.length == 0) {
				throw new ServerException("服务器返回空数据");
			}

			// 解析DER响应数据
			asn1is = new ASN1InputStream(new ByteArrayInputStream(respDerMsg));

			// If the top-level DER object is not a sequence, the cast throws ClassCastException,
			// which the generic catch wraps.
			ASN1Sequence seq = (ASN1Sequence)asn1is.readObject(); 

			AuthGatewayMsg respMsg=new AuthGatewayMsg(seq);
			if(respMsg.getType()==null) throw new AuthGatewayException("服务器没有返回请求类型");
			int respType=respMsg.getType().getValue().intValue();
			// A gateway error reply becomes an exception that carries the error code and message;
			// either way verify ends by throwing an AuthGatewayException.
			if(respType==MessageType.errorresp){
				if(respMsg.getErrorResp()==null) throw new AuthGatewayException("服务器没有返回错误信息");
				ErrorResp errorResp=respMsg.getErrorResp();
				int errorNum=errorResp.getErrNo().getValue().intValue();
				String errorString=errorResp.getErrMsg().getString();
				throw new ServerException("服务器返回错误响应,响应码:"+errorNum+",错误信息为:"+errorString);
			}else if(respType==MessageType.challengeresp){
				ChallengeResponseResp challengeResponseResp = respMsg.getChallengeResponseResp();
				TBSChallengeResponseResp tbs = challengeResponseResp.getTbs();
				// The signature covers the DER encoding of the tbs part only, re-encoded here
				// rather than taken from the raw reply bytes.
				if(this.signResp){
					// 验证服务器返回数据的签名
					byte[] signature = challengeResponseResp.getSignature().getOctets();
					CertID certID= challengeResponseResp.getCert();
					if(certID==null) throw new ServerException("服务器没有返回签名证书");
					DEROctetString derOctetCert=certID.getCert();
					if(derOctetCert==null) throw new ServerException("服务器没有返回签名证书");
					bCert = derOctetCert.getOctets();
					if(bCert==null||bCert.length==0) throw new ServerException("服务器没有返回签名证书");
					AlgorithmIdentifier algOut=challengeResponseResp.getSignAlgo();
					if(algOut==null) throw new Exception("服务器没有返回签名算法");
					// The reply's algorithm object identifier selects the JCA Signature
					// implementation.
					Signature sigOut = Signature.getInstance(algOut.getObjectId().getId());
					certIs = new ByteArrayInputStream(bCert);
					cf=CertificateFactory.getInstance("X.509");
					X509Certificate cert=(X509Certificate) cf.generateCertificate(certIs);
					
					// A signature made with any certificate other than the configured gateway
					// certificate is rejected before the signature is checked.
					if(!cert.equals(this.gatewaycert)) throw new VerifySignatureFailException("服务器返回的签名证书不是网关证书");
					sigOut.initVerify(cert);
					certIs.close();
					bOut2 = new ByteArrayOutputStream();
					dOut2 = new DEROutputStream(bOut2);
					dOut2.writeObject(tbs.getDERObject());
					byte [] derTbs = bOut2.toByteArray();
					sigOut.update(derTbs);
					if (!sigOut.verify(signature)) {
						throw new VerifySignatureFailException("验证ChallengeResponseResp签名失败");
					}
				}
				// Only version 1 of the signed body is accepted; any other value fails.
				if(tbs.getVersion()==null){
					throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,Version为空");
				}
				int version=tbs.getVersion().getValue().intValue();
				if(version!=1){
					throw new Exception("TBSChallengeResponseResp的version只能为1");
				}
				if(tbs.getContent()==null) throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,Content为空");
				byte[] content = tbs.getContent().getOctets();
				if (content.length == 0){
					throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,Content内容长度为0");
				}
				// Byte-for-byte match with the challenge set by the caller; a mismatch goes to the
				// else branch and throws ChallengeMismatchException.
				if(Arrays.equals(content, this.challenge)){
					if(tbs.getStatus()==null){
						throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,status为空");
					}
					int status =tbs.getStatus().getValue().intValue();
					this.status=status;
					// A non-OK certificate status throws nothing: the status is kept and the user
					// fields are cleared, so the caller must check getStatus.
					if (status != CertStatus.CERTOK){//证书没有通过验证
						userId="";
						this.userType=0;
						this.cert=null;
						userName="";
						access=false;
					}else{//证书通过认证
						if(tbs.getCert()==null) throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,cert为空");
						byte [] bSignCert = tbs.getCert().getOctets();
						if(bSignCert.length==0) throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,cert内容为0");
						certIs = new ByteArrayInputStream(bSignCert);
						// Reuses the factory if the signature check already created it.
						if(cf==null) cf=CertificateFactory.getInstance("X.509");
						X509Certificate signCert = (X509Certificate)cf.generateCertificate(certIs);
						certIs.close();
						this.cert = signCert;
						
						if(tbs.getUserType()==null) throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,usertype为空");
						int userType=tbs.getUserType().getValue().intValue();
						// Only types 1 to 3 pass, so a reply with type 0 or 4 fails here.
						if(userType<1||userType>3){
							throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,无效的usertype");
						}
						this.userType=userType;
						
						if(tbs.getUserId()==null) throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,userid为空");
						if(tbs.getUserId().getString().length()==0) throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,userid没有内容");
						userId=tbs.getUserId().getString();
						
						// Falls back to an empty name when the name string is null.
						if(tbs.getUserName().getString()!=null) userName=tbs.getUserName().getString();
						else{
							userName="";
						}
						if(tbs.getAppId()==null) throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,appid为空");
						if(tbs.getAppId().getString().length()==0) throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,appid没有内容");
						// The comparison ignores case, so "AppA" in the reply matches a configured
						// "appa".
						if(!tbs.getAppId().getString().equalsIgnoreCase(this.applicationId)){
							throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,appid不一致");
						}
						if(tbs.getCanAccess()==null) throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,access为空");
						access=tbs.getCanAccess().isTrue();
										
					}
					
				}else{
					throw new ChallengeMismatchException("挑战值不一致!");
				}
			}else{
				throw new ServerException("错误的响应类型");
			}
		}catch (IllegalArgumentException e) {
			this.userId = "";
			this.userType = 0;
			this.cert = null;
			this.userName = "";
			this.status = -1;
			this.access = false;
			e.printStackTrace();
			throw new AuthGatewayException(e.getMessage());
		} catch (AuthGatewayException e) {
			this.userId = "";
			this.userType = 0;
			this.cert = null;
			this.userName = "";
			this.status = -1;
			this.access = false;
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			this.userId = "";
			this.userType = 0;
			this.cert = null;
			this.userName = "";
			this.status = -1;
			this.access = false;
			e.printStackTrace();
			throw new AuthGatewayException(e.getMessage());
		}finally{
			try {
				if (null != bOut) {
					bOut.close();
				}
				if (null != dOut) {
					dOut.close();
				}
				if (null != bOut2) {
					bOut2.close();
				}
				if (null != dOut2) {
					dOut2.close();
				}
				if (null != asn1is) {
					asn1is.close();
				}
				if (null != certIs) {
					certIs.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new AuthGatewayException(e.getMessage());
			}
		}
	}

	/**
	 * Set from the reply's access flag only on a successful verify; a failure resets it to false.
	 */
	public boolean canAccess() {
		return this.access;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	/**
	 * Passing false skips both the gateway certificate requirement and the response signature
	 * check.
	 */
	public void setSignResp(boolean needSignResp) {
		this.signResp = needSignResp;
	}

	/**
	 * Matched with equals against the certificate in each reply while signResp is true.
	 */
	public void setGatewaycert(X509Certificate gatewaycert) {
		this.gatewaycert = gatewaycert;
	}

}
