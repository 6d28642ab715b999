/*
 * Holds the open reports in memory, grouped by suspect, together with a handler-to-suspect map,
 * the numbered report reasons and the named closing command lists from the config. addReport
 * stores a report and broadcasts it unless the suspect is already handled. setHandler assigns a
 * staff member to all of a suspect's reports and moves that member to the suspect's server.
 * closeReports, given a closing name, makes the handler chat each configured command before
 * dropping the suspect's reports and handler entry. Stored lists are never empty, because
 * removeReport deletes the suspect's entry once its last report is gone.
 */
package graf.qreport.util;

import graf.qreport.core.QuickReport;
import graf.qreport.data.Report;
import graf.qreport.interfaces.ConfigReloadable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.config.Configuration;

public class ReportManager implements ConfigReloadable {

    private QuickReport plugin;
    private Map<ProxiedPlayer, List<Report>> reports;
    private Map<ProxiedPlayer, ProxiedPlayer> handlers;

    private Map<Integer, String> reasons;
    private Map<String, List<String>> closings;

    public ReportManager(QuickReport plugin) {
        this.plugin = plugin;
        this.reports = new HashMap<>();
        this.handlers = new HashMap<>();
        this.plugin.registerReloadable(this);
        this.reloadConfigValues();
    }

    public void addReport(Report report) {
        ProxiedPlayer suspect = report.getSuspect();
        if (reports.containsKey(suspect)) {
            reports.get(suspect).add(report);
        } else {
            if (this.isBeingHandled(report.getSuspect())) {
                report.setHandler(this.getHandler(suspect));
                this.handlers.put(report.getHandler(), report.getSuspect());
            }

            reports.put(suspect, new ArrayList<>());
            reports.get(suspect).add(report);
        }

        // Once any earlier report of the suspect has a handler, later reports are stored silently
        // without a broadcast; the new report itself keeps a null handler.
        if (!isBeingHandled(report.getSuspect())) {
            plugin.getConnectListener().broadcastReportMessage(report);
        }
    }

    public boolean isBeingHandled(ProxiedPlayer suspect) {
        for (Report report : this.getReportsOf(suspect)) {
            if (report.getHandler() != null)
                return true;
        }

        return false;
    }

    /**
     * Reads only the first report's handler; setHandler writes it onto every report present at
     * that time.
     */
    public ProxiedPlayer getHandler(ProxiedPlayer suspect) {
        List<Report> reps = this.getReportsOf(suspect);
        return reps.size() == 0 ? null : reps.get(0).getHandler();
    }

    public ProxiedPlayer getSuspect(ProxiedPlayer handler) {
        return this.handlers.get(handler);
    }

    /**
     * A handler is linked to at most one suspect: an earlier assignment is cleared from that
     * suspect's reports before the new link is stored. The handler is then connected to the server
     * the suspect is on.
     */
    public void setHandler(ProxiedPlayer suspect, ProxiedPlayer handler) {
        List<Report> list = getReportsOf(suspect);

        if (this.handlerHasReportAlready(handler))
            this.removeHandlerFromAllReports(handler);

        handlers.put(handler, suspect);

        for (Report rep : list)
            rep.setHandler(handler);

        handler.connect(suspect.getServer().getInfo());
    }

    /**
     * Drops the handler's link and clears the handler only from the reports that it still holds.
     */
    public void removeHandlerFromAllReports(ProxiedPlayer handler) {
        ProxiedPlayer suspect = handlers.remove(handler);
        if (suspect != null) {
            for (Report rep : getReportsOf(suspect))
                if (rep.getHandler() == handler)
                    rep.setHandler(null);
        }
    }

    private boolean handlerHasReportAlready(ProxiedPlayer handler) {
        return handlers.containsKey(handler);
    }

    /**
     * Expects the suspect to have at least one report, since the first report supplies the handler
     * who runs the commands, and expects a closing name accepted by isValidClosing.
     */
    public void closeReports(ProxiedPlayer suspect, String closing) {
        List<Report> reportsOfPlayer = this.reports.get(suspect);
        executeClosingCommands(reportsOfPlayer, closing);
        this.closeReports(suspect);
    }

    /**
     * Removes every report of the suspect without running any commands, then drops the handler
     * entry whose value is this suspect, so that handler may take a new case.
     */
    public void closeReports(ProxiedPlayer suspect) {
        reports.remove(suspect);
        ProxiedPlayer handlerToRemove = null;
        for (Map.Entry<ProxiedPlayer, ProxiedPlayer> ent : this.handlers.entrySet()) {
            if (ent.getValue() == suspect) {
                handlerToRemove = ent.getKey();
            }
        }

        if (handlerToRemove != null)
            this.handlers.remove(handlerToRemove);
    }

