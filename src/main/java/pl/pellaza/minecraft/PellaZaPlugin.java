/*
 * Records this Bukkit server's status (online flag, player counts, version and colour-stripped
 * MOTD) as rows in a MariaDB measurements table. onEnable validates the config, builds the JDBC
 * URL, starts one daemon writer thread and schedules publish on the main server thread. publish
 * reads the server values on the calling thread and hands the insert to the writer. The shared
 * writing flag means at most one insert is pending at a time. onDisable stops the timer, tries a
 * final offline row, then waits for the writer. With a valid owner code configured, server list
 * pings show that code in the MOTD for twenty minutes after enabling.
 */
package pl.pellaza.minecraft;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.ChatColor;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class PellaZaPlugin extends JavaPlugin implements Listener {
  /**
   * The SELECT yields a row only when the id belongs to an enabled JAVA server listed in
   * direct_ingest_servers, so otherwise nothing is inserted. Both timestamps are the database
   * clock in milliseconds.
   */
  private static final String INSERT = """
      INSERT INTO measurements
          (server_id, observed_at, collected_at, online, players, max_players, version, motd, game_mode, data_source)
      SELECT s.id, CAST(UNIX_TIMESTAMP(CURRENT_TIMESTAMP(3)) * 1000 AS UNSIGNED),
             CAST(UNIX_TIMESTAMP(CURRENT_TIMESTAMP(3)) * 1000 AS UNSIGNED), ?, ?, ?, ?, ?, NULL, 'Minecraft direct'
      FROM monitored_servers s JOIN direct_ingest_servers d ON d.server_id = s.id
      WHERE s.id = ? AND s.platform = 'JAVA' AND s.enabled = 1
      """;
  /**
   * Set by publish before submitting and cleared in the task's finally, so timer ticks that arrive
   * during a slow write are skipped rather than queued.
   */
  private final AtomicBoolean writing = new AtomicBoolean();
  private ExecutorService writer;
  private BukkitTask timer;
  private String jdbcUrl;
  private String user;
  private String password;
  private long serverId;
  private String ownerCode = "";
  private long ownerCodeUntil;

  @Override
  public void onEnable() {
    saveDefaultConfig();
    serverId = getConfig().getLong("server-id");
    int interval = getConfig().getInt("interval-seconds", 120);
    String host = getConfig().getString("database.host", "");
    int port = getConfig().getInt("database.port", 3306);
    String name = getConfig().getString("database.name", "");
    user = getConfig().getString("database.user", "");
    password = getConfig().getString("database.password", "");
    String sslMode = getConfig().getString("database.ssl-mode", "").toLowerCase(Locale.ROOT);
    // On any failure, writer and timer are never created, so publish and onDisable see a null
    // writer and return early.
    if (serverId < 1 || interval < 60 || interval > 3600 || port < 1 || port > 65535 || !host.matches("[A-Za-z0-9._-]{1,253}")
        || !name.matches("[A-Za-z0-9_]{1,64}") || user.isBlank() || password.isBlank() || password.equals("CHANGE_ME")
        || !(sslMode.equals("verify-ca") || sslMode.equals("verify-full"))) {
      getLogger().severe("Uzupełnij poprawnie config.yml przed uruchomieniem pluginu.");
      getServer().getPluginManager().disablePlugin(this);
      return;
    }
    // The host and name patterns above keep characters such as ?, & and / out of this URL.
    jdbcUrl = "jdbc:mariadb://" + host + ":" + port + "/" + name + "?sslMode=" + sslMode
        + "&connectTimeout=5000&socketTimeout=5000";
    // A daemon thread does not keep the JVM alive if a write hangs at shutdown.
    writer = Executors.newSingleThreadExecutor(runnable -> {
      Thread thread = new Thread(runnable, "pellaza-db-writer");
      thread.setDaemon(true);
      return thread;
    });
    ownerCode = getConfig().getString("owner-code", "").trim().toUpperCase(Locale.ROOT);
    if (!ownerCode.isEmpty()) {
      if (!ownerCode.matches("[0-9A-F]{32}")) {
        getLogger().warning("Nieprawidłowy owner-code.");
      } else {
        // ownerCodeUntil stays 0 when no valid code is given, so the ping check never passes.
        ownerCodeUntil = System.currentTimeMillis() + 20 * 60_000L;
        getServer().getPluginManager().registerEvents(this, this);
        getLogger().info("Kod Driftplay będzie widoczny w MOTD przez 20 minut.");
      }
    }
    // Bukkit runs 20 ticks per second, so 120 seconds becomes 2400 ticks. The first run comes
    // after one tick.
    timer = getServer().getScheduler().runTaskTimer(this, () -> publish(true), 1L, interval * 20L);
  }

  @EventHandler
  public void onServerListPing(ServerListPingEvent event) {
    if (System.currentTimeMillis() < ownerCodeUntil && ownerCode.matches("[0-9A-F]{32}")) {
      event.setMotd("DRIFTPLAY-" + ownerCode);
    }
  }

  private void publish(boolean online) {
    if (writer == null || !writing.compareAndSet(false, true)) {
      return;
    }
    // An offline row records zero players but still the real maximum.
    int players = online ? getServer().getOnlinePlayers().size() : 0;
    int maxPlayers = getServer().getMaxPlayers();
    String version = limit(getServer().getBukkitVersion(), 200);
    String motd = limit(ChatColor.stripColor(getServer().getMotd()), 1000);
    writer.execute(() -> {
      try (Connection connection = DriverManager.getConnection(jdbcUrl, user, password);
           PreparedStatement statement = connection.prepareStatement(INSERT)) {
        statement.setInt(1, online ? 1 : 0);
        statement.setInt(2, players);
        statement.setInt(3, maxPlayers);
        statement.setString(4, version);
        statement.setString(5, motd);
        statement.setLong(6, serverId);
        // Zero updated rows means the SELECT matched no server.
        if (statement.executeUpdate() != 1) {
          getLogger().warning("Brak aktywnego serwera JAVA z tym server-id w direct_ingest_servers.");
        }
      } catch (SQLException error) {
        getLogger().warning("Nie zapisano pomiaru w MariaDB: " + error.getMessage());
      } finally {
        // Cleared even after an SQL error, so the next tick can try again.
        writing.set(false);
      }
    });
  }

  private static String limit(String value, int maxLength) {
    // Cuts by UTF-16 chars: limit("abc", 2) gives "ab". Null becomes "".
    return value == null ? "" : value.substring(0, Math.min(value.length(), maxLength));
  }

  @Override
  public void onDisable() {
    if (timer != null) {
      timer.cancel();
    }
    if (writer == null) {
      return;
    }
    // Record the server as offline unless a write is still in progress.
    if (!writing.get()) {
      publish(false);
    }
    // shutdown still runs the queued offline insert. Six seconds is just above the 5000 ms connect
    // and socket timeouts.
    writer.shutdown();
    try {
      if (!writer.awaitTermination(6, TimeUnit.SECONDS)) {
        writer.shutdownNow();
      }
    } catch (InterruptedException error) {
      writer.shutdownNow();
      Thread.currentThread().interrupt();
    }
  }
}
