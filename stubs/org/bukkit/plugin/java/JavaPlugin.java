// Stand-in for Bukkit's JavaPlugin: the stand-in server gives it its server, data folder and commands.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin {

	private Server server;
	private File dataFolder;
	private Map<String, Command> commands;
	private FileConfiguration config;

	public void init(Server server, File dataFolder, Map<String, Command> commands) {
		this.server = server;
		this.dataFolder = dataFolder;
		this.commands = commands;
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public void saveDefaultConfig() {
		File file = new File(dataFolder, "config.yml");
		if (file.exists()) return;
		dataFolder.mkdirs();
		try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
			Files.copy(in, file.toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public FileConfiguration getConfig() {
		// A missing file throws here; Bukkit gives an empty configuration backed by the bundled
		// config.yml as defaults.
		if (config == null) config = new FileConfiguration(new File(dataFolder, "config.yml"));
		return config;
	}

	public Server getServer() {
		return server;
	}

	public Command getCommand(String name) {
		return commands.get(name);
	}
}
