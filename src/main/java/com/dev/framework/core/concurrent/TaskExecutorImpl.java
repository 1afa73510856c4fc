/*
 * Injectable singleton facade that picks the real task executor once, at construction, from the
 * task.provider setting and forwards every call to it. The value akka selects
 * AkkaTaskExecutorImpl; any other value, or none, selects SpringTaskExecutorImpl. On container
 * shutdown only the Akka executor gets its destroy method called.
 */
package com.dev.framework.core.concurrent;

import com.dev.framework.core.configure.SystemConfigProperties;
import com.dev.framework.core.util.ReflectingUtils;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import javax.annotation.PreDestroy;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 任务执行者实现
 */
@Named("taskExecutor")
@Singleton
public class TaskExecutorImpl implements TaskExecutor {

    private static final Log logger = LogFactory.getLog(TaskExecutorImpl.class);

    private TaskExecutor realTaskExecutor;

    /**
     * 构造函数
     */
    public TaskExecutorImpl() {
        String taskProvider = SystemConfigProperties.getProperty("task.provider", "spring");
        if ("akka".equals(taskProvider)) {
            // Loaded by class name through reflection, so each implementation is created only when
            // chosen.
            realTaskExecutor = ReflectingUtils.getObjectByCls("com.dev.framework.core.concurrent.AkkaTaskExecutorImpl");
        } else {
            realTaskExecutor = ReflectingUtils.getObjectByCls("com.dev.framework.core.concurrent.SpringTaskExecutorImpl");
        }
    }

    @Override
    public Future<?> execute(String beanName, String method, Object... args) throws ConcurrentException {
        return realTaskExecutor.execute(beanName, method, args);
    }

    @Override
    public Future<?> execute(Callable<?> callable) throws ConcurrentException {
        return realTaskExecutor.execute(callable);
    }

    @Override
    public void execute(Runnable runnable) throws ConcurrentException {
        realTaskExecutor.execute(runnable);
    }

    /**
     * 销毁任务执行者对象
     */
    @PreDestroy
    public void destroy() {
        // The setting is read again here instead of checking the instance type, so the decision
        // follows the current configuration value.
        String taskProvider = SystemConfigProperties.getProperty("task.provider", "spring");
        if ("akka".equals(taskProvider)) {
            try {
                // getMethod throws rather than returning null when destroy is absent; any failure,
                // including one inside destroy, is caught and logged so container shutdown goes
                // on.
                Method method = realTaskExecutor.getClass().getMethod("destroy");
                if (method != null) {
                    method.invoke(realTaskExecutor);
                }
            } catch (Exception e) {
                logger.error("destroy方法调用失败：" + e.getMessage(), e);
            }
        }
    }


}
