/*
 * Serves the user-import page. GET lists the users from AnalyzeUserService split into those with a
 * usable email and those without. POST queues an asynchronous task that creates qTest users for
 * the ones with an email, then renders the same page. Both paths apply the same email filter.
 */
package com.peltetia.qtest.migrate.hpqc.importz.user.controller;

import com.google.common.base.Strings;
import com.peltetia.qtest.migrate.common.component.ControllerHelper;
import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.hpqc.analyze.user.service.AnalyzeUserService;
import com.peltetia.qtest.migrate.hpqc.config.validator.AnalyzeUserDtoValidator;
import com.peltetia.qtest.migrate.hpqc.importz.user.model.User;
import com.peltetia.qtest.migrate.hpqc.importz.user.service.ImportUserService;
import com.peltetia.qtest.migrate.task.model.Task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class ImportUserController {

    private static final Logger log = LogUtil.getLogger();

    @Autowired
    private AnalyzeUserService analyzeUserService;

    @Autowired
    private AnalyzeUserDtoValidator analyzeUserDtoValidator;

    @Autowired
    private ImportUserService importUserService;

    @Autowired
    private ControllerHelper controllerHelper;

    /**
     * Registers the analyze-user validator for this controller's data binding.
     */
    @InitBinder
    protected void initBinder(WebDataBinder binder) {
        binder.setValidator(analyzeUserDtoValidator);
    }

    @RequestMapping(value = "/import-user", method = RequestMethod.GET)
    public String index(Model model) throws IOException {
        log.info("Show page for importing users.");

        return showIndex(model);
    }

    private String showIndex(Model model) throws IOException {
        List<User> list = analyzeUserService.findAll();

        List<User> errorUsers = new ArrayList<>();
        for (User user : list) {
            String email = user.getEmail();

            // An email that is null, empty, or the text "null" in any case marks an error user;
            // "NULL" is rejected too.
            if (Strings.isNullOrEmpty(email) || email.equalsIgnoreCase("null")) {
                errorUsers.add(user);
            }
        }

        // Removing the error users puts each user in only one of the two model lists.
        list.removeAll(errorUsers);

        model.addAttribute("errorUsers", errorUsers);
        model.addAttribute("users", list);
        return "import-user/index";
    }

    @RequestMapping(value = "/import-user", method = RequestMethod.POST)
    public String importUsers(HttpServletRequest request, Model model) throws Exception {
        model.addAttribute("succeeded", true);
        List<User> users = analyzeUserService.findAll();
        // Same filter as showIndex, applied in place; the task below captures this list and reads
        // it when it runs.
        users.removeIf(user -> Strings.isNullOrEmpty(user.getEmail()) || user.getEmail().equalsIgnoreCase("null"));
        Task task = new Task() {
            @Override
            public String name() {
                return "Import users " + users;
            }

            @Override
            public void execute() throws Exception {
                importUserService.createUser(users);
            }
        };

        // The import runs in the background under the /import-user path, and the page is rendered
        // without waiting for it.
        controllerHelper.executeAsync(request, task, "/import-user");
        return showIndex(model);
    }
}
