/*
 * Builds a Message from any object's toString, a Status and a percent, and publishes it through
 * SimpMessagingTemplate to the /data destination. The two-argument send always sets the percent to
 * 100. A null content throws NullPointerException before anything is published, so callers must
 * pass a non-null task.
 */
package com.peltetia.qtest.migrate.websocket.service;

import com.peltetia.qtest.migrate.websocket.model.Message;
import com.peltetia.qtest.migrate.websocket.model.Status;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

@Service
public class MessageSender {

    @Autowired
    private SimpMessagingTemplate simpMessagingTemplate;

    public void send(Object content, Status status, int percent) {
        Message message = new Message();
        message.setStatus(status);
        message.setContent(content.toString());
        message.setPercent(percent);
        simpMessagingTemplate.convertAndSend("/data", message);
    }

    public void send(Object content, Status status) {
        Message message = new Message();
        message.setStatus(status);
        message.setContent(content.toString());
        message.setPercent(100);
        simpMessagingTemplate.convertAndSend("/data", message);
    }

}
