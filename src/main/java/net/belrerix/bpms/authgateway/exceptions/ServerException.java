/*
 * Thrown by IChallengeResponseImpl.verify on empty data, an error reply, a wrong type or a missing
 * certificate.
 */
package net.belrerix.bpms.authgateway.exceptions;

/**
 * 服务器处理异常<br>
 * 服务器返回错误消息时抛该异常
 */
public class ServerException extends AuthGatewayException {

	private static final long serialVersionUID = 8138923745376965657L;

	public ServerException(){
		super();
	}
	public ServerException(String msg){
		super(msg);
	}

}
