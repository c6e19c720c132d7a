/*
 * Unit tests of pure game rules, run without the Android runtime. They cover the fishing phase
 * machine, zone names, direction words, rewards, card widths, the ambient crossfade, aiming and
 * reach, and the facing of cap faces in generated fin and wing meshes. Each expected number is
 * checked directly against the method that computes it, so these assertions pin the tuning values.
 */
package com.lorrotor.lagoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class RulesTest {
    @Test
    public void fishingPhasesRunOneWayAndALandingIsClaimedOnce() {
        FishingRules rules = new FishingRules();
        // A strike before any cast is refused.
        assertFalse(rules.strike());
        assertTrue(rules.cast(.2f, -.3f, 0f));
        // A second cast is refused while the first is still in flight.
        assertFalse(rules.cast(0f, 0f, 2f));
        // Casting ends between 0.89 and 0.91 seconds after the cast, and then waiting begins.
        step(rules, .89f);
        assertEquals(FishingRules.Phase.CASTING, rules.phase);
        step(rules, .02f);
        assertEquals(FishingRules.Phase.WAITING, rules.phase);
        // With a third cast argument of 0, the bite comes between 2.10 and 2.12 seconds after the
        // cast.
        step(rules, 1.19f);
        assertEquals(FishingRules.Phase.WAITING, rules.phase);
        step(rules, .02f);
        assertEquals(FishingRules.Phase.BITE, rules.phase);
        // A bite left unanswered for 4.51 seconds becomes MISSED, and a miss cannot be claimed as
        // a catch.
        step(rules, 4.51f);
        assertEquals(FishingRules.Phase.MISSED, rules.phase);
        assertFalse(rules.claimCatch());

        // A new cast is accepted from MISSED; with a third argument of 9, the bite comes between
        // 4.90 and 4.92 seconds after it.
        assertTrue(rules.cast(0f, 0f, 9f));
        step(rules, .91f);
        step(rules, 3.99f);
        assertEquals(FishingRules.Phase.WAITING, rules.phase);
        step(rules, .02f);
        assertTrue(rules.strike());
        step(rules, 1f);
        // One second after the strike the retrieval is half done, and the fish lands just past two
        // seconds.
        assertEquals(.5f, rules.retrieval(), .01f);
        step(rules, 1.01f);
        assertEquals(FishingRules.Phase.LANDED, rules.phase);
        // A landing can be claimed exactly once, and a negative time step afterwards leaves LANDED
        // in place.
        assertTrue(rules.claimCatch());
        assertFalse(rules.claimCatch());
        rules.update(-5f);
        assertEquals(FishingRules.Phase.LANDED, rules.phase);
    }

    private static void step(FishingRules rules, float seconds) {
        // Feeds the time in slices of at most 0.01 seconds, with the last slice being the
        // remainder. Stopping below 1e-4 absorbs float error from the repeated subtraction, so no
        // near-zero extra update is sent; for example, 0.02 gives two updates of 0.01.
        for (; seconds > 1e-4f; seconds -= .01f) rules.update(Math.min(.01f, seconds));
    }

    @Test
    public void theGuideNamesZonesDirectionsAndRewards() {
        // The reef starts at exactly -20, so the bay holds only positions below it.
        assertEquals("Черепашья бухта", ExpeditionRules.zone(-20.01f));
        assertEquals("Солнечный риф", ExpeditionRules.zone(-20f));
        assertEquals("Коралловый сад", ExpeditionRules.zone(-6f));
        assertEquals("Синяя глубина", ExpeditionRules.zone(7f));
        assertEquals("Пещеры мурен", ExpeditionRules.zone(20f));
        // At (1, 0.8) the target counts as near. An offset of 1 vertically or 0.5 horizontally is
        // too small to be named, while 1.5 and 2 are named.
        assertEquals("РЯДОМ", ExpeditionRules.direction(1f, .8f));
        assertEquals("вправо · вниз", ExpeditionRules.direction(2f, -1.5f));
        assertEquals("влево", ExpeditionRules.direction(-2f, 1f));
        assertEquals("вверх", ExpeditionRules.direction(.5f, 2f));
        // With every flag false the reward is 20, and with every flag true it is 320; dropping the
        // last count from 9 to 0 takes 40 off the full reward.
        assertEquals(20, ExpeditionRules.reward(false, false, false, false, 9));
        assertEquals(320, ExpeditionRules.reward(true, true, true, true, 9));
        assertEquals(280, ExpeditionRules.reward(true, true, true, true, 0));
        // The card is 240 for a width of 200 and 575 for 599, then drops to 276 at 600; at 2000 it
        // is 420.
        assertEquals(240, ExpeditionRules.cardWidth(200, 12));
        assertEquals(575, ExpeditionRules.cardWidth(599, 12));
        assertEquals(276, ExpeditionRules.cardWidth(600, 12));
        assertEquals(420, ExpeditionRules.cardWidth(2000, 12));
    }

    @Test
    public void theAmbientMixCrossfadesAtEqualPowerAndDucksToAFifth() {
        for (float blend : new float[]{0f, .3f, .5f, 1f}) {
            // Each gain is divided by its full level (0.34 under, 0.24 over), and the squared
            // results must sum to 1 at every blend, the equal-power rule. The ducked over gain
            // must be one fifth of the plain one.
            float under = AmbientMix.gain(blend, false, false) / .34f, over = AmbientMix.gain(blend, true, false) / .24f;
            assertEquals(1f, under * under + over * over, 1e-5f);
            assertEquals(AmbientMix.gain(blend, true, false) * .2f, AmbientMix.gain(blend, true, true), 1e-6f);
        }
        // A blend below 0 acts as 0 and gives the full under level.
        assertEquals(.34f, AmbientMix.gain(-1f, false, false), 1e-6f);
        float blend = 0f;
        // Each step moves the blend by 0.04, so 25 steps reach exactly 1, where it stays; one step
        // back down gives 0.96.
        for (int i = 0; i < 25; i++) blend = AmbientMix.step(blend, true);
        assertEquals(1f, blend, 0f);
        assertEquals(1f, AmbientMix.step(blend, true), 0f);
        assertEquals(.96f, AmbientMix.step(blend, false), 1e-6f);
    }

    @Test
    public void aimAndReachFollowTheTouchAndTheFacing() {
        // A touch at 0 or 1 aims at -0.76 or +0.76 times the second argument. Vertically, 0 gives
        // +0.32 and 1 gives -0.36 times it.
        assertEquals(-.76f * 3f, FishingMotion.aimX(0f, 3f), 1e-5f);
        assertEquals(.76f * 3f, FishingMotion.aimX(1f, 3f), 1e-5f);
        assertEquals(.32f * 2f, FishingMotion.aimY(0f, 2f), 1e-5f);
        assertEquals(-.36f * 2f, FishingMotion.aimY(1f, 2f), 1e-5f);
        // With these arguments the hand is 0.354 away, which is catchable; facing -1 at 2 is not.
        assertEquals(.354f, LagoonView.handCatchDistance(0, 0, 1, 1f, .3f), .001f);
        assertTrue(LagoonView.catchableDistance(LagoonView.handCatchDistance(0, 0, 1, 1f, .3f)));
        assertFalse(LagoonView.catchableDistance(LagoonView.handCatchDistance(0, 0, -1, 2f, .3f)));
        // Projection turns 2 into about 1.774 when the second value is 0, and leaves 3 unchanged
        // when the first two arguments are equal.
        assertEquals(1.774f, LagoonView.projectedRelative(2f, 0f, -1.1f), .001f);
        assertEquals(3f, LagoonView.projectedRelative(3f, 3f, -1.1f), 0f);
        // The observation value stays within 0 and 1: from 0.99 it stops at 1, and from 0.01 it
        // stops at 0. From 0.5, with the last flag false, it falls by 0.135 over a 0.1 step.
        assertEquals(1f, LagoonView.observationStep(.99f, .1f, 1.15f, true, true), 0f);
        assertEquals(.5f - .135f, LagoonView.observationStep(.5f, .1f, 1.15f, true, false), 1e-6f);
        assertEquals(0f, LagoonView.observationStep(.01f, .1f, 1.15f, false, true), 0f);
        // Darkness is 0.29 at depth 9.5 and exactly 0.58 at 40.
        assertEquals(.29f, LagoonView.depthDarkness(9.5f), 1e-6f);
        assertEquals(.58f, LagoonView.depthDarkness(40f), 0f);
    }

    @Test
    public void finsAndWingsFaceOutward() {
        // Checks all 12 fish species and all 3 shark variants.
        for (int species = 0; species < 12; species++) assertCapsFaceOut(FishGeometry.create(species));
        for (int variant = 0; variant < 3; variant++) assertCapsFaceOut(SharkGeometry.create(variant));
    }

    /**
     * The flat faces of a fin prism or a wing lens come in stacks over the same x, y points; from
     * the lowest z up they face -z and +z in turn.
     */
    private static void assertCapsFaceOut(float[] mesh) {
        // Groups flat faces by footprint, keyed by the sorted x,y of their three corners, and
        // orders each group by summed z.
        Map<String, TreeMap<Float, Float>> stacks = new HashMap<>();
        // Each triangle takes 18 floats: three corners, each with x, y, z followed by its normal.
        for (int i = 0; i < mesh.length; i += 18) {
            float[] normal = Arrays.copyOfRange(mesh, i + 3, i + 6);
            // Only triangles whose three corner normals are equal and have a z part count as caps;
            // side faces are skipped.
            if (Math.abs(normal[2]) < 1e-3f || !Arrays.equals(normal, Arrays.copyOfRange(mesh, i + 9, i + 12))
                    || !Arrays.equals(normal, Arrays.copyOfRange(mesh, i + 15, i + 18))) continue;
            String[] points = new String[3];
            for (int j = 0; j < 3; j++) points[j] = mesh[i + 6 * j] + "," + mesh[i + 6 * j + 1];
            // Sorting the corners makes the key independent of winding order.
            Arrays.sort(points);
            // The sum of the three z values orders the stack, and a later face with the same sum
            // in one stack replaces the earlier one.
            stacks.computeIfAbsent(String.join(" ", points), k -> new TreeMap<>()).put(mesh[i + 2] + mesh[i + 8] + mesh[i + 14], normal[2]);
        }
        for (TreeMap<Float, Float> stack : stacks.values()) {
            int k = 0;
            // Going up each stack from the lowest face, the sign of the normal's z must alternate
            // -1, +1, -1 and so on.
            for (float nz : stack.values()) assertEquals(k++ % 2 == 0 ? -1f : 1f, Math.signum(nz), 0f);
        }
    }
}
