package graf.qreport.command;

import graf.qreport.constants.Message;
import graf.qreport.constants.Permission;
import graf.qreport.core.QuickReport;
import graf.qreport.data.Report;
import graf.qreport.util.MessageManager;
import graf.qreport.util.ReportManager;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class ReportCommand extends BaseCommand
{
    
    public ReportCommand(QuickReport plugin, String name)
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
	Report report = null; // new report instance
	ProxiedPlayer p = (ProxiedPlayer)sender;
	if(!p.hasPermission(Permission.REPORT)) // check reporting permission
	{
	    p.sendMessage(TextComponent.fromLegacyText(noPermissionMessage));
	    return;
	}
	ReportManager reportMgr = plugin.getReportManager();
	MessageManager messageMgr = plugin.getMessageManager();
	// True only with two or more configured reasons; with exactly one, reports use the default
	// category.
	boolean needReason = reportMgr.getReasonCount() > 1; // does the config require mandatory reasons?
	// Without reasons exactly one argument is accepted; with reasons exactly two.
	if(args.length != 1 && !needReason) // reason not needed, expects only the name
	{
	    p.sendMessage(messageMgr.getTextComponent("usage-noreason"));
	    return;
	}
	else if(args.length != 2 && needReason) // reason required but not given
	{
	    p.sendMessage(messageMgr.getTextComponent("usage-reason"));
	    return;
	}
	
	ProxiedPlayer target = plugin.getProxy().getPlayer(args[0]); // name to associated ProxyPlayer
	// Offline players, the sender themselves and holders of report.bypass are rejected with the
	// same message.
	if(target == null || !target.isConnected() || target == p || target.hasPermission(Permission.REPORT_BYPASS)) // cannot report target
	{
	    sendMessage(p, "invalid-player");
	    return;
	}
	// Checked before the reason, so a repeat report gets cannot-report-twice even with a bad
	// reason.
	if(reportMgr.hasReport(target, p)) // reporter already reported this target
	{
	    sendMessage(p, "cannot-report-twice");
	    return;
	}
	if(needReason) // check if reason is valid
	{
	    String reasonStr;
	    // Short-circuit keeps Integer.valueOf from seeing a non-number; a numeric index with no
	    // reason also shows the list.
	    if(!isInteger(args[1]) || (reasonStr = reportMgr.getReasonString(Integer.valueOf(args[1]))) == null)
	    {
		sendValidReasons(p);
		return;
	    }
	    report = new Report(target, p, reasonStr); // report with custom category
	}
	else
	    report = new Report(target, p); // report with default category
	
	reportMgr.addReport(report);
	sendMessage(p, "report-success");
    }
    
    /** Sends the list of valid reasons to the player */
    private void sendValidReasons(ProxiedPlayer p)
    {
	sendMessage(p, "valid-reasons");
	for(String reasonString : plugin.getReportManager().getFormattedReasons()) // get formatted reason STRINGS for chat
	{
	    p.sendMessage(TextComponent.fromLegacyText(reasonString));
	}
    }
    
    /** Checks whether the whole string parses as an integer */
    private boolean isInteger(String check)
    {
	try
	{
	    Integer.parseInt(check);
	}
	catch(NumberFormatException e)
	{
	    return false;
	}
	return true;
    }

}
