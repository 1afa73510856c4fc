/*
 * Stores files through Apache Commons VFS under a base directory taken from configuration,
 * defaulting to a fileserver folder in the JVM temp directory. New uploads get an id built from a
 * visibility prefix, the current year and a random UUID; every read, write and delete resolves its
 * id through resolveFile, which refuses paths outside the base. I/O failures are logged and
 * rethrown as ServiceException with code 1.
 */
package com.dev.framework.service.systemService.local;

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
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.NameScope;
import org.apache.commons.vfs2.VFS;
import org.springframework.util.StringUtils;

/**
 * 文件服务本地实现
 */
public class FrameworkFileServiceImpl implements FrameworkFileService {

    private static final Log logger = LogFactory.getLog(FrameworkFileServiceImpl.class);

    /**
     * fileId格式如下： 非公开文件：/private/{{year}}/{uuid}.{fileExt}
     * ，公开文件：/public/{{year}}/{uuid}.{fileExt}。 其中{year}为文件创建时所在的年份。
     * <ul>
     * <li>UUID:是用来保证文件的全局唯一性。</li>
     * </ul>
     */
    public String uploadFile(InputStream in, String fileExtName)
            throws ServiceException {
        // For extension pdf the id looks like /private/{year}/{uuid}.pdf; a null or empty
        // extension leaves the bare UUID with no dot.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        String fileId = "/private/" + year + "/" + UUID.randomUUID();
        if (!StringUtils.isEmpty(fileExtName)) {
            fileId += "." + fileExtName;
        }
        writeFile(fileId, in, false);
        return fileId;
    }

    /**
     * 文件上传并返回文件名，其中的{@code fileExtName}文件扩展名
     * */
    public String uploadPublicFile(InputStream in, String fileExtName)
            throws ServiceException {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        String fileId = "/public/" + year + "/" + UUID.randomUUID();
        if (!StringUtils.isEmpty(fileExtName)) {
            fileId += "." + fileExtName;
        }
        writeFile(fileId, in, false);
        return fileId;
    }

    /**
     * 追加写入到指定文件，等同于appendFile
     */
    public void uploadFile(String fileId, InputStream in)
            throws ServiceException {
        appendFile(fileId, in);
    }



    public void appendFile(String fileId, InputStream in)
            throws ServiceException {
        // A null or empty id returns silently without writing anything.
        if (StringUtils.isEmpty(fileId)) {
            return;
        }
        writeFile(fileId, in, true);
    }

    private void writeFile(String fileId, InputStream in, boolean append)
            throws ServiceException {
        String basepath = getBasepath();
        OutputStream output = null;
        try {
            FileSystemManager fsManager = VFS.getManager();
            FileObject fo = resolveFile(fsManager, basepath, fileId);
            // Missing parent folders, such as a new year directory, are created before the output
            // stream opens.
            if (!fo.getParent().exists()) {
                fo.getParent().createFolder();
            }
            
            // With append true new bytes follow the existing content; false replaces it.
            output = fo.getContent().getOutputStream(append);
            IOUtils.copy(in, output);
            output.flush();
            
        } catch (IOException e) {
            logger.error("文件上传失败:" + e.getMessage(), e);
            throw new ServiceException(1,
                    "文件上传失败:" + e.getMessage());
        } finally {
            IOUtils.closeQuietly(output);
            // The caller's input stream is closed here too, on success and on failure, so it
            // cannot be reused after the call.
            IOUtils.closeQuietly(in);
        }
    }

    public InputStream downloadFile(String fileId) throws ServiceException {
        if (StringUtils.isEmpty(fileId)) {
            // Empty ids yield null; otherwise the caller owns the returned stream and must close
            // it.
            return null;
        }
      
        String basepath = getBasepath();
        try {
            FileSystemManager fsManager = VFS.getManager();
            FileObject fo = resolveFile(fsManager, basepath, fileId);
            return fo.getContent().getInputStream();
        } catch (IOException e) {
            logger.error("文件下载失败:" + e.getMessage(), e);
            throw new ServiceException(1,
                    "文件下载失败:" + e.getMessage());
        }
    }

    public void deleteFile(String fileId) throws ServiceException {
        if (StringUtils.isEmpty(fileId)) {
            return;
        }
        String basepath = getBasepath();
        try {
            FileSystemManager fsManager = VFS.getManager();
            FileObject fo = resolveFile(fsManager, basepath, fileId);
            // Missing paths and folders are skipped without error; only an existing regular file
            // is deleted.
            if (fo.exists() && fo.getType().equals(FileType.FILE)) {
                fo.delete();
            }
        } catch (IOException e) {
            logger.error("文件删除失败:" + e.getMessage(), e);
            throw new ServiceException(1,
                    "文件删除失败:" + e.getMessage());
        }
    }

    public String getFileUrl(String fileId) {
        if (StringUtils.isEmpty(fileId)) {
            return null;
        }
        String httpurl = SystemConfigProperties
                .getProperty("fileservice.httpurl", "");
        // Appends the id directly to the configured prefix; with the property unset the empty
        // default yields the bare id.
        return httpurl + fileId;
    }

    private FileObject resolveFile(FileSystemManager fsManager, String basepath,
            String fileId) throws IOException {
        // Base path and id are joined by plain concatenation, which relies on ids beginning with a
        // slash as the upload methods produce.
        FileObject fo = fsManager.resolveFile(basepath + fileId);
        if (!StringUtils.isEmpty(basepath)) {
            FileObject base = fsManager.resolveFile(basepath);
            // Refuses any id whose normalized path leaves the base directory, for example one with
            // ../ segments; an empty base path skips the check.
            if (!base.getName().isDescendent(fo.getName(), NameScope.DESCENDENT)) {
                throw new IOException("文件路径不在存储目录内:" + fileId);
            }
        }
        return fo;
    }

    private String getBasepath() {
    	String tmpdir=System.getProperty("java.io.tmpdir");
		// A separator is added only when missing: both /tmp and /tmp/ become /tmp/fileserver, used
		// only if fileservice.basepath is unset.
		if(tmpdir.endsWith("\\")||tmpdir.endsWith("/")){
			tmpdir=tmpdir+"fileserver";
		}else{
			tmpdir=tmpdir+"/fileserver";
		}
        return SystemConfigProperties.getProperty(
                "fileservice.basepath",tmpdir);
    }

}
