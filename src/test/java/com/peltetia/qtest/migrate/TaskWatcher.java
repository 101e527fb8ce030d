/*
 * Registers itself as an interceptor on the given broker channel and releases a one-shot latch
 * when any message passes with a byte[] payload whose UTF-8 text contains the quoted token
 * REDIRECT. A test has to build the watcher before it starts a task. Otherwise the REDIRECT can go
 * out before the interceptor is added and is never seen.
 */
package com.peltetia.qtest.migrate;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.support.AbstractSubscribableChannel;
import org.springframework.messaging.support.ChannelInterceptorAdapter;

/**
 * Waits for the REDIRECT progress message that a page task sends when it ends.
 */
public class TaskWatcher extends ChannelInterceptorAdapter {

    /**
     * Volatile because preSend counts down on the sending thread while awaitRedirect reads the
     * latch on the test thread; reset swaps in a new latch since a CountDownLatch cannot be
     * re-armed.
     */
    private volatile CountDownLatch redirect = new CountDownLatch(1);

    public TaskWatcher(AbstractSubscribableChannel brokerChannel) {
        brokerChannel.addInterceptor(this);
    }

    public void reset() {
        redirect = new CountDownLatch(1);
    }

    public void awaitRedirect() throws InterruptedException {
        if (!redirect.await(120, TimeUnit.SECONDS)) {
            throw new AssertionError("The task did not end");
        }
    }

    @Override
    public Message<?> preSend(Message<?> message, MessageChannel channel) {
        Object payload = message.getPayload();
        // Payloads that are not byte[] are ignored, and the quotes keep a bare word REDIRECT from
        // matching.
        if (payload instanceof byte[] && new String((byte[]) payload, StandardCharsets.UTF_8).contains("\"REDIRECT\"")) {
            redirect.countDown();
        }
        return message;
    }
}
