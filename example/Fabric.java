// The host's part of a Fabric game with Iris, for example/run (see README): Fabric Loader's stand-in
// creates the client entrypoints the mods name and calls them; then Iris's stand-in patches each
// program in iris/ (NAME.vsh + NAME.fsh), and what it hands back is printed. With "legacy", the
// programs go through the TransformPatcher of older Iris.
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.irisshaders.iris.pipeline.transform.TransformPatcher;

public class Fabric {
    public static void main(String[] args) throws Exception {
        FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)
                .forEach(ClientModInitializer::onInitializeClient);
        boolean legacy = List.of(args).contains("legacy");
        try (var files = Files.list(Path.of("iris"))) {
            for (String name : files.map(f -> f.getFileName().toString()).filter(f -> f.endsWith(".vsh"))
                    .map(f -> f.substring(0, f.length() - 4)).sorted().toList()) {
                String vertex = Files.readString(Path.of("iris", name + ".vsh"));
                String fragment = Files.readString(Path.of("iris", name + ".fsh"));
                Map<PatchShaderType, String> program = legacy
                        ? net.coderbot.iris.pipeline.transform.TransformPatcher.patchVanilla(name, vertex, fragment)
                        : TransformPatcher.patchVanilla(name, vertex, fragment);
                program.forEach((stage, source) -> {
                    System.out.println("==== " + name + " " + stage.name().toLowerCase() + " ====");
                    System.out.println(source.strip());
                });
            }
        }
    }
}
