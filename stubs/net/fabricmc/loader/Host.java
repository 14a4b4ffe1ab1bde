package net.fabricmc.loader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2535;
import net.minecraft.class_2561;
import net.minecraft.class_2678;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_634;

/**
 * Stand-in host. Fabric Loader's part: reads each fabric.mod.json on the classpath, applies the
 * mixin configs it lists and calls its client entrypoints. Minecraft's part: the client with its
 * session, ticks and current screen. A person's part: typed commands on standard input, one a
 * line; after each the host ticks and prints what the open screen shows.
 */
public final class Host {
    private static final long TICK_MS = 50;
    private static final class_634 NETWORK_HANDLER = new class_634();
    private static final class_2535 CONNECTION = new class_2535();
    private static boolean started;
    private static int mouseX;
    private static int mouseY;
    /** What the open screen showed after the last command, or null with no screen open. */
    public static class_332 lastFrame;

    private Host() {
    }

    public static void main(String[] args) throws IOException {
        String username = "Player";
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--username")) username = args[i + 1];
        }
        start(username);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (class_310.method_1551().isRunning() && (line = in.readLine()) != null) {
            run(line);
        }
        if (class_310.method_1551().isRunning()) class_310.method_1551().method_1490();
        System.exit(0);
    }

    /** Starts the client with the session's username and loads the mods, once. */
    public static synchronized void start(String username) {
        if (started) return;
        started = true;
        class_310.method_1551().setSession(new class_320(username));
        try {
            ClassLoader loader = Host.class.getClassLoader();
            Enumeration<URL> mods = loader.getResources("fabric.mod.json");
            while (mods.hasMoreElements()) {
                JsonObject mod = read(mods.nextElement());
                System.out.println("[Host] Loading " + mod.get("id").getAsString() + " " + mod.get("version").getAsString());
                if (mod.has("mixins")) {
                    for (JsonElement config : mod.getAsJsonArray("mixins")) {
                        // Each mixins entry is read as a plain string, whereas Fabric Loader also
                        // accepts an object with config and environment fields, which would fail
                        // here.
                        Mixins.apply(read(loader.getResource(config.getAsString())), loader);
                    }
                }
                JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
                // Only client entrypoints run in this stub, while Fabric Loader would also call
                // each mod's main entrypoints before the client ones.
                if (entrypoints == null || !entrypoints.has("client")) continue;
                for (JsonElement entrypoint : entrypoints.getAsJsonArray("client")) {
                    Class<?> type = Class.forName(entrypoint.getAsString(), true, loader);
                    ((ClientModInitializer) type.getDeclaredConstructor().newInstance()).onInitializeClient();
                }
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Could not load the mods", e);
        }
    }

    private static JsonObject read(URL url) throws IOException {
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(reader).getAsJsonObject();
        }
    }

    /** Runs one command, ticks, and prints what the open screen shows. */
    public static void run(String line) {
        String[] words = line.trim().split("\\s+");
        class_310 client = class_310.method_1551();
        class_437 screen = client.field_1755;
        try {
            switch (words[0]) {
                case "key" -> {
                    int code = Integer.parseInt(words[1]);
                    if (screen == null) KeyBindingHelper.press(code);
                    else screen.method_25404(new class_11908(code));
                }
                case "type" -> {
                    String text = line.substring(line.indexOf("type") + 4).replaceFirst("^ ", "");
                    for (char chr : text.toCharArray()) {
                        if (screen != null) screen.charTyped(chr);
                    }
                }
                case "click", "drag" -> {
                    mouseX = Integer.parseInt(words[1]);
                    mouseY = Integer.parseInt(words[2]);
                    if (screen == null) break;
                    screen.method_25402(new class_11909(mouseX, mouseY), false);
                    if (words[0].equals("drag")) {
                        int dx = Integer.parseInt(words[3]);
                        int dy = Integer.parseInt(words[4]);
                        mouseX += dx;
                        mouseY += dy;
                        screen.method_25403(new class_11909(mouseX, mouseY), dx, dy);
                    }
                    screen.method_25406(new class_11909(mouseX, mouseY));
                }
                case "scroll" -> {
                    mouseX = Integer.parseInt(words[1]);
                    mouseY = Integer.parseInt(words[2]);
                    if (screen != null) screen.method_25401(mouseX, mouseY, 0, Double.parseDouble(words[3]));
                }
                case "wait" -> {
                    // Each 50 ms sleep stands for one tick, as in the game's 20 ticks a second.
                    for (long waited = 0; waited < Long.parseLong(words[1]); waited += TICK_MS) {
                        Thread.sleep(TICK_MS);
                        tick();
                        render();
                    }
                }
                case "join" -> NETWORK_HANDLER.method_11120(new class_2678());
                case "disconnect" -> CONNECTION.method_10747(class_2561.method_43470("Disconnected"));
                case "quit" -> client.method_1490();
                default -> System.out.println("[Host] Commands: key CODE, type TEXT, click X Y, drag X Y DX DY, "
                    + "scroll X Y AMOUNT, wait MS, join, disconnect, quit");
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            System.out.println("[Host] Bad command: " + line);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Unlike the game, the client ticks only during waits and once after each command, so idle
        // time between commands does not advance it.
        tick();
        show();
    }

    private static void tick() {
        for (ClientTickEvents.EndTick listener : ClientTickEvents.END_CLIENT_TICK.listeners()) {
            listener.onEndTick(class_310.method_1551());
        }
    }

    /** Like the game, a frame is drawn on each tick of a wait as well. */
    private static class_437 render() {
        class_437 screen = class_310.method_1551().field_1755;
        lastFrame = null;
        if (screen != null) {
            lastFrame = new class_332();
            screen.method_25394(lastFrame, mouseX, mouseY, 0);
        }
        return screen;
    }

    private static void show() {
        class_437 screen = render();
        if (screen == null) {
            System.out.println("[Host] No screen open");
            return;
        }
        StringBuilder out = new StringBuilder("[Host] Screen \"" + screen.getTitle() + "\"\n");
        for (class_332.Text text : lastFrame.texts) {
            out.append("  text ").append(text.x()).append(',').append(text.y()).append(' ').append(text.text()).append('\n');
        }
        for (class_332.Widget widget : lastFrame.widgets) {
            out.append("  ").append(widget.kind()).append(' ').append(widget.x()).append(',').append(widget.y())
                .append(' ').append(widget.width()).append('x').append(widget.height()).append(" [")
                .append(widget.label()).append(']').append(widget.focused() ? " focused" : "").append('\n');
        }
        System.out.print(out);
    }
}
