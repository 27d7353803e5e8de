// Stand-in for the host (NeoForge): where a key binding applies.
package net.neoforged.neoforge.client.settings;

public enum KeyConflictContext { UNIVERSAL }
