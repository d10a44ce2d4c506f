package io.github.talvodor.stitch.iris.mixin;

import io.github.talvodor.stitch.iris.IrisWeaving;

import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Weaves into the programs returned by {@code patchVanilla} in Iris's older
 * {@code net.coderbot} package.
 */
@Mixin(targets = "net/coderbot/iris/pipeline/transform/TransformPatcher", remap = false)
abstract class LegacyTransformPatcherMixin {

    @Inject(method = "patchVanilla", at = @At("RETURN"), cancellable = true)
    private static void stitch$weave(CallbackInfoReturnable<Map<Object, String>> cir) {
        Map<Object, String> woven = IrisWeaving.weave(null, cir.getReturnValue());
        if (woven != null) {
            cir.setReturnValue(woven);
        }
    }
}
