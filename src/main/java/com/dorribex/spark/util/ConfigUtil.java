/*
 * Loads config.properties from the classpath once, when the class initialises, and answers every
 * lookup from that snapshot, so edits made after startup are not seen. Both getters return an
 * Optional that is always present.
 */
package com.dorribex.spark.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Optional;
import java.util.Properties;

/**
 * Settings from config.properties on the classpath; a key that is absent gives the caller's
 * default.
 */
public final class ConfigUtil {

	private static final String CONFIG_FILE = "config.properties";

	private static final Properties settings = load();

	private static Properties load() {
		Properties properties = new Properties();
		try (InputStream in = ConfigUtil.class.getClassLoader().getResourceAsStream(CONFIG_FILE)) {
			// Without the file, settings stay empty and every getter returns its default.
			if (in != null)
				properties.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return properties;
	}

	public static Optional<String> getString(String key, String defaultValue) {
		return Optional.of(settings.getProperty(key, defaultValue).trim());
	}

	public static Optional<Integer> getInt(String key, int defaultValue) {
		String value = settings.getProperty(key);
		// A value that is present but not numeric throws NumberFormatException instead of falling
		// back to the default.
		return Optional.of(value == null ? defaultValue : Integer.parseInt(value.trim()));
	}
}
