/*
 * Robolectric tests of the coloring screen. Most tests open a page of the "shapes" book through
 * its page list, drive the PaintView with synthetic touches and then check rendered pixels, button
 * states and ColorManager. The helpers at, pixel, tapAt and stroke take page coordinates and map
 * them to view coordinates through getZoomAndPos, so the checks still hold after a pan or zoom.
 * The tool and swatch helpers work through the toolbar groups and the palette the way a user
 * would. setUp resets static state before every test, so listeners, loaded books and touch-size
 * sums do not carry over from one test to the next. Fills expect RED, the first palette colour,
 * until a swatch or the dropper changes it.
 */
package com.evbemex.kcb;

import static com.evbemex.kcb.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evbemex.keacoloringbook.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ColoringTest {
	/**
	 * Opaque ARGB values, so they compare directly with Bitmap.getPixel results.
	 */
	private static final int WHITE = Color.WHITE, RED = 0xFFFF0000, YELLOW = 0xFFFFFF00;
	/**
	 * Kept so that tests can pause, stop and destroy the screen or save its state; open replaces
	 * it each time it runs.
	 */
	private ActivityController<ColoringActivity> mCtl;
	private ColoringActivity mAct;
	private PaintView mPaint;

	/**
	 * Clears the static fields that Robolectric would otherwise keep between tests in one class
	 * loader.
	 */
	@Before public void setUp() throws Exception { newProcess(); }

	/** Opens page 0 (drawn) or 1 (blank) of the shipped book from its page list, after one touch there. */
	private void open(int position) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChoosePageActivity.class);
		ChoosePageActivity pages = start(ChoosePageActivity.class, intent.putExtra(ColoringBooks.BOOK_ID, "shapes")).get();
		// Sends one touch-down to the page list before the coloring screen starts;
		// touchesOnBothListsFeedSizeAverage shows that touches on this list feed App's touch-size
		// average.
		pages.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// Clicks the grid item at position and then starts whatever intent that click launched.
		mCtl = coloring(pages, position);
		mAct = mCtl.get();
		mPaint = (PaintView) mAct.findViewById(R.id.paintView);
	}

	/** View coordinates of a page pixel. */
	private float[] at(float bx, float by) {
		// z[0] is the zoom, and z[1], z[2] are the page point that sits at the view centre.
		float[] z = mPaint.getZoomAndPos();
		// Scale that fits a 400x300 page into the view, times the zoom; for example, an 800x500
		// view gives min(2, 1.667) = 1.667 at zoom 1.
		float s = Math.min(mPaint.getWidth() / 400f, mPaint.getHeight() / 300f) * z[0];
		// Continuing the example with centre (200, 150): page point (100, 80) maps to (400 -
		// 166.7, 250 - 116.7) = (233.3, 133.3).
		return new float[] {mPaint.getWidth() / 2 + (bx - z[1]) * s, mPaint.getHeight() / 2 + (by - z[2]) * s};
	}

	private int pixel(float bx, float by) {
		float[] p = at(bx, by);
		// Renders the whole view into a new bitmap on every call, so each read sees the latest
		// drawing; coordinates are rounded to the nearest pixel.
		return draw(mPaint).getPixel(Math.round(p[0]), Math.round(p[1]));
	}

	private void tapAt(float bx, float by) {
		float[] p = at(bx, by);
		tap(mPaint, p[0], p[1]);
	}

	private void stroke(float bx0, float by0, float bx1, float by1) {
		float[] a = at(bx0, by0), b = at(bx1, by1);
		touch(mPaint, MotionEvent.ACTION_DOWN, a[0], a[1]);
		// Ten evenly spaced moves, so that a stroke from x 100 to x 300 advances 20 page pixels
		// per event and leaves no gaps along the line.
		for (int i = 1; i <= 10; i++)
			touch(mPaint, MotionEvent.ACTION_MOVE, a[0] + (b[0] - a[0]) * i / 10, a[1] + (b[1] - a[1]) * i / 10);
		touch(mPaint, MotionEvent.ACTION_UP, b[0], b[1]);
	}

	private View view(int id) { return mAct.findViewById(id); }

	private LinearLayout group(int id) { return (LinearLayout) view(id); }

	/** 0 fill, 1 brush, 2 magic brush, 3 wash, 4 dropper, 5 move, through the tool group. */
	private void tool(int mode) {
		// The tool group has to be opened through btnTool before one of its children can be
		// clicked.
		view(R.id.btnTool).performClick();
		group(R.id.tool_group).getChildAt(mode).performClick();
	}

	private boolean toolShown(int mode) {
		// Compares by reference: the tool button counts as showing a mode only when it holds the
		// very same bitmap object as that mode's child.
		return ((SimpleButton) view(R.id.btnTool)).getBitmap(0) == ((SimpleButton) group(R.id.tool_group).getChildAt(mode)).getBitmap(0);
	}

	private Object pressedSwatch() throws Exception {
		// Reads the private index by reflection; the value comes back boxed, so tests compare it
		// with Integer literals, and -1 means no swatch is pressed.
		return field(PaletteView.class, "mColorIndex").get(view(R.id.palette));
	}

	private void swatch(int col, int row) {
		// A cell's side is twice the scaled 16, rounded; at scale 1 that gives sw = 32, so
		// swatch(1, 0) taps (48, 16), the centre of that cell.
		int sw = Math.round(16 * App.getScale()) * 2;
		tap(view(R.id.palette), col * sw + sw / 2, row * sw + sw / 2);
	}

	@Test public void opensOnOutlinedWhitePageWithFillSizeThreeAndFirstColor() {
		open(0);
		// On page 0, (100, 80) lies inside a white region and (18, 80) lies on the black outline.
		assertEquals(WHITE, pixel(100, 80));
		assertEquals(Color.BLACK, pixel(18, 80));
		assertTrue(toolShown(0));
		// The size button shows the third size (index 2) by default but stays hidden while the
		// fill tool is active.
		assertSame(((SimpleButton) group(R.id.size_group).getChildAt(2)).getBitmap(0), ((SimpleButton) view(R.id.btnSize)).getBitmap(0));
		assertEquals(View.GONE, view(R.id.btnSize).getVisibility());
		assertEquals(((PaletteView) view(R.id.palette)).getColor(0), ColorManager.getColor());
	}

	@Test public void fillColorsOnlyTheTappedRegion() {
		open(0);
		tapAt(100, 80);
		// The asserts expect only the first tap to change pixels: the outline tap, the tap at
		// (200, 80) and the tap off the page all leave their spots as drawn.
		tapAt(18, 80);
		tapAt(200, 80);
		// Page point (-20, -20), outside the 400x300 page.
		float[] off = at(-20, -20);
		tap(mPaint, off[0], off[1]);
		assertEquals(RED, pixel(100, 80));
		assertEquals(Color.BLACK, pixel(18, 80));
		assertEquals(WHITE, pixel(200, 80));
		assertEquals(WHITE, pixel(300, 80));
		// Redo stays disabled because nothing has been undone, while Undo is enabled by the one
		// fill.
		assertFalse(view(R.id.btnRedo).isEnabled());
		assertTrue(view(R.id.btnUndo).isEnabled());
	}

	@Test public void fillOnBlankPageFloodsIt() {
		open(1);
		tapAt(200, 150);
		// Opposite corners of the blank page both turn red, so a single fill covers the whole
		// page.
		assertEquals(RED, pixel(2, 2));
		assertEquals(RED, pixel(398, 298));
	}

	@Test public void brushPaintsAcrossRegionsAtTheBrushSize() {
		open(0);
		tool(1);
		assertEquals(View.VISIBLE, view(R.id.btnSize).getVisibility());
		// Starts in the region at (100, 80) and crosses into the regions at x 200 and x 300.
		stroke(100, 80, 300, 80);
		assertEquals(RED, pixel(200, 80));
		assertEquals(RED, pixel(300, 80));
		// At the default size the paint reaches 20 page pixels off the line but not 30.
		assertEquals(RED, pixel(200, 100));
		assertEquals(WHITE, pixel(200, 110));
	}

	@Test public void magicBrushStaysInItsRegion() {
		open(0);
		tool(2);
		// The magic brush keeps to the region where the stroke began, so x 150 turns red while x
		// 200 and x 300 stay white.
		stroke(100, 80, 300, 80);
		assertEquals(RED, pixel(150, 80));
		assertEquals(WHITE, pixel(200, 80));
		assertEquals(WHITE, pixel(300, 80));
		// A stroke that starts at (200, 60) leaves its own points white.
		stroke(200, 60, 300, 60);
		assertEquals(WHITE, pixel(200, 60));
		assertEquals(WHITE, pixel(300, 60));
	}

	@Test public void washCleansRegionAndLongPressCleansPage() {
		open(0);
		tapAt(100, 80);
		tapAt(300, 80);
		tool(3);
		tapAt(100, 80);
		assertEquals(WHITE, pixel(100, 80));
		assertEquals(RED, pixel(300, 80));
		float[] p = at(300, 80);
		touch(mPaint, MotionEvent.ACTION_DOWN, p[0], p[1]);
		// Holds the touch for one second of SystemClock time, so the wash counts as a long press
		// and clears the whole page rather than one region.
		SystemClock.sleep(1000);
		touch(mPaint, MotionEvent.ACTION_UP, p[0], p[1]);
		assertEquals(WHITE, pixel(300, 80));
		// After the long-press wash the tool goes back to fill.
		assertTrue(toolShown(0));
	}

	@Test public void washTapClearsBlankPage() {
		open(1);
		tapAt(200, 150);
		tool(3);
		// On the blank page a wash tap anywhere undoes the page-wide fill from (200, 150), and the
		// tool then goes back to fill.
		tapAt(10, 10);
		assertEquals(WHITE, pixel(200, 150));
		assertTrue(toolShown(0));
	}

	@Test public void dropperTakesColorForNextFillAndPicker() throws Exception {
		open(0);
		// The swatch at column 0, row 2 is the colour that the dropper later reads back as YELLOW
		// with pressed index 2.
		swatch(0, 2);
		tapAt(100, 80);
		// Chooses a different swatch first, so the dropper has a colour to change away from.
		swatch(2, 2);
		tool(4);
		tapAt(100, 80);
		assertTrue(toolShown(0));
		assertEquals(YELLOW, ColorManager.getColor());
		assertEquals(YELLOW, field(PickerSwatch.class, "mColor").get(view(R.id.picker)));
		assertEquals(2, pressedSwatch());
		tapAt(300, 80);
		assertEquals(YELLOW, pixel(300, 80));
		tool(4);
		// Picks up unpainted white, which has no swatch: the pressed index becomes -1 and the
		// picker shows white.
		tapAt(200, 220);
		assertEquals(-1, pressedSwatch());
		assertEquals(WHITE, field(PickerSwatch.class, "mColor").get(view(R.id.picker)));
	}

	@Test public void movePansPinchZoomsWithinBoundsAndDoubleTapResets() {
		open(0);
		tool(5);
		idle(400);
		float cx = mPaint.getWidth() / 2f, cy = mPaint.getHeight() / 2f;
		float before = mPaint.getZoomAndPos()[1];
		touch(mPaint, MotionEvent.ACTION_DOWN, cx, cy);
		// Dragging right by 20 view pixels moves the page right, so the page x at the view centre
		// gets smaller.
		touch(mPaint, MotionEvent.ACTION_MOVE, cx + 20, cy);
		touch(mPaint, MotionEvent.ACTION_UP, cx + 20, cy);
		assertTrue(mPaint.getZoomAndPos()[1] < before);
		// Each pair is {pinch factor, expected zoom}: 1 x 2 = 2, then 2 x 100 is held at 16, then
		// 16 x 0.01 is raised to 0.5.
		float[][] zooms = {{2f, 2f}, {100f, 16f}, {0.01f, 0.5f}};
		for (float[] z : zooms) {
			idle(400);
			pinch(cx, cy, 20, 20 * z[0]);
			assertEquals(z[1], mPaint.getZoomAndPos()[0], 1e-3f);
			// A pinch with a ratio of 1, which keeps the zoom as it is.
			pinch(cx, cy, 20, 20);
		}
		idle(400);
		tap(mPaint, cx, cy);
		tap(mPaint, cx, cy);
		// Two quick taps in move mode reset the zoom to exactly 1.
		assertEquals(1f, mPaint.getZoomAndPos()[0], 0f);
	}

	@Test public void toolAndSizeGroupsSetModeAndBrushSize() {
		open(0);
		view(R.id.btnTool).performClick();
		assertEquals(View.VISIBLE, group(R.id.tool_group).getVisibility());
		// A second click on the tool button closes the group it opened.
		view(R.id.btnTool).performClick();
		assertEquals(View.GONE, group(R.id.tool_group).getVisibility());
		tool(1);
		assertEquals(View.GONE, group(R.id.tool_group).getVisibility());
		assertTrue(toolShown(1));
		view(R.id.btnSize).performClick();
		assertEquals(View.VISIBLE, group(R.id.size_group).getVisibility());
		group(R.id.size_group).getChildAt(0).performClick();
		assertEquals(View.GONE, group(R.id.size_group).getVisibility());
		stroke(100, 80, 160, 80);
		// Size 0 still covers the line itself but no longer reaches 20 pixels off it, which the
		// default size did.
		assertEquals(RED, pixel(130, 80));
		assertEquals(WHITE, pixel(130, 100));
		tool(3);
		// The wash tool hides the size button, as the fill tool does.
		assertEquals(View.GONE, view(R.id.btnSize).getVisibility());
	}

	@Test public void undoAndRedoFollowHistory() {
		open(0);
		// Undo is visible from the start but disabled until something is drawn.
		assertEquals(View.VISIBLE, view(R.id.btnUndo).getVisibility());
		tapAt(100, 80);
		view(R.id.btnUndo).performClick();
		assertEquals(WHITE, pixel(100, 80));
		assertFalse(view(R.id.btnUndo).isEnabled());
		assertTrue(view(R.id.btnRedo).isEnabled());
		view(R.id.btnRedo).performClick();
		assertEquals(RED, pixel(100, 80));
		assertTrue(view(R.id.btnUndo).isEnabled());
		assertFalse(view(R.id.btnRedo).isEnabled());
	}

	@Test public void historyKeepsFiveUndosAndNewActionDropsRedo() {
		open(0);
		// Seven fills on one spot, yet the history lets only five of them be undone.
		for (int i = 0; i < 7; i++) tapAt(100, 80);
		int undos = 0;
		while (mPaint.canUndo()) { mPaint.undo(); undos++; }
		assertEquals(5, undos);
		// Redoes one step; the new fill afterwards has to drop the redo that is left.
		mPaint.redo();
		tapAt(300, 80);
		assertFalse(mPaint.canRedo());
		assertTrue(mPaint.canUndo());
	}

	@Test public void paletteSwatchColorsNextFillAndShowsPressed() throws Exception {
		open(0);
		swatch(1, 0);
		// Column 1, row 0 is palette index 3, per the pressed-index assert below.
		int lime = ((PaletteView) view(R.id.palette)).getColor(3);
		assertEquals(3, pressedSwatch());
		tapAt(100, 80);
		assertEquals(lime, pixel(100, 80));
	}

	@Test public void hslPickerChangesChoosesAndCloses() {
		open(0);
		view(R.id.picker).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The test goes on using this first Dialog and its hsl_picker view, so it expects the
		// picker button to show that same dialog again.
		View picker = dialog.findViewById(R.id.hsl_picker);
		tap(picker, 60, 130);
		tap(picker, 160, 310);
		tap(picker, 260, 220);
		// The expected values are 0.75, 0.25 and 0.5, for taps at heights 130, 310 and 220 in the
		// columns at x 60, 160 and 260.
		float h = 1 - 90f / 360, l = 1 - 270f / 360, s = 1 - 180f / 360;
		tap(picker, 365, 265);
		assertFalse(dialog.isShowing());
		assertEquals(ColorUtil.hslToColor(h, s, l), ColorManager.getColor());
		// A colour chosen in the picker matches no swatch, so the index becomes -1.
		assertEquals(-1, ColorManager.getIndex());
		tapAt(100, 80);
		assertEquals(ColorUtil.hslToColor(h, s, l), pixel(100, 80));
		view(R.id.picker).performClick();
		tap(picker, 60, 300);
		// This tap closes the dialog without applying the hue tapped at (60, 300): the colour
		// stays the one chosen before.
		tap(picker, 365, 175);
		assertFalse(dialog.isShowing());
		assertEquals(ColorUtil.hslToColor(h, s, l), ColorManager.getColor());
		view(R.id.picker).performClick();
		dialog.findViewById(R.id.hsl_cancel).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test public void randomGivesEachFillAFreshColor() {
		open(0);
		view(R.id.random).performClick();
		float[][] at = {{100, 80}, {300, 80}, {200, 220}};
		java.util.Set<Integer> colors = new java.util.HashSet<Integer>();
		for (float[] p : at) {
			tapAt(p[0], p[1]);
			// Each fill uses the colour that ColorManager holds after that tap, so the pixel and
			// getColor agree.
			assertEquals(ColorManager.getColor(), pixel(p[0], p[1]));
			colors.add(ColorManager.getColor());
		}
		assertEquals(ColorManager.COLOR_RANDOM, ColorManager.getIndex());
		// Three fills must give at least two different colours.
		assertTrue(colors.size() > 1);
	}

	@Test public void drawerHandlesSlideAndMarginsFollow() {
		open(0);
		Drawer tools = (Drawer) view(R.id.toolDrawer), palette = (Drawer) view(R.id.paletteDrawer);
		draw(tools);
		draw(palette);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mPaint.getLayoutParams();
		// The paint view's margin is 4 plus the height of the open drawer.
		assertEquals(4 + tools.getHeight(), lp.topMargin);
		assertEquals(4 + palette.getHeight(), lp.bottomMargin);
		view(R.id.btnTool).performClick();
		// Taps 16 pixels inside the tool drawer's bottom edge, where its handle is; the palette
		// drawer's handle is at its top edge, tapped below.
		tap(tools, tools.getWidth() / 2f, tools.getHeight() - 16);
		idle(1000);
		assertFalse(tools.isOpen());
		// Closing the drawer also closes the tool group that was opened just before.
		assertEquals(View.GONE, group(R.id.tool_group).getVisibility());
		// With a drawer closed, the margin on that side becomes 44.
		assertEquals(44, ((RelativeLayout.LayoutParams) mPaint.getLayoutParams()).topMargin);
		tap(palette, palette.getWidth() / 2f, 16);
		idle(1000);
		assertFalse(palette.isOpen());
		assertEquals(44, ((RelativeLayout.LayoutParams) mPaint.getLayoutParams()).bottomMargin);
		draw(tools);
		tap(tools, tools.getWidth() / 2f, tools.getHeight() - 16);
		idle(1000);
		assertTrue(tools.isOpen());
		// Reopening the drawer restores the 4-plus-height margin.
		assertEquals(4 + tools.getHeight(), ((RelativeLayout.LayoutParams) mPaint.getLayoutParams()).topMargin);
	}

	@Test public void helpOpensAndCloses() {
		open(0);
		view(R.id.btnHelp).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		CharSequence text = ((TextView) dialog.findViewById(R.id.help_rate_links)).getText();
		// The help text has exactly one link span.
		assertEquals(1, ((Spanned) text).getSpans(0, text.length(), URLSpan.class).length);
		dialog.findViewById(R.id.help_cancel).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test public void shareWritesHalfSizeJpegAndOffersIt() {
		open(0);
		view(R.id.btnShare).performClick();
		File jpeg = new File(Environment.getExternalStorageDirectory(), "kcb.temp.jpg");
		android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeFile(jpeg.getPath());
		// 200x150 is half of the 400x300 page in each dimension.
		assertEquals(200, bmp.getWidth());
		assertEquals(150, bmp.getHeight());
		Intent chooser = shadowOf(mAct).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps an ACTION_SEND intent whose stream is the file URI of the written
		// JPEG.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals(Uri.fromFile(jpeg), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test public void pagesButtonReturnsToPageList() {
		open(0);
		view(R.id.btnPage).performClick();
		assertTrue(mAct.isFinishing());
	}

	@Test public void coloringIsSavedOnPauseAndShownOnReopen() {
		open(0);
		tapAt(100, 80);
		// Tearing the screen down writes the page's save image; reopening the page then loads it.
		mCtl.pause().stop().destroy();
		assertTrue(App.fileExists("shapes/page1.save.png"));
		open(0);
		assertEquals(RED, pixel(100, 80));
		assertEquals(WHITE, pixel(300, 80));
	}

	@Test public void recreatedScreenKeepsColorToolSizeAndZoom() throws Exception {
		open(1);
		tool(5);
		idle(400);
		// Pinches from half-distance 20 to 40, which doubles the zoom.
		pinch(mPaint.getWidth() / 2f, mPaint.getHeight() / 2f, 20, 40);
		tool(2);
		view(R.id.btnSize).performClick();
		group(R.id.size_group).getChildAt(0).performClick();
		swatch(1, 0);
		float[] zoom = mPaint.getZoomAndPos();
		android.os.Bundle state = new android.os.Bundle();
		// The state bundle is filled between pause and stop, then passed to a new activity built
		// from the same intent.
		mCtl.pause().saveInstanceState(state).stop().destroy();
		mAct = org.robolectric.Robolectric.buildActivity(ColoringActivity.class, mAct.getIntent()).setup(state).get();
		// Gives the new screen time to lay out, as start does for a first launch.
		idle(500);
		mPaint = (PaintView) mAct.findViewById(R.id.paintView);
		// Allows half a unit of drift in the zoom and the page position after recreation.
		assertArrayEquals(zoom, mPaint.getZoomAndPos(), 0.5f);
		assertTrue(toolShown(2));
		assertEquals(3, ColorManager.getIndex());
		stroke(120, 110, 170, 110);
		assertEquals(((PaletteView) view(R.id.palette)).getColor(3), pixel(145, 110));
		// Eight page pixels off the stroke stay white, so the restored size 0 is in effect.
		assertEquals(WHITE, pixel(145, 110 + 8));
	}

	@Test public void soundsPlayOnlyOnceAllHaveLoaded() throws Exception {
		open(0);
		tapAt(100, 80);
		// Reads App's private static pool by reflection; the null target is allowed because the
		// field is static.
		SoundPool pool = (SoundPool) field(App.class, "soundPool").get(null);
		// Before any sound has reported loaded, the first fill plays nothing.
		assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.fill));
		int[] ids = {R.raw.dropen, R.raw.drclose, R.raw.fill, R.raw.stroke, R.raw.wash, R.raw.suck, R.raw.undo,
				R.raw.redo, R.raw.getpaint, R.raw.toolchange, R.raw.tone0, R.raw.tone1, R.raw.tone2, R.raw.tone3, R.raw.tone4};
		// Reports all fifteen sounds as loaded; after this, fill, undo and tool changes play their
		// sounds.
		for (int id : ids) shadowOf(pool).notifyResourceLoaded(id, true);
		tapAt(300, 80);
		view(R.id.btnUndo).performClick();
		tool(1);
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.fill));
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.undo));
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.toolchange));
		// Redo was never pressed, so its sound must not have played.
		assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.redo));
	}

	@Test public void hslConversionEdgesAndRoundTrip() {
		assertArrayEquals(new int[] {255, 0, 0}, ColorUtil.hslToRgb(0f, 1f, 0.5f));
		// Hue 1 wraps round to the same red as hue 0.
		assertArrayEquals(new int[] {255, 0, 0}, ColorUtil.hslToRgb(1f, 1f, 0.5f));
		// Zero saturation gives grey, with 0.5 lightness truncated to 127 rather than rounded to
		// 128.
		assertArrayEquals(new int[] {127, 127, 127}, ColorUtil.hslToRgb(0.3f, 0f, 0.5f));
		assertArrayEquals(new float[] {2f / 3f, 1f, 0.5f}, ColorUtil.rgbToHsl(0, 0, 255), 1e-6f);
		assertArrayEquals(new float[] {0f, 0f, 1f}, ColorUtil.rgbToHsl(255, 255, 255), 0f);
		float h = ColorUtil.rgbToHsl(255, 0, 128)[0];
		assertTrue(h > 0.9f && h < 1f);
		int[] colors = {0x80FF8000, 0xFF804000, 0xFF123456, 0xFFD2B48C, ColorUtil.randomColor()};
		for (int c : colors) {
			float[] hsl = ColorUtil.colorToHsl(c);
			int back = ColorUtil.hslToColor(hsl[0], hsl[1], hsl[2]);
			// Compares only the blue, green and red bytes, within 1 each; the alpha of 0x80FF8000
			// is not checked.
			for (int shift = 0; shift < 24; shift += 8)
				assertEquals(c >> shift & 0xFF, back >> shift & 0xFF, 1);
		}
		// hslToRgb truncates each channel, so the least saturation, 0.8 at the top lightness 0.8, reads back lower
		float leastSaturation = ColorUtil.colorToHsl(ColorUtil.hslToColor(0f, .8f, .8f))[1];
		for (int i = 0; i < 50; i++) {
			float[] hsl = ColorUtil.colorToHsl(ColorUtil.randomColor());
			assertTrue(hsl[1] >= leastSaturation);
			// Random lightness lies on the steps 0.35 + 0.15k for k from 0 to 3, that is 0.35,
			// 0.5, 0.65 or 0.8; step recovers k.
			float step = (hsl[2] - 0.35f) / 0.15f;
			assertEquals(Math.round(step), step, 0.05f);
			assertTrue(step > -0.5f && step < 3.5f);
		}
	}

	@Test public void colorManagerKeepsValuesOnNullsButPassesThem() {
		final Object[] seen = new Object[3];
		// setUp cleared the listener list, so this listener is the only one called.
		ColorManager.addListener(new ColorManager.OnColorChangedListener() {
			@Override public void OnColorChanged(Object source, Integer color, Integer index) {
				seen[0] = source; seen[1] = color; seen[2] = index;
			}
		});
		ColorManager.colorChanged(this, 0xFF112233, 4);
		// Null colour and index reach the listener as nulls, but the stored colour and index keep
		// their earlier values.
		ColorManager.colorChanged(this, null, null);
		assertArrayEquals(new Object[] {this, null, null}, seen);
		assertEquals(0xFF112233, ColorManager.getColor());
		assertEquals(4, ColorManager.getIndex());
		// The no-argument form sends the stored values again, with a null source.
		ColorManager.colorChanged();
		assertArrayEquals(new Object[] {null, 0xFF112233, 4}, seen);
		// The random colour is returned to the caller and reported with the COLOR_RANDOM index.
		int random = ColorManager.useRandomColor(this);
		assertArrayEquals(new Object[] {this, random, ColorManager.COLOR_RANDOM}, seen);
	}

	/** Two fingers from half-distance d0 apart to d1, about (cx, cy); zoom is relative to the current one. */
	private void pinch(float cx, float cy, float d0, float d1) {
		// The first finger goes down alone; the second pointer joins as pointer index 1, both
		// fingers move, pointer 1 lifts, and finally finger 0 lifts. The zoom factor is d1 / d0.
		touch(mPaint, MotionEvent.ACTION_DOWN, cx - d0, cy);
		pointers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, d0);
		pointers(MotionEvent.ACTION_MOVE, cx, cy, d1);
		pointers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, d1);
		touch(mPaint, MotionEvent.ACTION_UP, cx - d1, cy);
	}

	private void pointers(int action, float cx, float cy, float d) {
		MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		for (int i = 0; i < 2; i++) {
			pp[i].id = i;
			// Pointer 0 sits d to the left of cx and pointer 1 sits d to the right, both on the
			// line y = cy.
			pc[i].x = cx + (i == 0 ? -d : d);
			pc[i].y = cy;
			pc[i].size = 1f;
		}
		long t = SystemClock.uptimeMillis();
		// One event carries both pointers, stamped with the current uptime.
		mPaint.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 2, pp, pc, 0, 0, 1f, 1f, 0, 0, 0, 0));
	}
}
