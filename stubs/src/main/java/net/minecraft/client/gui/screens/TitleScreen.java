// Stand-in for Minecraft 1.20.1 (not the game's code): the title screen.
package net.minecraft.client.gui.screens;

public class TitleScreen extends Screen {
}
