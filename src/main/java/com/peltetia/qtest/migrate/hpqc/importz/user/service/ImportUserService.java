/*
 * Creates qTest users from HPQC users in the background and records the results. createUser reads
 * the qTest configuration once, then hands the user list to TaskExecutorTemplate with a
 * TaskCreator that builds one task per user. Each task derives a first and last name, creates the
 * account through QTestUserConnector, then stores the localized status and new id on the user,
 * updates it in KeyValueRepository and saves the HPQC user name to qTest id mapping.
 */
package com.peltetia.qtest.migrate.hpqc.importz.user.service;

import com.peltetia.qtest.migrate.common.repository.KeyValueRepository;
import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.hpqc.common.repository.MapHpqcQTestRepository;
import com.peltetia.qtest.migrate.hpqc.importz.user.model.ImportUserStatus;
import com.peltetia.qtest.migrate.hpqc.importz.user.model.User;
import com.peltetia.qtest.migrate.qtest.config.model.QTestConfig;
import com.peltetia.qtest.migrate.qtest.config.service.QTestConfigService;
import com.peltetia.qtest.migrate.qtest.connector.QTestUserConnector;
import com.peltetia.qtest.migrate.task.execute.TaskExecutorTemplate;
import com.peltetia.qtest.migrate.task.model.ExecuteRequest;
import com.peltetia.qtest.migrate.task.model.Task;
import com.peltetia.qtest.migrate.task.model.TaskCreator;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

@Service
public class ImportUserService {

    private static final Logger log = LogUtil.getLogger();

    @Autowired
    private QTestConfigService qTestConfigService;

    @Autowired
    private QTestUserConnector qTestUserConnector;

    @Autowired
    private TaskExecutorTemplate taskExecutorTemplate;

    @Autowired
    private KeyValueRepository keyValueRepository;

    @Autowired
    private MapHpqcQTestRepository mapHpqcQTestRepository;

    @Autowired
    private MessageSource messageSource;

    public void createUser(final List<User> users) throws Exception {
        // Read once here and shared by every per-user task rather than re-read per user.
        final QTestConfig qTestConfig = qTestConfigService.getQTestConfig();
        TaskCreator<User> taskCreator = new TaskCreator<User>() {
            @Override
            public Task create(User user) {
                return createCreateUserTask(qTestConfig, user);
            }
        };
        String name = "Create qTest " + users.size() + " users. Please reload on [FINISH].";
        ExecuteRequest executeRequest = new ExecuteRequest<>().setName(name).setSize(users.size()).setTaskCreator(taskCreator);
        taskExecutorTemplate.executeAsync(executeRequest, users);
    }

    private Task createCreateUserTask(final QTestConfig qTestConfig, final User user) {
        return new Task() {
            private final String TASK_NAME = "Create qTest user " + user;

            @Override
            public String name() {
                return TASK_NAME;
            }

            @Override
            public void execute() throws Exception {
                String fullName = user.getFullName();
                // A blank full name falls back to the HPQC user name.
                if (StringUtils.isBlank(fullName)) {
                    fullName = user.getUserName();
                }
                String firstName, lastName;
                // Splits at the first space only: "Ann Lee Smith" gives first "Ann" and last "Lee
                // Smith"; if a part comes out blank it becomes the whole name, so " Ann" gives
                // first " Ann" and last "Ann".
                int firstSpacePos = fullName.indexOf(' ');
                if (firstSpacePos >= 0) {
                    firstName = fullName.substring(0, firstSpacePos);
                    lastName = fullName.substring(firstSpacePos + 1);
                    if (StringUtils.isBlank(firstName)) {
                        firstName = fullName;
                    }
                    if (StringUtils.isBlank(lastName)) {
                        lastName = fullName;
                    }
                } else {
                    // With no space, as in "Ann", both names are the whole string.
                    firstName = fullName;
                    lastName = fullName;
                }

                // The HPQC email serves as both the qTest username and email.
                org.qas.qtest.api.services.user.model.User qTestUser = new org.qas.qtest.api.services.user.model.User().withFirstName(firstName).withLastName(lastName).withUsername(user.getEmail())
                        .withEmail(user.getEmail());

                // Replaced by the connector's result so the new id can be read below; if creation
                // throws, nothing is stored for this user.
                qTestUser = qTestUserConnector.createUser(qTestConfig, qTestUser);

                log.info("qTest User information: {}", qTestUser);

                // Status is saved as the localized text of the message key, not the key itself.
                user.setStatus(messageSource.getMessage(ImportUserStatus.IMPORTED_SUCCESFULLY.getStatus(), null, LocaleContextHolder.getLocale()));
                user.setUserId(qTestUser.getId());
                keyValueRepository.updateValue(user);

                // Records the HPQC user name to qTest id link under the "USERS" mapping type.
                mapHpqcQTestRepository.save("USERS", user.getUserName(), qTestUser.getId());
            }
        };
    }
}
