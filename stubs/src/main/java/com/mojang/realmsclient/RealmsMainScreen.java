// Stand-in for Minecraft 1.20.1 (not the game's code): the Realms screen.
package com.mojang.realmsclient;

import net.minecraft.client.gui.screens.Screen;

public class RealmsMainScreen extends Screen {
}
