package io.github.talvodor.stitch.fabric;

import io.github.talvodor.stitch.iris.IrisShape;
import io.github.talvodor.stitch.iris.IrisWeaving;
import io.github.talvodor.stitch.minecraft.Readers;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;

/**
 * Boots Stitch on Fabric: tells the Iris side how to read the running Minecraft and where its
 * stitches come from.
 */
public final class StitchMod implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        FabricLoader loader = FabricLoader.getInstance();

        // Before 1.20.5 the orientation is taken from the view matrix rather than model space.
        IrisShape.viewSpace(before(loader, "1.20.5"));

        // Stitches are read with the naming set that matches the running Minecraft.
        IrisWeaving.stitches(Readers.of(variant(loader)));

        IrisWeaving.LOG.info("Stitch {}: {}",
                loader.getModContainer("stitch")
                        .map(mod -> mod.getMetadata().getVersion().getFriendlyString()).orElse("?"),
                loader.isModLoaded("iris")
                        ? "weaving stitches into Iris's shader pack programs"
                        : "Iris isn't installed, so there is nothing to weave into");
    }

    /** Pick the naming set for the running Minecraft version. */
    private static String variant(FabricLoader loader) {
        // Checks run oldest bound first, so each later branch only sees versions at or past the
        // one before; e.g. 1.20.1 fails the 1.19 check and gets "intermediary119".
        if (before(loader, "1.19")) return "intermediary118";
        if (before(loader, "26.1")) return "intermediary119";
        if (before(loader, "26.3")) return "official";
        return "official263";
    }

    /** True when the running Minecraft sorts before {@code version} under Fabric's version ordering. */
    private static boolean before(FabricLoader loader, String version) {
        try {
            // orElseThrow raises NoSuchElementException when no "minecraft" container exists, and
            // the catch below doesn't wrap that.
            Version running =
                    loader.getModContainer("minecraft").orElseThrow().getMetadata().getVersion();
            return running.compareTo(Version.parse(version)) < 0;
        } catch (VersionParsingException error) {
            // A bound that won't parse stops startup rather than letting the code pick a naming
            // set by guesswork.
            throw new IllegalStateException(error);
        }
    }
}
