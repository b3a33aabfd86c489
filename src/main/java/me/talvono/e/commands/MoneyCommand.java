/*
 * Handles the money command. With no arguments a player sees their own balance, and "set" lets an
 * operator or the console overwrite a balance. Replies are config messages built with
 * Utils.formating, and every rejected or unknown input returns false.
 */
package me.talvono.e.commands;

import me.talvono.e.BEcon;
import me.talvono.e.SQLManager;
import me.talvono.e.Utils;

import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class MoneyCommand implements CommandExecutor {

	public BEcon main;
	public SQLManager sql;

	public MoneyCommand(BEcon m) {
		main = m;
		// Copied once, so BEcon must create sql before this constructor runs.
		sql = main.sql;
	}

	@Override
	public boolean onCommand(CommandSender s, Command c, String l, String[] p) {
		if (p.length == 0) {
			if (s instanceof Player) {
				s.sendMessage(Utils.formating("messages.bal",
						new String[]{sql.getBalance(s.getName()).toString()}));
				return true;
			} else s.sendMessage(Utils.formating("messages.ingame", null));
			return false;
		}
		
		boolean player = false;
		
		// Non-op players stop here. The console keeps player false, so it can use set only for
		// named accounts.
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
			// Any other form, or an amount that is not a whole number, is invalid.
			int amount;
			try {
				// The amount is always the last argument, so for a bare "set" the text "set"
				// itself fails to parse and the reply is invalid.
				amount = Integer.parseInt(p[p.length - 1]);
			} catch (NumberFormatException e) {
				s.sendMessage(Utils.formating("messages.invalid", null));
				return false;
			}
			if (p.length == 2) {
				if (player) {
					if (sql.setBalance(s.getName(), amount).type != ResponseType.SUCCESS) {
						s.sendMessage(Utils.formating("messages.none",
								new String[]{s.getName()}));
						return false;
					}
				} else {
					s.sendMessage(Utils.formating("messages.invalid", null));
					return false;
				}
			}
			else if (p.length == 3) {
				// Name case does not matter, since SQLManager lowercases it.
				if (sql.hasAccount(p[1])) {
					sql.setBalance(p[1], amount);
				} else {
					s.sendMessage(Utils.formating("messages.none",
							new String[]{p[1]}));
					return false;
				}
			} else {
				s.sendMessage(Utils.formating("messages.invalid", null));
				return false;
			}
			s.sendMessage(Utils.formating("messages.set", null));
			return true;
		}
		// Any first argument other than set gets no reply.
		return false;
	}
}
