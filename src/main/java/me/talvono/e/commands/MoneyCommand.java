package me.talvono.e.commands;

import me.talvono.e.BEcon;
import me.talvono.e.SQLManager;
import me.talvono.e.Utils;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class MoneyCommand implements CommandExecutor {

	public BEcon main;
	public SQLManager sql;

	public MoneyCommand(BEcon m) {
		main = m;
		sql = main.sql;
	}

	@Override
	public boolean onCommand(CommandSender s, Command c, String l, String[] p) {
		// With no arguments, shows the sender's own balance. Only players can use this.
		if (p.length == 0) {
			if (s instanceof Player) {
				s.sendMessage(Utils.formating("messages.bal",
						new String[]{sql.getBalance(((Player)s).getName()).toString()}));
				return true;
			} else s.sendMessage(Utils.formating("messages.ingame", null));
			return false;
		}
		
		boolean player = false;
		
		// The console always passes this check. Players must be op.
		if (s instanceof Player) {
			if (((Player) s).isOp()) {
				player = true;
			} else {
				s.sendMessage(Utils.formating("messages.deny", null));
				return false;
			}
		}
		
		if (p[0].equalsIgnoreCase("set")) {
			// "set <amount>" changes the sender's own balance, so it needs a player. "set <name>
			// <amount>" needs an existing account.
			if (p.length == 2) {
				if (player) {
					sql.setBalance(s.getName(), Integer.parseInt(p[1]));
				} else {
					s.sendMessage(Utils.formating("messages.invalid", null));
					return false;
				}
			}
			else if (p.length == 3) {
				if (sql.hasAccount(p[1])) {
					sql.setBalance(p[1], Integer.parseInt(p[2]));
				} else {
					s.sendMessage(Utils.formating("messages.none",
							new String[]{p[1]}));
					return false;
				}
			}
			s.sendMessage(Utils.formating("messages.set", null));
		}
		return false;
	}
}
