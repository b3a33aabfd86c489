// Stand-in for Vault's Economy: the methods that VaultHandler provides.
package net.milkbowl.vault.economy;

public interface Economy {

	boolean hasAccount(String playerName);

	double getBalance(String playerName);

	EconomyResponse withdrawPlayer(String playerName, double amount);

	EconomyResponse depositPlayer(String playerName, double amount);

	boolean createPlayerAccount(String playerName);
}
