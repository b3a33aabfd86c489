// Stand-in for the Bukkit server, which here is also its own plugin manager, scheduler and services manager.
// It loads the plug-in that plugin.yml names and runs console lines from standard input until "stop".
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {

	private final Map<String, Command> commands = new HashMap<>();
	private final Map<String, Player> players = new HashMap<>();
	private final List<Listener> listeners = new ArrayList<>();
	private final Map<Class<?>, RegisteredServiceProvider<?>> services = new HashMap<>();
	private final List<Thread> tasks = new ArrayList<>();
	private final CommandSender console = new CommandSender() {
		public String getName() {
			return "CONSOLE";
		}

		public void sendMessage(String message) {
			System.out.println(message);
		}
	};
	private JavaPlugin plugin;

	public static void main(String[] args) throws Exception {
		Server server = new Server();
		server.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("stop");) server.run(line.trim());
		server.stop();
	}

	public void start() throws ReflectiveOperationException {
		Map<String, Object> description = new Yaml().load(Server.class.getResourceAsStream("/plugin.yml"));
		for (Object name : ((Map<?, ?>) description.get("commands")).keySet()) commands.put((String) name, new Command());
		plugin = (JavaPlugin) Class.forName((String) description.get("main")).getConstructor().newInstance();
		plugin.init(this, new File("plugins", (String) description.get("name")), commands);
		plugin.onEnable();
	}

	public void stop() {
		plugin.onDisable();
	}

	// Runs one console line, then waits for the async tasks that it started.
	public void run(String line) {
		try {
			String[] words = line.split(" ", 2);
			if (words[0].equals("login")) {
				callEvent(new PlayerLoginEvent(players.computeIfAbsent(words[1], Player::new)));
			} else if (words[0].equals("op")) {
				players.computeIfAbsent(words[1], Player::new).setOp(true);
			} else if (words[0].endsWith(":")) {
				Player player = players.get(words[0].substring(0, words[0].length() - 1));
				if (player == null) console.sendMessage("Игрок не в сети: " + words[0]);
				else dispatch(player, words[1]);
			} else if (!line.isEmpty()) {
				dispatch(console, line);
			}
			for (Thread task : tasks) task.join();
		} catch (Exception e) {
			console.sendMessage("Ошибка: " + (e.getCause() != null ? e.getCause() : e).getMessage());
		}
		tasks.clear();
	}

	private void dispatch(CommandSender sender, String text) {
		String[] words = text.trim().split("\\s+");
		Command command = commands.get(words[0]);
		if (command == null) sender.sendMessage("Неизвестная команда: " + words[0]);
		else command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
	}

	/**
	 * Handlers run in listener and reflection order with no priorities, unlike Bukkit, which
	 * orders them by EventPriority.
	 */
	private void callEvent(Object event) throws ReflectiveOperationException {
		for (Listener listener : listeners) {
			for (Method method : listener.getClass().getMethods()) {
				if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
						&& method.getParameterTypes()[0].isInstance(event)) method.invoke(listener, event);
			}
		}
	}

	public Server getPluginManager() {
		return this;
	}

	public Server getScheduler() {
		return this;
	}

	public Server getServicesManager() {
		return this;
	}

	public void registerEvents(Listener listener, JavaPlugin plugin) {
		listeners.add(listener);
	}

	/**
	 * Starts the task on its own thread at once and returns nothing, where Bukkit's scheduler runs
	 * it later and returns a task id.
	 */
	public void scheduleAsyncDelayedTask(JavaPlugin plugin, Runnable task) {
		Thread thread = new Thread(task);
		tasks.add(thread);
		thread.start();
	}

	/**
	 * Plug-in and priority are ignored and a second provider replaces the first; Bukkit keeps
	 * every provider and getRegistration picks the highest priority.
	 */
	public <T> void register(Class<T> service, T provider, JavaPlugin plugin, ServicePriority priority) {
		services.put(service, new RegisteredServiceProvider<>(provider));
	}

	@SuppressWarnings("unchecked")
	public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
		return (RegisteredServiceProvider<T>) services.get(service);
	}
}
