/*
 * Serves the page that starts user analysis. A GET prefills the form with the configured user
 * file, but only when the configuration check passes. A POST is validated by the custom validator
 * registered in initBinder. When it is valid, analyzeUsers runs as an asynchronous task, and
 * either way the same view is rendered again with the submitted form.
 */
package com.peltetia.qtest.migrate.hpqc.analyze.user.controller;

import com.peltetia.qtest.migrate.common.component.ControllerHelper;
import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.hpqc.analyze.user.dto.AnalyzeUserDto;
import com.peltetia.qtest.migrate.hpqc.analyze.user.service.AnalyzeUserService;
import com.peltetia.qtest.migrate.hpqc.common.component.HpqcControllerHelper;
import com.peltetia.qtest.migrate.hpqc.config.service.HpqcConfigService;
import com.peltetia.qtest.migrate.hpqc.config.validator.AnalyzeUserDtoValidator;
import com.peltetia.qtest.migrate.task.model.Task;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.Errors;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class AnalyzeUserController {
    private static final Logger log = LogUtil.getLogger();
    @Autowired
    private AnalyzeUserService analyzeUserService;
    @Autowired
    private HpqcConfigService hpqcConfigService;
    @Autowired
    private AnalyzeUserDtoValidator analyzeUserDtoValidator;
    @Autowired
    private HpqcControllerHelper hpqcControllerHelper;
    @Autowired
    private ControllerHelper controllerHelper;

    @InitBinder
    protected void initBinder(WebDataBinder binder) {
        binder.setValidator(analyzeUserDtoValidator);
    }

    @RequestMapping(value = "/analyze-user", method = RequestMethod.GET)
    public String index(Model model) {
        log.info("Show page for analyzing users.");
        // A non-null message means the configuration check failed, so the view is rendered without
        // the form attribute.
        String message = hpqcControllerHelper.checkConfig(model);
        if (message == null) {
            AnalyzeUserDto analyzeUserDto = new AnalyzeUserDto();
            analyzeUserDto.setFileName(hpqcConfigService.getUserFile());
            return index(model, analyzeUserDto);
        }

        return "analyze-user/index";
    }

    private String index(Model model, AnalyzeUserDto analyzeUserDto) {
        model.addAttribute("fileName", analyzeUserDto);
        return "analyze-user/index";
    }

    @RequestMapping(value = "/analyze-user", method = RequestMethod.POST)
    public String analyzeUsers(HttpServletRequest request, @ModelAttribute("fileName") @Valid AnalyzeUserDto analyzeUserDto,
                               Errors errors, Model model) throws Exception {
        log.info("Analyze users {} {}", analyzeUserDto, errors);
        // When validation fails, no task starts and the form is shown again with its errors.
        // "succeeded" is set only on the valid path.
        if (!errors.hasErrors()) {
            model.addAttribute("succeeded", true);
            // The file name is copied into a final local so that the anonymous Task can capture
            // it.
            final String fileName = analyzeUserDto.getFileName();
            Task task = new Task() {
                @Override
                public String name() {
                    return "Analyze users " + fileName;
                }

                @Override
                public void execute() throws Exception {
                    analyzeUserService.analyzeUsers(fileName);
                }
            };

            // The helper runs the task asynchronously, so the page returns without waiting for the
            // user analysis to finish.
            controllerHelper.executeAsync(request, task, "/import-user");
        }

        return index(model, analyzeUserDto);
    }
}
