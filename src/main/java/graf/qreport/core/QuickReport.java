/*
 * Entry point of the BungeeCord proxy plugin. It builds the configuration, message and report
 * managers, registers the commands and the connect listener, and starts a repeating task. Each
 * manager is handed this plugin and reaches its siblings through the getters. Components that
 * cache config values register here, so a single reloadConfigValues call fans out to all of them.
 */
package graf.qreport.core;

import graf.qreport.command.CloseReportCommand;
import graf.qreport.command.HandleReportCommand;
import graf.qreport.command.ReportCommand;
import graf.qreport.command.UtilCommands;
import graf.qreport.interfaces.ConfigReloadable;
import graf.qreport.listener.ConnectListener;
import graf.qreport.util.ConfigManager;
import graf.qreport.util.MessageManager;
import graf.qreport.util.ReportManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;

import runnable.ReportsRemover;

public class QuickReport extends Plugin implements ConfigReloadable {

    private ConfigManager configManager;
    private MessageManager messageManager;
    private ReportManager reportManager;

    private ConnectListener connectListener;

    private List<ConfigReloadable> reloadables;

    @Override
    public void onEnable() {
        super.onEnable();
        initialize();
        createCommands();
        createListeners();

        // Runs the ReportsRemover task with no initial delay and then every 30 seconds; it is
        // scheduled last so the managers it is given access to already exist.
        getProxy().getScheduler().schedule(this, new ReportsRemover(this), 0, 30, TimeUnit.SECONDS);
    }

    private void createListeners() {
        this.connectListener = new ConnectListener(this);
    }

    /**
     * The reloadables list must exist before any manager is built, because MessageManager and
     * ReportManager register themselves in their constructors.
     */
    private void initialize() {
        this.reloadables = new ArrayList<>();

        this.configManager = new ConfigManager(this);
        // If any of the three top-level sections is missing, saveDefaultConfig is called before
        // the managers read values from the config.
        if (!configOk(configManager.getConfig()))
            configManager.saveDefaultConfig();

        // MessageManager is created before ConnectListener because the listener reads its
        // broadcast template from it in its constructor.
        this.messageManager = new MessageManager(this);
        this.reportManager = new ReportManager(this);
    }

    private boolean configOk(Configuration conf) {
        if (conf.contains("prefix") && conf.contains("report") && conf.contains("messages"))
            return true;
        return false;
    }

    private void createCommands() {
        new ReportCommand(this, "report");
        new HandleReportCommand(this, "handle");
        new CloseReportCommand(this, "close");
        new UtilCommands(this, "reports");
    }

    public ConfigManager getConfigManager() { return configManager; }
    public MessageManager getMessageManager() { return messageManager; }
    public ReportManager getReportManager() { return reportManager; }
    public ConnectListener getConnectListener() { return connectListener; }

    public void registerReloadable(ConfigReloadable reloadableClass) {
        reloadables.add(reloadableClass);
    }

    /**
     * Calls the reloadables in registration order: MessageManager comes before ConnectListener, so
     * the broadcast template is re-read only after the message texts are refreshed.
     */
    @Override
    public void reloadConfigValues() {
        for (ConfigReloadable reloadable : reloadables)
            reloadable.reloadConfigValues();
    }
}
