/*
 * Contract for named exclusive locks: acquire a handle, release by handle, clean up.
 */
package com.peltetia.qtest.migrate.task.service;

public interface TaskService {

    Long lockTask(String internalHpqcProjectName);

    void unlockTask(String internalHpqcProjectName, long handle);

    void cleanUp();

}
