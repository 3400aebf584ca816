// Stand-in for Forge 1.20.1 (not Forge's code): the order in which listeners are called, first to last.
package net.minecraftforge.eventbus.api;

public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST
}
