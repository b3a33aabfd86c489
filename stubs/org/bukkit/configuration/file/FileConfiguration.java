// Stand-in for Bukkit's file configuration: a YAML file read with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {

	private final Map<String, Object> root;

	public FileConfiguration(File file) {
		try (Reader reader = Files.newBufferedReader(file.toPath())) {
			root = new Yaml().load(reader);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	// Takes a dotted path; numbers and other values come back as text.
	public String getString(String path) {
		Object value = root;
		for (String key : path.split("\\.")) value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
		return value == null ? null : value.toString();
	}
}
