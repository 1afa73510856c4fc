/*
 * Stores, appends, downloads and deletes files on a FastDFS cluster through the org.csource
 * client, keeping no state between calls. Each operation opens its own tracker connection, asks it
 * for a storage server, builds a StorageClient1 over the pair and closes both connections in
 * finally. Upload and append first spool the caller's stream to a local temp file, check its
 * length against the configured limit, and then pass the file path to the client. Download and
 * delete take the text before the first "/" of the file id as the storage group to ask the tracker
 * for.
 */
package com.dev.framework.service.systemService.fastdfs;

import com.dev.framework.core.configure.SystemConfigProperties;
import com.dev.framework.core.enums.FileTypeEnum;
import com.dev.framework.core.exception.ServiceException;
import com.dev.framework.service.systemService.FrameworkFileService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.csource.common.MyException;
import org.csource.common.NameValuePair;
import org.csource.fastdfs.FileInfo;
import org.csource.fastdfs.StorageClient1;
import org.csource.fastdfs.StorageServer;
import org.csource.fastdfs.TrackerClient;
import org.csource.fastdfs.TrackerServer;
import org.springframework.util.FileCopyUtils;
import org.springframework.util.StringUtils;

/**
 * 文件服务实现
 */
public class FrameworkFileServiceImpl implements FrameworkFileService {


    /**
     * 上传文件
     * @param in
     * @param fileExtName 文件扩展名 txt jpg...
     * @return 文件id
     */
    @Override
    public String uploadFile(InputStream in, String fileExtName) throws ServiceException {
        // Private and public uploads differ only in the "fileType" metadata value; the stored path
        // is chosen by FastDFS either way.
        return doUploadFile(in,fileExtName, FileTypeEnum.PRIVATE);
    }

    /**
     * 上传公共的文件
     * @param in
     * @param fileExtName
     * @return
     * @throws ServiceException
     */
    @Override
    public String uploadPublicFile(InputStream in, String fileExtName) throws ServiceException {
        return doUploadFile(in,fileExtName, FileTypeEnum.PUBLIC);
    }


    /**
     * 上传文件
     * @param in 文件输入流
     * @param fileExtName 文件扩展名
     * @return
     * @throws ServiceException
     */
    private String doUploadFile(InputStream in, String fileExtName,FileTypeEnum fileTypeEnum) throws ServiceException{
        // Returned as given by upload_appender_file1; every failure path throws rather than
        // returning null.
        String fileid = null;
        TrackerServer trackerServer = null;
        StorageServer storageServer = null;
        File tmpFile = null;
        try {
            // A null or empty extension becomes "fdfs", which is used as the temp-file suffix, the
            // stored extension and the metadata value, so a null extension yields a temp file
            // "<uuid>.fdfs".
            if(fileExtName == null || "".equals(fileExtName)){
                fileExtName = "fdfs";
            }
            TrackerClient tracker = new TrackerClient();
            trackerServer = tracker.getConnection();
            // No group is passed, so the tracker picks the group and storage server for the new
            // file.
            storageServer = tracker.getStoreStorage(trackerServer);

            StorageClient1 storageClient1 = new StorageClient1(trackerServer, storageServer);

            NameValuePair[] meta_list = new NameValuePair[2];
            meta_list[0] = new NameValuePair("fileExtName", fileExtName);//文件扩展名
            meta_list[1] = new NameValuePair("fileType",fileTypeEnum.getStringValue()); //私有文件或公共文件

            //获取临时文件 用于上传
            tmpFile = File.createTempFile(UUID.randomUUID().toString(), "."+fileExtName);

            FileOutputStream outputStream = new FileOutputStream(tmpFile);
            FileCopyUtils.copy(in, outputStream);

            outputStream.close();
            in.close();

            //文件大小应受到限制
            String maxsizeStr = SystemConfigProperties.getProperty("fileservice.maxsize","");
            // The default limit is 104857600 bytes; the trailing l keeps the product a long, and a
            // configured value is also read as bytes.
            long maxsize = 100*1024*1024l;//最大100M
            if(!"".equals(maxsizeStr)) {
                // A non-numeric setting throws NumberFormatException, which the catch below does
                // not wrap.
                maxsize = Long.parseLong(maxsizeStr);
            }
            // The size is checked only after the whole stream has been copied to disk, so an
            // oversized upload still fills a temp file, which finally deletes.
            if(tmpFile.length() > maxsize){
                // The message divides by 1048576 with integer division, so a limit of 1500000
                // bytes is reported as "1M".
                throw new ServiceException(1, "文件最大支持上传"+ (maxsize/(1024*1024))+"M!");
            }
            // Stored as an appender file, which is the kind that append_file1 in appendFile can
            // extend later.
            fileid = storageClient1.upload_appender_file1(tmpFile.getAbsolutePath(), fileExtName, meta_list);
        } catch (MyException|IOException ex) {
            // Client and I/O errors are rethrown as ServiceException code 1, keeping the cause and
            // its message.
            throw new ServiceException(1, ex.getMessage(), ex);
        } finally {
            //删除临时文件
            if (tmpFile != null) {
                // Runs on success and on failure, including the size-limit exception; the boolean
                // result of delete is ignored.
                tmpFile.delete();
            }
            // The storage connection is closed before the tracker connection it was obtained from.
            close(storageServer);
            close(trackerServer);
        }
        return fileid;
    }

