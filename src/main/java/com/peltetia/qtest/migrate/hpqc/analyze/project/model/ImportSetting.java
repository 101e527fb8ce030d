/*
 * Chooses what an import brings into a qTest project: test cases, requirements, test runs, defects
 * and attachments, all turned on by default, plus a release date window. The date setters also
 * fill in a missing start or end date on the held Project. That only happens if the project is set
 * before the dates. toString renders the whole setting as JSON.
 */
package com.peltetia.qtest.migrate.hpqc.analyze.project.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.peltetia.qtest.migrate.common.model.HasId;
import com.peltetia.qtest.migrate.common.util.JsonUtils;

import java.util.Date;

import org.qas.api.DateTimeDeserializer;
import org.qas.api.DateTimeSerializer;
import org.qas.api.JsonModel;
import org.qas.qtest.api.services.project.model.Project;

/**
 * Setting for import service.
 */
@JsonModel
public class ImportSetting extends HasId {

	private Project project;

	/**
	 * Every include flag defaults to true, so a new setting imports everything until a flag is
	 * turned off.
	 */
	private boolean includeTestCase = true;

	private boolean includeRequirement = true;

	private boolean includeTestRun = true;

	private boolean includeDefect = true;

	private boolean includeAttachment = true;

	private Date minReleaseStartDate;

	private Date maxReleaseEndDate;

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	public boolean isIncludeTestCase() {
		return includeTestCase;
	}

	public ImportSetting setIncludeTestCase(boolean includeTestCase) {
		this.includeTestCase = includeTestCase;
		return this;
	}

	public boolean isIncludeRequirement() {
		return includeRequirement;
	}

	public ImportSetting setIncludeRequirement(boolean includeRequirement) {
		this.includeRequirement = includeRequirement;
		return this;
	}

	public boolean isIncludeTestRun() {
		return includeTestRun;
	}

	public ImportSetting setIncludeTestRun(boolean includeTestRun) {
		this.includeTestRun = includeTestRun;
		return this;
	}

	public boolean isIncludeDefect() {
		return includeDefect;
	}

	public ImportSetting setIncludeDefect(boolean includeDefect) {
		this.includeDefect = includeDefect;
		return this;
	}

	public boolean isIncludeAttachment() {
		return includeAttachment;
	}

	public ImportSetting setIncludeAttachment(boolean includeAttachment) {
		this.includeAttachment = includeAttachment;
		return this;
	}

	/**
	 * The end date is written with DateTimeSerializer and left out of the JSON when it is null.
	 */
	@JsonSerialize(using = DateTimeSerializer.class, typing = JsonSerialize.Typing.STATIC, include = JsonSerialize.Inclusion.NON_NULL)
	public Date getMaxReleaseEndDate() {
		return maxReleaseEndDate;
	}

	@JsonDeserialize(using = DateTimeDeserializer.class)
	public ImportSetting setMaxReleaseEndDate(Date maxReleaseEndDate) {
		this.maxReleaseEndDate = maxReleaseEndDate;
		// The project's end date is filled in only when it has none. For example, a project that
		// already has an end date keeps it, and only the field changes here. With no project, only
		// the field is stored.
		if (getProject() != null && null == getProject().getEndDate()) {
			getProject().setEndDate(maxReleaseEndDate);
		}
		return this;
	}

	@JsonSerialize(using = DateTimeSerializer.class, typing = JsonSerialize.Typing.STATIC, include = JsonSerialize.Inclusion.NON_NULL)
	public Date getMinReleaseStartDate() {
		return minReleaseStartDate;
	}

	@JsonDeserialize(using = DateTimeDeserializer.class)
	public ImportSetting setMinReleaseStartDate(Date minReleaseStartDate) {
		this.minReleaseStartDate = minReleaseStartDate;
		// The same rule as the end date applies here: an existing project start date is never
		// overwritten.
		if (getProject() != null && null == getProject().getStartDate()) {
			getProject().setStartDate(minReleaseStartDate);
		}
		return this;
	}


	@Override
	public String toString() {
		// Delegates to JsonUtils, so ImportConfig.toString, which appends this object, logs the
		// full settings as JSON.
		return JsonUtils.toJson(this);
	}
}
