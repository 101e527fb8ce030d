/*
 * Registers one default Jackson ObjectMapper as a Spring bean, so components can inject a shared
 * instance.
 */
package com.peltetia.qtest.migrate.common.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ObjectMapperConfig {

    @Bean
    public ObjectMapper objectMapper() {
        return new ObjectMapper();
    }
}
