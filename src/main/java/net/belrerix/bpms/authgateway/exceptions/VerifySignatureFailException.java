/*
 * Thrown by IChallengeResponseImpl.verify when the reply's certificate is not the gateway
 * certificate or its signature fails.
 */
package net.belrerix.bpms.authgateway.exceptions;

/**
 * 验证签名异常<br>
 * 当签名结果中解得签名和验签结果中的不同时抛此异常
 */
public class VerifySignatureFailException extends AuthGatewayException {

	private static final long serialVersionUID = -2519901404185542585L;

	public VerifySignatureFailException() {
		super();
	}

	public VerifySignatureFailException(String msg) {
		super(msg);
	}

}
