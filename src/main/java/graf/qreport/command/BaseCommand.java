/*
 * Abstract base for the plugin's proxy commands: the constructor registers the command for config
 * reloads, loads its reloadable values, then registers it with the proxy's plugin manager.
 * Subclasses implement execute and share sendMessage to send configured messages.
 */
package graf.qreport.command;

import graf.qreport.core.QuickReport;
import graf.qreport.interfaces.ConfigReloadable;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public abstract class BaseCommand extends Command implements ConfigReloadable
{
    
    protected QuickReport plugin;
    /**
     * The configured no-permission text, loaded on construction and on each reload.
     */
    protected String noPermissionMessage;
    
    public BaseCommand(QuickReport plugin, String name)
    {
	super(name);
	this.plugin = plugin;
	this.plugin.registerReloadable(this);
	// This runs before register, so noPermissionMessage is set before the command can execute; as
	// a virtual call, a subclass override runs before that subclass's own constructor body.
	this.reloadConfigValues();
	register();
    }
    
    public void register()
    {
	plugin.getProxy().getPluginManager().registerCommand(plugin, this);
    }
    
    public void unregister()
    {
	plugin.getProxy().getPluginManager().unregisterCommand(this);
    }
    
    /** Sends the configured message with the given key to the player as legacy text */
    protected void sendMessage(ProxiedPlayer p, String configMessage)
    {
	p.sendMessage(TextComponent.fromLegacyText(plugin.getMessageManager().getMessage(configMessage)));
    }
    
    public abstract void execute(CommandSender sender, String[] args);

    public void reloadConfigValues()
    {
	this.noPermissionMessage = this.plugin.getMessageManager().getString("no-permission");
    }

}
