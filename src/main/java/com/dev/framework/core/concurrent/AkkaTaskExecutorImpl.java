/*
 * Runs work asynchronously through Akka: bean method calls and callables become Scala futures on
 * the global execution context and come back as AkkaFutureImpl, while plain runnables are sent as
 * messages to one FrameworkActor. For bean calls the target bean and method are resolved in the
 * caller's thread, and the caller's framework session and Shiro session are captured there and
 * installed inside the task before the reflective call. destroy stops the actor and shuts the
 * actor system down.
 */
package com.dev.framework.core.concurrent;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.dispatch.Futures;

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

import scala.concurrent.ExecutionContext;

/**
 * Akka任务执行者实现
 */
public class AkkaTaskExecutorImpl implements TaskExecutor {

    private static final Log logger = LogFactory.getLog(AkkaTaskExecutorImpl.class);

    private ActorSystem system;

    private ActorRef frameworkActor;

    public AkkaTaskExecutorImpl() {
        // Each instance creates its own actor system and a single actor, both held until destroy.
        system = ActorSystem.create("demo1");
        frameworkActor = system.actorOf(Props.create(FrameworkActor.class));
    }

    @Override
    public Future<?> execute(String beanName, String methodName, Object... args) throws ConcurrentException {
        if (!ApplicationUtils.getContext().containsBean(beanName)) {
            logger.error("异步执行Service出错: 找不到对应对象");
            throw new ConcurrentException(beanName, methodName, args);
        }
        Object service = ApplicationUtils.getContext().getBean(beanName);
        // Lookup is by name and argument count only; a missing bean or method fails here, in the
        // caller's thread, rather than through the returned future.
        Method method = ServiceUtils.getInvokeMethodWithoutSessionAttr(service, methodName, args == null ? 0 : args.length);
        if (method == null) {
            logger.error("异步执行Service出错: 找不到对应方法");
            throw new ConcurrentException(beanName, methodName, args);
        }

        FrameworkSession session = CurrentSessionStoreFactory.getCurrentSessionStore().getCurrentSession();
        // Read now, on the calling thread, because the task body runs on another thread.
        Session simpleSession = session == null ? null : JwtUtils.getSessionById(session.getSessionId());
        Callable<?> call = () -> {
            CurrentSessionStoreFactory.getCurrentSessionStore().setCurrentSession(session);
            JwtUtils.addSession(simpleSession);
            try {
                return method.invoke(service, args);
            } catch (InvocationTargetException e) {
                logger.error("异步执行Service出错", e);
                // Unwraps the reflection wrapper so the service's own exception is the cause; the
                // thrown ConcurrentException fails the Scala future, and AkkaFutureImpl.get
                // rethrows it inside ExecutionException.
                throw new ConcurrentException(beanName, methodName, args, e.getTargetException());
            } catch (Exception e) {
                logger.error("异步执行Service出错", e);
                throw new ConcurrentException(beanName, methodName, args, e);
            } finally {
                CurrentSessionStoreFactory.getCurrentSessionStore().removeCurrentSession();
            }
        };
        scala.concurrent.Future<?> fu = Futures.future(call, ExecutionContext.Implicits$.MODULE$.global());
        return new AkkaFutureImpl<>(fu);
    }

    @Override
    public Future<?> execute(Callable<?> callable) throws ConcurrentException {
        scala.concurrent.Future<?> fu = Futures.future(callable, ExecutionContext.Implicits$.MODULE$.global());
        return new AkkaFutureImpl<>(fu);
    }

    @Override
    public void execute(Runnable runnable) throws ConcurrentException {
        // No sender is given; the actor handles one message at a time, so runnables passed here
        // run one after another and no result or exception reaches the caller.
        frameworkActor.tell(runnable, null);
    }

    /**
     * 销毁任务执行者对象
     */
    public void destroy() {
        system.stop(frameworkActor);
        system.shutdown();
    }
}
