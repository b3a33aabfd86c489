/*
 * Reads a config message, turns & into §, and replaces each {i} with p[i]; a null p skips the
 * replacement.
 */
package me.talvono.e;

public class Utils {
	
	public static String formating(String str, String[] p) {
		String msg = BEcon.inst.getConfig().getString(str);
		msg = msg.replace("&", "§");
		if (p == null) return msg;
		if (p.length > 0) {
			for (int i = 0; i < p.length; i++) {
				msg = msg.replace("{"+i+"}", p[i]);
			}
		} else return msg;
		return msg;
	}
}
