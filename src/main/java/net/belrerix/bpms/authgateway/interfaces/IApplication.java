package net.belrerix.bpms.authgateway.interfaces;

/**
 * 支持传入应用ID的接口规范
 */
public interface IApplication {
	/**
	 * 目标app的 Id，通常由网关提供，在请求时填入，以便网关进行权限控制 
	 * @param applicationId app的Id
	 */
	public void setApplicationId(String applicationId);
	
	/**
	 * 应用访问权限
	 * @return true表示有权限访问
	 */
	public boolean canAccess();
}
