// Stand-in for the host (NeoForge network): runs a received payload on the receiving side's main thread.
package net.neoforged.neoforge.network.handling;

@FunctionalInterface
public interface IPayloadHandler<T> {
    void handle(T payload, IPayloadContext context);
}
