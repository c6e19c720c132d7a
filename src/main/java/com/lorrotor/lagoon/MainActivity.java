/*
 * Builds the whole screen in code on one FrameLayout: the LagoonView at the bottom, then a score
 * and guide block, a timed message banner and the menu, surface and action buttons. On top of
 * those sit at most one discovery card and one pause panel, each held in its own field. The
 * package-private methods update the HUD, play sounds and open cards, and the private ones build
 * panels and overlays. A non-null menu means the game is held paused, so onResume leaves it
 * paused. A card's narration ducks the ambience through AmbientAudio until it ends or the card
 * closes.
 */
package com.lorrotor.lagoon;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;

/**
 * The lagoon under its HUD: score, guide, message banner, the catch/action, surface and menu
 * buttons, the discovery cards with their narrated voice and the pause menu with the maps, the
 * album, the quiz and the update check. Built in code.
 */
public final class MainActivity extends Activity {
    /**
     * ARGB colours: PANEL is the translucent fill of cards and panels and GOLD their usual border.
     * CATCH, STUDY and IDLE colour the action button by state, and BUTTON colours the other
     * buttons.
     */
    private static final int PANEL = 0xE6082B45, GOLD = 0xFFFFD36B, CATCH = 0xFFE8702A, STUDY = 0xFF17A589,
            IDLE = 0xFF4A6272, BUTTON = 0xFF1B6A8F;
    /**
     * Main-looper handler, used only to schedule hiding the message banner.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private SharedPreferences prefs;
    private LagoonView lagoon;
    private AmbientAudio audio;
    private UpdateService updates;
    private Typeface regular, bold;
    private FrameLayout root;
    private TextView score, guide, message;
    /**
     * One shared Runnable, so showGameMessage can cancel the hide queued by an earlier message
     * before queueing a new one.
     */
    private final Runnable hideMessage = () -> message.setVisibility(View.GONE);
    private Button action, surface;
    /**
     * The open card and pause-panel overlays, null when none; menu stays set while any panel
     * (menu, map, album or quiz) is shown.
     */
    private View card, menu;
    /**
     * Narration of the open card; null when nothing plays, which is what stopVoice checks.
     */
    private MediaPlayer voice;
    private LagoonMapView map;
    /**
     * map is non-null only while the map panel is shown; mapState is the array that map view was
     * given, and updateGuide refreshes it in place.
     */
    private float[] mapState;
    private final Random random = new Random();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fonts load before the support check because text() uses them, including for the
        // unsupported-device message.
        regular = getResources().getFont(R.font.lagoon_regular);
        bold = getResources().getFont(R.font.lagoon_bold);
        // On this path every other field stays null, and the lifecycle methods check lagoon or
        // audio for null before touching them.
        if (!LagoonView.supported(this)) {
            TextView unsupported = text("Для игры нужна поддержка OpenGL ES 2.0. Это устройство её не даёт.", 20, true);
            unsupported.setGravity(Gravity.CENTER);
            setContentView(unsupported);
            return;
        }
        prefs = getSharedPreferences("lagoon", MODE_PRIVATE);
        audio = new AmbientAudio(this);
        updates = new UpdateService(this);
        lagoon = new LagoonView(this);
        root = new FrameLayout(this);
        // Added first so every later child (HUD, buttons, overlays) draws over the scene.
        root.addView(lagoon);
        LinearLayout hud = new LinearLayout(this);
        hud.setOrientation(LinearLayout.VERTICAL);
        hud.setBackground(round(0x99082B45, 0));
        score = text("", 17, true);
        guide = text("", 14, false);
        hud.addView(score);
        hud.addView(guide);
        place(hud, Gravity.TOP | Gravity.START);
        message = text("", 16, true);
        message.setBackground(round(PANEL, GOLD));
        message.setVisibility(View.GONE);
        place(message, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        place(button("МЕНЮ", BUTTON, v -> openMenu()), Gravity.TOP | Gravity.END);
        surface = button("", BUTTON, v -> lagoon.toggleSurfaceMode());
        place(surface, Gravity.BOTTOM | Gravity.START);
        action = button("", IDLE, v -> lagoon.catchNearest());
        place(action, Gravity.BOTTOM | Gravity.END);
        setContentView(root);
        // Initial labels are set only here, after all views exist; setSurfaceButtonFishing(false)
        // also passes false to the ambience.
        setSurfaceButtonFishing(false);
        setCatchButton(false, null);
        // The stored score defaults to 0 on first launch; the species count comes from the scene.
        updateScore(prefs.getInt("score", 0), lagoon.discoveredCount());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (lagoon == null) return;
        // Pending updates resume even under an open menu; the early return after it keeps a paused
        // game paused until the player picks ПРОДОЛЖИТЬ.
        updates.resumePending();
        if (menu != null) return;
        lagoon.setPaused(false);
        audio.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (lagoon == null) return;
        lagoon.setPaused(true);
        audio.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a queued banner hide; the audio check then skips the release on the
        // unsupported-device path, where no audio was created.
        main.removeCallbacks(hideMessage);
        if (audio == null) return;
        stopVoice();
        audio.release();
    }

