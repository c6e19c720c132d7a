/*
 * Test helpers that act on the activity's view tree. find walks shown views depth-first by text
 * prefix, and press clicks what it finds. touch builds MotionEvents from x, y pairs for drag and
 * release. waitFor and the swim helpers alternate play steps with screen checks, and field reads
 * private fields by reflection.
 */
package com.lorrotor.lagoon;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;

/** What a player does on the Device stand-in: reads the screen, presses, drags and waits. */
final class Play {
    private Play() { }

    /** The first shown view whose text or content description starts with prefix, or null. */
    static View find(Activity activity, String prefix) {
        return find(activity.getWindow().getDecorView(), prefix);
    }

    private static View find(View view, String prefix) {
        // A hidden view hides its whole subtree, so nothing under it is searched.
        if (!view.isShown()) return null;
        // Non-text views match by content description, which is how MapTest finds the map view.
        CharSequence label = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (label != null && label.toString().startsWith(prefix)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), prefix);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String text(Activity activity, String prefix) {
        View view = find(activity, prefix);
        // Assumes the match is a TextView; a prefix that matches only a content description would
        // fail the cast.
        return view == null ? null : ((TextView) view).getText().toString();
    }

    static void press(Activity activity, String prefix) {
        View view = find(activity, prefix);
        if (view == null) throw new AssertionError("Nothing on screen reads " + prefix);
        view.performClick();
    }

    /** Plays frames until something on screen starts with prefix; false if it never does. */
    static boolean waitFor(MainActivity activity, String prefix, double seconds) throws Exception {
        // Checks once per 0.1 s of play; for example, 1 s gives ten checks, plus a final check
        // after the loop.
        for (int i = 0; i < seconds * 10; i++) {
            if (find(activity, prefix) != null) return true;
            Device.seconds(activity, .1);
        }
        return find(activity, prefix) != null;
    }

    static void touch(View view, int action, float... points) {
        // Points come as x, y pairs, and each pair becomes one pointer whose id is its index.
        int count = points.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i * 2];
            coords[i].y = points[i * 2 + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal; the remaining arguments give no meta state or
        // buttons, a precision of 1 by 1, and zero device, edge flags, source and flags.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, ids, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** One finger down in the middle and moved by dx, dy; a second finger boosts. */
    static void drag(View view, float dx, float dy, boolean boost) {
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        // The second pointer goes down at index 1, placed at 20, 20.
        if (boost) touch(view, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, y, 20, 20);
        // The move carries the first pointer only.
        touch(view, MotionEvent.ACTION_MOVE, x + dx, y + dy);
    }

    /**
     * Cancel ends the gesture without an up event.
     */
    static void release(View view) { touch(view, MotionEvent.ACTION_CANCEL, 0, 0); }

    /** Swims the way the guide says until the catch button names a fish, then lets go. */
    static String swimToFish(MainActivity activity) throws Exception {
        View view = Device.lagoon(activity);
        float dx = 1, dy = 0;
        // At most 300 steps of 0.1 s, which is 30 s of play.
        for (int i = 0; i < 300; i++) {
            Device.seconds(activity, .1);
            String button = text(activity, "ПОЙМАТЬ: ");
            if (button != null) {
                release(view);
                // Strips the 9 characters of "ПОЙМАТЬ: " to leave the fish name.
                return button.substring(9);
            }
            String guide = text(activity, "Цель: ");
            // Once the guide says РЯДОМ, the last direction is kept.
            if (!guide.contains("РЯДОМ")) {
                // Each axis is set from its direction words, and is 0 when the guide names none.
                dx = guide.contains("вправо") ? 1 : guide.contains("влево") ? -1 : 0;
                dy = guide.contains("вверх") ? -1 : guide.contains("вниз") ? 1 : 0;
            }
            // Each step redoes the drag from the centre, 150 px along the chosen direction.
            drag(view, dx * 150, dy * 150, false);
        }
        throw new AssertionError("No fish came in reach");
    }

    /** Swims to a fish, catches it and waits for its card; the fish's name. */
    static String catchFish(MainActivity activity) throws Exception {
        String name = swimToFish(activity);
        press(activity, "ПОЙМАТЬ: ");
        if (!waitFor(activity, "ЗАКРЫТЬ", 1)) throw new AssertionError("No card for " + name);
        return name;
    }

    static Object field(Object owner, String name) throws Exception {
        // Walks up the superclasses so that fields declared in a parent class are found too.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
