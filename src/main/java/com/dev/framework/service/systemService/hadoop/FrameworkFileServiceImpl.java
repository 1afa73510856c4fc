/*
 * Stores files in HDFS through a Hadoop FileSystem built from one static Configuration, loaded
 * once from two classpath XML files. File ids are paths that start with "/", such as
 * "/private/<year>/<uuid>.txt", and every operation resolves them under the configured base path
 * through getFilePath, which rejects ".." segments. Uploads create new files without overwriting,
 * while appends reopen existing ones, and writeFile closes both streams when it finishes. Download
 * hands back the open HDFS stream for the caller to close.
 */
package com.dev.framework.service.systemService.hadoop;

import com.dev.framework.core.configure.SystemConfigProperties;
import com.dev.framework.core.exception.ServiceException;
import com.dev.framework.service.systemService.FrameworkFileService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.springframework.util.StringUtils;

public class FrameworkFileServiceImpl implements FrameworkFileService {

    private static final Log logger = LogFactory.getLog(FrameworkFileServiceImpl.class);

    //HDFS客户端配置
    private static Configuration coreConf = new Configuration();
    static {
        // core-site.xml is added before hdfs-site.xml, and both are read from the "hadoop/" folder
        // of the classpath.
        coreConf.addResource(FrameworkFileServiceImpl.class.getClassLoader().getResource("hadoop/core-site.xml"));
        coreConf.addResource(FrameworkFileServiceImpl.class.getClassLoader().getResource("hadoop/hdfs-site.xml"));
    }

    /**
     * 上传私有文件
     * @param in
     * @param fileExtName 文件扩展名
     * @return 文件id
     * @throws ServiceException
     */
    @Override
    public String uploadFile(InputStream in, String fileExtName) throws ServiceException {
        // The year is taken from the current date at call time, so ids are grouped into one folder
        // per year.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // The leading "/" lets getFilePath concatenate without a separator, giving
        // "/fileserver/private/<year>/<uuid>.txt" under the default base path.
        String fileId = "/private/"+year+"/"+ UUID.randomUUID();
        if(!StringUtils.isEmpty(fileExtName)){
            fileId +="."+fileExtName;
        }
        // Creation fails rather than overwrite if the path already exists; the failure surfaces as
        // ServiceException.
        writeFile(fileId,in, false);
        return  fileId;
    }


    /**
     * 上传公共文件
     * @param in
     * @param fileExtName 文件扩展名
     * @return
     * @throws ServiceException
     */
    @Override
    public String uploadPublicFile(InputStream in, String fileExtName) throws ServiceException {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        String fileId = "/public/"+year+"/"+ UUID.randomUUID();
        if(!StringUtils.isEmpty(fileExtName)){
            fileId +="."+fileExtName;
        }
        writeFile(fileId,in, false);
        return  fileId;
    }

    /**
     * 创建文件（不存在时）并追加内容
     * @param fileId 文件id
     * @param in 文件输入流
     * @throws ServiceException
     */
    @Override
    public void uploadFile(String fileId, InputStream in) throws ServiceException {
        OutputStream output = null;
        String basepath = getBasepath();
        try {
            FileSystem fs = FileSystem.get(coreConf);
            Path filePath = getFilePath(basepath, fileId);
            //只创建不存在的文件
            if( !fs.exists(filePath)){
               // An empty file is created and closed at once so that the following append has a
               // file to open.
               output = fs.create(filePath);
               output.flush();
               IOUtils.closeQuietly(output);
            }
        } catch (IOException e) {
            logger.error("文件上传失败:"+e.getMessage(), e);
            throw new ServiceException(1,"文件上传失败:"+e.getMessage());
        }
        // Runs only after the creation step succeeded, since a failure there throws first.
        appendFile(fileId,in);
    }

