/*
 * Contract for the export entry point: format name, export parameters, the business bean and
 * method that supply rows, and their argument string. The session id is bound from the "sessionid"
 * session attribute, and the interface is marked as a file gateway that allows anonymous callers.
 */
package com.dev.framework.service.export;

import com.dev.framework.core.annotation.AllowAnonymous;
import com.dev.framework.core.annotation.DisabledLog;
import com.dev.framework.core.annotation.FileGateway;
import com.dev.framework.core.annotation.RPCExclude;
import com.dev.framework.core.annotation.SessionAttribute;
import com.dev.framework.core.exception.NoLogonException;
import com.dev.framework.core.exception.PermissionException;
import com.dev.framework.core.exception.ServiceException;

import java.io.InputStream;

@RPCExclude
@FileGateway
@AllowAnonymous
public interface ExportServiceFactoryService {
	
	@DisabledLog
	public InputStream export(String type,ExportParamEntity entity,String serviceName,String funcName,String args,@SessionAttribute("sessionid") String sessionid) throws ServiceException,PermissionException,NoLogonException;

}
