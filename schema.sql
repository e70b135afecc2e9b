CREATE TABLE monitored_servers (id BIGINT PRIMARY KEY, platform VARCHAR(16), enabled TINYINT);
CREATE TABLE direct_ingest_servers (server_id BIGINT PRIMARY KEY);
CREATE TABLE measurements (
  id BIGINT AUTO_INCREMENT PRIMARY KEY, server_id BIGINT, observed_at BIGINT, collected_at BIGINT, online TINYINT,
  players INT, max_players INT, version VARCHAR(200), motd VARCHAR(1000), game_mode VARCHAR(32), data_source VARCHAR(32)
) CHARSET utf8mb4;
