package com.dev.framework.service.systemService;

import com.dev.framework.core.exception.ServiceException;

import java.io.InputStream;

/**
 * 文件存储
 *
 *
 */
public interface FrameworkFileService {

	/**
	 * 上传一个文件
	 * 
	 * @param inputStream
	 *            文件的输入流
	 * @param extension
	 *            扩展名
	 * @return
	 * @throws ServiceException
	 */
	public String uploadFile(InputStream inputStream, String extension) throws ServiceException;

	/**
	 * 上传一个文件
	 * 
	 * @param inputStream
	 *            文件的输入流
	 * @param extension
	 *            扩展名
	 * @return
	 * @throws ServiceException
	 */
	public String uploadPublicFile(InputStream inputStream, String extension) throws ServiceException;

	/**
	 * 上传一个文件
	 * 
	 * @param path
	 *            文件目标路径
	 * @param inputStream
	 *            文件的输入流
	 * @throws ServiceException
	 */
	public void uploadFile(String path, InputStream inputStream) throws ServiceException;

	/**
	 * 
	 * 把数据追加到一个文件后面
	 * 
	 * @param path
	 *            文件目标路径
	 * @param inputStream
	 *            文件的输入流
	 * @throws ServiceException
	 */
	public void appendFile(String path, InputStream inputStream) throws ServiceException;

	/**
	 * 下载文件
	 * 
	 * @param path
	 *            文件路径
	 * @return
	 * @throws ServiceException
	 */
	public InputStream downloadFile(String path) throws ServiceException;

	/**
	 * 删除文件
	 * 
	 * @param path
	 * @throws ServiceException
	 */
	public void deleteFile(String path) throws ServiceException;

	/**
	 * 根据文件路径，获取请求的url
	 * 
	 * @param path
	 * @return
	 */
	public String getFileUrl(String path);
}
