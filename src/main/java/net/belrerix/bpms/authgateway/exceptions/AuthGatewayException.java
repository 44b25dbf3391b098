/*
 * Checked base exception of the gateway client; the access, challenge, network, server and
 * signature exceptions all extend it.
 */
package net.belrerix.bpms.authgateway.exceptions;

/**
 * 网关通用异常<br>
 * 此异常在其他AuthGatewayException的异常子类都没有对应的异常情况时发生。比如接口调用错误等
 */
public class AuthGatewayException extends Exception {
	private static final long serialVersionUID = 559230462626641838L;

	public AuthGatewayException() {
		super();
	}
	public AuthGatewayException(String msg){
		super(msg);
	}
}
