// Stand-in for Forge's mod loader: joins one mod jar (or classes folder) to the game the way
// Forge does, by its META-INF/mods.toml, its @Mod class and its @Mod.EventBusSubscriber classes.
package net.minecraftforge.fml;

import java.net.URLClassLoader;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;

public final class ModLoader {
    private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]+)\"", Pattern.MULTILINE);

    private ModLoader() {
    }

    /** Constructs the mod's @Mod class, registers its subscribers on the game bus and returns the mod. */
    public static Object load(final Path modPath) throws Exception {
        final Path root = Files.isDirectory(modPath) ? modPath : FileSystems.newFileSystem(modPath).getPath("/");
        final Matcher modId = MOD_ID.matcher(Files.readString(root.resolve("META-INF/mods.toml")));
        // Only the first modId in mods.toml is used here, though Forge loads every mod that the
        // file declares.
        if (!modId.find()) {
            throw new IllegalStateException("No modId in META-INF/mods.toml of " + modPath);
        }
        final ClassLoader loader = new URLClassLoader(new URL[]{modPath.toUri().toURL()}, ModLoader.class.getClassLoader());
        Object mod = null;
        final List<Class<?>> subscribers = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (final Path file : (Iterable<Path>) files::iterator) {
                final String name = root.relativize(file).toString();
                if (!name.endsWith(".class") || name.endsWith("module-info.class")) {
                    continue;
                }
                final Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader);
                final Mod annotation = type.getAnnotation(Mod.class);
                if (annotation != null && annotation.value().equals(modId.group(1))) {
                    mod = type.getDeclaredConstructor().newInstance();
                }
                final Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
                // Forge registers subscribers marked Bus.MOD on the mod's own event bus, but this
                // stub ignores bus() and puts every matching subscriber on the game bus.
                if (subscriber != null && subscriber.modid().equals(modId.group(1))) {
                    subscribers.add(type);
                }
            }
        }
        if (mod == null) {
            throw new IllegalStateException("No @Mod(\"" + modId.group(1) + "\") class in " + modPath);
        }
        subscribers.forEach(MinecraftForge.EVENT_BUS::register);
        return mod;
    }
}
