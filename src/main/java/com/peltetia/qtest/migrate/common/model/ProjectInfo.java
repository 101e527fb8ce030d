/*
 * Holds the settings for one project: its name, an optional date range, and which kinds of items
 * to include. It has no logic beyond getters, setters and a readable toString.
 */
package com.peltetia.qtest.migrate.common.model;

import java.util.Date;

public class ProjectInfo {

    private String name;

    /**
     * The start and end dates are not checked against each other, and either may be null.
     */
    private Date startDate;

    private Date endDate;

    /**
     * Test cases, requirements and defects are included by default, while test runs and
     * attachments are excluded unless set true.
     */
    private boolean includeTestcase = true;

    private boolean includeRequirement = true;

    private boolean includeDefect = true;

    private boolean includeTestRun = false;

    private boolean includeAttachment = false;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public boolean isIncludeTestcase() {
        return includeTestcase;
    }

    public void setIncludeTestcase(boolean includeTestcase) {
        this.includeTestcase = includeTestcase;
    }

    public boolean isIncludeRequirement() {
        return includeRequirement;
    }

    public void setIncludeRequirement(boolean includeRequirement) {
        this.includeRequirement = includeRequirement;
    }

    public boolean isIncludeDefect() {
        return includeDefect;
    }

    public void setIncludeDefect(boolean includeDefect) {
        this.includeDefect = includeDefect;
    }

    public boolean isIncludeTestRun() {
        return includeTestRun;
    }

    public void setIncludeTestRun(boolean includeTestRun) {
        this.includeTestRun = includeTestRun;
    }

    public boolean isIncludeAttachment() {
        return includeAttachment;
    }

    public void setIncludeAttachment(boolean includeAttachment) {
        this.includeAttachment = includeAttachment;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ProjectInfo{");
        sb.append("name='").append(name).append('\'');
        sb.append(", startDate=").append(startDate);
        sb.append(", endDate=").append(endDate);
        sb.append(", includeTestcase=").append(includeTestcase);
        sb.append(", includeRequirement=").append(includeRequirement);
        sb.append(", includeDefect=").append(includeDefect);
        sb.append(", includeTestRun=").append(includeTestRun);
        sb.append(", includeAttachment=").append(includeAttachment);
        sb.append('}');
        return sb.toString();
    }
}
