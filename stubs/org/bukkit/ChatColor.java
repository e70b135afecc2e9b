// Stand-in for the Bukkit API.
package org.bukkit;

public final class ChatColor {
  /**
   * Null throws here; Bukkit returns null.
   */
  public static String stripColor(String text) {
    return text.replaceAll("(?i)§[0-9a-fk-orx]", "");
  }
}
