/*
 * Subclass of AuthGatewayException, so a catch of the base type also catches it; it adds only the
 * two constructors.
 */
package net.belrerix.bpms.authgateway.exceptions;

/**
 * 无权访问<br>
 * 在继承IApplication接口时调用{@link net.belrerix.bpms.authgateway.interfaces.IApplication#canAccess()}
 * 方法返回false时，将抛此异常
 */
public class AccessDeniedException extends AuthGatewayException {

	private static final long serialVersionUID = -4115347039224265985L;

	public AccessDeniedException(){
		super();
	}
	public AccessDeniedException(String msg){
		super(msg);
	}
}
