// A stand-in for a Paper server: it loads the plug-in named in plugin.yml and plays the host from console lines.
package standin;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/**
 * Everything runs on the calling thread: after each input line the tasks due at the current tick,
 * async ones included, run until none is left. Time moves only with "wait". What players and the
 * console receive is printed as "[NAME] TEXT" to the given stream.
 */
public final class ConsoleServer implements Server, BukkitScheduler, PluginManager {
    private final File folder;
    private final PrintStream out;
    private final Map<String, World> worlds = new HashMap<>();
    private final Map<String, Set<String>> permissions = new HashMap<>();
    private final List<OnlinePlayer> online = new ArrayList<>();
    private final Map<String, OfflinePlayer> known = new HashMap<>();
    private final Map<String, BasicCommand> commands = new HashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        public String getName() {
            return "console";
        }

        public boolean hasPermission(String permission) {
            return true;
        }

        public void sendMessage(Component message) {
            print("console", plain(message));
        }
    };
    private JavaPlugin plugin;
    private String name;
    private long tick;

    public ConsoleServer(File serverFolder, PrintStream out) {
        this.folder = serverFolder;
        this.out = out;
    }

    /** Reads standard input line by line; "stop" or the end of input stops the server. */
    public static void main(String[] args) throws IOException {
        ConsoleServer server = new ConsoleServer(new File(args.length > 0 ? args[0] : "run"), new PrintStream(System.out, true, StandardCharsets.UTF_8));
        server.start();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            if (line.strip().equals("stop")) break;
            try {
                server.run(line);
            } catch (RuntimeException exception) {
                System.err.println(exception);
            }
        }
        server.stop();
    }

    /** Creates the plug-in that plugin.yml names, with its data folder plugins/NAME, and enables it. */
    public void start() {
        HandlerList.HANDLERS.clear();
        try (InputStream input = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            Map<String, Object> yml = new Yaml().load(input);
            name = (String) yml.get("name");
            String version = String.valueOf(yml.get("version"));
            plugin = (JavaPlugin) Class.forName((String) yml.get("main")).getDeclaredConstructor().newInstance();
            Method init = JavaPlugin.class.getDeclaredMethod("init", Server.class, File.class, PluginMeta.class, Map.class);
            init.setAccessible(true);
            init.invoke(plugin, this, new File(folder, "plugins/" + name), (PluginMeta) () -> version, commands);
        } catch (IOException | ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot load the plug-in", exception);
        }
        guard(plugin::onEnable);
        drain();
    }

    /** Disables the plug-in; no task runs after it. */
    public void stop() {
        guard(plugin::onDisable);
        tasks.clear();
    }

    /** Handles one input line, then runs the tasks it left due. */
    public void run(String line) {
        if (line.isBlank() || line.startsWith("#")) return;
        String[] words = line.strip().split(" +");
        switch (words[0]) {
            case "join" -> {
                OnlinePlayer player = new OnlinePlayer(words[1], words.length > 2 ? location(words) : new Location(world("world"), 0, 64, 0));
                online.add(player);
                known.put(player.name.toLowerCase(Locale.ROOT), player);
                PlayerJoinEvent event = fire(new PlayerJoinEvent(player, Component.text(player.name + " joined the game")));
                if (event.joinMessage() != null) sendMessage(event.joinMessage());
            }
            case "quit" -> {
                OnlinePlayer player = player(words[1]);
                PlayerQuitEvent event = fire(new PlayerQuitEvent(player, Component.text(player.name + " left the game")));
                online.remove(player);
                if (event.quitMessage() != null) sendMessage(event.quitMessage());
            }
            case "die" -> {
                OnlinePlayer player = player(words[1]);
                PlayerDeathEvent event = fire(new PlayerDeathEvent(player, Component.text(player.name + " died")));
                if (event.deathMessage() != null) sendMessage(event.deathMessage());
            }
            case "perm" -> permissions.computeIfAbsent(words[1], key -> new HashSet<>()).add(words[2]);
            case "op" -> permissions.computeIfAbsent(words[1], key -> new HashSet<>()).add("*");
            case "move" -> player(words[1]).location = location(words);
            case "gamemode" -> player(words[1]).mode = GameMode.valueOf(words[2].toUpperCase(Locale.ROOT));
            case "say" -> say(player(words[1]), line.split(" ", 3)[2]);
            case "tab" -> command(player(words[1]), line.split(" ", 3)[2], true);
            case "click" -> {
                OnlinePlayer player = player(words[1]);
                if (player.open != null) fire(new InventoryClickEvent(player.open, player, Integer.parseInt(words[2])));
            }
            case "wait" -> {
                for (long count = Long.parseLong(words[1]); count > 0; count--) {
                    tick++;
                    drain();
                }
            }
            // Always names PlaceholderAPI, which is not loaded; a real server lists the plug-ins
            // it actually has.
            case "plugins" -> console.sendMessage(Component.text("Plugins (2): " + name + ", PlaceholderAPI"));
            case "stop" -> stop();
            default -> {
                if (!line.startsWith("/")) throw new IllegalArgumentException("Unknown input: " + line);
                command(console, line, false);
            }
        }
        drain();
    }

    private void say(OnlinePlayer player, String text) {
        if (text.startsWith("/")) {
            if (!fire(new PlayerCommandPreprocessEvent(player, text)).isCancelled()) command(player, text, false);
        } else if (!fire(new AsyncChatEvent(player, Component.text(text))).isCancelled()) {
            sendMessage(Component.text("<" + player.name + "> " + text));
        }
    }

    // "/label args" split on single spaces; a "plugin:" prefix on the label is dropped.
    private void command(CommandSender sender, String text, boolean tab) {
        String[] words = text.substring(text.startsWith("/") ? 1 : 0).split(" ", -1);
        String label = words[0].toLowerCase(Locale.ROOT);
        BasicCommand command = commands.get(label.substring(label.indexOf(':') + 1));
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        CommandSourceStack source = () -> sender;
        if (tab) {
            print(sender.getName(), "tab: " + String.join(", ", command == null ? List.of() : command.suggest(source, args)));
        } else if (command == null || !command.canUse(sender)) {
            sender.sendMessage(Component.text("Unknown command"));
        } else {
            guard(() -> command.execute(source, args));
        }
    }

    private OnlinePlayer player(String name) {
        OnlinePlayer player = (OnlinePlayer) getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException("No player " + name + " online");
        return player;
    }

    // WORLD X Y Z from the third word on.
    private Location location(String[] words) {
        return new Location(world(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]), Double.parseDouble(words[5]));
    }

    private World world(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    private void print(String who, String text) {
        out.println("[" + who + "] " + text);
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    private interface Action {
        void run() throws Exception;
    }

    // As a server does, a failure in the plug-in is logged and the server goes on.
    private static void guard(Action action) {
        try {
            action.run();
        } catch (Exception exception) {
            (exception instanceof InvocationTargetException target ? target.getCause() : exception).printStackTrace();
        }
    }

    // Server

    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online);
    }

    public Player getPlayerExact(String name) {
        for (OnlinePlayer player : online) if (player.name.equalsIgnoreCase(name)) return player;
        return null;
    }

    public Player getPlayer(UUID id) {
        for (OnlinePlayer player : online) if (player.id.equals(id)) return player;
        return null;
    }

    /**
     * Knows only names that joined since start; Paper also looks in its user cache kept on disk.
     */
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        return known.get(name.toLowerCase(Locale.ROOT));
    }

    public BukkitScheduler getScheduler() {
        return this;
    }

    public PluginManager getPluginManager() {
        return this;
    }

    /**
     * Any size is accepted here; Bukkit throws unless the size is a multiple of 9 from 9 to 54.
     */
    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new Inventory(holder, size, title);
    }

    public Iterable<? extends Audience> audiences() {
        List<Audience> all = new ArrayList<>(online);
        all.add(console);
        return all;
    }

    // PluginManager

    public void registerEvents(Listener listener, Plugin plugin) {
        List<Method> handlers = new ArrayList<>();
        // Only public methods are found here; Bukkit also registers the listener class's own
        // non-public handler methods.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                method.setAccessible(true);
                handlers.add(method);
            }
        }
        HandlerList.HANDLERS.put(listener, handlers);
    }

    public boolean isPluginEnabled(String name) {
        // PlaceholderAPI always counts as enabled though it is not loaded; a server answers true
        // only for plug-ins that are loaded and enabled.
        return name.equals(this.name) || name.equals("PlaceholderAPI");
    }

    // Calls the matching handlers of all listeners, LOWEST priority first.
    private <E> E fire(E event) {
        List<Map.Entry<Listener, Method>> calls = new ArrayList<>();
        HandlerList.HANDLERS.forEach((listener, methods) -> {
            for (Method method : methods) if (method.getParameterTypes()[0].isInstance(event)) calls.add(Map.entry(listener, method));
        });
        calls.sort(Comparator.comparing(call -> call.getValue().getAnnotation(EventHandler.class).priority()));
        for (Map.Entry<Listener, Method> call : calls) guard(() -> call.getValue().invoke(call.getKey(), event));
        return event;
    }

    // BukkitScheduler: async tasks are due at once too, but never run inside the call.

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(task, 0, 0);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(task, delay, 0);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(task, delay, Math.max(1, period));
    }

    /**
     * The task runs on the calling thread at the next drain; Paper runs async tasks on a separate
     * thread pool.
     */
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(task, 0, 0);
    }

    private BukkitTask schedule(Runnable runnable, long delay, long period) {
        Task task = new Task(runnable, tick + Math.max(0, delay), period);
        tasks.add(task);
        return task;
    }

    // Runs due tasks, oldest first, until none is due at this tick.
    private void drain() {
        for (Task task = due(); task != null; task = due()) {
            if (task.period > 0) task.due = tick + task.period;
            else tasks.remove(task);
            guard(task.runnable::run);
        }
    }

    private Task due() {
        for (Task task : tasks) if (task.due <= tick) return task;
        return null;
    }

    private final class Task implements BukkitTask {
        final Runnable runnable;
        final long period;
        long due;

        Task(Runnable runnable, long due, long period) {
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }

        public void cancel() {
            tasks.remove(this);
        }
    }

    private final class OnlinePlayer implements Player {
        final String name;
        final UUID id;
        final Set<BossBar> bossBars = new HashSet<>();
        Location location;
        GameMode mode = GameMode.SURVIVAL;
        Inventory open;

        OnlinePlayer(String name, Location location) {
            this.name = name;
            this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            this.location = location;
        }

        public String getName() {
            return name;
        }

        public UUID getUniqueId() {
            return id;
        }

        public World getWorld() {
            return location.getWorld();
        }

        public Location getLocation() {
            return location;
        }

        public GameMode getGameMode() {
            return mode;
        }

        // "op" is stored as "*".
        public boolean hasPermission(String permission) {
            // "*" passes every check here; on a server an op is still denied permissions whose
            // default is false unless they are granted.
            Set<String> granted = permissions.getOrDefault(name, Set.of());
            return granted.contains("*") || granted.contains(permission);
        }

        public void sendMessage(Component message) {
            print(name, plain(message));
        }

        public void sendActionBar(Component message) {
            print(name, "actionbar: " + plain(message));
        }

        public void showTitle(Title title) {
            print(name, "title: " + plain(title.title()) + " | " + plain(title.subtitle()));
        }

        public void showBossBar(BossBar bar) {
            if (bossBars.add(bar)) print(name, "bossbar shown: " + plain(bar.name()));
        }

        public void hideBossBar(BossBar bar) {
            if (bossBars.remove(bar)) print(name, "bossbar hidden: " + plain(bar.name()));
        }

        /**
         * Location, volume and pitch are ignored; only the sound name is printed.
         */
        public void playSound(Location at, Sound sound, float volume, float pitch) {
            print(name, "sound: " + sound.name());
        }

        /**
         * No open or close event fires and an earlier menu is replaced silently; Bukkit fires
         * InventoryCloseEvent for it and InventoryOpenEvent, which can cancel the opening.
         */
        public void openInventory(Inventory inventory) {
            open = inventory;
            print(name, "menu: " + plain(inventory.title()));
            for (int slot = 0; slot < inventory.getSize(); slot++) {
                ItemStack item = inventory.getItem(slot);
                if (item == null) continue;
                Component display = item.getItemMeta().displayName();
                print(name, "  slot " + slot + ": " + (display == null ? item.getType().name() : plain(display)));
            }
        }

        /**
         * No InventoryCloseEvent fires here, unlike Bukkit.
         */
        public void closeInventory() {
            if (open != null) print(name, "menu closed");
            open = null;
        }
    }
}
