// Stand-in for Minecraft 1.20.1 (not the game's code): a screen of the game's menus.
package net.minecraft.client.gui.screens;

public class Screen {
}
