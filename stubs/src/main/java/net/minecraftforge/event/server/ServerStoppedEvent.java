// Stand-in for Forge's ServerStoppedEvent: the server has fully stopped.
package net.minecraftforge.event.server;

import net.minecraftforge.eventbus.api.Event;

public class ServerStoppedEvent extends Event {
}
