/*
 * Sends one HTTP request with Apache HttpClient and exposes the response as a string, a stream or
 * a downloaded file. A caller sets the url, method, parameters, headers or a string body, then
 * calls connect. connect builds a client, executes the request made by getHttpUriRequest, and
 * records the response, its cookies and whether the status was 200. getData, downloadFile and
 * getDataInputStream all read that stored response. getData closes the client afterwards and
 * downloadFile does so after a complete copy; once closed, getDataLength reports 0 and
 * getDataInputStream returns null.
 */
package com.dev.framework.http.io;

import com.dev.framework.http.core.HttpMethod;
import com.dev.framework.http.utils.Log;
import com.dev.framework.http.utils.UriBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContextBuilder;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.CharsetUtils;

public class SimpleHttpRequest implements HttpRequest {

	private String url = null;
	private HttpResponse response;
	private CloseableHttpClient client = null;
	/**
	 * Set by close; read by getDataLength, getDataInputStream and downloadFile to refuse further
	 * reads.
	 */
	private boolean isClosed = false;
	/**
	 * True only after a connect whose response status was exactly 200.
	 */
	private boolean isConnect = false;
	private HttpMethod method = HttpMethod.GET;
	private File downLoadFile = null;
	private FileOutputStream fileOutputStream = null;
	private DownLoadProgress downLoadProgress = null;
	/**
	 * Bytes written so far; it decides whether downloadFile opens a new output stream.
	 */
	private long downloadedLength = 0;
	//请求参数
	private Map<String, Object> params = new HashMap<>();
	/**
	 * Holds the same keys as params and drives the iteration when the request is built.
	 */
	private Set<String> paramsKeys = new HashSet<>();
	//请求数据以字符形式传送到服务器
	private String requestStringContent = null;
	private Map<String,String> headerMap = new HashMap<>();
	private int timeOut = 10000;
	/**
	 * Stays null until a connect has executed a request.
	 */
	private List<Cookie> cookies;
	
	public SimpleHttpRequest(int timeOut) {
		// A zero or negative value keeps the 10000 ms default.
		if(timeOut > 0){
			this.timeOut = timeOut;
		}
	}
	
	public SimpleHttpRequest(){}
	
	@Override
	public boolean isConnect() {
		return isConnect;
	}

	@Override
	public StringBuilder getData() {
		HttpEntity entity = null;
		InputStream in = null;
		BufferedReader buffer = null;
		// Also true after close, since getDataLength then reports 0, so a closed request yields an
		// empty result.
		if(getDataLength() == 0){
			close();
			return new StringBuilder();
		}
		StringBuilder remoteString = null;
		// A length of -1 means the entity did not state its size, so the builder starts at its
		// default capacity.
		if((int) getDataLength() == -1){
			remoteString = new StringBuilder();
		}else{
			remoteString = new StringBuilder((int) getDataLength());
		}
		String inputLine = "";
		try {
			if(isConnect()){
				entity = response.getEntity();  
			    in = entity.getContent();  
			    buffer = new BufferedReader(new InputStreamReader(in, "utf-8"));
			    // readLine drops line breaks, so a body "a\nb" comes back as "ab".
			    while((inputLine = buffer.readLine()) != null){
			    	remoteString.append(inputLine);
			    }
			}
		} catch (IOException e) {
			Log.d("获取网络数据出错", e);
		}finally{
			try {
				if(buffer != null){
					buffer.close();
				}
			} catch (IOException e) {
				Log.d("网络关闭出错", e);
			}
			// Closed even when reading failed, so the body cannot be read again.
			close();
			isConnect = false;
		}
		return remoteString;
	}

	@Override
	public void setUrl(String url) {
		this.url = url;
	}
	
	@Override
	public String getUrl() {
		return this.url;
	}

	@Override
	public boolean isClosed() {
		return isClosed;
	}

	@Override
	public long getDataLength() {
		if(!isClosed){
			// The entity's own declared length, which is -1 when the size is unknown.
			return response.getEntity().getContentLength();
		}else{
			return 0;
		}
	}

	@Override
	public InputStream getDataInputStream() {
		if(!isClosed){
			try {
				// The caller must read this stream before close is called, as closing the client
				// ends the connection.
				return response.getEntity().getContent();
			} catch (IllegalStateException e) {
				Log.e("获取http输入流失败", e);
			} catch (IOException e) {
				Log.e("获取http输入流失败", e);
			}
		}
		return null;
	}