    void updateScore(int points, int count) {
        // For example, 180 points and 1 species out of 12 read "Очки: 180 · Виды: 1/12".
        score.setText("Очки: " + points + " · Виды: " + count + "/" + FishSpecies.ALL.length);
    }

    void updateGuide(String name, String zone, String direction, int combo) {
        // An empty direction drops its segment and a combo of 1 or less adds nothing; combo 2
        // appends " · серия ×2".
        guide.setText("Цель: " + name + " · " + zone + (direction.isEmpty() ? "" : " · " + direction)
                + (combo > 1 ? " · серия ×" + combo : ""));
        if (map == null) return;
        // Copies into the existing array instead of reassigning, because the open LagoonMapView
        // draws from the array it was built with; it is then redrawn.
        System.arraycopy(lagoon.mapSnapshot(), 0, mapState, 0, mapState.length);
        map.invalidate();
    }

    void updateFishingGuide(String text) { guide.setText(text); }

    void showGameMessage(String text) {
        message.setText(text);
        message.setVisibility(View.VISIBLE);
        main.removeCallbacks(hideMessage);
        // Each message restarts the 3.5 s timer, so the banner hides 3.5 s after the latest one.
        main.postDelayed(hideMessage, 3500);
    }

    /**
     * Out of reach the button stays pressable but dimmed, so that a press gets the Scene's hint.
     */
    void setCatchButton(boolean inReach, String name) {
        styleAction(inReach ? "ПОЙМАТЬ: " + name : "ПОЙМАТЬ", inReach ? CATCH : IDLE, true);
        // Must follow styleAction, which sets alpha 1 for any enabled button; this overrides it to
        // 0.6 when out of reach.
        action.setAlpha(inReach ? 1f : .6f);
    }

    void setStudyButton(String name) { styleAction("ИЗУЧИТЬ: " + name, STUDY, true); }

    /**
     * A disabled button gets the IDLE colour and 0.6 alpha from styleAction.
     */
    void setActionButton(String text, boolean enabled) { styleAction(text, enabled ? CATCH : IDLE, enabled); }

    private void styleAction(String text, int color, boolean enabled) {
        action.setText(text);
        action.setBackground(round(color, 0));
        action.setEnabled(enabled);
        action.setAlpha(enabled ? 1f : .6f);
    }

    void setSurfaceButtonFishing(boolean fishing) {
        // The label names where a press goes next: "В МОРЕ" while fishing, "НА ПЛОТ" otherwise.
        surface.setText(fishing ? "В МОРЕ" : "НА ПЛОТ");
        audio.setSurface(fishing);
    }

    void playFishTouch() { audio.playFishTouch(); }

    void playDiscoverySound() { audio.playDiscovery(); }

