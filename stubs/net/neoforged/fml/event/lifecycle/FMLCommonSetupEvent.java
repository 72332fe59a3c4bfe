// Stand-in for FML's FMLCommonSetupEvent: the common setup step of mod loading.
package net.neoforged.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
