package graf.qreport.util;

import graf.qreport.core.QuickReport;
import graf.qreport.interfaces.ConfigReloadable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * Holds the config.yml of the data folder; registered first, so a reload re-reads the file before
 * the other reloadables read their values.
 */
public class ConfigManager implements ConfigReloadable {

    private QuickReport plugin;
    private File configFile;
    private Configuration config;

    public ConfigManager(QuickReport plugin) {
        this.plugin = plugin;
        this.configFile = new File(plugin.getDataFolder(), "config.yml");
        this.plugin.registerReloadable(this);
        this.reloadConfigValues();
    }

    public Configuration getConfig() {
        return config;
    }

    /**
     * Writes the config.yml shipped in the jar into the data folder, then loads it.
     */
    public void saveDefaultConfig() {
        plugin.getDataFolder().mkdirs();
        try (InputStream in = plugin.getResourceAsStream("config.yml")) {
            Files.copy(in, configFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not write " + configFile, e);
        }
        this.reloadConfigValues();
    }

    @Override
    public void reloadConfigValues() {
        // An empty config while there is no file yet.
        this.config = new Configuration();
        if (!configFile.exists())
            return;

        try {
            this.config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(configFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not read " + configFile, e);
        }
    }
}