    /**
     * Defaults to true until the menu switch stores a value.
     */
    boolean autoCardsEnabled() { return prefs.getBoolean("auto_cards", true); }

    void showFish(FishSpecies species, int index, String subtitle) {
        // The card accent is whichever of the body and accent colours has the higher chroma, with
        // the body winning ties.
        int accent = FishSpecies.chroma(species.body) >= FishSpecies.chroma(species.accent) ? species.body : species.accent;
        // Photo and narration resources share the index; for example, 3 gives fish_photo_03 and
        // fish_voice_03.
        showCard(resource("drawable", "fish_photo", index), accent, species.russian, species.english,
                species.latin, species.fact, subtitle, resource("raw", "fish_voice", index));
    }

    void showShark(int type, int reward) {
        // Sharks get no English or Latin line, and a reward of 0 or less shows no note.
        showCard(resource("drawable", "shark_card", type), GOLD, SharkGeometry.NAMES[type], null, null,
                SharkGeometry.FACTS[type], reward > 0 ? "НАГРАДА +" + reward : null, resource("raw", "shark_voice", type));
    }

    void showCreature(int type, int reward) {
        // Creature photos come from the species_photo series offset by 15, so type 0 uses
        // species_photo_15, while the album uses species_photo_00 onward for fish.
        showCard(resource("drawable", "species_photo", 15 + type), GOLD, LagoonCreature.NAMES[type],
                LagoonCreature.ENGLISH[type], LagoonCreature.LATIN[type], LagoonCreature.FACTS[type],
                reward > 0 ? "НАГРАДА +" + reward : null, resource("raw", "creature_voice", type));
    }

    private int resource(String type, String prefix, int index) {
        // Builds a two-digit, zero-padded name with Locale.ROOT so the digits stay ASCII in any
        // device locale; getIdentifier returns 0 when no such resource exists.
        return getResources().getIdentifier(String.format(Locale.ROOT, "%s_%02d", prefix, index), type, getPackageName());
    }

