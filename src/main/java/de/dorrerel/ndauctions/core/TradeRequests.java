package de.dorrerel.ndauctions.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The way a trade begins: one player asks another, the other accepts or lets the ask expire.
 *
 * <p>A cooldown keeps the ask itself from becoming spam.  Holds no world objects.</p>
 */
public final class TradeRequests {

    private record Request(String target, long expiresAt) {}

    private final Map<String, Request> byRequester = new HashMap<>();
    /** When each player last asked: the rate limit is on the asker, not on the recipient. */
    private final Map<String, Long> lastAsked = new HashMap<>();

    /** Empty means the ask may go out; otherwise the words to say instead of asking. */
    public Optional<String> refusal(String requester, String target, long now, int cooldownSeconds) {
        if (requester.equals(target)) return Optional.of("You cannot trade with yourself.");

        Long last = lastAsked.get(requester);
        if (last != null && now - last < cooldownSeconds * 1000L) {
            return Optional.of("Wait "
                    + Math.max(1, (cooldownSeconds * 1000L - (now - last) + 999) / 1000)
                    + " s before asking again.");
        }
        return Optional.empty();
    }

    /** Record an ask that has just gone out: it stands until answered or the expiry passes. */
    public void ask(String requester, String target, long now, int requestSeconds) {
        byRequester.put(requester, new Request(target, now + requestSeconds * 1000L));
        lastAsked.put(requester, now);
    }

    /** Is there an unexpired ask from {@code requester} addressed to {@code target}? */
    public boolean pending(String requester, String target, long now) {
        Request request = byRequester.get(requester);
        return request != null && request.target().equals(target) && now < request.expiresAt();
    }

    /**
     * The accepting player does not have to repeat themselves: accepting with no name takes the only ask waiting on
     * them.  Empty when there is none, or when there is more than one to choose between.
     */
    public Optional<String> onlyRequesterOf(String target, long now) {
        String found = null;
        for (Map.Entry<String, Request> entry : byRequester.entrySet()) {
            if (!entry.getValue().target().equals(target) || now >= entry.getValue().expiresAt()) continue;
            if (found != null) return Optional.empty();
            found = entry.getKey();
        }
        return Optional.ofNullable(found);
    }

    /** Resolve an ask, accepted or refused: either way it is spent. */
    public void forget(String requester) {
        byRequester.remove(requester);
    }

    /** Everything involving one player, in both directions. */
    public void forgetPlayer(String player) {
        byRequester.remove(player);
        byRequester.values().removeIf(r -> r.target().equals(player));
        lastAsked.remove(player);
    }

    /** Forgets every request and cooldown. */
    public void clear() {
        byRequester.clear();
        lastAsked.clear();
    }
}
