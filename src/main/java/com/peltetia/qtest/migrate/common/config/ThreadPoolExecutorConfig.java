/*
 * Exposes the JDK ThreadPoolExecutor inside the Spring ThreadPoolTaskExecutor bean, so injection
 * points that need a plain executor share that same pool.
 */
package com.peltetia.qtest.migrate.common.config;

import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
public class ThreadPoolExecutorConfig {

    @Bean
    public ThreadPoolExecutor threadPoolExecutor(ThreadPoolTaskExecutor threadPoolTaskExecutor) {
        // This call requires an initialized task executor, and the task executor bean method
        // initializes it before returning.
        return threadPoolTaskExecutor.getThreadPoolExecutor();
    }


}
