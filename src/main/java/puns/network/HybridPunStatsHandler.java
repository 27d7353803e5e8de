/*
 * Routes each stats call to one of two backends, chosen per pun on every call. The remote handler
 * is used when online mode is on in the common config and the pun matches a remote pun; otherwise
 * the local handler is used. Because the config is read on each call, changing it affects later
 * calls without rebuilding this object. Both backends are built eagerly, so creating this handler
 * loads the local stats file.
 */
package puns.network;

import puns.Puns;
import puns.config.Config;
import puns.data.PunDataLoader;
import puns.data.ReactionType;

/**
 * Delegates between local and remote stats handlers.
 */
public class HybridPunStatsHandler implements IPunStats {

    public final LocalPunStats local = new LocalPunStats();
    public final PunStats remote = new PunStats();

    @Override
    public void addReaction(PunDataLoader.PunEntry pun, ReactionType reaction) {
        // A null pun is dropped before delegate is consulted, so neither backend sees it.
        if (pun == null) return;
        delegate(pun).addReaction(pun, reaction);
    }

    @Override
    public void asyncFetchStats(PunDataLoader.PunEntry pun) {
        try {
            delegate(pun).asyncFetchStats(pun);
        } catch (NumberFormatException e) {
            Puns.LOGGER.warn("Invalid punId for asyncFetchStats: " + pun.id());
        }
    }

    @Override
    public int getApprovalRating(PunDataLoader.PunEntry pun) {
        return delegate(pun).getApprovalRating(pun);
    }

    @Override
    public int getPositivePoints(PunDataLoader.PunEntry pun) {
        return delegate(pun).getPositivePoints(pun);
    }

    @Override
    public int getNegativePoints(PunDataLoader.PunEntry pun) {
        return delegate(pun).getNegativePoints(pun);
    }

    @Override
    public int getStatsCount(PunDataLoader.PunEntry pun) {
        return delegate(pun).getStatsCount(pun);
    }

    public IPunStats delegate(PunDataLoader.PunEntry pun) {
        // Both conditions must hold for remote, e.g. a remote-matching pun with online disabled
        // still goes to local.
        return (Config.COMMON.enableOnline.get() && PunDataLoader.matchesRemotePun(pun)) ? remote : local;
    }
}
