/*
 * A plain stand-in of the BungeeCord proxy (the full proxy is not served), for the tests and the
 * README's console. It loads the plug-in's jar through the API's own PluginManager, holds players
 * as java.lang.reflect.Proxy objects over ProxiedPlayer, keeps scheduled tasks until tick() runs
 * them, and prints what each player receives and what each chats to a server. Methods that the
 * plug-in never calls do nothing or return null.
 */
package graf.qreport.stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StubProxy extends ProxyServer {

    /** One logger for the JVM, since ProxyServer.getInstance() is set once; each start clears the log. */
    private static final Logger LOGGER = Logger.getAnonymousLogger();
    public static final List<LogRecord> log = new ArrayList<>();

    static {
        LOGGER.setUseParentHandlers(false);
        LOGGER.addHandler(new Handler() {
            public void publish(LogRecord r) {
                log.add(r);
                System.out.println("[" + r.getLevel() + "] " + new SimpleFormatter().formatMessage(r) + (r.getThrown() == null ? "" : " " + r.getThrown()));
            }
            public void flush() {}
            public void close() {}
        });
    }

    private final File pluginsFolder;
    private final PluginManager pluginManager;
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, ServerInfo> servers = new HashMap<>();
    private final List<Runnable> tasks = new ArrayList<>();
    /** Each chat a player sent to a server, as "server name: text". */
    public final List<String> chats = new ArrayList<>();
    private final Player console = new Player(CommandSender.class, "CONSOLE", null);
    private final TaskScheduler scheduler = stand(TaskScheduler.class, (m, a) -> {
        if (m.getName().equals("schedule"))
            tasks.add((Runnable) a[1]);
        return null;
    });
    /**
     * Every boolean setting reads false and every other setting null here, whereas BungeeCord
     * reads them from its config file.
     */
    private final ProxyConfig config = stand(ProxyConfig.class, (m, a) -> m.getReturnType() == boolean.class ? false : null);

    /** Copies the jar into the plugins folder and loads, then enables it as the proxy does. */
    public StubProxy(File pluginsFolder, File jar) throws IOException {
        log.clear();
        // Only the first StubProxy in the JVM becomes ProxyServer.getInstance(); later ones, such
        // as a test's second proxy, never become the instance.
        if (ProxyServer.getInstance() == null)
            ProxyServer.setInstance(this);
        this.pluginsFolder = pluginsFolder;
        pluginsFolder.mkdirs();
        Files.copy(jar.toPath(), new File(pluginsFolder, jar.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        pluginManager = new PluginManager(this);
        pluginManager.detectPlugins(pluginsFolder);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    /** Console: java graf.qreport.stub.StubProxy <plugins folder> <plug-in jar>, then one line a command. */
    public static void main(String[] args) throws IOException {
        StubProxy proxy = new StubProxy(new File(args[0]), new File(args[1]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; )
            proxy.run(line);
    }

    /** One console line: join, leave, tick, a /command of the console, or a player's chat or /command. */
    public void run(String line) {
        String[] w = line.trim().split(" +");
        if (w[0].equals("join") && w.length > 2)
            join(w[1], w[2], Arrays.copyOfRange(w, 3, w.length));
        else if (w[0].equals("leave") && w.length > 1)
            leave(w[1]);
        else if (w[0].equals("tick"))
            tick();
        else if (w[0].startsWith("/"))
            pluginManager.dispatchCommand(console.handle, line.trim().substring(1));
        else if (players.containsKey(w[0]) && w.length > 1)
            players.get(w[0]).say(line.trim().substring(w[0].length()).trim());
        else
            System.out.println("? join <name> <server> [permission...] | leave <name> | tick | /<command> | <name> <chat or /command>");
    }

    public void join(String name, String server, String... permissions) {
        // A server here answers only getName and returns null from every other ServerInfo method,
        // unlike BungeeCord's servers, which hold an address, players and more.
        Player p = new Player(ProxiedPlayer.class, name, servers.computeIfAbsent(server, s -> stand(ServerInfo.class, (m, a) -> m.getName().equals("getName") ? s : null)));
        p.permissions.addAll(Arrays.asList(permissions));
        players.put(name, p);
        pluginManager.callEvent(new PostLoginEvent((ProxiedPlayer) p.handle, null, (result, error) -> {}));
    }

    public void leave(String name) {
        Player p = players.remove(name);
        p.connected = false;
        pluginManager.callEvent(new PlayerDisconnectEvent((ProxiedPlayer) p.handle));
    }

    /** Runs each scheduled task once. */
    public void tick() {
        // BungeeCord's scheduler runs a task after its delay and repeats it by its period on its
        // own threads. Here tasks run only when tick is called, all at once, ignoring delay and
        // period, and they stay for every later tick.
        for (Runnable task : new ArrayList<>(tasks))
            task.run();
    }

    /** What the player received, a line a message, colour codes stripped and each click beside its text. */
    public List<String> received(String name) {
        return players.get(name).received;
    }

    /** A stand-in for an interface: identity equals and hashCode, anything else answered by answer. */
    @SuppressWarnings("unchecked")
    static <T> T stand(Class<T> type, BiFunction<Method, Object[], Object> answer) {
        return (T) java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (self, m, a) -> {
            switch (m.getName()) {
                case "equals": return self == a[0];
                case "hashCode": return System.identityHashCode(self);
                case "toString": return type.getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(self));
                default: return answer.apply(m, a);
            }
        });
    }

    /** A player (or the console): name, permissions, server and connection state. */
    private class Player {
        final String name;
        final Set<String> permissions = new HashSet<>();
        final List<String> received = new ArrayList<>();
        final CommandSender handle;
        ServerInfo server;
        boolean connected = true;

        Player(Class<? extends CommandSender> type, String name, ServerInfo server) {
            this.name = name;
            this.server = server;
            this.handle = stand(type, this::answer);
        }

        /** A /command the proxy knows runs on the proxy; anything else goes to the server as chat. */
        void say(String text) {
            if (!text.startsWith("/") || !pluginManager.dispatchCommand(handle, text.substring(1)))
                ((ProxiedPlayer) handle).chat(text);
        }

        Object answer(Method m, Object[] a) {
            switch (m.getName()) {
                case "getName": return name;
                case "hasPermission": return permissions.contains(a[0]);
                case "isConnected": return connected;
                case "getServer": return stand(Server.class, (m2, a2) -> m2.getName().equals("getInfo") ? server : null);
                case "sendMessage":
                    Object msg = a[a.length - 1];
                    BaseComponent[] parts = msg instanceof BaseComponent[] ? (BaseComponent[]) msg
                            : msg instanceof BaseComponent ? new BaseComponent[] { (BaseComponent) msg } : TextComponent.fromLegacyText((String) msg);
                    StringBuilder line = new StringBuilder(ChatColor.stripColor(BaseComponent.toLegacyText(parts)));
                    for (BaseComponent part : parts)
                        if (part.getClickEvent() != null)
                            line.append(" {").append(part.getClickEvent().getAction()).append(' ').append(part.getClickEvent().getValue()).append('}');
                    received.add(line.toString());
                    System.out.println(name + " < " + line);
                    return null;
                case "chat":
                    // The chat is only recorded and printed here; BungeeCord forwards it to the
                    // player's server.
                    chats.add(server.getName() + " " + name + ": " + a[0]);
                    System.out.println("[" + server.getName() + "] " + name + ": " + a[0]);
                    return null;
                case "connect":
                    // The server switch happens at once here, while BungeeCord connects
                    // asynchronously and the connection may fail.
                    server = (ServerInfo) a[0];
                    System.out.println(name + " -> " + server.getName());
                    return null;
                default: return null;
            }
        }
    }

    @Override public ProxiedPlayer getPlayer(String name) { return players.containsKey(name) ? (ProxiedPlayer) players.get(name).handle : null; }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public File getPluginsFolder() { return pluginsFolder; }
    @Override public TaskScheduler getScheduler() { return scheduler; }
    @Override public Logger getLogger() { return LOGGER; }
    @Override public ProxyConfig getConfig() { return config; }
    @Override public Collection<String> getDisabledCommands() { return Collections.emptyList(); }
    @Override public CommandSender getConsole() { return console.handle; }
    /**
     * Returns the key itself, unformatted, whereas BungeeCord looks it up in its message bundle
     * and formats the arguments.
     */
    @Override public String getTranslation(String name, Object... args) { return name; }
    @Override public String getName() { return "StubProxy"; }
    @Override public String getVersion() { return null; }
    /**
     * Null here, while BungeeCord returns the online players.
     */
    @Override public Collection<ProxiedPlayer> getPlayers() { return null; }
    @Override public ProxiedPlayer getPlayer(UUID uuid) { return null; }
    @Override public Map<String, ServerInfo> getServers() { return null; }
    @Override public ServerInfo getServerInfo(String name) { return null; }
    @Override public ConfigurationAdapter getConfigurationAdapter() { return null; }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) {}
    @Override public ReconnectHandler getReconnectHandler() { return null; }
    @Override public void setReconnectHandler(ReconnectHandler handler) {}
    @Override public void stop() {}
    @Override public void stop(String reason) {}
    @Override public void registerChannel(String channel) {}
    @Override public void unregisterChannel(String channel) {}
    @Override public Collection<String> getChannels() { return null; }
    @Override public String getGameVersion() { return null; }
    @Override public int getProtocolVersion() { return 0; }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { return null; }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { return null; }
    @Override public int getOnlineCount() { return 0; }
    @Override public void broadcast(String message) {}
    @Override public void broadcast(BaseComponent... message) {}
    @Override public void broadcast(BaseComponent message) {}
    @Override public Collection<ProxiedPlayer> matchPlayer(String match) { return null; }
    @Override public Title createTitle() { return null; }
    @Override public Unsafe unsafe() { return null; }
}
