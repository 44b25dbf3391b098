/*
 * Sends a client X.509 certificate to an authentication gateway as a DER-encoded request and fills
 * this object's user fields from the reply. Callers set the URL and certificate, and optionally
 * the purpose, response signing and gateway certificate, then call verify and read the getters.
 * verify builds a CertificateReq wrapped in an AuthGatewayMsg, posts it with DataPoster and parses
 * the reply. It then handles an error reply, optionally checks the reply's signature against the
 * gateway certificate, and validates and copies the TBS fields. Each verify call overwrites the
 * fields from the previous call, and a failure resets them before an AuthGatewayException is
 * thrown.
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
import net.belrerix.bpms.authgateway.interfaces.IGetUserInfoFromCertificateAndGetUserInfoEx;
import net.belrerix.bpms.authgateway.utils.DataPoster;

public class IGetUserInfoFromCertificateAndGetUserInfoExImpl implements
		IGetUserInfoFromCertificateAndGetUserInfoEx {

	private X509Certificate cert;
	/**
	 * Holds the status from the gateway's reply, or -1 after a failed verify; CertStatus.CERTOK
	 * marks the case where user fields are filled.
	 */
	private int status;
	private String userId;
	private String userName;
	private int userType;
	private int userIdentityType;
	private String userIdentityNumber;
	/**
	 * Defaults to a login request; verify accepts only ReqPurpose.reqlogin or
	 * ReqPurpose.verifycert.
	 */
	private int purpose=ReqPurpose.reqlogin;
	/**
	 * When true, the request asks the gateway to sign its reply, and verify rejects any reply
	 * whose signature or signing certificate does not check out; gatewaycert must then be set.
	 */
	private boolean signResp = false;
	private X509Certificate gatewaycert; //网关证书,响应的签名证书须与之一致
	
	public void setCertificate(X509Certificate cert) {
		this.cert = cert;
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
	
	private String URL;
	
	public void setURL(String url) {
		this.URL = url;
	}
	
	/**
	 * Requires a non-empty URL, a certificate, a valid purpose and, if signResp is set, a gateway
	 * certificate; these checks throw before any network call.
	 */
	public void verify() throws AuthGatewayException {
		
		if (URL == null || "".equalsIgnoreCase(URL))
			throw new AuthGatewayException("请先设置网关的URL");
		if (cert == null)
			throw new AuthGatewayException("请先设置证书");
		if (purpose!=ReqPurpose.reqlogin && purpose!=ReqPurpose.verifycert)
			throw new AuthGatewayException("无效的请求目的");
		if (signResp && gatewaycert == null)
			throw new AuthGatewayException("请先设置网关证书");

		DataPoster dataPoster = new DataPoster();
		byte[] derCode = null;
		
		ByteArrayOutputStream b_derOut = null;
		DEROutputStream derOut = null;
		ByteArrayOutputStream b_tbsderOut = null;
		DEROutputStream tbsderOut = null;
		ASN1InputStream derAsn1In = null;
		InputStream inputStream = null;
		
		try {
			// The full encoded client certificate goes in the request so it can later be compared
			// with the certificate echoed back in the reply.
			CertID certid = new CertID(cert.getEncoded(),null);
			//打包要发送的数据
			CertificateReq req = new CertificateReq(
					1,
					null,
					null,
					signResp,
					UserInfoType.both,
					purpose,//证书用途
					certid
					);
			
			AuthGatewayMsg msg = new AuthGatewayMsg(
					MessageType.certreq,
					req
					);
			
			b_derOut = new ByteArrayOutputStream();
			derOut = new DEROutputStream(b_derOut);
			derOut.writeObject(msg.getDERObject());
			derCode = b_derOut.toByteArray();
			// derCode is reused: after posting, it holds the raw reply bytes rather than the
			// request.
			derCode = dataPoster.postData(URL, derCode);
			//解包接收到的数据
			if (derCode == null || derCode.length ==0)
				throw new ServerException("服务器返回空数据");
			
			derAsn1In = new ASN1InputStream(new ByteArrayInputStream(derCode));
			// Assumes the reply is a top-level ASN.1 sequence; any other object fails the cast,
			// and the generic catch rethrows that as an AuthGatewayException.
			ASN1Sequence derSequence = (ASN1Sequence)derAsn1In.readObject();
			AuthGatewayMsg respMsg = new AuthGatewayMsg(derSequence);
			
			if (respMsg.getType() == null)
				throw new AuthGatewayException("服务器没有返回请求类型");
			
			
			int iType = respMsg.getType().getValue().intValue();
			// An error reply always ends in a ServerException carrying the gateway's error number
			// and message.
			if (iType == MessageType.errorresp){
				if (respMsg.getErrorResp() == null)
					throw new AuthGatewayException("服务器没有返回错误信息");
				
				ErrorResp errorResp = respMsg.getErrorResp();
				int errorNum = errorResp.getErrNo().getValue().intValue();
				String errorString = errorResp.getErrMsg().getString();
				
				throw new ServerException("服务器返回错误响应,响应码:"+errorNum+",错误信息为:"+errorString);
			}
			
			if (iType != MessageType.certresp)
				throw new ServerException("错误的响应类型");
			
			CertificateResp certificateResp = respMsg.getCertificateResp();
			TBSCertificateResp tbs = certificateResp.getTbs();
			
			if (signResp) {
				//验证签名
				byte[] sign = certificateResp.getSignature().getOctets();
				//提取签名证书
				CertID signCertID =  certificateResp.getCert();	
				if (signCertID == null)
					throw new ServerException("服务器没有返回签名证书");
				DEROctetString certBytes = signCertID.getCert();
				if (certBytes == null)
					 throw new ServerException("服务器没有返回签名证书");
				byte[] bCert = certBytes.getOctets();
				if (bCert == null || bCert.length ==0)
					throw new ServerException("服务器没有返回签名证书");
				
				//获取签名算法
				AlgorithmIdentifier signAlgo = certificateResp.getSignAlgo();
				if (signAlgo == null)
					throw new Exception("服务器没有返回签名算法");		
				
				//校验签名
				Signature signature = Signature.getInstance(signAlgo.getObjectId().getId());
				inputStream = new ByteArrayInputStream(bCert);
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				X509Certificate certSign = (X509Certificate) cf.generateCertificate(inputStream);
				// X509Certificate equality compares encoded forms, so the signer must be
				// byte-for-byte the configured gateway certificate.
				if (!certSign.equals(gatewaycert))
					throw new VerifySignatureFailException("服务器返回的签名证书不是网关证书");
				signature.initVerify(certSign);
				inputStream.close();
				
				// The signature is checked over a fresh DER encoding of the TBS part, which must
				// match the bytes the gateway signed.
				b_tbsderOut = new ByteArrayOutputStream();
				tbsderOut = new DEROutputStream(b_tbsderOut);
				tbsderOut.writeObject(tbs.getDERObject());
				byte[] tbsCode = b_tbsderOut.toByteArray();
				
				signature.update(tbsCode);
				if(!signature.verify(sign))
					throw new VerifySignatureFailException("验证ChallengeResponseResp签名失败");
			}
			
			
			if (tbs.getVersion() == null)
				throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,Version为空");
			
			//取Version字段
			int version = tbs.getVersion().getValue().intValue();
			// Only version 1 is accepted; any other value fails the whole call.
			if (version != 1)
				throw new Exception("TBSChallengeResponseResp的version只能为1");
			//取status字段
			if (tbs.getStatus() == null)
				throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,status为空");
			status = tbs.getStatus().getValue().intValue();
			
			// A non-OK status clears the user fields but throws nothing, so callers must check
			// getStatus before trusting the user data.
			if (status != CertStatus.CERTOK){
				this.userId = "";
				this.userType = 0;
				this.userName = "";
				this.userIdentityType = -1;
				this.userIdentityNumber = "";
			}else{
				if (tbs.getUserId() == null || tbs.getUserType() == null)
					throw new Exception("服务器返回TBSChallengeResponseResp出错,userid或usertype为空");

				//取userId字段
				this.userId = tbs.getUserId().getString();
				//取userType字段
				this.userType = tbs.getUserType().getValue().intValue();
				
				// Accepted user types are 1 to 3 inclusive; for example, 0 or 4 fails here.
				if (this.userType<1 || this.userType>3)
					throw new Exception("服务器返回TBSChallengeResponseResp出错,无效的usertype");
				//取userName字段
				if (tbs.getUserName() == null)
					throw new Exception("服务器返回TBSChallengeResponseResp出错,userName为空");
				this.userName = tbs.getUserName().getString();
 				
				//取userIdentityType字段
				if (tbs.getUserIdentityType() == null)
					throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,UserIdentityType为空");
				int identityType = tbs.getUserIdentityType().getValue().intValue();			
				// Accepted identity types are 1 to 4 inclusive.
				if (identityType<1 || identityType>4)
					throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,无效的用户证件类型");
				this.userIdentityType = identityType;
				//取userIdentityNumber字段
				if (tbs.getUserIdentityNumber() == null)
					throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,UserIdentityNumber为空");
				
				if (tbs.getUserIdentityNumber().getString().length() == 0 )
					throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,UserIdentityNumber内容为空");

				this.userIdentityNumber = tbs.getUserIdentityNumber().getString();
				if (tbs.getCert().getCert() == null)
					throw new Exception("服务器返回TBSChallengeResponseResp出错，没有返回客户端证书");
				// DEROctetString equality compares contents, so this checks that the gateway
				// answered for the exact certificate that was sent.
				if (!tbs.getCert().getCert().equals(certid.getCert()))
					throw new Exception("服务器返回TBSChallengeResponseResp出错，返回的客户端证书不是所请求的证书");

			}

		} catch(IllegalArgumentException iae){
			this.userId = "";
			this.userType = 0;
			this.userName = "";
			this.userIdentityType = -1;
			this.userIdentityNumber = "";
			this.status = -1;
			
			iae.printStackTrace();
			throw new AuthGatewayException(iae.getMessage());
		} catch(AuthGatewayException age){
			this.userId = "";
			this.userType = 0;
			this.userName = "";
			this.userIdentityType = -1;
			this.userIdentityNumber = "";
			this.status = -1;
			
			age.printStackTrace();
			throw age;
		} catch(Exception e){
			this.userId = "";
			this.userType = 0;
			this.userName = "";
			this.userIdentityType = -1;
			this.userIdentityNumber = "";
			this.status = -1;
			
			e.printStackTrace();
			throw new AuthGatewayException(e.getMessage());
		} finally {
			// Any failure while closing replaces whatever exception the try block threw with a new
			// AuthGatewayException.
			try {
				if (b_derOut != null){
					b_derOut.close();
				}
				if (derOut != null){
					derOut.close();
				}
				
				if (b_tbsderOut != null){
					b_tbsderOut.close();
				}
				if (tbsderOut != null){
					tbsderOut.close();
				}	
				if (derAsn1In != null){
					derAsn1In.close();
				}
				if (inputStream != null){
					inputStream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new AuthGatewayException(e.getMessage());
			}
		}
		
	}

	/**
	 * Empty after a failed verify or a non-OK status.
	 */
	public String getUserIdentityNumber() {
		return userIdentityNumber;
	}

	/**
	 * -1 after a failed verify or a non-OK status, otherwise 1 to 4.
	 */
	public int getUserIdentityType() {
		return userIdentityType;
	}
	
	/**
	 * Not validated here; verify rejects values other than reqlogin and verifycert.
	 */
	public void setPurpose(int purpose){
		this.purpose = purpose;
	}

	/**
	 * Enabling this makes setGatewaycert mandatory before verify.
	 */
	public void setSignResp(boolean signResp) {
		this.signResp = signResp;
	}

	/**
	 * Compared by equality with the signing certificate returned in a signed reply.
	 */
	public void setGatewaycert(X509Certificate gatewaycert) {
		this.gatewaycert = gatewaycert;
	}
}
