// Stand-in for Minecraft 1.20.1 (not the game's code): the screen that joins a server by its address.
package net.minecraft.client.gui.screens;

public class DirectJoinServerScreen extends Screen {
}
