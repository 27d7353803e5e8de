package puns.data;

import net.minecraft.network.chat.Component;

/**
 * The ten reactions a player can give a pun, from the happiest to the unhappiest face. The points
 * count towards a pun's positive or negative total; NEUTRAL counts for neither. Packets carry
 * name() and the server reads it back with valueOf.
 */
public enum ReactionType {
    ROLLING(3),
    ZANY(2),
    COOL(2),
    SMILING(1),
    NEUTRAL(0),
    EXPRESSIONLESS(-1),
    GRIMACE(-1),
    CRINGE(-2),
    CROSSED(-2),
    ANGRY(-3);

    private final int points;

    ReactionType(int points) {
        this.points = points;
    }

    public int getPoints() {
        return points;
    }

    /** The text of the floating bubble, e.g. puns.bubble.rolling. */
    public Component getBubble() {
        return Component.translatable("puns.bubble." + name().toLowerCase());
    }
}
