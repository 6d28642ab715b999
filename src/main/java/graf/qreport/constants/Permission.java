/*
 * Permission node strings for the plugin's actions. ConnectListener checks REPORT_NOTIFY both when
 * a player logs in and when a player toggles receiving report broadcasts.
 */
package graf.qreport.constants;

public class Permission {

    public static final String REPORT                       = "report.report";
    public static final String REPORT_NOTIFY                = "report.notify";
    public static final String REPORT_HANDLE                = "report.handle";
    public static final String REPORT_RELOAD                = "report.reload";
    public static final String REPORT_BYPASS                = "report.bypass";
    public static final String REPORT_UTIL                  = "report.utility";
}
