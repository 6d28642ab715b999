package graf.qreport.command;

import graf.qreport.constants.Message;
import graf.qreport.constants.Permission;
import graf.qreport.core.QuickReport;
import graf.qreport.data.Report;
import graf.qreport.util.ReportManager;

import java.util.List;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

/**
 * /close
 * This command is executed by staff members in order to close a report
 * If they are currently *not* handling a report, they get a message stating that they are not currently handling anyone
 *
 */
public class CloseReportCommand extends BaseCommand
{
    
    public CloseReportCommand(QuickReport plugin, String name)
    {
	super(plugin, name);
    }
    
    public void execute(CommandSender sender, String[] args)
    {
	if(!(sender instanceof ProxiedPlayer))
	{
	    sender.sendMessage(new TextComponent(Message.ONLY_PLAYER_CAN_EXECUTE));
	    return;
	}
	ProxiedPlayer p = (ProxiedPlayer)sender;
	if(!p.hasPermission(Permission.REPORT_HANDLE))
	{
	    p.sendMessage(TextComponent.fromLegacyText(noPermissionMessage));
	    return;
	}
	ReportManager reportMgr = plugin.getReportManager();
	ProxiedPlayer suspect = reportMgr.getSuspect(p); // retrieve player the staff member is currently dealing with
	if(suspect == null) // not dealing with anyone? fail
	{
	    sendMessage(p, "no-report-to-close");
	    return;
	}
	// Fetched before any closing call; the reporters in this list are the ones acknowledged after
	// the close.
	List<Report> reports = reportMgr.getReportsOf(suspect); // reports filed against the suspect
	
	if(args.length == 0) // no options? close default
	{
	    reportMgr.closeReports(suspect);
	}
	else if(args.length == 1 && reportMgr.isValidClosing(args[0])) // valid closing? close with preferred closing
	{
	    reportMgr.closeReports(suspect, args[0]);
	}
	else // no valid way to close? show a list of valid closings
	{
	    sendMessage(p, "valid-closings");
	    p.sendMessage(TextComponent.fromLegacyText(reportMgr.getFormattedClosings()));
	    // Returns before anything is closed, so no acknowledgement or confirmation is sent.
	    return;
	}
	
	// Reporters are told only when the raw report-handled text is longer than one character, so an
	// empty or one-character value turns this off.
	if(plugin.getMessageManager().getString("report-handled").length() > 1)
	    sendReporterAckMessage(reports);
	
	String confirm = plugin.getMessageManager().getMessage("report-finished");
	confirm = confirm.replaceAll("%PLAYER%", suspect.getName());
	p.sendMessage(TextComponent.fromLegacyText(confirm));
    }
    
    /**
     * Sends one report-handled message for each report in the list.
     */
    private void sendReporterAckMessage(List<Report> reports)
    {
	for(Report r : reports)
	{
	    sendMessage(r.getReporter(), "report-handled");
	}
    }
}
