/*
 * Serves the root context on 127.0.0.1. handle parses the POST body as an AuthGatewayMsg, answer
 * builds the reply and der encodes it, and any exception, an unsupported type included, becomes an
 * ErrorResp with errNo 1, still sent with HTTP 200. A challenge request has its PKCS#7 signature
 * verified, and its signed content and signer certificate are echoed back. A certificate request
 * echoes its CertID. Both look up the user by the certificate CN. A users line splits on commas
 * into type, id, name, identity type and number, taxpayer number, sub-user and allowed app ids.
 * Identity fields are filled only for userCredential or both. Replies are signed with
 * SHA256withRSA only when signResp is set.
 */
package gateway;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DEREnumerated;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.PrincipalUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.belrerix.bpms.asn1.AuthGatewayMsg;
import net.belrerix.bpms.asn1.CertID;
import net.belrerix.bpms.asn1.CertificateReq;
import net.belrerix.bpms.asn1.CertificateResp;
import net.belrerix.bpms.asn1.ChallengeResponseReq;
import net.belrerix.bpms.asn1.ChallengeResponseResp;
import net.belrerix.bpms.asn1.ErrorResp;
import net.belrerix.bpms.asn1.TBSCertificateResp;
import net.belrerix.bpms.asn1.TBSChallengeResponseResp;
import net.belrerix.bpms.authgateway.enums.CertStatus;
import net.belrerix.bpms.authgateway.enums.MessageType;
import net.belrerix.bpms.authgateway.enums.UserInfoType;

/**
 * 替身(stand-in): 认证网关。真实的网关是一台登录服务器,这里不可得;
 * 这个HTTP服务(127.0.0.1)接收POST的DER编码AuthGatewayMsg,按users.properties中的用户
 * 回答挑战应答请求(类型1)和证书请求(类型3),其它请求回答错误响应(类型1000)。
 * 用法: AuthGatewayStub [端口,默认8080] [用户文件,默认stubs/users.properties]
 * 启动时把签名应答用的网关证书(DER)写到target/gateway.cer,供调用方设置为网关证书。
 */
public class AuthGatewayStub {
	private static final String POLICY = "1.2.3.1";
	private static final AlgorithmIdentifier SHA256_RSA = new AlgorithmIdentifier(
			new DERObjectIdentifier("1.2.840.113549.1.1.11"));

	private final Properties users = new Properties();
	private final CertKeyStub gatewayKey = new CertKeyStub("AuthGatewayStub");
	private final HttpServer server;

