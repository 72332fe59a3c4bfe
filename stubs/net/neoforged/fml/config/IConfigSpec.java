// Stand-in for FML's IConfigSpec: a config layout a mod registers with its container.
package net.neoforged.fml.config;

/**
 * Empty here; FML's IConfigSpec declares methods for loading and checking a config.
 */
public interface IConfigSpec {
}
