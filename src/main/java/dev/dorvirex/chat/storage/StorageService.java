/*
 * Mirrors reports, warnings and chat logs into a JDBC database when storage is enabled with a
 * non-blank URL. applySnapshot marks storage unavailable and schedules table creation off the main
 * thread; only after that succeeds does the available flag let writes through. Each write opens
 * its own connection on an async task, and an SQL failure switches the flag off until the next
 * snapshot. mode reports local, the configured type, or the type marked unavailable.
 */
package dev.dorvirex.chat.storage;

import dev.dorvirex.chat.DorvirexChatPlugin;
import dev.dorvirex.chat.bootstrap.PluginService;
import dev.dorvirex.chat.config.ConfigSnapshot;
import dev.dorvirex.chat.config.StorageConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;
import java.util.logging.Level;

public final class StorageService implements PluginService {
    private final DorvirexChatPlugin plugin;
    /**
     * Default config with storage disabled, so mode returns local before any snapshot is applied.
     */
    private volatile StorageConfig config = new StorageConfig(false, "yaml", "", "", "");
    /**
     * Volatile because async tasks set it while execute and mode read it on the calling thread.
     */
    private volatile boolean available;

    public StorageService(DorvirexChatPlugin plugin) {
        this.plugin = plugin;
    }

    public void applySnapshot(ConfigSnapshot snapshot) {
        config = snapshot.storage();
        // Reset first so writes issued during a reload are dropped until initialize confirms the
        // new database.
        available = false;
        if (!config.enabled() || config.jdbcUrl().isBlank()) {
            return;
        }
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, this::initialize);
    }

    public String mode() {
        if (!config.enabled()) {
            return "local";
        }
        // Enabled with a blank URL never initializes, so it reports, for example, "mysql
        // unavailable".
        return available ? config.type() : config.type() + " unavailable";
    }

    public void saveReport(UUID reporter, String reporterName, UUID target, String targetName, String reason) {
        execute("INSERT INTO dorvirex_reports(reporter_uuid, reporter_name, target_uuid, target_name, reason, created_at) VALUES(?, ?, ?, ?, ?, ?)", statement -> {
            statement.setString(1, reporter.toString());
            statement.setString(2, reporterName);
            statement.setString(3, target.toString());
            statement.setString(4, targetName);
            statement.setString(5, reason);
            statement.setLong(6, System.currentTimeMillis());
        });
    }

    public void saveWarning(UUID moderator, String moderatorName, UUID target, String targetName, String reason) {
        execute("INSERT INTO dorvirex_warnings(moderator_uuid, moderator_name, target_uuid, target_name, reason, created_at) VALUES(?, ?, ?, ?, ?, ?)", statement -> {
            statement.setString(1, moderator.toString());
            statement.setString(2, moderatorName);
            statement.setString(3, target.toString());
            statement.setString(4, targetName);
            statement.setString(5, reason);
            statement.setLong(6, System.currentTimeMillis());
        });
    }

    public void saveChatLog(UUID player, String playerName, String channel, String message) {
        execute("INSERT INTO dorvirex_chat_logs(player_uuid, player_name, channel, message, created_at) VALUES(?, ?, ?, ?, ?)", statement -> {
            statement.setString(1, player.toString());
            statement.setString(2, playerName);
            statement.setString(3, channel);
            statement.setString(4, message);
            statement.setLong(5, System.currentTimeMillis());
        });
    }

    private void execute(String sql, StatementWriter writer) {
        // Checked on the caller's thread; when false the record is discarded rather than queued.
        if (!available) {
            return;
        }
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try (Connection connection = connection(); PreparedStatement statement = connection.prepareStatement(sql)) {
                writer.write(statement);
                statement.executeUpdate();
            } catch (SQLException exception) {
                // One failed write disables JDBC storage for all later writes; only applySnapshot
                // schedules a new initialize.
                available = false;
                plugin.getLogger().log(Level.WARNING, "Storage write failed; JDBC storage disabled until reload", exception);
            }
        });
    }

    private void initialize() {
        try (Connection connection = connection(); Statement statement = connection.createStatement()) {
            // Only the exact type string mysql gets MySQL's AUTO_INCREMENT syntax; every other
            // type gets the AUTOINCREMENT form used by SQLite.
            String id = config.type().equals("mysql") ? "BIGINT PRIMARY KEY AUTO_INCREMENT" : "INTEGER PRIMARY KEY AUTOINCREMENT";
            // IF NOT EXISTS makes this repeatable on every reload without touching existing rows
            // or schemas.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS dorvirex_reports(id " + id + ", reporter_uuid VARCHAR(36), reporter_name VARCHAR(32), target_uuid VARCHAR(36), target_name VARCHAR(32), reason TEXT, created_at BIGINT)");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS dorvirex_warnings(id " + id + ", moderator_uuid VARCHAR(36), moderator_name VARCHAR(32), target_uuid VARCHAR(36), target_name VARCHAR(32), reason TEXT, created_at BIGINT)");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS dorvirex_chat_logs(id " + id + ", player_uuid VARCHAR(36), player_name VARCHAR(32), channel VARCHAR(32), message TEXT, created_at BIGINT)");
            // Set only after all three tables exist, so a failure on any of them leaves storage
            // unavailable.
            available = true;
            plugin.getLogger().info("JDBC storage enabled: " + config.type());
        } catch (SQLException exception) {
            available = false;
            plugin.getLogger().warning("JDBC storage unavailable, using local files only: " + exception.getMessage());
        }
    }

    private Connection connection() throws SQLException {
        // A blank username connects with the URL alone, so credentials can be carried in the URL
        // or omitted.
        if (config.username().isBlank()) {
            return DriverManager.getConnection(config.jdbcUrl());
        }
        return DriverManager.getConnection(config.jdbcUrl(), config.username(), config.password());
    }

    @FunctionalInterface
    private interface StatementWriter {
        void write(PreparedStatement statement) throws SQLException;
    }
}
