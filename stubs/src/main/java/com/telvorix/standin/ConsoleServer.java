/*
 * Stand-in for a Bukkit server (not a real one): a console server for trying and testing the
 * plugin. Started in a server folder, it takes each folder holding a level.dat as a loaded world,
 * loads every plugins/*.jar through its plugin.yml and enables it, then reads console lines: a
 * plugin command or alias (leading / optional) runs as the console, which holds every permission;
 * `load|unload <world> <chunkX> <chunkZ>` loads or unloads a chunk (unload fires ChunkUnloadEvent);
 * `complete <command line>` prints the tab completions; `stop` or end of input disables the
 * plugins and exits. No players, network or world generation.
 */
package com.telvorix.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class ConsoleServer {

    private final File folder;
    private final PrintStream out;
    private final BukkitScheduler scheduler;
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, World> worlds = new TreeMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            out.println(message.replaceAll("§[0-9a-fk-or]", ""));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    /**
     * @param folder    the server folder: worlds in it, plugin data under plugins/
     * @param out       where console messages and plugin logs are printed
     * @param msPerTick length of a tick: 50 on a real server
     */
    public ConsoleServer(File folder, PrintStream out, long msPerTick) {
        this.folder = folder;
        this.out = out;
        this.scheduler = new BukkitScheduler(msPerTick);
        File[] worldFolders = folder.listFiles(f -> new File(f, "level.dat").isFile());
        if (worldFolders != null) {
            for (File f : worldFolders) worlds.put(f.getName(), new World(f.getName(), f));
        }
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        ConsoleServer server = new ConsoleServer(new File("."), System.out, 50);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            for (File jar : jars) {
                server.loadPlugin(new URLClassLoader(new URL[] {jar.toURI().toURL()},
                        ConsoleServer.class.getClassLoader()));
            }
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            String typed = line;
            // Console lines run on the main thread, one after another.
            server.scheduler.callSyncMethod(null, () -> {
                server.handleLine(typed);
                return null;
            }).get();
        }
        server.stop();
        System.exit(0);
    }

    /**
     * Loads the plugin whose plugin.yml the class loader holds: creates its main class, gives it
     * its data folder plugins/&lt;name&gt;/, logger and commands (with their aliases), then enables it.
     */
    public JavaPlugin loadPlugin(ClassLoader loader) throws Exception {
        Map<String, Object> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            yml = new Yaml().load(in);
        }
        String name = String.valueOf(yml.get("name"));
        Map<String, PluginCommand> own = new HashMap<>();
        Object declared = yml.get("commands");
        if (declared instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) declared).entrySet()) {
                PluginCommand command = new PluginCommand();
                String commandName = e.getKey().toString().toLowerCase();
                own.put(commandName, command);
                commands.put(commandName, command);
                Object aliases = e.getValue() instanceof Map ? ((Map<?, ?>) e.getValue()).get("aliases") : null;
                if (aliases instanceof List) {
                    for (Object alias : (List<?>) aliases) commands.put(alias.toString().toLowerCase(), command);
                }
            }
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(yml.get("main")), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(new PluginDescriptionFile(String.valueOf(yml.get("version"))),
                new File(folder, "plugins/" + name), loader, logger(name), own);
        plugins.add(plugin);
        plugin.onEnable();
        return plugin;
    }

    /** Handles one console line. */
    public void handleLine(String line) {
        String text = line.strip();
        if (text.startsWith("/")) text = text.substring(1);
        if (text.isEmpty()) return;
        String[] words = text.split(" +");
        try {
            switch (words[0]) {
                case "load", "unload" -> {
                    World world = getWorld(words[1]);
                    if (world == null) {
                        out.println("Unknown world: " + words[1]);
                        return;
                    }
                    int x = Integer.parseInt(words[2]);
                    int z = Integer.parseInt(words[3]);
                    boolean load = words[0].equals("load");
                    world.setChunkLoaded(x, z, load);
                    if (!load) pluginManager.callEvent(new ChunkUnloadEvent(new Chunk(world, x, z)));
                    out.println((load ? "Loaded" : "Unloaded") + " chunk " + x + " " + z + " of " + world.getName());
                }
                // The line is taken as typed, so a trailing space gives an empty last argument.
                case "complete" -> out.println(String.join(" ",
                        complete(console, line.substring(line.indexOf("complete") + "complete ".length()))));
                default -> {
                    if (!dispatch(console, text)) out.println("Unknown command: " + words[0]);
                }
            }
        } catch (Exception e) {
            out.println("Error: " + e);
        }
    }

    /** Runs a plugin command line (without the leading /) as the sender; false if no plugin has it. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) return false;
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        return true;
    }

    /** The tab completions of a command line's last argument. */
    public List<String> complete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) return Collections.emptyList();
        return command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Disables every plugin and stops the scheduler. */
    public void stop() {
        for (JavaPlugin plugin : plugins) plugin.onDisable();
        scheduler.shutdown();
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    public void broadcast(String message, String permission) {
        if (console.hasPermission(permission)) console.sendMessage(message);
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }
}
