/*
 * Keeps the list of players who get report broadcasts and sends each new report to them as
 * clickable chat. Players with the notify permission are added when they log in and can toggle
 * themselves off or on. On disconnect, the player's handler link is dropped, and if the player is
 * a suspect their reports are closed without running closing commands. The broadcast template is
 * cached and refreshed through the reload callback.
 */
package graf.qreport.listener;

import graf.qreport.constants.Permission;
import graf.qreport.core.QuickReport;
import graf.qreport.data.Report;
import graf.qreport.interfaces.ConfigReloadable;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class ConnectListener implements Listener, ConfigReloadable {

    private QuickReport plugin;
    /**
     * May hold the same player more than once, since onJoin adds without a contains check; remove
     * drops only one entry.
     */
    private List<ProxiedPlayer> reportMsgListeners;

    private String msgString;

    public ConnectListener(QuickReport plugin) {
        this.plugin = plugin;
        this.reportMsgListeners = new ArrayList<>();
        this.plugin.registerReloadable(this);
        plugin.getProxy().getPluginManager().registerListener(plugin, this);
        this.reloadConfigValues();
    }

    public List<ProxiedPlayer> getListeners() { return reportMsgListeners; }

    /**
     * Fills %SUSPECT%, %REPORTER% and %REASON% into the cached template, which already carries the
     * prefix from MessageManager.getMessage.
     */
    public void broadcastReportMessage(Report r) {
        String message = msgString;
        message = message.replaceAll("%SUSPECT%", r.getSuspect().getName());
        message = message.replaceAll("%REPORTER%", r.getReporter().getName());
        String reason = r.getReason() == null ? "UNSPECIFIED" : r.getReason();
        message = message.replace("%REASON%", reason);

        TextComponent msgComponent = new TextComponent(message);

        // Clicking the broadcast makes the staff member run "/handle <suspect>", for example
        // "/handle Steve".
        msgComponent.setClickEvent(
                new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/handle " + r.getSuspect().getName()));

        for (ProxiedPlayer listener : reportMsgListeners)
            listener.sendMessage(msgComponent);

    }

    /**
     * Returns true only when the player was added; returns false both when the player lacks
     * permission and when the player was removed.
     */
    public boolean toggleListener(ProxiedPlayer p) {
        if (!p.hasPermission(Permission.REPORT_NOTIFY))
            return false;

        if (reportMsgListeners.contains(p)) {
            reportMsgListeners.remove(p);
            return false;
        } else
            reportMsgListeners.add(p);

        return true;
    }

    @EventHandler
    public void onJoin(PostLoginEvent e) {
        ProxiedPlayer p = e.getPlayer();
        if (p.hasPermission(Permission.REPORT_NOTIFY))
            reportMsgListeners.add(p);
    }

    @EventHandler
    public void onLeave(PlayerDisconnectEvent e) {
        ProxiedPlayer p = e.getPlayer();

        if (p.hasPermission(Permission.REPORT_NOTIFY))
            reportMsgListeners.remove(p);

        // A handler who disconnects gives up the case, so the suspect can be handled again.
        plugin.getReportManager().removeHandlerFromAllReports(p);

        // Runs after the handler cleanup, so a player who was both handler and suspect loses the
        // handler link first and then all reports against them.
        if (plugin.getReportManager().hasSuspect(e.getPlayer())) {
            plugin.getReportManager().closeReports(e.getPlayer());
        }
    }

    @Override
    public void reloadConfigValues() {
        msgString = plugin.getMessageManager().getMessage("report-broadcast");
    }

}
