package com.peltetia.qtest.migrate.hpqc.analyze.project.event;

import org.springframework.context.ApplicationEvent;

/**
 * This Spring application event carries nothing but its source object.
 */
public class BeforeAnalyzeEvent extends ApplicationEvent {

	/**
	 * Create a new ApplicationEvent.
	 *
	 * @param source
	 * 		the object on which the event initially occurred (never {@code null})
	 */
	public BeforeAnalyzeEvent(Object source) {
		super(source);
	}
}
