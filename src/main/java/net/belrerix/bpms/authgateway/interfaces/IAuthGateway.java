package net.belrerix.bpms.authgateway.interfaces;

import net.belrerix.bpms.authgateway.exceptions.AuthGatewayException;

/**
 * 网关统一验证接口
 */
public interface IAuthGateway {
	/**
	 * 设置网关路径
	 * @param URL 网关路径
	 */
	public void setURL(String URL);
	
	/**
	 * 验证过程
	 * @throws AuthGatewayException 验证失败时抛出
	 */
	public void verify() throws AuthGatewayException;
	
	/**
	 * 证书状态
	 * @return 返回证书状态码
	 * @see net.belrerix.bpms.authgateway.enums.CertStatus
	 */
	public int getStatus();
	
	/**
	 * 用户类型，当证书状态为正常时有效
	 * @return 用户类型
	 * @see net.belrerix.bpms.authgateway.enums.UserType
	 */
	public int getUserType();
	
	/**
	 * 内网用户唯一标识，当证书状态为正常时有效
	 * @return 内网用户唯一标识
	 */
	public String getUserId();
	
	/**
	 * 用户姓名。包括个人用户，组织用户，公司用户等的用户名<br>
	 * 当证书状态为正常时有效
	 * @return 用户姓名
	 */
	public String getUserName();

}
