// Stand-in for Minecraft 1.20.1 (not the game's code): the client, here only the screen it shows.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public Screen screen;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Opens the screen unless a listener of ScreenEvent.Opening cancels it. */
    public void setScreen(Screen next) {
        String name = next.getClass().getSimpleName();
        if (MinecraftForge.EVENT_BUS.post(new ScreenEvent.Opening(next))) {
            System.out.println("screen cancelled: " + name);
        } else {
            screen = next;
            System.out.println("screen opened: " + name);
        }
    }
}
