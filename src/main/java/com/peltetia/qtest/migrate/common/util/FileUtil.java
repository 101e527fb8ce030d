/*
 * File and classpath helpers that report problems through a shared logger. Reads go through Spring
 * Resources and return the whole content as UTF-8 lines. Directory helpers clear, recreate and
 * list folders. Version lookups read the git.properties classpath resource and fall back to empty
 * values when it cannot be loaded.
 */
package com.peltetia.qtest.migrate.common.util;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

public final class FileUtil {
	private static final Logger LOG = LogUtil.getLogger();

	private FileUtil() {
	}

	public static List<String> readFileFromClassPath(String pathAsString) throws IOException {
		Resource resource = new ClassPathResource(pathAsString);
		return readResource(resource);
	}

	public static List<String> readFileFromFileSystem(String pathAsString) throws IOException {
		Resource resource = new FileSystemResource(pathAsString);
		return readResource(resource);
	}

	/**
	 * The try-with-resources closes the stream whether or not reading throws; an IOException, for
	 * example from a missing file, reaches the caller.
	 */
	private static List<String> readResource(Resource resource) throws IOException {
		try (InputStream inputStream = resource.getInputStream()) {
			return IOUtils.readLines(inputStream, StandardCharsets.UTF_8);
		}
	}

	/**
	 * Any exception while resolving the resource is logged as a warning and reported as false
	 * rather than thrown.
	 */
	public static boolean hasResource(String resourcePath) {
		try {
			Resource resource = new ClassPathResource(resourcePath);
			return resource.exists();	
		} catch (Exception ex) {
			LOG.warn("An error occurs during processing resource. message: " + ex.getMessage());
		}
		return false;
	}

	/**
	 * Joins with the platform separator, e.g. ("out", "a", "b.xml") gives "out/a/b.xml" on Unix.
	 */
	public static String combinePaths(String first, String... more) {
		Path path = Paths.get(first, more);
		return path.toString();
	}

	/**
	 * Deletes the directory with all its content, then recreates it and any missing parents, so
	 * the caller ends up with an empty directory at path.
	 */
	public static void makeEmpty(String path) throws IOException {
		LOG.info("Delete directory content {}", path);
		File file = new File(path);
		if (file.exists() && file.isDirectory()) {
			FileUtils.deleteDirectory(file);
		}
		file.mkdirs();
	}

	/**
	 * Returns bare file names, not paths, for entries whose names end with extension; the suffix
	 * match is case-sensitive and the order is whatever the file system lists.
	 */
	public static List<String> scanDirectory(String dirLocation, final String extension) {
		File dir = new File(dirLocation);

		FilenameFilter fileFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(extension);
			}
		};
		List<String> list = new ArrayList<>();
		File[] listFiles = dir.listFiles(fileFilter);
		for (File file : listFiles) {
			list.add(file.getName());
		}
		LOG.info("Scan file {} in directory {}, found: {} file(s)", extension, dirLocation, list.size());
		return list;
	}

	public static Properties getFullVersion() {
		Properties properties = new Properties();
		// When git.properties is absent the stream is null, so load fails and the warning path
		// leaves the Properties empty.
		try (InputStream inputStream = FileUtil.class.getClassLoader().getResourceAsStream("git.properties")) {
			properties.load(inputStream);
		} catch (Exception e) {
			LOG.warn("Cannot get full version: {}", e.getMessage());
		}
		return properties;
	}

	/**
	 * Returns an empty string when either the version key or the file is missing.
	 */
	public static String getVersion() {
		Properties properties = getFullVersion();
		return properties.getProperty("version", "");
	}

	/**
	 * @return true if the file or directory exists.
	 */
	public static boolean exists(String file) {
		try {
			return new File(file).exists();
		} catch (Exception e) {
			LOG.warn("File not found: {}", file);
		}
		return false;
	}
}