	@Override
	public void close() {
		// The flag is set before the client is closed, so reads are refused even if closing fails.
		isClosed = true;
		// Closing the client closes its connections, the entity stream's with them.
		if(client != null){
			try {
				client.close();
			} catch (IOException e) {
				Log.d("网络关闭出错", e);
			}
		}
	}

	@Override
	public void connect() {
		handleConnect(null);
	}

	@Override
	public void connect(Cookie cookie) {
		handleConnect(cookie);
	}
	
	private void handleConnect(Cookie cookie){
		try {
			// One value serves as both the socket and the connect timeout, and it is read at
			// connect time, so setTimeout affects only later connects.
			RequestConfig requestConfig = RequestConfig.custom()
					.setSocketTimeout(timeOut)
	                .setConnectTimeout(timeOut)
	                .build();
			client = HttpClients.createDefault();
			// The context carries the cookie store that cookies are read from after execution.
			HttpClientContext context = HttpClientContext.create();
			// Any url starting with https gets a client built with an SSL socket factory; the
			// default client is closed and replaced.
			if(url.startsWith("https")){
				client.close();
				client = createSSLClientDefault();
			}
			if(cookie != null){
				// A fresh store holds just the given cookie for this request.
				context.setCookieStore(new BasicCookieStore());
				context.getCookieStore().addCookie(cookie);
			}
			response = client.execute(getHttpUriRequest(url,requestConfig), context);
			// Taken from the context after execution, so this includes any cookies the server set.
			cookies = context.getCookieStore().getCookies();
		} catch (IOException | KeyManagementException | NoSuchAlgorithmException | KeyStoreException | UnrecoverableKeyException e) {
			Log.d("连接出错", e);
			// A failure leaves the request unconnected, so an earlier response is not read as this one's.
			isConnect = false;
			return;
		}
		// Any other status, such as 404, leaves isConnect false, so getData returns an empty
		// result and downloadFile returns false.
		if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
			isConnect = true;
		}else {
			isConnect = false;
		}
	}

	/**
	 * Each call returns a new client, which the caller must close.
	 */
	public static CloseableHttpClient createSSLClientDefault() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException {

		// 使用系统默认的证书信任及主机名校验
		SSLContext sslContext = new SSLContextBuilder().build();
		SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext);
		return HttpClients.custom().setSSLSocketFactory(sslsf).build();
	}

	@Override
	public void setHttpMethod(HttpMethod httpMethod) {
		method = httpMethod;
	}
	
	@Override
	public void setTimeout(int timeout) {
		// Unlike the constructor, any value is stored, including zero or negative ones.
		this.timeOut = timeout;
	}

	/**
	 * 创建http reuqest方法
	 * @param url
	 * @param requestConfig
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	private HttpUriRequest getHttpUriRequest(String url,RequestConfig requestConfig) throws UnsupportedEncodingException{
		if(url == null){
			return null;
		}
		HttpRequestBase o = null;
		//创建请求对象
		switch(method){
			case GET:o = new HttpGet(url);break;
			case POST:o = new HttpPost(url);break;
			case DELETE:o = new HttpDelete(url);break;
			case PUT:o = new HttpPut(url);break;
		}
		//设置超时配置
		o.setConfig(requestConfig);
		//设置请求参数
		if((o instanceof HttpGet) && null != paramsKeys && !paramsKeys.isEmpty()){
			//把http参数放入url中
			try {
				UriBuilder uriBuilder = new UriBuilder(url);
				// Keys come from a HashSet, so the query order is not the order in which they were
				// added.
				for(String key:paramsKeys){
					// GET params are sent as their string form.
					uriBuilder.appendQueryParameter(key, String.valueOf(params.get(key)));
				}
				URI newUri = new URI(uriBuilder.build());
				o.setURI(newUri);
			} catch (URISyntaxException e) {
				Log.e("", e);
			}
		}
		// Of the four methods, only POST and PUT carry a body.
		if(o instanceof HttpEntityEnclosingRequest){
			//如果使用字符串的形式传送数据到服务器
			if(null != requestStringContent){
				HttpEntity entity = new ByteArrayEntity(requestStringContent.getBytes(StandardCharsets.UTF_8));
				((HttpEntityEnclosingRequest) o).setEntity(entity);
				// This header is added whatever the string holds; a Content-Type from addHeader is
				// added alongside it, not in place of it.
				o.addHeader("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");
			}else{
				//如果有上传参数
				if(!paramsKeys.isEmpty()){
					// The multipart body is built only when params exist; otherwise POST and PUT
					// go out with no entity.
					MultipartEntityBuilder builder = MultipartEntityBuilder.create()
							.setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
							.setCharset(CharsetUtils.get("UTF-8"));
					if(null != paramsKeys && !paramsKeys.isEmpty()){
						for(String key:paramsKeys){
							// Stream values are sent as a part named "file" with an empty file
							// name; other values are sent as their string form under their key.
							if(InputStream.class.isAssignableFrom(params.get(key).getClass())){
								ContentBody body = new InputStreamBody((InputStream) params.get(key), ContentType.APPLICATION_OCTET_STREAM,"");
								builder.addPart("file", body);
							}else{
								ContentBody body = new ByteArrayBody(String.valueOf(params.get(key)).getBytes(), ContentType.DEFAULT_TEXT, null);
								builder.addPart(key, body);
							}
						}
					}
					((HttpEntityEnclosingRequest) o).setEntity(builder.build());
				}
			}
		}
		// Custom headers are added last, to every method.
		if(headerMap.size() > 0){
			for(String key : headerMap.keySet()){
				o.addHeader(key, headerMap.get(key));
			}
		}
		return o;
	}
	
	@Override
	public void setDownloadFile(File downFile) {
		downLoadFile = downFile;
	}

	@Override
	public void setDownLoadProgress(DownLoadProgress downLoadProgress) {
		this.downLoadProgress = downLoadProgress;
	}

	@Override
	public boolean downloadFile() {
		// A download needs a 200 response that has not yet been read or closed.
		if(!isConnect || isClosed){
			return false;
		}
		if(downLoadFile == null){
			return false;
		}
		// The file is opened, and truncated, only when no bytes have been counted yet.
		if(downloadedLength == 0){
			try {
				fileOutputStream = new FileOutputStream(downLoadFile);
			} catch (FileNotFoundException e) {
				Log.e("指定的下载文件有误", e);
				return false;
			} 
		}
		byte[] buffer = new byte[1024];
		int length = -1;
		InputStream inputStream = getDataInputStream();
		try {
			// For example, a 3000-byte body read in full 1024-byte chunks reports 1024, 2048 and
			// then 3000.
			while((length = inputStream.read(buffer)) != -1){
				fileOutputStream.write(buffer, 0, length);
				downloadedLength += length;
				if(downLoadProgress != null){
					// The total comes from the entity and can be -1 when the server did not state
					// a length.
					downLoadProgress.progress(response.getEntity().getContentLength(), downloadedLength);
				}
			}
			fileOutputStream.flush();
			// close runs only after a full copy; on an exception it is skipped and false is
			// returned.
			close();
		} catch (IllegalStateException e) {
			Log.e("下载的文件失败", e);
			return false;
		} catch (IOException e) {
			Log.e("下载的文件失败", e);
			return false;
		}finally{
			try {
				// The file stream is closed on every path, success or failure.
				if(fileOutputStream != null){
					fileOutputStream.close();
				}
			} catch (IOException e) {
				Log.d("下载文件出错", e);
			}
		}
		return true;
	}

	@Override
	public void addRequestParam(String key, Object value) {
		// A null key or value is dropped without notice; a repeated key replaces the earlier
		// value.
		if(key == null || value == null){
			return;
		}
		params.put(key, value);
		paramsKeys.add(key);
	}

	@Override
	public void clearRequestParams() {
		// The map is replaced and the key set cleared, so both stay empty together.
		this.params = new HashMap<>();
		this.paramsKeys.clear();
	}
	
	@Override
	public void setStringContent(String content) {
		this.requestStringContent = content;
	}

	@Override
	public void addHeader(String key, String value) {
		headerMap.put(key, value);
	}
	
	@Override
	public Header[] getAllRspHeaders() {
		// These are the headers of the response from the last successful execute.
		return response.getAllHeaders();
	}

	@Override
	public List<Cookie> getCookies() {
		return this.cookies;
	}

}
