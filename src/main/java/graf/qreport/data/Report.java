/*
 * One report against a suspect, holding the reporter, an optional reason and an optional handler.
 * The creation time is fixed in the constructor and has no setter. The handler starts as null and
 * is set by ReportManager when someone takes the case.
 */
package graf.qreport.data;

import net.md_5.bungee.api.connection.ProxiedPlayer;

public class Report {

    private ProxiedPlayer suspect, reporter, handler;
    private long timestamp;
    private String reason;

    /**
     * Leaves the reason null; ConnectListener shows such a report's reason as "UNSPECIFIED".
     */
    public Report(ProxiedPlayer suspect, ProxiedPlayer reporter) {
        this(suspect, reporter, null);
    }

    public Report(ProxiedPlayer suspect, ProxiedPlayer reporter, String reason) {
        this.suspect = suspect;
        this.reporter = reporter;
        this.handler = null;
        this.timestamp = System.currentTimeMillis();
        this.reason = reason;
    }

    // Getters and setters
    public ProxiedPlayer getSuspect() { return suspect; }
    public void setSuspect(ProxiedPlayer suspect) { this.suspect = suspect; }
    public ProxiedPlayer getReporter() { return reporter; }
    public void setReporter(ProxiedPlayer reporter) { this.reporter = reporter; }
    public ProxiedPlayer getHandler() { return handler; }
    public void setHandler(ProxiedPlayer handler) { this.handler = handler; }
    public String getReason() { return this.reason; }
    public void setReason(String reason) { this.reason = reason; }
    public long getTimestamp() { return this.timestamp; }

}
