/*
 * Starts the plugin: it connects to MySQL, registers a Vault economy handler and the money
 * command, and on each login creates an account off the main thread.
 */
package me.talvono.e;

import me.talvono.e.commands.MoneyCommand;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public class BEcon extends JavaPlugin implements Listener {

	public static BEcon inst;
	
	public SQLManager sql;
	public Economy economy;
	
	@Override
	public void onEnable() {
		inst = this;
		
		saveDefaultConfig();
		
		// Runs after saveDefaultConfig because connect reads the mysql keys, and before
		// setupCommands because MoneyCommand copies sql when it is constructed.
		setupSQL();
		
		setupVault();
		
		setupCommands();
		
		this.getServer().getPluginManager().registerEvents(this, this);
	}
	
	@Override
	public void onDisable() {
		sql.disconnect();
	}
	
	@EventHandler
	public void onLogin(PlayerLoginEvent event) {
		final String name = event.getPlayer().getName();
		// Runs async so the database round trip does not hold up the login, and the name is read
		// before scheduling.
		this.getServer().getScheduler().scheduleAsyncDelayedTask(this, new Runnable() {
			public void run() {
				long i = System.currentTimeMillis();
				if (sql.createAccount(name, 0)) {
					System.out.println("SQL time: "+(System.currentTimeMillis()-i)+" ms");
				}
			}
		});
	}
	
	private void setupCommands() {
		getCommand("money").setExecutor(new MoneyCommand(this));
	}
	
	private void setupSQL() {
		sql = new SQLManager(this);
		sql.connect();
	}
	
	private boolean setupVault() {
		RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
		
		if (rsp != null) {
			economy = rsp.getProvider();
		}
		// A provider that is already registered is kept in economy, and the return value says only
		// whether one existed.
		getServer().getServicesManager().register(Economy.class, new VaultHandler(this), this, ServicePriority.Highest);
		
		if (economy != null) return true;
		return false;
	}
}