    /**
     * 附加文件
     * @param fileId 文件id
     * @param in 文件输入流
     * @throws ServiceException
     */
    @Override
    public void uploadFile(String fileId, InputStream in) throws ServiceException{
        // In this backend the two-argument upload only appends; it does not create the file first.
        appendFile(fileId, in);
    }

    /**
     * 附加文件
     * @param fileId 文件id
     * @param in 文件输入流
     * @throws ServiceException
     */
    @Override
    public void appendFile(String fileId, InputStream in) throws ServiceException {
        // An empty id returns silently, without reading or closing the stream.
        if(StringUtils.isEmpty(fileId)){
            return ;
        }
        TrackerServer trackerServer = null;
        StorageServer storageServer = null;
        File tmpFile = null;
        try {
            TrackerClient tracker = new TrackerClient();
            trackerServer = tracker.getConnection();
            // The tracker is not given the group taken from fileId, unlike in downloadFile and
            // deleteFile.
            storageServer = tracker.getStoreStorage(trackerServer);

            StorageClient1 storageClient1 = new StorageClient1(trackerServer,storageServer);
            //根据fileid获取扩展名
            String fileExtName = "fdfs";
            if(fileId.indexOf(".") != -1){
                // Takes everything after the first ".", so "a.b.c" gives the suffix "b.c"; the
                // suffix only names the temp file.
                fileExtName = fileId.substring(fileId.indexOf(".")+1);
            }
            //获取临时文件 用于上传
            tmpFile = File.createTempFile(UUID.randomUUID().toString(), "."+fileExtName);


            FileOutputStream outputStream = new FileOutputStream(tmpFile);
            FileCopyUtils.copy(in, outputStream);

            outputStream.close();
            in.close();

            //文件大小应受到限制
            String maxsizeStr = SystemConfigProperties.getProperty("fileservice.maxsize","");
            long maxsize = 100*1024*1024l;//最大100M
            if(!"".equals(maxsizeStr)) {
                maxsize = Long.parseLong(maxsizeStr);
            }
            // The limit applies to this appended chunk alone, not to the total size the file
            // reaches.
            if(tmpFile.length() > maxsize){
                throw new ServiceException(1, "文件最大支持上传"+ (maxsize/(1024*1024))+"M!");
            }
            storageClient1.append_file1(fileId, tmpFile.getAbsolutePath());
        } catch (MyException|IOException ex) {
           throw new ServiceException(1, ex.getMessage(), ex);
        } finally {
            //删除临时文件
            if (tmpFile != null) {
                tmpFile.delete();
            }
            close(storageServer);
            close(trackerServer);
        }
    }


