/*
 * A named unit of work whose execute may throw. Its toString is fixed to its name.
 */
package com.peltetia.qtest.migrate.task.model;

public abstract class Task {
    public abstract String name();

    public abstract void execute() throws Exception;

    @Override
    public final String toString() {
        return name();
    }
}
