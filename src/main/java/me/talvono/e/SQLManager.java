/*
 * Keeps one JDBC connection to MySQL and stores one integer balance per lowercased player name in
 * the beconomy table. Every query helper reconnects when the connection is missing or closed. The
 * account methods read the row with a parameterised query and write through INSERT ... ON
 * DUPLICATE KEY UPDATE. They turn errors into false, 0 or a FAILURE EconomyResponse rather than
 * passing them on.
 */
package me.talvono.e;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.Bukkit;

public class SQLManager {

	public BEcon main;
	private Logger logger;
	
	/**
	 * Null until connect succeeds, and hasConnected treats null the same as closed.
	 */
	private Connection connection = null;
	
	private String table = "beconomy";

	public SQLManager(BEcon m) {
		main = m;
		logger = Bukkit.getLogger();
	}
	
	public void connect() {
		String addr = main.getConfig().getString("mysql.addr");
		String port = main.getConfig().getString("mysql.port");
		String data = main.getConfig().getString("mysql.data");
		String user = main.getConfig().getString("mysql.user");
		String pass = main.getConfig().getString("mysql.pass");
		try {
			Class.forName("com.mysql.jdbc.Driver");
	        // addr, port and data are joined as host:port/database, and a missing key becomes the
	        // text null in the URL.
	        connection = DriverManager.getConnection("jdbc:mysql://"+addr+":"+port+"/"+data, user, pass);
	        // name is the primary key, so the ON DUPLICATE KEY UPDATE writes below hit a player's
	        // existing row.
	        execute("CREATE TABLE IF NOT EXISTS `"+table+"` (`name` VARCHAR(255) PRIMARY KEY, `balance` INT(24))");
	        logger.info("Соединение с базой данных успешно установлено.");
		} catch (ClassNotFoundException e) {
			logger.severe("Возникла внутренняя ошибка при соединении с базой данных.");
			e.printStackTrace();
		} catch (SQLException e) {
			logger.severe("Возникла ошибка при соединении с базой данных.");
			e.printStackTrace();
		}
	}
	
	public boolean hasConnected() {
		try {
			return !connection.isClosed();
		} catch (Exception e) {
			return false;
		}
	}
	
    public synchronized void execute(String query) {
    	// Reconnects lazily whenever the connection is missing or closed.
    	// The methods that reach the connection are synchronized, so two threads never reconnect at once.
    	if (!hasConnected()) connect();
    	try (Statement statement = connection.createStatement()) {
        	statement.executeUpdate(query);
    	} catch (Exception e) {
    		e.printStackTrace();
    		logger.severe("Возникла ошибка. Запрос не может быть выполнен или база недоступна.");
    	}
    }
    
    // Runs an update with the given values bound to the query's placeholders
    // and throws when it fails.
    public synchronized void execute(String query, Object... params) throws SQLException {
    	if (!hasConnected()) connect();
    	try (PreparedStatement statement = connection.prepareStatement(query)) {
    		// JDBC parameters start at 1, so params[0] fills the first placeholder.
    		for (int i = 0; i < params.length; i++) statement.setObject(i + 1, params[i]);
        	statement.executeUpdate();
    	} catch (Exception e) {
    		e.printStackTrace();
    		logger.severe("Возникла ошибка. Запрос не может быть выполнен или база недоступна.");
    		// Rethrown so callers such as setBalance can report a database error instead of
    		// success.
    		throw e;
    	}
    }
    
