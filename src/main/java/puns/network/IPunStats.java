package puns.network;

import puns.data.PunDataLoader;
import puns.data.ReactionType;

public interface IPunStats {

    /** Add a reaction for a pun */
    void addReaction(PunDataLoader.PunEntry pun, ReactionType reaction);

    /** Get approval rating (0-100) */
    int getApprovalRating(PunDataLoader.PunEntry pun);

    /** Get total positive points */
    int getPositivePoints(PunDataLoader.PunEntry pun);

    /** Get total negative points */
    int getNegativePoints(PunDataLoader.PunEntry pun);

    /** Get total stat count */
    int getStatsCount(PunDataLoader.PunEntry pun);

    /** Asynchronously fetch stats (network-based handlers use this) */
    void asyncFetchStats(PunDataLoader.PunEntry pun);
}