    /**
     * 附加文件
     * @param fileId 文件id
     * @param in 文件输入流
     * @throws ServiceException
     */
    @Override
    public void appendFile(String fileId, InputStream in) throws ServiceException {
        // An empty id returns silently, leaving the stream unread and open.
        if(StringUtils.isEmpty(fileId)){
            return ;
        }
       writeFile(fileId,in,true);
    }



    /**
     * @param fileId
     * @param in
     * @param append true 追加， false 新建
     * @throws ServiceException
     */
    private void writeFile(String fileId, InputStream in, boolean append)throws ServiceException{
        OutputStream output = null;
        String basepath = getBasepath();
        try {
            FileSystem fs = FileSystem.get(coreConf);
            Path filePath = getFilePath(basepath, fileId);
            if(append){
                // fs.append needs an existing file; a missing one fails with IOException, which is
                // wrapped below.
                output = fs.append(filePath);
            }else{
                boolean overwrite = false;//默认不覆盖
                output = fs.create(filePath, overwrite);
            }
            // Copies until the input ends; this backend enforces no size limit.
            IOUtils.copy(in, output);
            output.flush();
        } catch (IOException e) {
            logger.error("文件上传失败:"+e.getMessage(), e);
            // Only the message is carried into ServiceException; the full cause is logged on the
            // line above.
            throw new ServiceException(1,"文件上传失败:"+e.getMessage());
        }finally {
            // Both streams are closed even on failure, and closeQuietly tolerates the null output
            // left when opening failed.
            IOUtils.closeQuietly(output);
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * 下载文件
     *
     * @param fileId
     * @return
     * @throws ServiceException
     */
    @Override
    public InputStream downloadFile(String fileId) throws ServiceException {
        if(StringUtils.isEmpty(fileId)){
            return null;
        }
        String basepath = getBasepath();
        try {
            FileSystem fs = FileSystem.get(coreConf);
            // The returned stream is not closed here, so the caller owns it.
            return fs.open(getFilePath(basepath, fileId));
        } catch (IOException e) {
            logger.error("文件下载失败:"+e.getMessage(), e);
            throw new ServiceException(1,"文件下载失败:"+e.getMessage());
        }
    }

    /**
     * 删除文件
     * @param fileId 文件id
     * @throws ServiceException
     */
    @Override
    public void deleteFile(String fileId)  throws ServiceException{
        if(StringUtils.isEmpty(fileId)){
            return ;
        }
        String basepath = getBasepath();
        try {
            FileSystem fs = FileSystem.get(coreConf);
            // Non-recursive delete; its boolean result is ignored, so a missing path is not
            // reported as an error.
            fs.delete(getFilePath(basepath, fileId), false);

        } catch (IOException e) {
            logger.error("文件删除失败:"+e.getMessage(), e);
            throw new ServiceException(1,"文件删除失败:"+e.getMessage());
        }
    }

    /**
     * 生成可访问的文件Url
     * 拼接一个http请求url
     * @param fileId 文件id
     * @return
     */
    @Override
    public String getFileUrl(String fileId) {
        if(StringUtils.isEmpty(fileId)){
            return null;
        }
        String httpurl = SystemConfigProperties.getProperty("fileservice.httpurl","");
        // No "/" is inserted because ids produced by the upload methods already begin with one.
        return httpurl + fileId;
    }

    /**
     * Defaults to "/fileserver" when the base path is not configured.
     */
    private String getBasepath(){
        //从配置文件获取文件存放路径
        return SystemConfigProperties.getProperty("fileservice.basepath", "/fileserver");
    }

    private Path getFilePath(String basepath, String fileId) throws ServiceException {
        if(fileId != null){
            // Splits on both "/" and "\", so "/private/../x" is rejected while "a..b" and the
            // empty segment before a leading "/" pass.
            for(String segment : fileId.split("[/\\\\]")){
                if("..".equals(segment)){
                    throw new ServiceException(1,"文件id不合法:"+fileId);
                }
            }
        }
        // Plain concatenation, so a base path ending in "/" yields a doubled separator.
        return new Path(basepath + fileId);
    }

}
