/*
 * Builds request URLs and client configuration for the org.qas.api client.
 */
package com.peltetia.qtest.migrate.common.util;

import java.net.MalformedURLException;

import org.qas.api.ClientConfiguration;
import org.qas.api.http.Protocol;

public final class HttpUtil {

	public static String buildUri(String base, String path) throws MalformedURLException {
		String correctBase = base;
		while(correctBase.endsWith("/")) {
			correctBase = correctBase.substring(0, correctBase.length() - 1);
		}
		return correctBase + path;
	}
	
	/**
	 * The protocol is always plain HTTP, and the endpoint is passed as the "service.endpoint"
	 * property.
	 */
	public static ClientConfiguration createConfiguration(final String endpoint) {
		return new ClientConfiguration().withProtocol(Protocol.HTTP).withProperty("service.endpoint", endpoint);
	}
}
