/*
 * Sends a byte payload to a URL as one HTTP POST with a fixed custom content type and returns the
 * whole response body, or null when it is empty. Inside the try block, I/O failures and non-200
 * statuses surface as NetwareException and any other failure as ServerException. The finally block
 * closes whichever streams and connection were opened.
 */
package net.belrerix.bpms.authgateway.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.belrerix.bpms.authgateway.exceptions.NetwareException;
import net.belrerix.bpms.authgateway.exceptions.ServerException;

public class DataPoster{
	public DataPoster(){
		
	}
	
	public byte[] postData(String urlString,byte[] data) throws Exception{
		// These checks sit outside the try block, so their exceptions reach the caller as plain
		// Exception, unwrapped.
		if(urlString == null || "".equalsIgnoreCase(urlString))
			throw new Exception("请设置URL");
		
		if(data == null || data.length == 0)
			throw new Exception("需要发送的数据不能为空");
		
		OutputStream os = null;
		InputStream is = null;
		HttpURLConnection urlConnection = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] respData = null;
		
		try {
			URL url = new URL(urlString);
			urlConnection = (HttpURLConnection) url.openConnection();
			
			if (urlConnection == null)
				throw new NetwareException("连接网关失败");

			urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setDefaultUseCaches(false);
			urlConnection.setRequestProperty("Charset", "UTF-8");
			
			urlConnection.setRequestProperty("Content-type", "application/x-belrerix-authgatewayreq");
			urlConnection.setRequestProperty("Content-Length", String.valueOf(data.length));

			// All request properties must be set before this call, since getting the output stream
			// opens the connection.
			os = urlConnection.getOutputStream();
			os.write(data);

			os.flush();

			int responseCode = urlConnection.getResponseCode();

			// Any other status, including other 2xx codes such as 204, counts as a network error.
			if (responseCode != 200)
				throw new NetwareException("post数据网络错误,错误代码:" + responseCode);

			is = urlConnection.getInputStream();
			// a zero-length buffer would make read() return 0 forever
			byte[] buf = new byte[Math.max(is.available(), 4096)];
			int len = 0;
			while ((len = is.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			
			respData = bos.toByteArray();

			if(respData.length < is.available())
				throw new IOException("读取返回值长度出错");

			// An empty body is turned into null, so callers must test for null rather than for
			// length zero.
			if(respData == null || respData.length == 0)
				respData = null;

			return respData;
		} catch (IOException e) {
			e.printStackTrace();
			throw new NetwareException(e.getMessage());
		} catch (NetwareException e) {
			// Rethrown as is so the general handler below does not rewrap it as ServerException.
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServerException(e.getMessage());
		} finally {
			if (os != null)
				os.close();
			if (is != null)
				is.close();
			if (urlConnection != null)
				urlConnection.disconnect();
			if(bos != null){
				bos.close();
			}
		}
	}

}
