// Stand-in for Minecraft 1.20.1 (not the game's code): the screen that creates a world.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.screens.Screen;

public class CreateWorldScreen extends Screen {
}
