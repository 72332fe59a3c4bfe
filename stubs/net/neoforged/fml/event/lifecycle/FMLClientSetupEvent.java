// Stand-in for FML's FMLClientSetupEvent: the client setup step of mod loading.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
