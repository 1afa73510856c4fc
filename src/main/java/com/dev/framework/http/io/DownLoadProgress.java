package com.dev.framework.http.io;

/**
 * Callback for download progress; binaryTotalSize is the response content length and can be -1
 * when the server does not send it.
 */
public interface DownLoadProgress {

	/**
	 * 返回总大小及已经下载的大小，你可以据此计算出进度百分比，例如
	 * <br/> double percent = (double)downloadedSize/binaryTotalSize;
	 * <br/> 注意：对于设置字符串形式的返回数据是无效的。
	 * @param binaryTotalSize 字节总数
	 * @param downloadedSize 已下载数据的字节数
	 */
	public void progress(long binaryTotalSize,long downloadedSize);
}
