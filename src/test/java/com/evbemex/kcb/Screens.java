/*
 * Static helpers shared by the screen tests: they reset static state, start activities and let
 * them lay out, open grid items, render views to bitmaps, synthesize single touches and write
 * private books. Activities are started with the Choreographer paused, so frames and layout run
 * only while idle advances the main looper's clock.
 */
package com.evbemex.kcb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.evbemex.keacoloringbook.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** Test helpers: a fresh process's static state, screens started by intent, touches and pixels. */
final class Screens {
	/** Robolectric keeps one class loader for all tests, so each test starts as a new process would. */
	static void newProcess() throws Exception {
		set(ColoringBooks.class, "mBooks", null);
		set(ColoringBooks.class, "mDoc", null);
		((List<?>) field(ColorManager.class, "mListeners").get(null)).clear();
		set(App.class, "mNSizeSamples", 0);
		set(App.class, "mSizeTotal", 0f);
		set(App.class, "mSizeAvg", 0f);
	}

	/**
	 * getDeclaredField finds only fields declared on c itself, not inherited ones; setAccessible
	 * lets the tests reach private fields.
	 */
	static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static void set(Class<?> c, String name, Object value) throws Exception {
		// Passes a null target, so this works only for static fields.
		field(c, name).set(null, value);
	}

	/** Lets a screen lay out; the coloring screen asks for a new layout on every pass. */
	static <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
		ShadowChoreographer.setPaused(true);
		// With the Choreographer paused, frames run only as the looper clock advances, one every
		// 15 ms, so idle(500) covers about 33 frames.
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(15));
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		idle(500);
		return c;
	}

	static void idle(long ms) {
		// Advances the paused main looper's clock by ms and runs every task that falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static ActivityController<ColoringActivity> coloring(Activity pageList, int position) {
		// The click has to come first; the next started intent it records is what launches the
		// coloring screen.
		click(pageList, position);
		return start(ColoringActivity.class, shadowOf(pageList).getNextStartedActivity());
	}

	static void click(Activity list, int position) {
		GridView gv = grid(list);
		// Passes the grid itself as the clicked view and the position as the item id.
		gv.performItemClick(gv, position, position);
	}

	static GridView grid(Activity list) {
		// The shelf's grid is gvBooks; any other list activity is taken to use gvPages.
		return (GridView) list.findViewById(list instanceof ChooseBookActivity ? R.id.gvBooks : R.id.gvPages);
	}

	static Bitmap draw(View v) {
		// The bitmap takes the view's current size, so the view has to be laid out first;
		// Bitmap.createBitmap rejects a zero width or height.
		Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bmp));
		return bmp;
	}

	static void touch(View v, int action, float x, float y) {
		// Down time and event time are both the current uptime; the event is recycled once it has
		// been dispatched.
		MotionEvent ev = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
		v.dispatchTouchEvent(ev);
		ev.recycle();
	}

	static void tap(View v, float x, float y) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y);
	}

	/** Writes a book into the app's private books folder. */
	static File privateBook(String id, String xml) throws Exception {
		File dir = new File(App.dir("books"), id);
		// The folder is created as needed; the try block then closes the stream even if the write
		// throws.
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "book.xml"))) {
			out.write(xml.getBytes("UTF-8"));
		}
		return dir;
	}
}
