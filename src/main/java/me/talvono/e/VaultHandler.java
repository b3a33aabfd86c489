/*
 * Answers Vault economy calls by handing each one to the SQL manager held in main, so accounts,
 * balances and responses all come from that one store and nothing is kept here.
 */
package me.talvono.e;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

public class VaultHandler implements Economy {

	public BEcon main;

	public VaultHandler(BEcon m) {
		main = m;
	}

	@Override
	public boolean hasAccount(String playerName) {
		return main.sql.hasAccount(playerName);
	}

	@Override
	public double getBalance(String playerName) {
		return main.sql.getBalance(playerName);
	}

	// The table holds whole numbers, so the amount is passed on as an Integer.
	@Override
	public EconomyResponse withdrawPlayer(String playerName, double amount) {
		return main.sql.withdraw(playerName, (int) amount);
	}

	@Override
	public EconomyResponse depositPlayer(String playerName, double amount) {
		// The cast drops any fraction toward zero, so a deposit of 2.9 passes 2 on.
		return main.sql.deposit(playerName, (int) amount);
	}

	@Override
	public boolean createPlayerAccount(String playerName) {
		return main.sql.createAccount(playerName, 0);
	}
}
