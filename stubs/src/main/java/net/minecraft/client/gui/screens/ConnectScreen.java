// Stand-in for Minecraft 1.20.1 (not the game's code): the connection screen. It connects nowhere: the game's server is not rebuilt.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

public class ConnectScreen extends Screen {
    public final Screen parent;
    public final ServerAddress address;
    public final ServerData server;

    private ConnectScreen(Screen parent, ServerAddress address, ServerData server) {
        this.parent = parent;
        this.address = address;
        this.server = server;
    }

    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address, ServerData server, boolean quickPlay) {
        minecraft.setScreen(new ConnectScreen(parent, address, server));
        System.out.println("connecting to " + address + " (server " + server.name + ", " + server.ip + ")");
    }
}
