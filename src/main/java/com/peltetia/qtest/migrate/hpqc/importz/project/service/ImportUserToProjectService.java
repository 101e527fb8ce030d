/*
 * Assigns the users of an HPQC project to a qTest project. importUserToProject picks the qTest
 * profile matching the configured name, loads the project's HPQC users, and runs one synchronous
 * task over all of them. The task keeps only users already mapped to qTest ids under USERS. It
 * repeats the project assignment until it succeeds, then batch-assigns those ids with the profile.
 * Only when that batch call returns users does it save the per-project mapping and the lowercase
 * username to email entries.
 */
package com.peltetia.qtest.migrate.hpqc.importz.project.service;

import com.peltetia.qtest.migrate.common.model.DataObject;
import com.peltetia.qtest.migrate.common.model.Function;
import com.peltetia.qtest.migrate.common.repository.KeyValueRepository;
import com.peltetia.qtest.migrate.common.util.ConcurrencyUtil;
import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.hpqc.common.repository.HpqcUserRepository;
import com.peltetia.qtest.migrate.hpqc.common.repository.MapHpqcQTestRepository;
import com.peltetia.qtest.migrate.qtest.config.model.QTestConfig;
import com.peltetia.qtest.migrate.qtest.connector.QTestUserConnector;
import com.peltetia.qtest.migrate.task.execute.TaskExecutorTemplate;
import com.peltetia.qtest.migrate.task.model.ExecuteRequest;
import com.peltetia.qtest.migrate.task.model.Task;
import com.peltetia.qtest.migrate.task.model.TaskCreator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.qas.qtest.api.services.user.model.Profile;
import org.qas.qtest.api.services.user.model.User;
import org.qas.qtest.api.services.user.model.UserProfile;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ImportUserToProjectService {
    private static final Logger LOG = LogUtil.getLogger();

    /**
     * Falls back to "Project Admin" when the property is not set.
     */
    @Value("${app.default.user.profile:Project Admin}")
    private String userProfileName;

    @Autowired
    private HpqcUserRepository hpqcUserRepository;

    @Autowired
    private TaskExecutorTemplate taskExecutorTemplate;

    @Autowired
    private MapHpqcQTestRepository mapHpqcQTestRepository;

    @Autowired
    private QTestUserConnector qTestUserConnector;

    @Autowired
    private KeyValueRepository keyValueRepository;

    public void importUserToProject(final QTestConfig qTestConfig, final String hpqcProjectId, final Long projectId) throws Exception {
        final UserProfile userProfile = qTestUserConnector.getUserProfile(qTestConfig);

        Profile profile = null;
        // The first profile whose name matches case-insensitively wins; no match leaves profile
        // null.
        for (Profile p : userProfile.getUserProfiles()) {
            if (userProfileName.equalsIgnoreCase(p.getName())) {
                profile = p;
                break;
            }
        }
        LOG.info("User profile to assign is {}", profile);
        final Long userProfileId = profile.getId();

        // Each task receives one whole list of users rather than a single user.
        TaskCreator<List<DataObject>> taskCreator = new TaskCreator<List<DataObject>>() {
            @Override
            public Task create(List<DataObject> users) {
                return importUserTask(qTestConfig, hpqcProjectId, projectId, users, userProfileId);
            }
        };

        List<DataObject> users = hpqcUserRepository.findUsers(hpqcProjectId);

        ExecuteRequest executeRequest = new ExecuteRequest<List<DataObject>>()
                .setName("Import users to project #" + projectId)
                .setHpqcProjectId(hpqcProjectId)
                .setArguments(new Object[0])
                .setTaskCreator(taskCreator)
                .setSize(1L);

        // Arrays.asList wraps the whole user list as a single element, matching setSize(1L), so
        // exactly one task handles every user.
        taskExecutorTemplate.executeSync(executeRequest, Arrays.asList(users));
    }

    private Task importUserTask(final QTestConfig qTestConfig,
            final String hpqcProjectId,
            final Long projectId,
            final List<DataObject> users,
            final Long userProfileId) {
        return new Task() {
            @Override
            public String name() {
                return "Assign users of HPQC project: #" + hpqcProjectId + " to qTest project Id: #" + projectId;
            }

            @Override
            public void execute() throws Exception {
                Map<String, Long> userMap = new HashMap<String, Long>();

                // Users without a qTest mapping are skipped, and a username that appears twice
                // keeps one entry.
                for (DataObject user : users) {
                    String username = user.asString("us_username");
                    Long userId = mapHpqcQTestRepository.findQTestId("USERS", username);
                    if (null != userId) {
                        userMap.put(username, userId);
                    }
                }
                // With nothing mapped, no qTest calls are made at all.
                if (userMap.size() <= 0) {
                    return;
                }
                final List<Long> userIds = new ArrayList<Long>(userMap.values());

                // qTest may fail to assign users to the project, so the assignment is retried
                ConcurrencyUtil.waitUtilNotNull(2000L, new Function<Boolean>() {
                    // Returning null on failure makes waitUtilNotNull call this again, and true
                    // ends the waiting, so the task does not continue past this point until the
                    // assignment succeeds.
                    @Override
                    public Boolean execute() throws Exception {
                        try {
                            qTestUserConnector.assignUserToProject(qTestConfig, projectId, userIds);
                            return true;
                        } catch (Exception e) {
                            LOG.warn("Error while assign user to project: {}, try to attempts", projectId, e);
                            return null;
                        }
                    }
                });

                try {
                    // The second call attaches the chosen profile to the same ids.
                    List<User> assignedUser = qTestUserConnector.batchAssignUsers(qTestConfig, projectId, userIds, userProfileId);
                    if (CollectionUtils.isNotEmpty(assignedUser)) {
                        //save to cache mapping Hpqc user name to qTest user id
                        for (Map.Entry<String, Long> entry : userMap.entrySet()) {
                            // The mapping is saved only after a non-empty batch result, so users
                            // from a failed batch are not recorded for this project.
                            mapHpqcQTestRepository.save(hpqcProjectId, "USERS", entry.getKey(), entry.getValue());
                            String email = findEmailByUsername(entry.getKey());
                            // The email map is keyed by the lowercased username, and the email may
                            // be null when no stored user matches.
                            mapHpqcQTestRepository.saveToUserEmailMap(entry.getKey().toLowerCase(), email);
                        }
                    } else {
                        LOG.warn("Result empty when batch assign userIds {}", userIds);
                    }

                } catch (Exception e) {
                    // Batch errors are logged and not rethrown, so the task still completes.
                    LOG.error("Error while batch assign user to project", e);
                }
            }
        };
    }

    /**
     * Scans every stored user on each call and returns the email of the first case-insensitive
     * username match, or null when there are no stored users or none match.
     */
    public String findEmailByUsername(String userName) throws IOException {
        List<com.peltetia.qtest.migrate.hpqc.importz.user.model.User> listUser =
                keyValueRepository.findValuesByType(com.peltetia.qtest.migrate.hpqc.importz.user.model.User.class);
        if (listUser == null || listUser.isEmpty()) {
            return null;
        }
        for (com.peltetia.qtest.migrate.hpqc.importz.user.model.User user : listUser) {
            if (user.getUserName().equalsIgnoreCase(userName)) {
                return user.getEmail();
            }
        }

        return null;
    }
}
