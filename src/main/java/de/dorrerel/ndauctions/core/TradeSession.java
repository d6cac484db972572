package de.dorrerel.ndauctions.core;

/**
 * One trade between two players: the two RYO offers, the two acceptances, the two confirmations, and the rule that
 * any change takes them all off again.
 *
 * <p>Holds no world objects.</p>
 */
public final class TradeSession {

    private final String first;
    private final String second;

    private long ryoFirst;
    private long ryoSecond;

    private boolean acceptedFirst;
    private boolean acceptedSecond;

    private boolean confirmedFirst;
    private boolean confirmedSecond;

    public enum Stage {
        /** Both can still change their offers. */
        PLACING,
        /** One has accepted; changing the trade unaccepts both. */
        ONE_ACCEPTED,
        /** Both have accepted: waiting for the confirmations. */
        CONFIRMING,
        /** One has confirmed; a change anywhere drops the trade back to PLACING. */
        ONE_CONFIRMED,
        /** Both confirmed. */
        COMPLETED,
        /** Someone backed out. */
        CANCELLED
    }

    private Stage stage = Stage.PLACING;

    public TradeSession(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String first() {
        return first;
    }

    public String second() {
        return second;
    }

    public Stage stage() {
        return stage;
    }

    public boolean involves(String player) {
        return first.equals(player) || second.equals(player);
    }

    public String other(String player) {
        return first.equals(player) ? second : first;
    }

    public long ryoOf(String player) {
        return first.equals(player) ? ryoFirst : ryoSecond;
    }

    /** Has this side clicked accept. */
    public boolean acceptedBy(String player) {
        return first.equals(player) ? acceptedFirst : acceptedSecond;
    }

    public boolean confirmedBy(String player) {
        return first.equals(player) ? confirmedFirst : confirmedSecond;
    }

    public boolean open() {
        return stage != Stage.COMPLETED && stage != Stage.CANCELLED;
    }

    /**
     * Something in the trade moved.  Every acceptance and confirmation is forgotten and the trade drops to
     * {@link Stage#PLACING}, so nothing may be swapped in under an acceptance.
     */
    public void changed() {
        if (!open()) return;
        confirmedFirst = confirmedSecond = false;
        acceptedFirst = acceptedSecond = false;
        stage = Stage.PLACING;
    }

    /** A player sets a new RYO amount on their side of the offer: negative is taken as zero. */
    public void offerRyo(String player, long amount) {
        long clean = Math.max(0, amount);
        if (first.equals(player)) ryoFirst = clean; else ryoSecond = clean;
        changed();
    }

    /**
     * One more click on accept.  Returns the stage it leaves the trade in, which is {@link Stage#CONFIRMING} once
     * both sides have accepted.
     */
    public Stage accept(String player) {
        if (stage != Stage.PLACING && stage != Stage.ONE_ACCEPTED) return stage;
        if (first.equals(player)) acceptedFirst = true; else acceptedSecond = true;
        stage = (acceptedFirst && acceptedSecond) ? Stage.CONFIRMING : Stage.ONE_ACCEPTED;
        return stage;
    }

    public Stage confirm(String player) {
        if (stage != Stage.CONFIRMING && stage != Stage.ONE_CONFIRMED) return stage;
        if (first.equals(player)) confirmedFirst = true; else confirmedSecond = true;
        stage = (confirmedFirst && confirmedSecond) ? Stage.COMPLETED : Stage.ONE_CONFIRMED;
        return stage;
    }

    public void cancel() {
        if (open()) stage = Stage.CANCELLED;
    }
}
