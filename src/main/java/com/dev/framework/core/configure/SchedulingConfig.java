/*
 * Turns on Spring's scheduled-task processing so that @Scheduled methods in beans run.
 */
package com.dev.framework.core.configure;

import org.springframework.scheduling.annotation.EnableScheduling;

@org.springframework.context.annotation.Configuration
@EnableScheduling
public class SchedulingConfig {

}
