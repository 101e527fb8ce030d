/*
 * Holds the paths and the force-unzip flag for one analysis run, and tracks progress as a step
 * counter against a total step count. The setters return this so calls can be chained.
 */
package com.peltetia.qtest.migrate.hpqc.analyze.project.model;

import java.util.concurrent.atomic.AtomicInteger;

public class AnalyzeProjectRequest {

	private String rootPath;

	private String extractRootPath;

	private boolean forceUnzip;

	private int totalStep;

	/**
	 * The counter starts at 1 and is atomic, so increase can be called from several threads
	 * without losing steps.
	 */
	private AtomicInteger currentStep = new AtomicInteger(1);

	public String getName() {
		return "Analyze projects";
	}

	public String getRootPath() {
		return rootPath;
	}

	public AnalyzeProjectRequest setRootPath(String rootPath) {
		this.rootPath = rootPath;
		return this;
	}

	public String getExtractRootPath() {
		return extractRootPath;
	}

	public AnalyzeProjectRequest setExtractRootPath(String extractRootPath) {
		this.extractRootPath = extractRootPath;
		return this;
	}

	public int getTotalStep() {
		return totalStep;
	}

	public AnalyzeProjectRequest setTotalStep(int totalStep) {
		this.totalStep = totalStep;
		return this;
	}

	public int getCurrentStep() {
		return currentStep.get();
	}

	/**
	 * Returns the value after the increment. For example, the first call on a new request returns
	 * 2.
	 */
	public int increase() {
		return currentStep.incrementAndGet();
	}

	public boolean isForceUnzip() {
		return forceUnzip;
	}

	public AnalyzeProjectRequest setForceUnzip(boolean forceUnzip) {
		this.forceUnzip = forceUnzip;
		return this;
	}
}
