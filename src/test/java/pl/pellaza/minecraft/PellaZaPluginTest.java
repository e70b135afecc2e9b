/*
 * Drives the plugin named in plugin.yml through the stub Server against a MariaDB on localhost
 * port 13306. It writes config.yml itself and checks the plugin's log messages and the
 * measurements table. Each test calls start, which clears the captured log and boots a fresh
 * Server, then ticks the server to fire its timers and stops it. Results can arrive after tick
 * returns, so checks poll through await before reading LOGGED or rows().
 */
package pl.pellaza.minecraft;

import static org.junit.Assert.*;

import java.nio.file.*;
import java.sql.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.junit.Test;

public class PellaZaPluginTest {
  private static final String MOTD = "§aZażółć §lgęślą";
  private static final Path CONFIG = Path.of("target/plugins/PellaZa/config.yml");
  /**
   * Logger.getLogger returns this same instance to the plugin while this field holds it, so the
   * filter sees the plugin's messages. The list is thread-safe because records may come from other
   * threads.
   */
  private static final Logger LOGGER = Logger.getLogger("PellaZa");
  private static final List<String> LOGGED = new CopyOnWriteArrayList<>();
  private Server server;

  static {
    // Records each message and still lets it be logged.
    LOGGER.setFilter(record -> LOGGED.add(record.getLevel() + " " + record.getMessage()));
  }

  @Test
  public void savesShippedConfigAndRefusesInvalidOnes() throws Exception {
    Files.deleteIfExists(CONFIG);
    // null keeps the shipped config.
    for (String password : Arrays.asList(null, "CHANGE_ME")) {
      // Each round must log exactly this one SEVERE line; start has already cleared LOGGED.
      start(1, password, "");
      server.tick(1);
      server.stop();
      assertTrue(Files.exists(CONFIG));
      assertEquals(List.of("SEVERE Uzupełnij poprawnie config.yml przed uruchomieniem pluginu."), LOGGED);
    }
  }

  @Test
  public void writesRowsOnlyForRegisteredServerAndAcceptedLogin() throws Exception {
    start(1, "wrong", "");
    server.tick(1);
    await(() -> LOGGED.size() == 1);
    // The next write attempt is expected only after 2400 more ticks, and the second log line must
    // be its failure.
    server.tick(2400);
    await(() -> LOGGED.size() == 2);
    assertTrue(LOGGED.get(1).startsWith("WARNING Nie zapisano pomiaru w MariaDB"));
    server.stop();
    // A valid login under server-id 2 must add no row, since every expected row below carries
    // server_id 1.
    start(2, "pellaza-test", "");
    server.tick(1);
    server.stop();
    start(1, "pellaza-test", "");
    server.getOnlinePlayers().add("Ala");
    server.tick(1);
    await(() -> rows().size() == 1);
    server.getOnlinePlayers().add("Ola");
    server.tick(2400);
    await(() -> rows().size() == 2);
    server.stop();
    // Fields follow the SELECT order. max_players is 20 from the Server constructor, the version
    // is the stub's fixed string, and the motd is MOTD with §a and §l stripped.
    String row = " 20 1.0-standin Zażółć gęślą Minecraft direct";
    // The first two rows come from ticks (Ala, then Ala and Ola). The last, with online 0 and 0
    // players, comes from stop. The table must hold no other rows.
    assertEquals(List.of("1 1 1" + row, "1 1 2" + row, "1 0 0" + row), rows());
  }

  @Test
  public void showsOnlyValidOwnerCodeInPing() throws Exception {
    start(2, "pellaza-test", " 0123456789abcdef0123456789abcdef ");
    // The owner code is trimmed and upper-cased before the prefix is added.
    assertEquals("DRIFTPLAY-0123456789ABCDEF0123456789ABCDEF", server.ping());
    server.stop();
    // Sixteen hex characters are rejected, leaving the MOTD as it was.
    start(2, "pellaza-test", "0123456789abcdef");
    assertEquals(List.of("WARNING Nieprawidłowy owner-code."), LOGGED);
    assertEquals(MOTD, server.ping());
    server.stop();
  }

  private void start(long serverId, String password, String ownerCode) throws Exception {
    Files.createDirectories(CONFIG.getParent());
    if (password != null) {
      // The password goes unquoted into a YAML flow mapping, while ownerCode is single-quoted so
      // its spaces survive.
      Files.writeString(CONFIG, "server-id: " + serverId + "\nowner-code: '" + ownerCode + "'\ndatabase: {host: localhost,"
          + " port: 13306, name: pellaza, user: pellaza, password: " + password + ", ssl-mode: verify-full}");
    }
    LOGGED.clear();
    server = new Server(MOTD, 20);
    server.start("target/plugins");
  }

  private static void await(Callable<Boolean> done) throws Exception {
    // Polls at most 50 times, about 5 seconds, and returns without failing, so the caller's
    // assertion reports a timeout.
    for (int i = 0; i < 50 && !done.call(); i++) {
      Thread.sleep(100);
    }
    // Lets the writer release its flag before the next tick.
    Thread.sleep(200);
  }

  private static List<String> rows() throws SQLException {
    List<String> rows = new ArrayList<>();
    // Uses the same login as the valid test config.
    try (Connection connection = DriverManager.getConnection(
            "jdbc:mariadb://localhost:13306/pellaza?sslMode=verify-full", "pellaza", "pellaza-test");
         ResultSet result = connection.createStatement().executeQuery("SELECT CONCAT_WS(' ', server_id, online,"
             + " players, max_players, version, motd, data_source) FROM measurements ORDER BY id")) {
      while (result.next()) {
        rows.add(result.getString(1));
      }
    }
    return rows;
  }
}