    /**
     * 下载文件
     * @param fileId 文件id
     * @return
     * @throws ServiceException
     */
    @Override
    public InputStream downloadFile(String fileId) throws ServiceException {
        // An empty id returns null, the same result as a file that cannot be found.
        if(StringUtils.isEmpty(fileId)){
           return null;
        }
        TrackerServer trackerServer = null;
        StorageServer storageServer = null;
        try {
            TrackerClient tracker = new TrackerClient();
            trackerServer = tracker.getConnection();
            String groupName = getGroupNameByFileId(fileId);
            storageServer = tracker.getStoreStorage(trackerServer,groupName);
            StorageClient1 storageClient1 = new StorageClient1(trackerServer, storageServer);
            //根据fileid 下载文件 返回二进制字节流
            byte[] bytes = storageClient1.download_file1(fileId);

            //如果取不到文件，且源文件不在本服务器
            if(bytes == null){
                //尝试其他服务器
                FileInfo fileInfo = storageClient1.get_file_info1(fileId);
                // A retry is tried only when the file info names a non-empty source IP that
                // differs from the host string of the storage server already asked.
                if(fileInfo != null &&  fileInfo.getSourceIpAddr() != null && !"".equals(fileInfo.getSourceIpAddr()) && !storageServer.getInetSocketAddress().getHostString().equals(fileInfo.getSourceIpAddr())){
                    //最多尝试6次获取源服务器
                    for(int i = 0 ; i < 6 ; i++){
                        // Up to six times, the current storage connection is closed and the
                        // tracker is asked again for a server of the same group, until one whose
                        // host string equals the source IP is returned; if none is, bytes stays
                        // null.
                        close(storageServer);
                        storageServer = tracker.getStoreStorage(trackerServer,groupName);
                        //如果取到源服务器，则从该服务器重新下载
                        if(storageServer.getInetSocketAddress().getHostString().equals(fileInfo.getSourceIpAddr())){
                            storageClient1 = new StorageClient1(trackerServer, storageServer);
                            // The loop ends after this single download whether or not it returns
                            // bytes.
                            bytes = storageClient1.download_file1(fileId);
                            break;
                        }
                    }
                }
            }

            InputStream result = null;
            if(bytes != null){
                // The whole file is held in memory before it is wrapped as a stream.
                result = new ByteArrayInputStream(bytes);
            }
            return result;
        } catch (Exception ex) {
            // Every exception, runtime ones included, is wrapped as ServiceException code 1.
            throw new ServiceException(1, ex.getMessage(), ex);
        } finally {
            // storageServer here is whichever connection the retry loop obtained last.
            close(storageServer);
            close(trackerServer);
        }
    }

    /**
     * 删除文件
     * @param fileId 文件id
     * @throws ServiceException
     */
    @Override
    public void deleteFile(String fileId) throws ServiceException {
        if(StringUtils.isEmpty(fileId)){
            return ;
        }
        TrackerServer trackerServer = null;
        StorageServer storageServer = null;
        try {
            TrackerClient tracker = new TrackerClient();
            trackerServer = tracker.getConnection();
            String groupName = getGroupNameByFileId(fileId);
            storageServer = tracker.getStoreStorage(trackerServer,groupName);
            StorageClient1 storageClient1 = new StorageClient1(trackerServer, storageServer);
            //根据fileid 删除文件
            storageClient1.delete_file1(fileId);
        } catch (Exception ex) {
           throw new ServiceException(1, ex.getMessage(), ex);
        } finally {
            close(storageServer);
            close(trackerServer);
        }
    }

    /**
     * 关闭到tracker或storage的连接
     * @param server
     */
    private static void close(TrackerServer server) {
        // Null is accepted because the connections stay null when opening them fails.
        if (server != null) {
            try {
                server.close();
            } catch (IOException e) {
                // the connection is gone either way
            }
        }
    }

    /**
     * 根据文件id获取组名称
     * @param fileId
     * @return
     */
    private String getGroupNameByFileId(String fileId){
        String groupName = null;
        if(fileId != null){
             // For "group1/M00/x.jpg" the group is "group1"; an id without "/" is returned whole.
             String[] arrStr = fileId.split("/");
             if(arrStr != null && arrStr.length > 0){
                 groupName = arrStr[0];
             }
        }
        return  groupName;
    }

    /**
     * 获取文件请求url地址
     * 拼接一个http请求url
     * @param fileId 文件id
     * @return
     */
    @Override
    public String getFileUrl(String fileId) {
       if(StringUtils.isEmpty(fileId)){
            return null;
        }
        // The id is joined to the configured prefix with "/", so an unset prefix leaves a result
        // that starts with "/".
        String httpurl = SystemConfigProperties.getProperty("fileservice.httpurl","");
        return httpurl + "/"+fileId;
    }
}
