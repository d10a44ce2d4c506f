/*
 * Mixin into net.optifine.shaders.Shaders that links OptiFine's shader creation to the weaving. At
 * the start of createVertShader, createFragShader and createGeomShader it records the program's
 * name and stage for the current thread, and at their return it clears that record. The source
 * argument of shaderSource is replaced by whatever weave returns. With remap = false, the method
 * names are used exactly as written.
 */
package io.github.talvodor.stitch.optifine.mixin;

import io.github.talvodor.stitch.optifine.OptiFinePrograms;
import io.github.talvodor.stitch.optifine.OptiFineWeaving;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.optifine.shaders.Shaders", remap = false)
abstract class ShadersMixin {
    @Inject(method = "createVertShader", at = @At("HEAD"))
    private static void stitch$vertex(@Coerce Object program, String file, CallbackInfoReturnable<Integer> cir) {
        // The name comes from OptiFinePrograms.name and can be null, which makes weave pass this
        // stage through.
        OptiFineWeaving.compiling(OptiFinePrograms.name(program), "vertex");
    }

    @Inject(method = "createFragShader", at = @At("HEAD"))
    private static void stitch$fragment(@Coerce Object program, String file, CallbackInfoReturnable<Integer> cir) {
        OptiFineWeaving.compiling(OptiFinePrograms.name(program), "fragment");
    }

    @Inject(method = "createGeomShader", at = @At("HEAD"))
    private static void stitch$geometry(@Coerce Object program, String file, CallbackInfoReturnable<Integer> cir) {
        OptiFineWeaving.compiling(OptiFinePrograms.name(program), "geometry");
    }

    /**
     * A single handler clears the record after any of the three creation methods returns.
     */
    @Inject(method = {"createVertShader", "createFragShader", "createGeomShader"}, at = @At("RETURN"))
    private static void stitch$compiled(@Coerce Object program, String file, CallbackInfoReturnable<Integer> cir) {
        OptiFineWeaving.compiled();
    }

    /**
     * The source argument is swapped at the start of shaderSource. Outside a recorded creation
     * call, weave returns it unchanged.
     */
    @ModifyVariable(method = "shaderSource", at = @At("HEAD"), argsOnly = true)
    private static String stitch$weave(String source) {
        return OptiFineWeaving.weave(source);
    }
}