    // The statement closes with the result set that it returns.
    public synchronized ResultSet executeQuery(String query) {
    	if (!hasConnected()) connect();
    	try {
    		Statement statement = connection.createStatement();
    		statement.closeOnCompletion();
        	return statement.executeQuery(query);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	// Null means failure, and callers that open it in try-with-resources then throw on next
    	// and fall into their own catch.
    	return null;    	
    }
    
    // Runs a query with the given values bound to the query's placeholders
    public synchronized ResultSet executeQuery(String query, Object... params) {
    	if (!hasConnected()) connect();
    	try {
    		// Callers must close the returned set, as the account methods do with
    		// try-with-resources, or the statement is not released.
    		PreparedStatement statement = connection.prepareStatement(query);
    		for (int i = 0; i < params.length; i++) statement.setObject(i + 1, params[i]);
    		statement.closeOnCompletion();
        	return statement.executeQuery();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return null;
    }
    
    /**
     * Returns true after inserting a missing account with balance 0, and false when the account
     * exists or the lookup fails. BEcon prints its timing only on true.
     */
    public boolean createAccount(String playerName, Integer amount) {
    	playerName = playerName.toLowerCase();
    	try (ResultSet resultSet = executeQuery("SELECT EXISTS(SELECT 1 FROM "+table+" WHERE name = ? LIMIT 1);", playerName)) {
            if (!resultSet.next()) return true;
            if (resultSet.getInt(1) != 1) {
				execute("INSERT INTO `"+table+"` (`name`, `balance`) VALUES (?, '"+0+"') " + "ON DUPLICATE KEY UPDATE `balance` = '"+amount+"'", playerName);
            	return true;
            }
    	} catch (Exception e) {
			e.printStackTrace();
		}
    	return false;
    }
    
    public boolean hasAccount(String playerName) {
    	playerName = playerName.toLowerCase();
    	try (ResultSet resultSet = executeQuery("SELECT 1 FROM "+table+" WHERE name = ? LIMIT 1;", playerName)) {
            // No row means no account, and an existing one yields 1.
            if (resultSet.next()) if (resultSet.getInt(1) == 1) return true;
    	} catch (Exception e) {
			e.printStackTrace();
		}
    	return false;
    }
    
    public Integer getBalance(String playerName) {
    	playerName = playerName.toLowerCase();
    	try (ResultSet resultSet = executeQuery("SELECT balance FROM "+table+" WHERE name = ? LIMIT 1;", playerName)) {
	        // A missing account and an error both give 0, the same as a real zero balance.
	        if(resultSet.next()) return resultSet.getInt(1);
    	} catch (Exception e) {
			e.printStackTrace();
		}
    	return 0;
    }
    
    public EconomyResponse withdraw(String playerName, Integer ammount) {
    	return setBalance(playerName, ammount, false);
    }
    
    public EconomyResponse deposit(String playerName, Integer ammount) {
    	return setBalance(playerName, ammount, true);
    }
    
    /**
     * Reads the balance, then applies the change in a second statement. The response carries the
     * balance after the change. For example, with balance 50 and a withdrawal of 20, the response
     * holds 20 and 30, and the row becomes 30. A withdrawal of exactly the whole balance is
     * allowed and leaves 0.
     */
    private EconomyResponse setBalance(String playerName, Integer ammount, boolean deposit) {
    	playerName = playerName.toLowerCase();
    	try (ResultSet resultSet = executeQuery("SELECT balance FROM "+table+" WHERE name = ? LIMIT 1;", playerName)) {
	        if(resultSet.next()) {
	        	int balance = resultSet.getInt(1);
	        	
	        	if (deposit) {
		            // The row exists here, so the VALUES part is never stored and the update adds
		            // the amount to the current column value.
		            execute("INSERT INTO `"+table+"` (`name`, `balance`) VALUES (?, '"+balance+"') " + "ON DUPLICATE KEY UPDATE `balance` = `balance` + '"+ammount+"'", playerName);
	        	} else {
	        		// For example, a balance of 10 and a withdrawal of 15 fails, with amount 0 and
	        		// the unchanged balance 10 in the response.
	        		if (balance < ammount) return new EconomyResponse(0, (double)balance, ResponseType.FAILURE, "Недостаточно средств");
		            execute("INSERT INTO `"+table+"` (`name`, `balance`) VALUES (?, '"+balance+"') " + "ON DUPLICATE KEY UPDATE `balance` = `balance` - '"+ammount+"'", playerName);
	        	}
	        	// The reported balance is computed from the value read above, not read again after
	        	// the update.
	        	return new EconomyResponse(ammount, (double)(deposit ? balance + ammount : balance - ammount), ResponseType.SUCCESS, "");
        	} else return new EconomyResponse(0, 0, ResponseType.FAILURE, "Аккаунт не найден");
    	} catch (Exception e) {
    		// Also reached when execute throws, so a failed update returns this failure rather
    		// than SUCCESS.
    		e.printStackTrace();
    		return new EconomyResponse(0, 0, ResponseType.FAILURE, "Ошибка соединения с базой данных");
		}
    }
    
    /**
     * Overwrites the balance only for an existing account, and the response gives amount as both
     * the change and the new balance.
     */
    public EconomyResponse setBalance(String playerName, Integer amount) {
    	playerName = playerName.toLowerCase();
    	try (ResultSet resultSet = executeQuery("SELECT balance FROM "+table+" WHERE name = ? LIMIT 1;", playerName)) {
	        if(resultSet.next()) {
	            // The row exists, so the update branch sets the balance to amount: an amount of
	            // 100 leaves 100 whatever the old value was.
	            execute("INSERT INTO `"+table+"` (`name`, `balance`) VALUES (?, '"+0+"' )" + " ON DUPLICATE KEY UPDATE `balance` = '"+amount+"';", playerName);
	        	return new EconomyResponse(amount, (double)amount, ResponseType.SUCCESS, "");
        	} else return new EconomyResponse(0, 0, ResponseType.FAILURE, "Аккаунт не найден");
    	} catch (Exception e) {
			e.printStackTrace();
			return new EconomyResponse(0, 0, ResponseType.FAILURE, "Ошибка соединения с базой данных");
		}
    }
    
    public void disconnect() {
    	try {
    		// Does nothing when connect never created a connection.
    		if(connection != null) connection.close();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
}
