/*
 * Lets a staff player with the handle permission take on a reported online player: after checking
 * sender type, permission and that exactly one argument is given, it records the staff player as
 * the target's handler and confirms with the configured handle message.
 */
package graf.qreport.command;

import graf.qreport.constants.Message;
import graf.qreport.constants.Permission;
import graf.qreport.core.QuickReport;
import graf.qreport.util.ReportManager;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

/**
 * /handle
 * This command is executed by staff to currently handle the given player after he has been reported
 *
 */
public class HandleReportCommand extends BaseCommand
{
    public HandleReportCommand(QuickReport plugin, String name)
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
	
	if(args.length != 1)
	{
	    p.sendMessage(TextComponent.fromLegacyText(Message.HANDLE_REPORT_USAGE));
	    return;
	}
	
	ProxiedPlayer target = plugin.getProxy().getPlayer(args[0]);
	
	ReportManager rm = plugin.getReportManager();
	// Assignment happens only when the named player is online, has no handler yet and hasSuspect
	// returns true; every failing check, including an unknown name, gets the same player-not-found
	// message.
	if(target != null && !rm.isBeingHandled(target) && rm.hasSuspect(target))
	{
	    plugin.getReportManager().setHandler(target, p);
	    String confirm = plugin.getMessageManager().getMessage("handle-message");
	    confirm = confirm.replaceAll("%PLAYER%", target.getName());
	    p.sendMessage(TextComponent.fromLegacyText(confirm));
	}
	else
	    sendMessage(p, "player-not-found");
    }
}
