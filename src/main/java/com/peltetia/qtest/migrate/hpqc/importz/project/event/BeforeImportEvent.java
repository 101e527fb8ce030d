package com.peltetia.qtest.migrate.hpqc.importz.project.event;

import org.springframework.context.ApplicationEvent;

/**
 * Published once per project, before any qTest object of it is created. It carries nothing but its
 * source object.
 */
public class BeforeImportEvent extends ApplicationEvent {

	/**
	 * Create a new ApplicationEvent.
	 *
	 * @param source
	 * 		the object on which the event initially occurred (never {@code null})
	 */
	public BeforeImportEvent(Object source) {
		super(source);
	}
}
