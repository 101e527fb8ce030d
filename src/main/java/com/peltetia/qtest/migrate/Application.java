/*
 * Starts the Spring Boot application with auto-configuration, component scanning from this package
 * and WebSocket messaging through a message broker. Extending SpringBootServletInitializer also
 * lets the same class start the application when it is deployed into a servlet container.
 */
package com.peltetia.qtest.migrate;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.support.SpringBootServletInitializer;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;

/**
 * Main class for server start
 *
 */
@EnableAutoConfiguration
@ComponentScan
@SpringBootApplication
@EnableWebSocket
@EnableWebSocketMessageBroker
public class Application extends SpringBootServletInitializer {

    public static void main(final String[] args) {

        // Builds the application with this class as its only configuration source, then starts it
        // with the command-line arguments.
        SpringApplication application = new SpringApplicationBuilder().sources(Application.class).build();

        application.run(args);
    }

}
