/*
 * Tests the plug-in end to end through the stub server: each test starts a fresh server that loads
 * the plug-in, empties the beconomy table and takes the Economy the plug-in registered. Commands
 * go in as console lines through run, and their replies are read back from standard output, which
 * is captured for the whole test.
 */
package me.talvono.e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BEconTest {

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final PrintStream stdout = System.out;
	private Server server;
	private SQLManager sql;
	private Economy economy;

	@BeforeEach
	void start() throws Exception {
		// Set before start so all server and plug-in output lands in out; autoflush makes each
		// println visible to run at once.
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		server = new Server();
		server.start();
		sql = BEcon.inst.sql;
		sql.execute("DELETE FROM beconomy");
		economy = server.getServicesManager().getRegistration(Economy.class).getProvider();
	}

	@AfterEach
	void stop() {
		server.stop();
		System.setOut(stdout);
	}

	// Runs console lines and returns what they printed.
	private String run(String... lines) {
		out.reset();
		for (String line : lines) server.run(line);
		// trim drops the newline that println adds, so one message compares as bare text.
		return out.toString(StandardCharsets.UTF_8).trim();
	}

	private static void assertResponse(EconomyResponse response, ResponseType type, double amount, double balance) {
		assertEquals(type, response.type);
		assertEquals(amount, response.amount);
		assertEquals(balance, response.balance);
	}

	@Test
	void enablesAndDisables() throws Exception {
		assertTrue(sql.executeQuery("SHOW TABLES LIKE 'beconomy'").next());
		assertTrue(economy instanceof VaultHandler);
		// The console has no balance of its own, so a bare money from it is refused.
		assertEquals("§cЭта команда доступна только в игре.", run("money"));
		server.stop();
		assertFalse(sql.hasConnected());
	}

	@Test
	void loginCreatesAnAccountOnce() {
		run("login Alice");
		// Names match without regard to case: the login as Alice is found as alice, and a second
		// login keeps the balance 5 instead of resetting it.
		assertTrue(sql.hasAccount("alice"));
		assertEquals(0, sql.getBalance("alice"));
		sql.setBalance("alice", 5);
		run("login Alice");
		assertEquals(5, sql.getBalance("Alice"));
	}

	@Test
	void playerSeesOwnBalance() {
		run("login Bob");
		sql.setBalance("bob", 25);
		assertEquals("[Bob] §aВаш баланс: §e25", run("Bob: money"));
	}

	@Test
	void setWithAmountAloneNeedsAnOperator() {
		run("login Op", "op Op", "login bob");
		assertEquals("[Op] §aБаланс изменён.", run("Op: money set 70"));
		assertEquals(70, sql.getBalance("op"));
		// From the console, set with just an amount gets a usage error, and bob, who is not an
		// operator, is refused and keeps 0.
		assertEquals("§cНеверное использование команды.", run("money set 70"));
		assertEquals("[bob] §cУ вас нет прав на это.", run("bob: money set 70"));
		assertEquals(0, sql.getBalance("bob"));
	}

	@Test
	void setByNameNeedsAnAccount() {
		run("login bob", "login Op", "op Op");
		// With a name, set also works from the console and matches BOB to bob; an unknown name
		// creates no account.
		assertEquals("§aБаланс изменён.", run("money set bob 40"));
		assertEquals(40, sql.getBalance("bob"));
		assertEquals("[Op] §aБаланс изменён.", run("Op: money set BOB 45"));
		assertEquals(45, sql.getBalance("bob"));
		assertEquals("§cАккаунт игрока nobody не найден.", run("money set nobody 40"));
		assertFalse(sql.hasAccount("nobody"));
	}

	@Test
	void reconnectsAfterDisconnect() {
		run("login bob");
		sql.disconnect();
		assertTrue(sql.hasAccount("bob"));
	}

	@Test
	void economyDepositsAndWithdraws() {
		assertFalse(economy.hasAccount("carl"));
		assertTrue(economy.createPlayerAccount("carl"));
		assertTrue(economy.hasAccount("carl"));
		assertEquals(0, economy.getBalance("carl"));
		assertResponse(economy.depositPlayer("carl", 50), ResponseType.SUCCESS, 50, 50);
		assertResponse(economy.withdrawPlayer("carl", 20), ResponseType.SUCCESS, 20, 30);
		assertEquals(30, economy.getBalance("carl"));
	}

	@Test
	void withdrawalIsBoundByTheBalance() {
		economy.createPlayerAccount("carl");
		economy.depositPlayer("carl", 30);
		// 31 is one more than the balance of 30, so it fails with amount 0 and the balance kept;
		// withdrawing exactly 30 succeeds and leaves 0.
		EconomyResponse response = economy.withdrawPlayer("carl", 31);
		assertResponse(response, ResponseType.FAILURE, 0, 30);
		assertEquals("Недостаточно средств", response.errorMessage);
		assertEquals(30, economy.getBalance("carl"));
		assertResponse(economy.withdrawPlayer("carl", 30), ResponseType.SUCCESS, 30, 0);
		assertEquals(0, economy.getBalance("carl"));
	}

	@Test
	void loginsDoNotMixRowsWithEconomyCalls() throws Exception {
		economy.createPlayerAccount("carl");
		economy.depositPlayer("carl", 7);
		// A second thread reads carl's balance 300 times while logins keep running here until it
		// finishes; any value other than 7 means another query's result reached the economy call.
		CompletableFuture<Boolean> reads = CompletableFuture.supplyAsync(() -> {
			for (int i = 0; i < 300; i++) if (economy.getBalance("carl") != 7) return false;
			return true;
		});
		for (int i = 0; !reads.isDone(); i++) run("login p" + i);
		assertTrue(reads.get());
	}

	@Test
	void economyFailsWithoutAnAccount() {
		EconomyResponse response = economy.depositPlayer("nobody", 5);
		assertResponse(response, ResponseType.FAILURE, 0, 0);
		assertEquals("Аккаунт не найден", response.errorMessage);
	}
}
