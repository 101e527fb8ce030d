/*
 * Hands each Runnable to the injected Spring thread pool, so execute returns without waiting for
 * the work to finish. Queue and thread limits come from that pool's configuration.
 */
package com.peltetia.qtest.migrate.task.execute;

import com.peltetia.qtest.migrate.common.util.LogUtil;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

@Component
public class AsyncTaskExecutor implements TaskExecutor {
    private static final Logger log = LogUtil.getLogger();

    @Autowired
    private ThreadPoolTaskExecutor threadPoolTaskExecutor;

    @Override
    public void execute(Runnable runnable) {
        threadPoolTaskExecutor.execute(runnable);
    }
}
