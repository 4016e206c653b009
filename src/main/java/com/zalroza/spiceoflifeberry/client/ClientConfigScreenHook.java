/*
 * Registers a config screen factory with the mod container, building SpiceOfLifeBerryConfigScreen
 * with the previous screen as its parent to return to.
 */
package com.zalroza.spiceoflifeberry.client;

import com.zalroza.spiceoflifeberry.client.screen.SpiceOfLifeBerryConfigScreen;

import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

public final class ClientConfigScreenHook {
  private ClientConfigScreenHook() {}

  public static void register(ModContainer container) {
    container.registerExtensionPoint(IConfigScreenFactory.class,
        (IConfigScreenFactory) (minecraft, parent) -> new SpiceOfLifeBerryConfigScreen(parent));
  }
}
