/*
 * Reads a comma-separated user export from the configured HPQC location and stores each data row
 * as a User through asynchronous tasks. analyzeUsers first clears earlier User and MapHpqcQTest
 * values and checks that the file path stays inside the location. It then splits the header into
 * column names and hands the remaining lines to TaskExecutorTemplate. Each task maps fields to
 * User properties by header position and saves the user with a localized not-imported status.
 * findAll reads back whatever the tasks have saved so far.
 */
package com.peltetia.qtest.migrate.hpqc.analyze.user.service;

import com.peltetia.qtest.migrate.common.repository.KeyValueRepository;
import com.peltetia.qtest.migrate.common.util.FileUtil;
import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.hpqc.common.model.MapHpqcQTest;
import com.peltetia.qtest.migrate.hpqc.config.service.HpqcConfigService;
import com.peltetia.qtest.migrate.hpqc.importz.user.model.ImportUserStatus;
import com.peltetia.qtest.migrate.hpqc.importz.user.model.User;
import com.peltetia.qtest.migrate.task.execute.TaskExecutorTemplate;
import com.peltetia.qtest.migrate.task.model.ExecuteRequest;
import com.peltetia.qtest.migrate.task.model.Task;
import com.peltetia.qtest.migrate.task.model.TaskCreator;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

@Service
public class AnalyzeUserService {
    private static final Logger LOG = LogUtil.getLogger();

    /**
     * Both the header and each row are split on this character with a plain split, so quotes
     * around a value are kept as part of the field.
     */
    private static final String SEPARATOR = ",";
    /**
     * Header names are compared to these three names ignoring case, so user_name and USER_NAME
     * both match; any other column is ignored.
     */
    private static final String USER_NAME = "USER_NAME";
    private static final String FULL_NAME = "FULL_NAME";
    private static final String EMAIL = "EMAIL";

    @Autowired
    private MessageSource messageSource;
    @Autowired
    private HpqcConfigService hpqcConfigService;
    @Autowired
    private KeyValueRepository keyValueRepository;
    @Autowired
    private TaskExecutorTemplate taskExecutorTemplate;

    /**
     * Reads from the same key-value store the tasks write to, so while an analysis is still
     * running it can return a partial list.
     */
    public List<User> findAll() throws IOException {
        return keyValueRepository.findValuesByType(User.class);
    }

    public void analyzeUsers(String userFileName) throws Exception {
        LOG.info("Analyze users from file {}", userFileName);

        // Runs before the file is read, so the old results are gone even if the path check or the
        // read below throws.
        cleanUp();

        String hpqcFileLocation = hpqcConfigService.getLocation();
        String userFilePath = FileUtil.combinePaths(hpqcFileLocation, userFileName);
        // Checked before any read, so a name such as ../other.csv that normalizes to a path
        // outside the location is refused with IllegalArgumentException.
        ensureInsideLocation(hpqcFileLocation, userFilePath);
        List<String> lines = FileUtil.readFileFromFileSystem(userFilePath);
        // An empty file makes get(0) throw, and by then the cleanup has already happened.
        String header = lines.get(0);
        String[] columns = header.split(SEPARATOR);
        // With the header removed, setSize and the task list count only data rows; a file with one
        // header line and 3 rows gives size 3.
        lines.remove(0);

        // Each line becomes one task, and every task captures the same columns array, which is not
        // changed after this point.
        TaskCreator<String> taskCreator = new TaskCreator<String>() {
            @Override
            public Task create(String line) {
                return createAnalyzeUserTask(line, columns);
            }
        };
        String name = "Analyze users from " + userFileName + ". Please reload on [FINISH].";
        ExecuteRequest executeRequest = new ExecuteRequest<>()
                .setName(name)
                .setSize(lines.size())
                .setTaskCreator(taskCreator);
        // Returns without waiting for the tasks, which is why the request name asks for a reload
        // on finish; rows are saved only as each task runs.
        taskExecutorTemplate.executeAsync(executeRequest, lines);
    }

    /**
     * Both paths are made absolute and normalized before Path.startsWith, which compares whole
     * name elements, so /data/hpqc2/x does not count as inside /data/hpqc. A null location becomes
     * the empty path, which resolves to the working directory.
     */
    private void ensureInsideLocation(String location, String filePath) {
        Path base = Paths.get(location == null ? "" : location).toAbsolutePath().normalize();
        Path target = Paths.get(filePath).toAbsolutePath().normalize();
        if (!target.startsWith(base)) {
            throw new IllegalArgumentException("File is outside of the configured location: " + filePath);
        }
    }

    /**
     * Removes User values through both deleteByType overloads and MapHpqcQTest values through the
     * two-argument one, so a new analysis starts from an empty result.
     */
    private void cleanUp() throws IOException {
        keyValueRepository.deleteByType(User.class);
        keyValueRepository.deleteByType(User.class, "");
        keyValueRepository.deleteByType(MapHpqcQTest.class, "");
    }

    private Task createAnalyzeUserTask(String line, String[] columns) {
        return new Task() {
            // Built once when the task is created, so name() returns the same text on every call.
            private final String TASK_NAME = "Analyze user " + line;

            @Override
            public String name() {
                return TASK_NAME;
            }

            @Override
            public void execute() throws Exception {
                // keep trailing empty fields so they still line up with the header columns
                String[] fields = line.split(SEPARATOR, -1);
                // A new User is made for each row; when no header column matches a property, that
                // property is left unset.
                User user = new User();
                // The loop walks the header, not the row: with header USER_NAME,FULL_NAME,EMAIL
                // and row abc,, the -1 split gives three fields, so EMAIL is set to an empty
                // string.
                for (int i = 0; i < columns.length; i++) {
                    putUserAttribute(columns[i], fields[i], user);
                }

                // The status is looked up as a message key in the current thread's locale, so the
                // stored text depends on the locale active while the task runs.
                user.setStatus(messageSource.getMessage(ImportUserStatus.NOT_IMPORTED_YET.getStatus(), null,
                        LocaleContextHolder.getLocale()));
                keyValueRepository.saveValue(user);
            }
        };
    }

    /**
     * Matching stops at the first equal name; a column that appears twice in the header is set
     * twice, and the later field wins.
     */
    private void putUserAttribute(String column, String field, User user) {
        if (USER_NAME.equalsIgnoreCase(column)) {
            user.setUserName(field);
        } else if (FULL_NAME.equalsIgnoreCase(column)) {
            user.setFullName(field);
        } else if (EMAIL.equalsIgnoreCase(column)) {
            user.setEmail(field);
        }
    }

}
