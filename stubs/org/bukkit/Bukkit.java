// Stand-in for Bukkit's static entry point: only the server's logger.
package org.bukkit;

import java.util.logging.Logger;

public final class Bukkit {

	public static Logger getLogger() {
		return Logger.getLogger("Minecraft");
	}
}
