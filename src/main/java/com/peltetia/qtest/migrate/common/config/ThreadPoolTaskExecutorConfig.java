/*
 * Defines the application's thread pool, sized from app.async.executor.thread.max (default 20),
 * with thread names starting with "qtest-".
 */
package com.peltetia.qtest.migrate.common.config;

import com.peltetia.qtest.migrate.common.util.LogUtil;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
public class ThreadPoolTaskExecutorConfig {

    @Value("${app.async.executor.thread.max:20}")
    private int asyncExecutorThreadMax;

    private static final Logger log = LogUtil.getLogger();

    @Bean
    public ThreadPoolTaskExecutor threadPoolTaskExecutor() {
        log.info("Initialize Executor for @Async");
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // Only the core size is set. Spring's defaults leave the queue unbounded, so the pool does
        // not grow past this core size, which makes it the effective thread count.
        executor.setCorePoolSize(asyncExecutorThreadMax);
        // Each thread's name is this prefix followed by a running number, for example qtest-1 and
        // qtest-2.
        executor.setThreadNamePrefix("qtest-");
        executor.initialize(); // prepare for use (sets up the internal ThreadPoolExecutor)
        return executor;
    }


}
