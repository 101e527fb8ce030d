/*
 * Manages qTest users: creating a user, assigning users to a project, batch-assigning them with a
 * user profile, and reading user profiles. The user service handles creation and plain assignment.
 * The user profile service handles profile-based assignment and profile lookup. Both get their
 * endpoint and credentials from the inherited prepareRequest before each call. The two assignment
 * methods build the same AssignToProjectRequest type but send it to different services, and only
 * the batch form sets a profile id.
 */
package com.peltetia.qtest.migrate.qtest.connector;

import com.peltetia.qtest.migrate.common.util.JsonUtils;
import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.qtest.config.model.QTestConfig;

import java.util.List;

import org.qas.qtest.api.services.user.UserProfileService;
import org.qas.qtest.api.services.user.UserServiceAsync;
import org.qas.qtest.api.services.user.model.AssignToProjectRequest;
import org.qas.qtest.api.services.user.model.AssignToProjectResult;
import org.qas.qtest.api.services.user.model.CreateUserRequest;
import org.qas.qtest.api.services.user.model.GetUserProfileRequest;
import org.qas.qtest.api.services.user.model.User;
import org.qas.qtest.api.services.user.model.UserProfile;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class QTestUserConnector extends QtestConnector {

    private static final Logger LOG = LogUtil.getLogger();

    /**
     * User service for creating users and for assignment without a profile.
     */
    @Autowired
    private UserServiceAsync userService;

    /**
     * Profile service for batch assignment with a profile and for reading profiles.
     */
    @Autowired
    private UserProfileService userProfileService;

    /**
     * Creates a user from the given object and returns the user the service sends back.
     */
    public User createUser(QTestConfig qTestConfig, User user) throws Exception {
        CreateUserRequest createUserRequest = makeCreateUserRequest(user);
        LOG.info("Import to qTest user {}", createUserRequest);

        prepareRequest(qTestConfig, userService, createUserRequest);
        return userService.create(createUserRequest);
    }

    /**
     * Puts the given user object into a create request.
     */
    private CreateUserRequest makeCreateUserRequest(User user) {
        return new CreateUserRequest().withUser(user);
    }

    /**
     * Assigns the listed user ids to a project without a profile. The service result is only
     * logged at debug level and is not returned.
     */
    public void assignUserToProject(QTestConfig qTestConfig, Long projectId, List<Long> userIds) throws Exception {
        AssignToProjectRequest assignToProjectRequest = new AssignToProjectRequest()
                .withProjectId(projectId)
                .withUserIds(userIds);
        LOG.info("Assign the user to project: {}", assignToProjectRequest);

        prepareRequest(qTestConfig, userService, assignToProjectRequest);
        AssignToProjectResult assignToProjectResult = userService.assignToProject(assignToProjectRequest);
        LOG.debug("Assigned result: {}", assignToProjectResult);
    }

    /**
     * Assigns users to a project with the given user profile id. It returns the users the profile
     * service reports after assignment, which are also logged as JSON at debug level.
     */
    public List<User> batchAssignUsers(QTestConfig qTestConfig, Long projectId, List<Long> userIds, Long userProfileId) throws Exception {
        AssignToProjectRequest assignToProjectRequest = new AssignToProjectRequest()
                .withProjectId(projectId)
                .withUserIds(userIds)
                .setUserProfileId(userProfileId);

        LOG.info("Batch assign users: {} to project: {}", assignToProjectRequest, projectId);
        // The request is prepared against the profile service, because that is the service that
        // receives it here, not the user service.
        prepareRequest(qTestConfig, userProfileService, assignToProjectRequest);

        List<User> users = userProfileService.batchAssignUsers(assignToProjectRequest);
        LOG.debug("After assign users: {}", JsonUtils.toJson(users));
        return users;
    }

    /**
     * Fetches user profiles with a request that has no fields set, so only the config's server URL
     * and login token shape the call.
     */
    public UserProfile getUserProfile(QTestConfig qTestConfig) throws Exception {
        LOG.info("Get user profiles");
        GetUserProfileRequest getUserProfileRequest = new GetUserProfileRequest();
        prepareRequest(qTestConfig, userProfileService, getUserProfileRequest);
        UserProfile userProfile = userProfileService.get(getUserProfileRequest);
        LOG.debug("User Profile: {}", userProfile);
        return userProfile;
    }
}
