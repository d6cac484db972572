/*
 * Checks TradeSession's stages and TradeRequests' cooldown, expiry and single-requester rules,
 * using plain ids and millisecond times.
 */
package de.dorrerel.ndauctions.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import org.junit.jupiter.api.Test;

/** The trade's stages and the requests that open it. */
class TradeTest {

    @Test
    void aTradeCompletesWhenBothAcceptThenBothConfirm() {
        TradeSession session = new TradeSession("a", "b");
        // Confirming before both have accepted changes nothing, so the trade stays in PLACING.
        assertEquals(TradeSession.Stage.PLACING, session.confirm("a"));
        assertEquals(TradeSession.Stage.ONE_ACCEPTED, session.accept("a"));
        assertEquals(TradeSession.Stage.CONFIRMING, session.accept("b"));
        assertEquals(TradeSession.Stage.ONE_CONFIRMED, session.confirm("b"));
        assertEquals(TradeSession.Stage.COMPLETED, session.confirm("a"));
    }

    @Test
    void aChangeCallsEveryAcceptanceOffUntilTheTradeEnds() {
        TradeSession session = new TradeSession("a", "b");
        session.accept("a");
        session.accept("b");
        session.confirm("a");
        // A negative ryo offer is stored as 0, and the change resets both players' accept and
        // confirm.
        session.offerRyo("b", -5);
        assertEquals(0, session.ryoOf("b"));
        assertEquals(TradeSession.Stage.PLACING, session.stage());
        assertFalse(session.acceptedBy("a") || session.confirmedBy("a"));
        session.cancel();
        // Once the trade is cancelled, a later change does not revive it.
        session.changed();
        assertEquals(TradeSession.Stage.CANCELLED, session.accept("a"));
    }

    @Test
    void requestsHaveACooldownAnExpiryAndOneRequesterToAccept() {
        TradeRequests requests = new TradeRequests();
        assertEquals(Optional.of("You cannot trade with yourself."), requests.refusal("a", "a", 0, 5));
        requests.ask("a", "b", 0, 30);
        // The cooldown belongs to the asker: a cannot ask c 1 ms after asking b, but can at 5000.
        assertEquals(Optional.of("Wait 5 s before asking again."), requests.refusal("a", "c", 1, 5));
        assertTrue(requests.refusal("a", "c", 5_000, 5).isEmpty());
        assertTrue(requests.pending("a", "b", 29_999));
        // A request asked at 0 with a 30 s expiry lapses at exactly 30000.
        assertFalse(requests.pending("a", "b", 30_000));
        assertEquals(Optional.of("a"), requests.onlyRequesterOf("b", 0));
        requests.ask("c", "b", 0, 30);
        // With two requesters, b has no single one to accept.
        assertEquals(Optional.empty(), requests.onlyRequesterOf("b", 0));
        requests.forgetPlayer("b");
        // Forgetting b also drops the requests sent to b.
        assertFalse(requests.pending("c", "b", 0));
    }
}
