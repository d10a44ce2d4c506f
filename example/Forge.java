// The host's part of a Forge game with OptiFine, for example/run (see README): Minecraft's stand-in
// opens its hidden window with a current GL context, Forge's stand-in creates the @Mod classes, then
// OptiFine's stand-in creates each stage of each program in optifine/ (NAME.vsh, NAME.fsh), and the
// source that would go to the driver is printed.
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.mojang.blaze3d.platform.Window;
import net.minecraftforge.fml.ModLoader;
import net.optifine.shaders.Program;
import net.optifine.shaders.Shaders;

public class Forge {
    public static void main(String[] args) throws Exception {
        Window.open();
        ModLoader.construct();
        try (var files = Files.list(Path.of("optifine"))) {
            for (String name : files.map(f -> f.getFileName().toString()).filter(f -> f.endsWith(".vsh"))
                    .map(f -> f.substring(0, f.length() - 4)).sorted().toList()) {
                Program program = new Program(name);
                print(name, "vertex", Shaders.createVertShader(program, Files.readString(Path.of("optifine", name + ".vsh"))));
                print(name, "fragment", Shaders.createFragShader(program, Files.readString(Path.of("optifine", name + ".fsh"))));
            }
        }
    }

    static void print(String name, String stage, String source) {
        System.out.println("==== " + name + " " + stage + " ====");
        System.out.println(source.strip());
    }
}
