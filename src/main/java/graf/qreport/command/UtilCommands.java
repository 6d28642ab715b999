package graf.qreport.command;

import graf.qreport.constants.Message;
import graf.qreport.constants.Permission;
import graf.qreport.core.QuickReport;
import graf.qreport.data.Report;
import graf.qreport.util.ReportManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.PluginDescription;

/**
 * /reports
 * If no parameters given, show plugin information
 *
 */
public class UtilCommands extends BaseCommand
{
    
    public UtilCommands(QuickReport plugin, String name)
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
	if(!p.hasPermission(Permission.REPORT_UTIL)) // check utility permission
	{
	    p.sendMessage(TextComponent.fromLegacyText(noPermissionMessage));
	    return;
	}
	if(args.length == 0) // no parameters? display base info
	{
	    sendHelpInfo(p);
	    return;
	}
	// These branches don't return, but the top and info checks below cannot match the same
	// argument. An unknown subcommand gets no reply.
	if(args[0].equalsIgnoreCase("reload"))
	{
	    if(!p.hasPermission(Permission.REPORT_RELOAD))
	    {
		sendMessage(p, "no-permission");
		return;
	    }
	    plugin.reloadConfigValues();
	    p.sendMessage(new TextComponent(Message.CONFIG_RELOADED));
	}
	else if(args[0].equalsIgnoreCase("toggle"))
	{
	    if(!p.hasPermission(Permission.REPORT_NOTIFY))
	    {
		sendMessage(p, "no-permission");
		return;
	    }
	    // A true result from toggleListener selects toggle-recieve, false selects toggle-deny.
	    String msg = plugin.getConnectListener().toggleListener(p) ? "toggle-recieve" : "toggle-deny";
	    sendMessage(p, msg);
	}
	
	if(args[0].equalsIgnoreCase("top")) // checking top reports
	{
	    handleTopReports(args, p);
	    return;
	}
	if(args[0].equalsIgnoreCase("info")) // checking reports info
	{
	    sendReportsInfo(p);
	}
    }
    
    /** Shows basic information like report count and current supervisions of the network */
    private void sendReportsInfo(ProxiedPlayer p)
    {
	ReportManager rm = plugin.getReportManager();
	p.sendMessage(TextComponent.fromLegacyText("§b§lQuickReports - General Network Info:"));
	p.sendMessage(TextComponent.fromLegacyText("§bCurrently reported players: §9" + rm.getReportCount()));
	p.sendMessage(TextComponent.fromLegacyText("§bPlayers under supervision: §9" + rm.getSupervisionCount()));
	p.sendMessage(TextComponent.fromLegacyText("§bStaff listening to report messages: §9" + plugin.getConnectListener().getListeners().size()));
    }

    
    /** Subcommand for top reports feature */
    public void handleTopReports(String[] args, ProxiedPlayer p)
    {
	// Only the second argument is read; any further arguments are ignored.
	if(args.length == 1) // no count given
	{
	    p.sendMessage(TextComponent.fromLegacyText(Message.TOPREPORTS_USAGE));
	    return;
	}
	int maxResults = 0; // amount of results
	try
	{
	    // Only this parse throws the NumberFormatException caught below. Zero or a negative count
	    // passes and lists no players, though the header is still sent.
	    maxResults = Integer.valueOf(args[1]);
	    Map<ProxiedPlayer, List<Report>> topReported = getMostReportedPlayers(maxResults); // most reported X players
	    sendMostReported(p, topReported);
	}
	catch(NumberFormatException e) // not valid int?
	{
	    p.sendMessage(new TextComponent(Message.ARG_MUST_BE_NUMBER));
	    return;
	}
    }
    
    private void sendMostReported(ProxiedPlayer p, Map<ProxiedPlayer, List<Report>> topReported)
    {
	p.sendMessage(plugin.getMessageManager().getTextComponent("top-reported")); // send feature description to player
	// iterate through all results
	for(Map.Entry<ProxiedPlayer, List<Report>> entry : topReported.entrySet())
	{
	    String playerName = entry.getKey().getName();
	    int count = entry.getValue().size();
	    String server = entry.getKey().getServer().getInfo().getName();
	    TextComponent message = new TextComponent("  §e" + playerName + " §7[§e" + count + "§7] on server §e" + server);
	    // Clicking fills "/handle <name>" into the chat box without running it.
	    message.setClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/handle " + playerName));
	    p.sendMessage(message);
	}
    }

    /**
     * Returns at most maxResults players, most reports first. Collections.sort is stable, so ties
     * keep the order of the source map's entry set.
     */
    private Map<ProxiedPlayer, List<Report>> getMostReportedPlayers(int maxResults)
    {
	Map<ProxiedPlayer, List<Report>> reportMap = plugin.getReportManager().getReports(); // reported players -> their reports
	// Sorting this copy leaves the manager's map order untouched. The entries and report lists are
	// the same objects.
	List<Map.Entry<ProxiedPlayer, List<Report>>> list = new LinkedList<>(reportMap.entrySet()); // list of entries, NOT a map!
	// comparator: order by report list sizes
	Comparator<Map.Entry<ProxiedPlayer, List<Report>>> comp = new Comparator<Map.Entry<ProxiedPlayer, List<Report>>>()
	{
	    public int compare(Map.Entry<ProxiedPlayer, List<Report>> o1, Map.Entry<ProxiedPlayer, List<Report>>  o2)
	    {
		// Descending by size: sizes 5 and 2 give 2 - 5 = -3, so the entry with 5 comes first.
		// Sizes are never negative, so the subtraction cannot overflow.
		return o2.getValue().size() - o1.getValue().size();
	    }
	};
	Collections.sort(list, comp); // sort by comparator comp
	
	// Insertion order is kept, so sendMostReported iterates from the most reported player down.
	Map<ProxiedPlayer, List<Report>> sorted = new LinkedHashMap<>(); // new map with sorted entries (linked to keep order)
	int i = 0;
	// iterate through all entries, put sorted entries one-by-one into LinkedHashMap until we reached maxResult
	for(Map.Entry<ProxiedPlayer, List<Report>> entry : list)
	{
	    // With maxResults of 0 or less this breaks on the first entry and an empty map is
	    // returned.
	    if(i >= maxResults)
		break;
	    sorted.put(entry.getKey(), entry.getValue());
	    i++;
	}
	return sorted; // return new sorted map
    }
    
    /** Lists sub-commands if no argument passed to base command */
    private void sendHelpInfo(ProxiedPlayer p)
    {
	PluginDescription d = plugin.getDescription();
	p.sendMessage(TextComponent.fromLegacyText("=== §b§l" + d.getName() + "§f [Version §b"+d.getVersion()+"§f] coded by §b" + d.getAuthor() + "§f === "));
	p.sendMessage(TextComponent.fromLegacyText("§c/report <name> [reason] §fReport a player to the team"));
	p.sendMessage(TextComponent.fromLegacyText("§c/reports toggle §fToggle Report Messages"));
	p.sendMessage(TextComponent.fromLegacyText("§c/handle <Name> §fObserve a player and take action"));
	p.sendMessage(TextComponent.fromLegacyText("§c/close <closing> §fClose off a report and execute commands"));
	p.sendMessage(TextComponent.fromLegacyText("§c/reports top <number> §fTake a look at the most reported players"));
	p.sendMessage(TextComponent.fromLegacyText("§c/reports reload §fReload the configuration"));
    }
    
}