    /**
     * Counts suspects, not reports: three reports against one player give 1.
     */
    public int getReportCount() {
        return reports.size();
    }

    /**
     * Counts suspects whose first report has a handler; relies on stored lists being non-empty.
     */
    public int getSupervisionCount() {
        int i = 0;
        for (Map.Entry<ProxiedPlayer, List<Report>> entry : reports.entrySet()) {
            if (entry.getValue() == null &&
                    entry.getValue().size() == 0 ||
                    entry.getValue().get(0).getHandler() == null) {
                continue;
            } else {
                i++;
            }
        }
        return i;
    }

    public boolean hasSuspect(ProxiedPlayer sus) {
        return reports.containsKey(sus);
    }

    /**
     * Unknown players get a fresh empty list that isn't stored, so adding to it has no effect;
     * known players get the live list.
     */
    public List<Report> getReportsOf(ProxiedPlayer player) {
        return reports.containsKey(player) ? reports.get(player) : new ArrayList<>();
    }

    public Map<ProxiedPlayer, List<Report>> getReports() {
        return this.reports;
    }

    /**
     * Deleting the last report removes the suspect's key, so hasSuspect turns false; the handlers
     * map is not touched here.
     */
    public void removeReport(ProxiedPlayer suspect, Report r) {
        List<Report> reps = reports.get(suspect);
        if (reps != null){
            reps.remove(r);
            if (reps.size() == 0)
                reports.remove(suspect);
        }
    }

    /**
     * Returns null for numbers outside 1..getReasonCount().
     */
    public String getReasonString(int reasonInt) {
        return reasons.get(reasonInt);
    }

    public int getReasonCount() {
        return reasons.size();
    }

    public List<String> getFormattedReasons() {
        List<String> prettyReasons = new ArrayList<>();
        for (Map.Entry<Integer, String> entry : reasons.entrySet())
            prettyReasons.add(entry.getKey() + " - " + entry.getValue());

        return prettyReasons;
    }

    /**
     * Joins the closing names in hash order, then deletes the last comma; for a and b the result
     * is "a, b ", and with no closings it is empty.
     */
    public String getFormattedClosings() {
        StringBuffer sb = new StringBuffer();
        for (String closing : this.closings.keySet()) {
            sb.append(closing).append(", ");
        }
        if (sb.length() > 0)
            sb.deleteCharAt(sb.length() - 2);
        return sb.toString();
    }

    public boolean isValidClosing(String closing) {
        return closings.containsKey(closing);
    }

    /**
     * Compares reporter names rather than player objects, to tell whether this reporter already
     * filed against the suspect.
     */
    public boolean hasReport(ProxiedPlayer suspect, ProxiedPlayer reporter) {
        if (!reports.containsKey(suspect))
            return false;

        for (Report r : reports.get(suspect))
            if (r.getReporter().getName().equals(reporter.getName()))
                return true;

        return false;
    }

    /**
     * Commands are sent as chat from the handler, so they run with the handler's rights. A
     * "foreach" line has its 8-character "foreach " prefix stripped and runs once per report, with
     * %PLAYER% set to the reporter: "foreach msg %PLAYER% thanks" with reporters A and B sends
     * "msg A thanks" and "msg B thanks". Any other line runs once, with %PLAYER% set to the
     * suspect.
     */
    private void executeClosingCommands(List<Report> reportsOfPlayer, String closing) {
        Report r = reportsOfPlayer.get(0);
        ProxiedPlayer handler = r.getHandler();
        for (String command : closings.get(closing)) {
            if (command.startsWith("foreach")) {
                String realCommand = command.substring("foreach ".length());
                for (Report report : reportsOfPlayer) {
                    String reporterCommand = realCommand.replace("%PLAYER%", report.getReporter().getName());
                    handler.chat(reporterCommand);
                }
            } else {
                command = command.replace("%PLAYER%", r.getSuspect().getName());
                handler.chat(command);
            }
        }
    }

    /**
     * Rebuilds both maps from scratch. The reason list ["Hacking","Spam"] becomes 1→Hacking and
     * 2→Spam, shown as "1 - Hacking". Each key under report.closings maps to its list of command
     * lines.
     */
    @Override
    public void reloadConfigValues() {
        this.reasons = new HashMap<>();
        List<String> reportReasons = plugin.getConfigManager().getConfig().getStringList("report.reasons");
        for (int i = 0; i < reportReasons.size(); i++) {
            this.reasons.put(i + 1, reportReasons.get(i));
        }

        this.closings = new HashMap<>();
        Configuration section = plugin.getConfigManager().getConfig().getSection("report.closings");
        Collection<String> keys = section.getKeys();
        for (String key : keys) {
            this.closings.put(key, section.getStringList(key));
        }
    }

}
