package runnable;

import graf.qreport.core.QuickReport;
import graf.qreport.data.Report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.md_5.bungee.api.connection.ProxiedPlayer;

public class ReportsRemover implements Runnable {

    private QuickReport plugin;

    public ReportsRemover(QuickReport plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        // timeout is configured in minutes, converted to milliseconds
        long buffer = plugin.getConfigManager().getConfig().getLong("report.timeout")*60*1000;

        // drop expired reports that nobody has taken over; loops over copies, since removeReport
        // changes both the list and the map
        for (Map.Entry<ProxiedPlayer, List<Report>> entry : new ArrayList<>(plugin.getReportManager().getReports().entrySet())) {
            for (Report r : new ArrayList<>(entry.getValue())) {
                // A report expires only once strictly more than the timeout has passed, e.g.
                // report.timeout 5 gives 300000 ms. Reports with a handler are kept however old.
                if (r.getTimestamp() + buffer < System.currentTimeMillis() && r.getHandler() == null) {
                    plugin.getReportManager().removeReport(entry.getKey(), r);
                }
            }
        }
    }
}
