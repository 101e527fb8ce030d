/*
 * Holds one HPQC user name; setName returns this for chaining.
 */
package com.peltetia.qtest.migrate.hpqc.analyze.project.model;

public class HpqcUser {

	private String name;

	public String getName() {
		return name;
	}

	public HpqcUser setName(String name) {
		this.name = name;
		return this;
	}
}