    private void showCard(int photo, int accent, String name, String english, String latin, String fact,
                          String note, int narration) {
        // Closing first keeps at most one card on screen and releases any narration still playing.
        closeCard();
        LinearLayout box = column(accent);
        ImageView image = new ImageView(this);
        image.setImageResource(photo);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        box.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(72)));
        TextView title = text(name, 20, true);
        title.setTextColor(accent);
        box.addView(title);
        if (english != null) box.addView(text(english, 14, false));
        if (latin != null) {
            TextView scientific = text(latin, 14, false);
            scientific.setTypeface(regular, Typeface.ITALIC);
            box.addView(scientific);
        }
        box.addView(text(fact, 14, false));
        if (note != null) box.addView(text(note, 15, true));
        box.addView(button("ЗАКРЫТЬ", BUTTON, v -> closeCard()));
        // Added to root after the HUD, so the card covers it.
        card = overlay(box);
        voice = MediaPlayer.create(this, narration);
        // MediaPlayer.create returns null when it cannot prepare the resource; the card then stays
        // silent and the ambience is not ducked.
        if (voice == null) return;
        audio.setNarrating(true);
        // On completion only the voice is released and the ambience restored; the card stays open
        // until ЗАКРЫТЬ.
        voice.setOnCompletionListener(player -> stopVoice());
        voice.start();
    }

    private void closeCard() {
        if (card != null) root.removeView(card);
        card = null;
        stopVoice();
    }

    private void stopVoice() {
        // Returns at once when nothing plays, so closeCard, the completion listener and onDestroy
        // can all call it in any order.
        if (voice == null) return;
        voice.release();
        voice = null;
        audio.setNarrating(false);
    }

    private void openMenu() {
        // Only the first open pauses; the НАЗАД buttons of the sub-panels call openMenu again
        // while the game is already paused.
        if (menu == null) {
            lagoon.setPaused(true);
            audio.pause();
        }
        LinearLayout box = column(GOLD);
        box.addView(text("ПАУЗА", 20, true));
        box.addView(button("ПРОДОЛЖИТЬ", BUTTON, v -> continueGame()));
        box.addView(button("КАРТА", BUTTON, v -> openMap()));
        box.addView(button("АЛЬБОМ", BUTTON, v -> openAlbum()));
        box.addView(button("ВИКТОРИНА", BUTTON, v -> openQuiz()));
        box.addView(button("ОБНОВЛЕНИЯ", BUTTON, v -> updates.check()));
        Switch cards = new Switch(this);
        cards.setText("Карточки открытий");
        cards.setTextColor(0xFFFFFFFF);
        cards.setTypeface(regular);
        cards.setChecked(autoCardsEnabled());
        // Written at once with apply(); autoCardsEnabled reads it back, defaulting to on.
        cards.setOnCheckedChangeListener((view, on) -> prefs.edit().putBoolean("auto_cards", on).apply());
        box.addView(cards);
        box.addView(button("ВЫХОД", IDLE, v -> exit()));
        showPanel(box);
    }

    /** The lagoon map follows updateGuide while open; a tap on a map travels to its zone. */
    private void openMap() {
        LinearLayout box = column(GOLD);
        // A fresh snapshot array, shared with the map view so that updateGuide can refresh it.
        mapState = lagoon.mapSnapshot();
        LagoonMapView lagoonMap = new LagoonMapView(this, mapState);
        // The overview map travels to zone 0, and the habitat views below travel to zones 1 and 2.
        lagoonMap.setOnClickListener(v -> travel(0));
        box.addView(lagoonMap, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(100)));
        LinearLayout habitats = new LinearLayout(this);
        // Two habitat maps of equal weight split the row: type 0 sends to zone 1 and type 1 to
        // zone 2.
        for (int type = 0; type < 2; type++) {
            final int zone = type + 1;
            HabitatMapView habitat = new HabitatMapView(this, type);
            habitat.setOnClickListener(v -> travel(zone));
            habitats.addView(habitat, new LinearLayout.LayoutParams(0, dp(90), 1));
        }
        box.addView(habitats);
        box.addView(button("НАЗАД", IDLE, v -> openMenu()));
        showPanel(box);
        // Set after showPanel, which clears map; in the other order updateGuide would never
        // refresh this view.
        map = lagoonMap;
    }

    private void travel(int zone) {
        lagoon.travelToZone(zone);
        // Travel also closes the menu and resumes play.
        continueGame();
    }

    private void openAlbum() {
        LinearLayout box = column(GOLD);
        box.addView(text("Найдено " + lagoon.discoveredCount() + " из " + FishSpecies.ALL.length, 18, true));
        GridLayout grid = new GridLayout(this);
        // Four columns, so for example 12 species fill three rows.
        grid.setColumnCount(4);
        for (int i = 0; i < FishSpecies.ALL.length; i++) {
            LinearLayout entry = new LinearLayout(this);
            entry.setOrientation(LinearLayout.VERTICAL);
            if (lagoon.isDiscovered(i)) {
                ImageView photo = new ImageView(this);
                photo.setImageResource(resource("drawable", "species_photo", i));
                entry.addView(photo, new LinearLayout.LayoutParams(dp(60), dp(40)));
                TextView name = text(FishSpecies.ALL[i].russian, 9, false);
                name.setMaxWidth(dp(64));
                entry.addView(name);
            } else {
                // An undiscovered species shows a "?" tile of the same 60 by 40 dp as a photo, so
                // the grid cells line up.
                TextView locked = text("?", 20, true);
                locked.setGravity(Gravity.CENTER);
                locked.setBackground(round(IDLE, 0));
                entry.addView(locked, new LinearLayout.LayoutParams(dp(60), dp(40)));
            }
            grid.addView(entry);
        }
        box.addView(grid);
        box.addView(button("НАЗАД", IDLE, v -> openMenu()));
        showPanel(box);
    }

    /** One species' fact and three names, one of them right. */
    private void openQuiz() {
        int right = random.nextInt(FishSpecies.ALL.length);
        ArrayList<Integer> names = new ArrayList<>(Collections.singletonList(right));
        // Needs at least three species: it draws random indices until three distinct ones are
        // held, the right one included.
        while (names.size() < 3) {
            int other = random.nextInt(FishSpecies.ALL.length);
            if (!names.contains(other)) names.add(other);
        }
        // Shuffled so that the right answer's button position varies.
        Collections.shuffle(names, random);
        LinearLayout box = column(GOLD);
        box.addView(text("Чей это факт?", 18, true));
        box.addView(text(FishSpecies.ALL[right].fact, 14, false));
        for (int name : names) {
            box.addView(button(FishSpecies.ALL[name].russian, BUTTON, v -> {
                if (name == right) {
                    // The scene adds the reward; the message only reports it.
                    lagoon.addQuizReward();
                    showGameMessage("Верно! +100 очков");
                } else {
                    showGameMessage("Неверно. Правильный ответ: " + FishSpecies.ALL[right].russian);
                }
                // Either answer returns to the pause menu, so each quiz is a single question.
                openMenu();
            }));
        }
        box.addView(button("НАЗАД", IDLE, v -> openMenu()));
        showPanel(box);
    }

    private void showPanel(View panel) {
        // Replaces any shown panel and clears map so updateGuide stops writing to a detached view;
        // openMap sets it again afterwards.
        if (menu != null) root.removeView(menu);
        map = null;
        menu = overlay(panel);
    }

    /** A card or panel over the scene and the HUD, scrolling where the screen is too low for it. */
    private View overlay(View content) {
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        scroll.setElevation(dp(8));
        // Width comes from ExpeditionRules.cardWidth of the screen width and a 12 dp margin; the
        // height wraps the content, and the ScrollView scrolls when the content is taller than the
        // screen.
        root.addView(scroll, new FrameLayout.LayoutParams(width(), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return scroll;
    }

    private void continueGame() {
        // Only reached from a button on a shown panel, so menu is set here.
        root.removeView(menu);
        menu = null;
        map = null;
        lagoon.setPaused(false);
        audio.start();
    }

    private void exit() {
        // Stops the scene and releases the audio before finishing the activity.
        lagoon.stop();
        audio.release();
        finish();
    }

    private int width() { return ExpeditionRules.cardWidth(getResources().getDisplayMetrics().widthPixels, dp(12)); }

    /**
     * Rounds dp to pixels; for example, dp(12) at density 2.0 gives 24 px.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private void place(View view, int gravity) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
        // 10 dp margins keep the HUD items off the screen edges.
        params.setMargins(dp(10), dp(10), dp(10), dp(10));
        root.addView(view, params);
    }

    private GradientDrawable round(int fill, int stroke) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(dp(14));
        // A stroke of 0 means no border, so fully transparent black cannot be requested as a
        // stroke colour.
        if (stroke != 0) shape.setStroke(dp(2), stroke);
        return shape;
    }

    private LinearLayout column(int accent) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(12), dp(12), dp(12), dp(12));
        box.setBackground(round(PANEL, accent));
        return box;
    }

    private TextView text(String value, int size, boolean strong) {
        TextView view = new TextView(this);
        view.setText(value);
        // The size is in sp, the TextView default unit.
        view.setTextSize(size);
        view.setTextColor(0xFFFFFFFF);
        view.setTypeface(strong ? bold : regular);
        view.setPadding(dp(8), dp(4), dp(8), dp(4));
        return view;
    }

    private Button button(String label, int color, View.OnClickListener click) {
        Button view = new Button(this);
        view.setText(label);
        view.setTextColor(0xFFFFFFFF);
        view.setTypeface(bold);
        view.setBackground(round(color, 0));
        view.setPadding(dp(14), dp(6), dp(14), dp(6));
        view.setOnClickListener(click);
        return view;
    }
}
