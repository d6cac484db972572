// Stand-in for NeoForge's FML (the host): the loaded mod, handed to its constructor.
package net.neoforged.fml;

public class ModContainer {
}
