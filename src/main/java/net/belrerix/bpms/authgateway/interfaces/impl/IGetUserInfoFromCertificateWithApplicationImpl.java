/*
 * Sends a client X.509 certificate and an application id to an authentication gateway and reads
 * back the user's status, identity and access right for that application. Callers first set the
 * URL, the certificate, the application id and optionally the purpose, then call verify().
 * verify() DER-encodes a certreq message, posts it through DataPoster, and decodes the reply as an
 * AuthGatewayMsg. When a signed response is requested, the reply's signature is checked against
 * the configured gateway certificate before any field is used. The results stay in instance fields
 * for the getters and canAccess() until the next verify() call.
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
import net.belrerix.bpms.authgateway.interfaces.IGetUserInfoFromCertificateWithApplication;
import net.belrerix.bpms.authgateway.utils.DataPoster;

/**
 * 带应用id的获取用户信息
 */
public class IGetUserInfoFromCertificateWithApplicationImpl implements
		IGetUserInfoFromCertificateWithApplication {
	/**
	 * Gateway endpoint. verify() rejects null or empty values before anything is sent.
	 */
	private String URL;
	/**
	 * Holds the TBS status after a successful call, and -1 after any failure inside verify().
	 */
	private int status;    //状态码
	private String userId; //用户唯一标示
	private String userName;  //用户名
	/**
	 * When the status is CERTOK this lies in 1..3; otherwise it is reset to 0.
	 */
	private int userType;  //用户类型
	/**
	 * Only ReqPurpose.reqlogin and ReqPurpose.verifycert pass verify(); any other value is
	 * rejected.
	 */
	private int purpose;     //请求目的
	/**
	 * When true, verify() requires gatewaycert to be set and checks the response signature.
	 */
	private boolean signResp;   //请求签名
	private X509Certificate cert;
	private String applicationId;  //应用id
	/**
	 * True only when the status is CERTOK and the server's canAccess flag is true; every other
	 * path sets it to false.
	 */
	private boolean access;   //是否有权限
	private X509Certificate gatewaycert;  //网关证书,响应的签名证书须与之一致



	/**
	 * Defaults to a login request without a signed response, so only the URL, certificate and
	 * application id must be set before verify().
	 */
	public IGetUserInfoFromCertificateWithApplicationImpl(){
	        purpose=ReqPurpose.reqlogin;
	        signResp=false;
	}
	public void setCertificate(X509Certificate cert) {
		this.cert=cert;
	}


	/**
	 * Getters return whatever the last verify() call left; before the first call they hold Java
	 * field defaults.
	 */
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
	    this.URL=URL;
	}
	
	public void setPurpose(int purpose){
		
		this.purpose=purpose;
	}
        public void setSignResp(boolean need){
		
		this.signResp=need;
	}

	public void setGatewaycert(X509Certificate gatewaycert) {
		this.gatewaycert = gatewaycert;
	}

	/**
	 * Preconditions are checked in order, so the first missing setting decides the message. Input
	 * checks at this stage throw without touching the result fields.
	 */
	public void verify() throws AuthGatewayException {
	        if(URL==null||"".equalsIgnoreCase(URL)){
        	    throw new AuthGatewayException("请先设置网关的URL");
            	}
		if(cert==null){
		    throw new AuthGatewayException("请先设置证书");
		}
		if(applicationId==null||"".equalsIgnoreCase(applicationId)){
		    throw new AuthGatewayException("请先设置应用id");
		}
		if(purpose!=ReqPurpose.reqlogin
		    &&purpose!=ReqPurpose.verifycert){
		    throw new AuthGatewayException("无效的请求目的");
		}
		if(signResp&&gatewaycert==null){
		    throw new AuthGatewayException("请先设置网关证书");
		}
		DataPoster dataPoster=new DataPoster();
		byte []respDerMsg=null;
		
		ByteArrayOutputStream bOut=null; 
		DEROutputStream dOut=null;
		ByteArrayOutputStream bOut2=null;
		DEROutputStream dOut2=null;
		InputStream certIs=null;
		ASN1InputStream asn1is = null;

		try{
			// The client certificate's encoding is kept in certID so the copy echoed in the reply
			// can be compared against it later.
			CertID certID=new CertID(cert.getEncoded(),null);
			CertificateReq req=new CertificateReq(
			    1,
			    null, 
			    applicationId,   //应用id
			    signResp,  //是否需要签名
			    UserInfoType.userId,
			    purpose, 
			    certID);
			AuthGatewayMsg msg=new AuthGatewayMsg(
					MessageType.certreq,req);
			
			//得到DER编码数据
			bOut = new ByteArrayOutputStream();
			dOut = new DEROutputStream(bOut);
			dOut.writeObject(msg.getDERObject());
			byte derCode[] = bOut.toByteArray();

			// The DER request bytes are the POST body. A null or zero-length reply is treated as a
			// server error.
			respDerMsg=dataPoster.postData(URL,derCode);
			if(respDerMsg==null||respDerMsg.length==0){
			    throw new ServerException("服务器返回空数据");
			}
			asn1is = new ASN1InputStream(new ByteArrayInputStream(respDerMsg));
			// A reply whose top-level object is not a sequence causes a ClassCastException, which
			// the generic handler below rewraps.
			ASN1Sequence seq=(ASN1Sequence)asn1is.readObject();

			AuthGatewayMsg respMsg=new AuthGatewayMsg(seq);
			if(respMsg.getType()==null){
			    throw new AuthGatewayException("服务器没有返回请求类型");
			}
			// Only errorresp and certresp are accepted. An error reply becomes a ServerException
			// carrying the server's error number and message.
			int respType=respMsg.getType().getValue().intValue();
			if(respType==MessageType.errorresp){
			        if(respMsg.getErrorResp()==null){
				    throw new AuthGatewayException("服务器没有返回错误信息");
				}
				ErrorResp errorResp=respMsg.getErrorResp();
				
				int errorNum=errorResp.getErrNo().getValue().intValue();
				String errorString=errorResp.getErrMsg().getString();
				throw new ServerException("服务器返回错误响应,响应码:"+errorNum+",错误信息为:"+errorString);
			}else if(respType==MessageType.certresp){

			}else{
			    throw new ServerException("错误的响应类型");
			}

			CertificateResp certificateResp=respMsg.getCertificateResp();

			TBSCertificateResp tbs=certificateResp.getTbs();

			// The signature covers only the TBS part. The signing certificate travels inside the
			// response itself, which is why it is matched against gatewaycert.
			if(signResp){
			    byte signature[]=certificateResp.getSignature().getOctets();
			    CertID signCertID=certificateResp.getCert();
			    if(signCertID==null){
				    throw new ServerException("服务器没有返回签名证书");
				}
			    DEROctetString derOctetCert=signCertID.getCert();
			    if(derOctetCert==null) throw new ServerException("服务器没有返回签名证书");
			    byte bCert[]=derOctetCert.getOctets();
			    if(bCert==null||bCert.length==0) throw new ServerException("服务器没有返回签名证书");

			    AlgorithmIdentifier algOut=certificateResp.getSignAlgo();
			    if(algOut==null){
				throw new Exception("服务器没有返回签名算法");
			    }

			    // The signature algorithm is looked up by the dotted OID string from the reply.
			    Signature sigOut = Signature.getInstance(algOut.getObjectId().getId());
			    certIs=new ByteArrayInputStream(bCert);
			    CertificateFactory cf=CertificateFactory.getInstance("X.509");
			    X509Certificate cert=(X509Certificate)cf.generateCertificate(certIs);
			    // Certificate.equals compares encoded forms, so the server must return exactly the
			    // configured gateway certificate.
			    if(!cert.equals(gatewaycert)){
			        throw new VerifySignatureFailException("服务器返回的签名证书不是网关证书");
			    }
			    sigOut.initVerify(cert);
			    certIs.close();
			    
			    //准备校验tbs的签名
			    bOut2 = new ByteArrayOutputStream();
			    dOut2 = new DEROutputStream(bOut2);
			    // The TBS is re-encoded to DER here, so the server must have signed that exact DER
			    // form.
			    dOut2.writeObject(tbs.getDERObject());
			    byte derTbs[] = bOut2.toByteArray();
			    sigOut.update(derTbs);
			    if(!sigOut.verify(signature)){//校验签名
			        throw new VerifySignatureFailException("验证ChallengeResponseResp签名失败");
			    }
			}

			//解析出tbs中的内容
			if(tbs.getVersion()==null){
			    throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,Version为空");
			}
			// Any version other than 1 is rejected.
			int version=tbs.getVersion().getValue().intValue();
			if(version!=1){
				throw new Exception("TBSChallengeResponseResp的version只能为1");
			}
			//得到状态码
		        if(tbs.getStatus()==null){
			    throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,status为空");
			}
			status=tbs.getStatus().getValue().intValue();
			// A non-OK status is not an exception: the user fields are cleared and the caller
			// reads the outcome through getStatus().
			if(status!=CertStatus.CERTOK){
				this.userId="";
				this.userType=0;
				this.userName="";
				this.access=false;
			}else{
			        if(tbs.getUserId()==null||tbs.getUserType()==null){
					throw new Exception("服务器返回TBSChallengeResponseResp出错,userid或usertype为空");
				}
				this.userId=tbs.getUserId().getString();
				this.userType=tbs.getUserType().getValue().intValue();
				// For example, a user type of 4 throws here, and the handler then resets the
				// fields and sets status to -1.
				if(this.userType<1||
				    this.userType>3){
					throw new Exception("服务器返回TBSChallengeResponseResp出错,无效的usertype");
				}
				//得到用户名
				if(tbs.getUserName()!=null){
					this.userName=tbs.getUserName().getString();
				}else{
					this.userName="";
				}

				//看是否有客户端证书
		                if(tbs.getCert().getCert()==null){
				    throw new Exception("服务器返回TBSChallengeResponseResp出错，没有返回客户端证书");
				}
				// Octet-string equality compares contents, so the echoed certificate must be
				// byte-identical to the one sent.
				if(!tbs.getCert().getCert().equals(certID.getCert())){
				    throw new Exception("服务器返回TBSChallengeResponseResp出错，返回的客户端证书不是所请求的证书");
				}
				if(tbs.getAppId()==null){
				    throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,appid为空");
				}
				if(tbs.getAppId().getString().length()==0){  //内容没有设置
				    throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,appid没有内容");
				}
				// The returned application id must be non-empty and match the one requested,
				// ignoring case.
				if(!tbs.getAppId().getString().equalsIgnoreCase(applicationId)){  
				    throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,appid不一致");
				}
				if(tbs.getCanAccess()==null){ 
				    throw new AuthGatewayException("服务器返回TBSChallengeResponseResp出错,access为空");
				}
				this.access=tbs.getCanAccess().isTrue();
			}
		}catch(IllegalArgumentException e){
		        // All three handlers reset the same fields and set status to -1, which no server
		        // status reaches through this code. IllegalArgumentException is rewrapped with its
		        // message.
		        this.userId="";
			this.userType=0;
			this.userName="";
			this.access=false;
			this.status=-1;
		    e.printStackTrace();
		    throw new AuthGatewayException(e.getMessage());
		}catch(AuthGatewayException e){
		        // AuthGatewayException and its subclasses are rethrown unchanged, so callers keep
		        // the specific type.
		        this.userId="";
			this.userType=0;
			this.userName="";
			this.access=false;
			this.status=-1;
		    e.printStackTrace();
		    throw e;
		}catch(Exception e){
		        // Any other exception, including the plain Exception thrown for bad reply content,
		        // is wrapped in an AuthGatewayException.
		        this.userId="";
			this.userType=0;
			this.userName="";
			this.access=false;
			this.status=-1;
		    e.printStackTrace();
		    throw new AuthGatewayException(e.getMessage());
		}finally{
			// An exception thrown while closing replaces any exception already propagating from
			// the try block.
			try{
			    if(bOut!=null) bOut.close();
			    if(dOut!=null) dOut.close();
			    if(bOut2!=null) bOut2.close();
			    if(dOut2!=null) dOut2.close();
			    if(asn1is!=null) asn1is.close();
			    if(certIs!=null) certIs.close();
			}catch(Exception e){
			    e.printStackTrace();
			    throw new AuthGatewayException(e.getMessage());
			}
		}
	}

	/**
	 * Reflects only the last verify() call.
	 */
	public boolean canAccess() {
        return this.access;
	}

	/**
	 * Required before verify(); also the value the reply's appid is compared against.
	 */
	public void setApplicationId(String id) {

		applicationId=id;
	}

}
