package io.github.talvodor.stitch.iris.mixin;

import io.github.talvodor.stitch.iris.IrisWeaving;

import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Weaves into the programs returned by {@code patchVanilla} in Iris's older
 * {@code net.coderbot} package.
 */
@Mixin(targets = "net/coderbot/iris/pipeline/transform/TransformPatcher", remap = false)
abstract class LegacyTransformPatcherMixin {

    /** Notes the program name on the way in, for the weave on return. */
    @ModifyVariable(method = "patchVanilla", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private static String stitch$name(String name) {
        // Stored per thread; the RETURN injection reads and clears it, so both must hook the same
        // call on the same thread.
        IrisWeaving.building(name);
        // ordinal 0 picks the first String parameter, which is handed back unchanged.
        return name;
    }

    @Inject(method = "patchVanilla", at = @At("RETURN"), cancellable = true)
    private static void stitch$weave(CallbackInfoReturnable<Map<Object, String>> cir) {
        // A null result means the program Iris built is returned as it is.
        Map<Object, String> woven = IrisWeaving.weave(null, cir.getReturnValue());
        if (woven != null) {
            cir.setReturnValue(woven);
        }
    }
}
