package graf.qreport.util;

import graf.qreport.core.QuickReport;
import graf.qreport.interfaces.ConfigReloadable;

import java.util.Collection;
import java.util.HashMap;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.config.Configuration;

/**
 * Loads the text of every key under a config section, with '&' colour codes turned into '§' codes,
 * and serves it with or without the configured prefix. On reload the same map is refilled, so keys
 * still in the config are overwritten, while keys removed from the config keep their old text.
 */
public class MessageManager implements ConfigReloadable {

    private QuickReport plugin;
    private HashMap<String, String> messages;

    public MessageManager(QuickReport plugin) {
        this.plugin = plugin;
        this.messages = new HashMap<>();

        this.plugin.registerReloadable(this);
        putMessages("messages");
    }

    /**
     * A missing section leaves the map unchanged; "report-broadcast: '&cHi'" is stored as "§cHi".
     */
    public void putMessages(String configSection) {
        Configuration section = plugin.getConfigManager().getConfig().getSection(configSection);
        if (section == null)
            return;

        Collection<String> messageKeys = section.getKeys();
        for (String key : messageKeys)
            messages.put(key, ChatColor.translateAlternateColorCodes('&', section.getString(key)));
    }

    public String getString(String key) {
        return messages.get(key);
    }

    /**
     * The prefix is read and colour-translated on every call. "§r" resets formatting so the prefix
     * colour doesn't leak into the message. An unknown key yields the prefix followed by "null".
     */
    public String getMessage(String key) {
        String prefix = plugin.getConfigManager().getConfig().getString("prefix");
        return ChatColor.translateAlternateColorCodes('&', prefix) + "§r" + getString(key);
    }

    public BaseComponent[] getTextComponent(String key) {
        return TextComponent.fromLegacyText(getMessage(key));
    }

    @Override
    public void reloadConfigValues() {
        putMessages("messages");
    }
}
