/*
 * Actor that runs each Runnable message inside its own receive, one message at a time; null
 * messages are ignored and other types are only logged.
 */
package com.dev.framework.core.concurrent;

import akka.actor.UntypedActor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 框架Actor
 */
public class FrameworkActor extends UntypedActor {

    private static final Log logger = LogFactory.getLog(FrameworkActor.class);

    @Override
    public void onReceive(Object message) throws Exception {
        if (message != null) {
            if (message instanceof Runnable) {
                Runnable runnable = (Runnable) message;
                runnable.run();
            } else {
                logger.error("未知消息");
            }
        }
    }
}
