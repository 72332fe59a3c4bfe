package com.garvafen.drillvehicle.mixin;

import com.garvafen.drillvehicle.entity.VehicleParts;

import net.minecraft.class_1297;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets the server level's {@code getEntityOrPart} resolve ids of vehicle and trailer parts: when
 * the level itself finds nothing, the id is looked up in {@link VehicleParts}.
 */
@Mixin(class_3218.class)
public abstract class ServerLevelPartsMixin {

    @Inject(method = "getEntityOrPart", at = @At("RETURN"), cancellable = true)
    private void drillvehicle$findPart(int id, CallbackInfoReturnable<class_1297> cir) {
        // Parts are looked up only when the level found nothing, so a real entity with the same id
        // always wins. Injecting at RETURN covers every return path.
        if (cir.getReturnValue() == null) {
            class_1297 part = VehicleParts.findPart((class_3218) (Object) this, id);
            if (part != null) cir.setReturnValue(part);
        }
    }
}
