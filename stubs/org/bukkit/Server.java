// Stand-in for a Minecraft server, its plugin manager and scheduler.
package org.bukkit;

import java.io.File;
import java.lang.reflect.Method;
import java.util.*;
import org.bukkit.event.*;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class Server {
  private final String motd;
  private final int maxPlayers;
  private final List<String> players = new ArrayList<>();
  private final List<Listener> listeners = new ArrayList<>();
  private final List<Runnable> timers = new ArrayList<>();
  private JavaPlugin plugin;
  private long tick;

  public Server(String motd, int maxPlayers) {
    this.motd = motd;
    this.maxPlayers = maxPlayers;
  }

  public static void main(String[] args) throws Exception {
    Server server = new Server(args[0], Integer.parseInt(args[1]));
    server.start("plugins");
    Scanner console = new Scanner(System.in);
    for (String command; console.hasNext() && !(command = console.next()).equals("stop"); ) {
      switch (command) {
        case "tick" -> server.tick(console.nextInt());
        case "join" -> server.players.add(console.next());
        case "ping" -> System.out.println(server.ping());
      }
    }
    server.stop();
  }

  public void start(String plugins) throws ReflectiveOperationException {
    Map<String, String> description = new Yaml().load(Server.class.getResourceAsStream("/plugin.yml"));
    plugin = (JavaPlugin) Class.forName(description.get("main")).getConstructor().newInstance();
    plugin.init(this, new File(plugins, description.get("name")));
    plugin.onEnable();
  }

  public void tick(int count) {
    for (int i = 0; i < count; i++) {
      tick++;
      List.copyOf(timers).forEach(Runnable::run);
    }
  }

  public String ping() throws ReflectiveOperationException {
    ServerListPingEvent event = new ServerListPingEvent();
    event.setMotd(motd);
    for (Listener listener : listeners) {
      for (Method method : listener.getClass().getMethods()) {
        if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
          method.invoke(listener, event);
        }
      }
    }
    return event.getMotd();
  }

  public void stop() {
    disablePlugin(plugin);
  }

  public Server getPluginManager() {
    return this;
  }

  public Server getScheduler() {
    return this;
  }

  public void registerEvents(Listener listener, JavaPlugin owner) {
    // The owner is ignored here, unlike Bukkit, which ties the listener to its plugin.
    listeners.add(listener);
  }

  public void disablePlugin(JavaPlugin owner) {
    if (owner != null && owner == plugin) {
      plugin = null;
      owner.onDisable();
      timers.clear();
      listeners.clear();
    }
  }

  public BukkitTask runTaskTimer(JavaPlugin owner, Runnable task, long delay, long period) {
    long[] next = {tick + delay};
    Runnable timer = () -> {
      if (tick >= next[0]) {
        next[0] += period;
        task.run();
      }
    };
    timers.add(timer);
    return () -> timers.remove(timer);
  }

  public List<String> getOnlinePlayers() {
    // Here this is a mutable list of player names, unlike Bukkit, which returns an unmodifiable
    // collection of Player objects.
    return players;
  }

  public int getMaxPlayers() {
    return maxPlayers;
  }

  public String getBukkitVersion() {
    // A fixed string here, unlike Bukkit, which reports the running server's version.
    return "1.0-standin";
  }

  public String getMotd() {
    return motd;
  }
}
