/*
 * Runs the fishing round as a timed phase machine. cast() starts a round from READY, MISSED or
 * LANDED. Each update(dt) then moves CASTING to WAITING to BITE. A BITE becomes MISSED unless
 * strike() turns it into REELING, which ends in LANDED, where claimCatch() pays out once. The
 * other methods only read phase and elapsed to give progress fractions and a button label.
 */
package com.lorrotor.lagoon;

final class FishingRules {
    volatile Phase phase = Phase.READY;
    float castX;
    float castY;
    float elapsed;
    private float wait;
    private boolean claimed;

    void reset() {
        phase = Phase.READY;
        elapsed = 0f;
        claimed = false;
    }

    boolean cast(float x, float y, float biteWait) {
        if (phase != Phase.READY && phase != Phase.MISSED && phase != Phase.LANDED) return false;
        castX = x;
        castY = y;
        // Clamps the bite delay to 1.2–4.0 seconds, so 0.5 becomes 1.2 and 6 becomes 4.0.
        wait = Math.max(1.2f, Math.min(4.0f, biteWait));
        phase = Phase.CASTING;
        elapsed = 0f;
        claimed = false;
        return true;
    }

    void update(float dt) {
        // Each call adds at most 0.10 seconds, so a long frame gap cannot skip a phase. Casting,
        // for example, takes at least nine updates, and a negative dt adds nothing.
        dt = Math.max(0f, Math.min(0.10f, dt));
        elapsed += dt;
        // Only one transition happens per call, and elapsed restarts at zero, so any time past the
        // threshold is dropped.
        if (phase == Phase.CASTING && elapsed >= 0.90f) {
            phase = Phase.WAITING;
            elapsed = 0f;
        } else if (phase == Phase.WAITING && elapsed >= wait) {
            phase = Phase.BITE;
            elapsed = 0f;
        } else if (phase == Phase.BITE && elapsed >= 4.50f) {
            phase = Phase.MISSED;
            elapsed = 0f;
        } else if (phase == Phase.REELING && elapsed >= 2.00f) {
            phase = Phase.LANDED;
            elapsed = 0f;
        }
    }

    boolean strike() {
        if (phase != Phase.BITE) return false;
        phase = Phase.REELING;
        elapsed = 0f;
        return true;
    }

    boolean claimCatch() {
        // The claimed flag limits each landing to one catch. Only cast() and reset() clear it.
        if (phase != Phase.LANDED || claimed) return false;
        claimed = true;
        return true;
    }

    float retrieval() {
        // Progress for the 2-second reel: an elapsed time of 1.0 gives 0.5.
        if (phase == Phase.REELING) return Math.min(1f, elapsed / 2.0f);
        if (phase == Phase.LANDED) return 1f;
        return 0f;
    }

    float biteRemaining() {
        if (phase != Phase.BITE) return 0f;
        // Counts down from 1 over the 4.5-second bite window: an elapsed time of 0.9 gives 0.8.
        return Math.max(0f, 1f - elapsed / 4.5f);
    }

    float flight() {
        return phase == Phase.CASTING ? Math.min(1f, elapsed / 0.90f) : 1f;
    }

    boolean lineOut() {
        return phase == Phase.CASTING || phase == Phase.WAITING || phase == Phase.BITE || phase == Phase.REELING;
    }

    String action() {
        switch (phase) {
            case CASTING:
                return "ПОПЛАВОК ЛЕТИТ…";
            case WAITING:
                return "ЖДЁМ ПОКЛЁВКУ…";
            case BITE:
                return "ПОДСЕЧЬ РЫБУ!";
            case REELING:
                return "ВЫТЯГИВАЕМ РЫБКУ…";
            case LANDED:
                return "ЗАКИНУТЬ ЕЩЁ РАЗ";
            case MISSED:
                return "ЗАКИНУТЬ СНОВА";
            default:
                return "ЗАКИНУТЬ УДОЧКУ";
        }
    }

    boolean actionable() {
        // These are exactly the phases in which cast() or strike() would accept a tap.
        return phase == Phase.READY || phase == Phase.BITE || phase == Phase.MISSED || phase == Phase.LANDED;
    }

    enum Phase { READY, CASTING, WAITING, BITE, REELING, LANDED, MISSED }
}
