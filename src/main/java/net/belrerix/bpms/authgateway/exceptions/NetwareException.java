/*
 * Network-failure subclass of AuthGatewayException that adds no state beyond its optional message.
 */
package net.belrerix.bpms.authgateway.exceptions;

/**
 * 网络错误<br>
 * 比如请求网关超时
 */
public class NetwareException extends AuthGatewayException {

	private static final long serialVersionUID = -8062970092444136696L;

	public NetwareException() {
		super();
	}
	public NetwareException(String msg) {
		super(msg);
	}

}
