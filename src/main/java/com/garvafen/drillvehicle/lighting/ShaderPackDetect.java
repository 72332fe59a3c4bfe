/*
 * Reports whether a shader pack is drawing its shadow pass. On first use it finds the pack's API
 * class by reflection and caches the instance and the method; if the lookup or the call fails, the
 * answer is false.
 */
package com.garvafen.drillvehicle.lighting;

import java.lang.reflect.Method;

/** Asks a shader pack (the Iris API, reached by reflection) whether it is drawing its shadow pass. */
final class ShaderPackDetect {
    /**
     * Looked up once. Both stay null when the API is absent.
     */
    private static Object api;
    private static Method shadowPass;
    private static boolean looked;

    private ShaderPackDetect() {}

    static boolean shadowPassActive() {
        if (!looked) {
            looked = true;
            try {
                Class<?> type = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                api = type.getMethod("getInstance").invoke(null);
                shadowPass = type.getMethod("isRenderingShadowPass");
            } catch (ReflectiveOperationException | LinkageError exception) {
                // A failed lookup leaves shadowPass null, so later calls return false without
                // looking again.
                shadowPass = null;
            }
        }
        try {
            return shadowPass != null && (Boolean) shadowPass.invoke(api);
        } catch (ReflectiveOperationException exception) {
            return false;
        }
    }
}
