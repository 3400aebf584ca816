// Stand-in for Minecraft 1.20.1 (not the game's code): the single-player world list.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.screens.Screen;

public class SelectWorldScreen extends Screen {
}
