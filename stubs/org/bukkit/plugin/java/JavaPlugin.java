// Stand-in for the Bukkit API.
package org.bukkit.plugin.java;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {
  private Server server;
  private Path config;
  private Config loaded;
  private Logger logger;

  public final void init(Server server, File dataFolder) {
    this.server = server;
    config = dataFolder.toPath().resolve("config.yml");
    logger = Logger.getLogger(dataFolder.getName());
  }

  public void onEnable() {}

  public void onDisable() {}

  public Server getServer() {
    return server;
  }

  public Logger getLogger() {
    return logger;
  }

  public void saveDefaultConfig() {
    try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
      Files.createDirectories(config.getParent());
      if (Files.notExists(config)) {
        Files.copy(in, config);
      }
    } catch (IOException error) {
      throw new UncheckedIOException(error);
    }
  }

  public Config getConfig() {
    try {
      if (loaded == null) {
        // A missing file throws here and the bundled config.yml supplies no defaults, unlike
        // Bukkit, which falls back on those defaults.
        loaded = new Config(new Yaml().load(Files.readString(config)));
      }
      return loaded;
    } catch (IOException error) {
      throw new UncheckedIOException(error);
    }
  }

  public record Config(Map<String, Object> values) {
    private Object get(String path) {
      Object value = values;
      for (String key : path.split("\\.")) {
        value = value instanceof Map<?, ?> map ? map.get(key) : null;
      }
      return value;
    }

    public long getLong(String path) {
      return get(path) instanceof Number number ? number.longValue() : 0;
    }

    public int getInt(String path, int fallback) {
      return get(path) instanceof Number number ? number.intValue() : fallback;
    }

    public String getString(String path, String fallback) {
      return Objects.toString(get(path), fallback);
    }
  }
}
