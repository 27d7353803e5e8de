// Stand-in for the host (Minecraft): a namespaced id such as puns:vote.
package net.minecraft.resources;

/**
 * Takes any characters, unlike Minecraft, which rejects invalid namespaces and paths.
 */
public record ResourceLocation(String namespace, String path) {
    public static ResourceLocation parse(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? new ResourceLocation("minecraft", id) : new ResourceLocation(id.substring(0, colon), id.substring(colon + 1));
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
