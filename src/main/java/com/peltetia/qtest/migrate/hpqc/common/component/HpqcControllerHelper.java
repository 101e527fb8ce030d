/*
 * Checks that both the qTest instance and the HPQC export location are configured before a page
 * proceeds, and reports the first one that is missing. checkConfig returns a message key and also
 * puts it into the Spring MVC model as pageErrors. When both are set it returns null and leaves
 * the model untouched.
 */
package com.peltetia.qtest.migrate.hpqc.common.component;

import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.hpqc.config.service.HpqcConfigService;
import com.peltetia.qtest.migrate.qtest.config.model.QTestConfig;
import com.peltetia.qtest.migrate.qtest.config.service.QTestConfigService;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.ui.Model;

@Component
public class HpqcControllerHelper {
    private final static Logger log = LogUtil.getLogger();

    @Autowired
    private QTestConfigService qTestConfigService;
    @Autowired
    private HpqcConfigService hpqcConfigService;

    public String checkConfig(Model model) {
        String message = null;
        QTestConfig qtestConfig = qTestConfigService.getQTestConfig();
        if (qtestConfig == null) {
            log.info("qTest instance has not been configured.");
            message = "need.config.qtest";
        }
        // The HPQC check runs only when qTest is configured, so at most one key is reported, and a
        // missing qTest config takes priority.
        if (message == null) {
            String location = hpqcConfigService.getLocation();
            if (location == null) {
                log.info("Location to HPQC's exported files has not been configured.");
                message = "need.config.hpqc";
            }
        }
        // Only a missing setting adds pageErrors, so a page with complete config gets no error
        // attribute from this call.
        if (message != null) {
            model.addAttribute("pageErrors", message);
        }
        // Callers can treat null as ready; a non-null value is one of the keys need.config.qtest
        // or need.config.hpqc.
        return message;
    }
}
