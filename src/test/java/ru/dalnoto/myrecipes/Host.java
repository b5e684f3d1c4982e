package ru.dalnoto.myrecipes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import ru.dalnoto.myrecipes.classes.FragmentsManager;

/**
 * What the tests need of the host: running the main looper while the app's own threads and
 * network answers arrive, reading what a screen shows, and taking its picture.
 */
public class Host {

    /** Starts MainActivity as the host does and waits until the start-up has opened the home screen. */
    public static MainActivity start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The home screen's view must exist, not just be the current screen, because tests read
        // from it straight away. The 20 s allowance covers start-up work done off the main thread.
        idleUntil(() -> FragmentsManager.getCurFragment() == FragmentsManager.FRM_BEGIN
                && FragmentsManager.getFragment(FragmentsManager.FRM_BEGIN).getView() != null, 20000);
        return activity;
    }

    /** Idles the main looper until the condition holds; false when the deadline passed first. */
    public static boolean idleUntil(Callable<Boolean> condition, long millis) throws Exception {
        // The deadline runs on the wall clock, not the looper's clock, because the app's own
        // threads and network answers run in real time. The 10 ms sleep gives them that time.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) return true;
            Thread.sleep(10);
        }
        // One last idle and check after the deadline, so a result that arrived during the final
        // sleep still counts.
        ShadowLooper.idleMainLooper();
        return condition.call();
    }

    /** The texts of the shown TextViews under the view, in layout order. */
    public static void texts(View v, List<String> out) {
        // An INVISIBLE or GONE view hides its whole subtree. Texts are trimmed, and blank ones are
        // dropped.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            String s = ((TextView) v).getText().toString().trim();
            if (!s.isEmpty()) out.add(s);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), out);
        }
    }

    /** The shown TextView under the view whose text is exactly the given one; null when none. */
    public static TextView find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // Unlike texts(), the match is exact and untrimmed, and the first hit in depth-first order
        // wins.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Taps the list's row at the position as a finger does: DOWN, then UP at the row's centre. */
    public static void tapRow(RecyclerView list, int position) throws Exception {
        // If the row is still not bound after 3 s, the next line throws a NullPointerException.
        idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null, 3000);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // getX and getY are relative to the list, which is the space the list's dispatchTouchEvent
        // expects. A row at y=200 with height 100 is tapped at y=250.
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling between DOWN and UP lets the list handle the press before the release arrives, as
        // with a real finger.
        ShadowLooper.idleMainLooper();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Draws the view into a PNG file. The host draws no frames (its window has no surface), so the
     * views' drawing time stays put and their animations (the fragments' and the comments' fades)
     * never end: frames are drawn here as the window would, with the drawing time moved on with
     * the clock. A replaced screen whose fade was dropped unfinished stays drawn on top as a
     * "disappearing" child: those are cleared before the last frame.
     */
    public static void screenshot(View v, File file) throws Exception {
        // The bitmap takes the view's laid-out size, so the view must already be measured with a
        // non-zero width and height.
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        // This is null when the view is not attached to a window. Then drawing time is not moved,
        // and animations stay where they are.
        Object attachInfo = ReflectionHelpers.getField(v, "mAttachInfo");
        // Four frames, each after a second of looper time, so that the fades run to their end. The
        // disappearing children are dropped only before the fourth.
        for (int frame = 0; frame < 4; frame++) {
            if (frame == 3) clearDisappearing(v);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            if (attachInfo != null) ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
            // Clearing to transparent keeps one frame from drawing over the last.
            bitmap.eraseColor(0);
            v.draw(new Canvas(bitmap));
        }
        // The file must have a parent directory in its path.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Lets go of the removed children that the groups under the view still draw for an animation. */
    private static void clearDisappearing(View v) {
        if (!(v instanceof ViewGroup)) return;
        ViewGroup g = (ViewGroup) v;
        // Each level is cleared before its children are visited, so nested groups are covered too.
        g.clearDisappearingChildren();
        for (int i = 0; i < g.getChildCount(); i++) clearDisappearing(g.getChildAt(i));
    }
}