	public AuthGatewayStub(int port, String usersFile) throws Exception {
		try (Reader r = new InputStreamReader(new FileInputStream(usersFile), StandardCharsets.UTF_8)) {
			users.load(r);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String getURL() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public X509Certificate getCertificate() {
		return gatewayKey.getCertificate();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) {
		try {
			byte[] answer;
			try (InputStream in = exchange.getRequestBody()) {
				answer = der(answer(new AuthGatewayMsg((ASN1Sequence) new ASN1InputStream(in).readObject())));
			} catch (Exception e) {
				answer = der(new AuthGatewayMsg(MessageType.errorresp, new ErrorResp(1, e.toString())));
			}
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			exchange.close();
		}
	}

	private AuthGatewayMsg answer(AuthGatewayMsg msg) throws Exception {
		int type = msg.getType().getValue().intValue();
		if (type == MessageType.challengereq) {
			ChallengeResponseReq req = msg.getChallengeResponseReq();
			CMSSignedData signed = new CMSSignedData(req.getSignature().getOctets());
			SignerInformation signer = (SignerInformation) signed.getSignerInfos().getSigners().iterator().next();
			X509CertificateHolder holder = (X509CertificateHolder) signed.getCertificates()
					.getMatches(signer.getSID()).iterator().next();
			if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(holder)))
				throw new IllegalArgumentException("签名验证失败");
			byte[] content = (byte[]) signed.getSignedContent().getContent();
			byte[] cert = holder.getEncoded();
			User u = user(cert, req.getGetUserInfo(), req.getAppId());
			TBSChallengeResponseResp tbs = new TBSChallengeResponseResp(1, policy(req.getPolicy()), new Date(),
					u.status, content, cert, u.type, u.id, u.name, u.identityType, u.identityNumber,
					u.appId, u.canAccess, u.taxpayernum, u.subuser);
			if (!req.getSignResp().isTrue())
				return new AuthGatewayMsg(MessageType.challengeresp, new ChallengeResponseResp(tbs, null, null, null));
			return new AuthGatewayMsg(MessageType.challengeresp, new ChallengeResponseResp(tbs, gatewayCertID(),
					SHA256_RSA, sign(tbs)));
		}
		if (type == MessageType.certreq) {
			CertificateReq req = msg.getCertificateReq();
			User u = user(req.getCert().getCert().getOctets(), req.getGetUserInfo(), req.getAppId());
			TBSCertificateResp tbs = new TBSCertificateResp(1, policy(req.getPolicy()), new Date(), u.status,
					req.getCert(), u.type, u.id, u.name, u.identityType, u.identityNumber, u.appId, u.canAccess);
			if (!req.getSignResp().isTrue())
				return new AuthGatewayMsg(MessageType.certresp, new CertificateResp(tbs, null, null, null));
			return new AuthGatewayMsg(MessageType.certresp, new CertificateResp(tbs, gatewayCertID(),
					SHA256_RSA, sign(tbs)));
		}
		throw new IllegalArgumentException("不支持的消息类型:" + type);
	}

	/**
	 * 证书的CN在用户文件中时返回该用户,否则返回未注册
	 */
	private User user(byte[] cert, DEREnumerated getUserInfo, DERUTF8String appId) throws Exception {
		X509Certificate x = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(cert));
		String cn = (String) PrincipalUtil.getSubjectX509Principal(x).getValues(X509Name.CN).get(0);
		User u = new User();
		String line = users.getProperty(cn);
		if (line == null) {
			u.status = CertStatus.UNREGISTER;
			return u;
		}
		// 用户类型,用户id,姓名,证件类型,证件号码,统一代码,子户号,可访问的应用id...
		String[] f = line.split(",", -1);
		u.status = CertStatus.CERTOK;
		u.type = Integer.parseInt(f[0]);
		u.id = f[1];
		u.name = f[2];
		int info = getUserInfo.getValue().intValue();
		if (info == UserInfoType.userCredential || info == UserInfoType.both) {
			u.identityType = Integer.parseInt(f[3]);
			u.identityNumber = f[4];
		}
		u.taxpayernum = f[5];
		u.subuser = f[6];
		if (appId != null) {
			u.appId = appId.getString();
			u.canAccess = Arrays.asList(f).subList(7, f.length).contains(u.appId);
		}
		return u;
	}

	private static class User {
		int status, type, identityType;
		String id, name, identityNumber, appId, taxpayernum, subuser;
		boolean canAccess;
	}

	private static String policy(DERObjectIdentifier requested) {
		return requested == null ? POLICY : requested.getId();
	}

	private CertID gatewayCertID() throws Exception {
		return new CertID(gatewayKey.getCertificate().getEncoded(), null);
	}

	private byte[] sign(DEREncodable tbs) throws Exception {
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign(gatewayKey.keyPair.getPrivate());
		s.update(der(tbs));
		return s.sign();
	}

	private static byte[] der(DEREncodable obj) throws Exception {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		new DEROutputStream(o).writeObject(obj.getDERObject());
		return o.toByteArray();
	}

	public static void main(String[] args) throws Exception {
		AuthGatewayStub gateway = new AuthGatewayStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
				args.length > 1 ? args[1] : "stubs/users.properties");
		Files.write(Paths.get("target", "gateway.cer"), gateway.getCertificate().getEncoded());
		System.out.println("网关替身: " + gateway.getURL() + ", 网关证书: target/gateway.cer");
	}
}
