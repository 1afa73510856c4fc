/*
 * Runs work on a Spring ThreadPoolTaskExecutor sized from system configuration. Bean method calls
 * are resolved in the caller's thread, then submitted as a task that installs the caller's
 * framework session and Shiro session, invokes the method reflectively and clears the current
 * session afterwards; callables and runnables are handed to the pool unchanged.
 */
package com.dev.framework.core.concurrent;

import com.dev.framework.core.configure.SystemConfigProperties;
import com.dev.framework.core.session.CurrentSessionStoreFactory;
import com.dev.framework.core.session.FrameworkSession;
import com.dev.framework.core.shiro.JwtUtils;
import com.dev.framework.core.util.ApplicationUtils;
import com.dev.framework.core.util.ServiceUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.session.Session;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * Spring任务执行者实现
 */
public class SpringTaskExecutorImpl implements TaskExecutor {
    /**
     * Static, so every instance shares one pool, and each constructor call sets its sizes again
     * and runs its initialization again.
     */
    private static ThreadPoolTaskExecutor pool = new ThreadPoolTaskExecutor();
    private static final Log logger = LogFactory.getLog(SpringTaskExecutorImpl.class);

    public SpringTaskExecutorImpl() {
        // The pool keeps minPoolSize threads, queues further tasks up to the queue size (default
        // 10), and starts threads beyond the core count only once that queue is full, up to
        // maxPoolSize; past that, Spring rejects submissions with TaskRejectedException.
        int minPoolSize = Integer.parseInt(SystemConfigProperties.getProperty("threadpool.minPoolSize", "2"));
        // Default maximum is processors plus one, e.g. 5 on a 4-core machine; a non-numeric
        // setting makes parseInt throw NumberFormatException.
        int maxPoolSize = Integer.parseInt(
                SystemConfigProperties.getProperty("threadpool.maxPoolSize", String.valueOf((Runtime.getRuntime().availableProcessors() + 1))));
        //设置核心线程数
        pool.setCorePoolSize(minPoolSize);
        //设置最大线程数
        pool.setMaxPoolSize(maxPoolSize);
        //线程池所使用的缓冲队列
        pool.setQueueCapacity(Integer.valueOf(SystemConfigProperties.getProperty("threadpool.queueSize", "10")));
        //等待任务在关机时完成--表明等待所有线程执行完
        pool.setAwaitTerminationSeconds(10);
        // On shutdown, queued and running tasks are allowed to finish, with the wait for
        // termination capped at the 10 seconds set just above.
        pool.setWaitForTasksToCompleteOnShutdown(true);
        //初始化线程
        pool.afterPropertiesSet();
    }

    @Override
    public Future<?> execute(String beanName, String methodName, Object... args) throws ConcurrentException {
        if (!ApplicationUtils.getContext().containsBean(beanName)) {
            logger.error("异步执行Service出错: 找不到对应对象");
            throw new ConcurrentException(beanName, methodName, args);
        }
        Object service = ApplicationUtils.getContext().getBean(beanName);
        Method method = ServiceUtils.getInvokeMethodWithoutSessionAttr(service, methodName, args == null ? 0 : args.length);
        if (method == null) {
            logger.error("异步执行Service出错: 找不到对应方法");
            throw new ConcurrentException(beanName, methodName, args);
        }

        FrameworkSession session = CurrentSessionStoreFactory.getCurrentSessionStore().getCurrentSession();
        Session simpleSession = session == null ? null : JwtUtils.getSessionById(session.getSessionId());
        // The lambda returns a value and throws a checked exception, so it is taken as a Callable;
        // a ConcurrentException thrown inside reaches the caller from Future.get wrapped in
        // ExecutionException.
        return pool.submit(() -> {
            CurrentSessionStoreFactory.getCurrentSessionStore().setCurrentSession(session);
            JwtUtils.addSession(simpleSession);
            try {
                return method.invoke(service, args);
            } catch (InvocationTargetException e) {
                logger.error("异步执行Service出错", e);
                throw new ConcurrentException(beanName, methodName, args, e.getTargetException());
            } catch (Exception e) {
                logger.error("异步执行Service出错", e);
                throw new ConcurrentException(beanName, methodName, args, e);
            } finally {
                // Runs on both success and failure, so the session installed above is always
                // removed once the call ends.
                CurrentSessionStoreFactory.getCurrentSessionStore().removeCurrentSession();
            }
        });
    }

    @Override
    public Future<?> execute(Callable<?> callable) throws ConcurrentException {
        return pool.submit(callable);
    }

    @Override
    public void execute(Runnable runnable) throws ConcurrentException {
        // No Future is kept: an exception thrown by the runnable goes to the pool thread's
        // uncaught exception handler.
        pool.execute(runnable);
    }
}
