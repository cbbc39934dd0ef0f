/*
 * Robolectric tests of the book shelf, the page list and book metadata. Tile bitmaps are taken
 * from the grid adapters and checked by counting pixels close to a colour, since tiles lose
 * precision in RGB_565. Private books are written through Screens.privateBook, and parsing rules
 * are tested on elements built from literal XML. The default locale is saved when the test
 * instance is created and restored after each test, because titleFollowsLocale changes it.
 */
package com.evbemex.kcb;

import static com.evbemex.kcb.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.evbemex.keacoloringbook.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Element;

import java.io.File;
import java.util.Locale;
import java.util.Scanner;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class ShelfTest {
	/**
	 * Captured when the test object is created, before any test body has changed the locale.
	 */
	private final Locale mLocale = Locale.getDefault();

	@Before public void setUp() throws Exception { newProcess(); }
	@After public void tearDown() { Locale.setDefault(mLocale); }

	private ChooseBookActivity shelf() {
		// Starts the shelf with no intent.
		return start(ChooseBookActivity.class, null).get();
	}

	private static Bitmap tile(ListAdapter adapter, int position) {
		// Builds the view with no convertView and a throwaway parent; the adapter is expected to
		// return an ImageView holding a BitmapDrawable.
		ImageView iv = (ImageView) adapter.getView(position, null, new android.widget.FrameLayout(RuntimeEnvironment.getApplication()));
		return ((BitmapDrawable) iv.getDrawable()).getBitmap();
	}

	private static int count(Bitmap bmp, int color) {
		int n = 0;
		for (int y = 0; y < bmp.getHeight(); y++)
			for (int x = 0; x < bmp.getWidth(); x++)
				if (near(bmp.getPixel(x, y), color)) n++;
		return n;
	}

	/** Tiles are RGB_565, which keeps each channel to within 8. */
	private static boolean near(int a, int b) {
		// Checks the blue, green and red bytes and ignores alpha; for example, 0xFFF8FCF8 counts
		// as white, with differences of 7, 3 and 7.
		for (int shift = 0; shift < 24; shift += 8)
			if (Math.abs((a >> shift & 0xFF) - (b >> shift & 0xFF)) > 8) return false;
		return true;
	}

	private static Element element(String xml) throws Exception {
		// Parses the string as UTF-8 and returns its root element.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new java.io.ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
	}

	@Test public void shelfShowsCoverWithTitleThenMoreTile() {
		ListAdapter adapter = grid(shelf()).getAdapter();
		// The shipped book's cover comes first, then a "more" tile whose item is null.
		assertEquals(2, adapter.getCount());
		assertEquals("shapes", ((ColoringBook) adapter.getItem(0)).getId());
		Bitmap cover = tile(adapter, 0);
		assertEquals(0xFF1F3A93, cover.getPixel(4, 150));
		assertTrue("title drawn in white", count(cover, Color.WHITE) > 20);
		assertNull(adapter.getItem(1));
		Bitmap more = tile(adapter, 1);
		assertTrue("more_soon in yellow", count(more, Color.YELLOW) > 20);
		assertTrue("watch_space in light grey", count(more, Color.LTGRAY) > 20);
	}

	@Test public void privateBookJoinsShelfAndBooksXml() throws Exception {
		// tnW 100 and tnH 200 give a thumbnail ratio of 200 / 100 = 2.
		File dir = privateBook("mine", "<book tnW=\"100\" tnH=\"200\"><title>Mine</title><page id=\"p\" w=\"10\" h=\"10\"/></book>");
		Bitmap cover = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		cover.eraseColor(0xFF00FF00);
		App.putImage(cover, "mine/cover.png");
		ListAdapter adapter = grid(shelf()).getAdapter();
		// The private book joins the shelf between the shipped book and the "more" tile.
		assertEquals(3, adapter.getCount());
		ColoringBook mine = (ColoringBook) adapter.getItem(1);
		assertEquals("mine", mine.getId());
		assertFalse(mine.isAsset());
		assertEquals(0xFF00FF00, tile(adapter, 1).getPixel(2, 38));
		String written = new Scanner(new File(dir.getParentFile(), "books.xml")).useDelimiter("\\Z").next();
		// books.xml is written in the parent of the book folder and lists both books; the private
		// one is marked owned="true".
		assertTrue(written, written.contains("id=\"shapes\"") && written.contains("id=\"mine\" owned=\"true\""));
		assertEquals(2f, mine.tnRatio(), 0f);
	}

	@Test public void onlyOwnedVisibleBooksShow() throws Exception {
		Element root = element("<books><book id='a'/><book id='b' owned='true' visible='false'/><book id='c' owned='TRUE' visible='no'/>"
				+ "<book id='d' owned='yes'/></books>");
		boolean[] visible = new boolean[4];
		for (int i = 0; i < 4; i++)
			visible[i] = new ColoringBook((Element) root.getElementsByTagName("book").item(i)).isVisible();
		// Only c shows: 'TRUE' counts as true, and 'no' is not a boolean word, so visible falls
		// back to its default of true; 'yes' likewise leaves d's owned at its default of false.
		assertArrayEquals(new boolean[] {false, false, true, false}, visible);
	}

	@Test public void moreTileShowsDialogThatOkCloses() {
		ChooseBookActivity shelf = shelf();
		click(shelf, 1);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The "more" tile shows a dialog and starts no screen.
		assertNull(shadowOf(shelf).getNextStartedActivity());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dialog is closed only after the looper runs.
		idle(100);
		assertFalse(dialog.isShowing());
	}

	@Test public void bookOpensPageListWhoseBackTileReturns() {
		ChooseBookActivity shelf = shelf();
		click(shelf, 0);
		Intent intent = shadowOf(shelf).getNextStartedActivity();
		assertEquals(ChoosePageActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("shapes", intent.getStringExtra(ColoringBooks.BOOK_ID));
		ChoosePageActivity pages = start(ChoosePageActivity.class, intent).get();
		ListAdapter adapter = grid(pages).getAdapter();
		// Three tiles: the book's page, a "draw your own" blank page and a back tile.
		assertEquals(3, adapter.getCount());
		ImageView iv = (ImageView) adapter.getView(0, null, grid(pages));
		assertEquals(Math.round(240 * App.getScale()), iv.getLayoutParams().width);
		// A tile is 240 scaled pixels wide and three quarters of that high, a 4:3 shape.
		assertEquals(Math.round(240 * App.getScale() * 0.75f), iv.getLayoutParams().height);
		assertEquals(App.getImage("shapes/page1.tn.png", true).getPixel(10, 10), tile(adapter, 0).getPixel(10, 10));
		assertTrue("draw your own text", count(tile(adapter, 1), 0xFFCCCCCC) > 20);
		assertTrue("back_to_books text", count(tile(adapter, 2), Color.YELLOW) > 20);
		click(pages, 2);
		// The back tile finishes the page list rather than starting a screen.
		assertTrue(pages.isFinishing());
	}

	@Test public void pageOpensColoringScreen() {
		ChooseBookActivity shelf = shelf();
		click(shelf, 0);
		ChoosePageActivity pages = start(ChoosePageActivity.class, shadowOf(shelf).getNextStartedActivity()).get();
		click(pages, 1);
		Intent intent = shadowOf(pages).getNextStartedActivity();
		assertEquals(ColoringActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("shapes", intent.getStringExtra(ColoringBooks.BOOK_ID));
		// Position 1 opens the page with id "blank".
		assertEquals("blank", intent.getStringExtra(ColoringBooks.PAGE_ID));
	}

	@Test public void titleFollowsLocale() throws Exception {
		privateBook("loc", "<book><title locale='fr'>Livre</title><title>Book</title>"
				+ "<title locale='fr-rCA'>Cahier</title><title locale='de'>Buch</title></book>");
		// fr-CA matches the 'fr-rCA' title, fr-FR falls back to 'fr', en has only the untagged
		// title, and de-AT takes 'de'.
		String[][] cases = {{"fr", "CA", "Cahier"}, {"fr", "FR", "Livre"}, {"en", "GB", "Book"}, {"de", "AT", "Buch"}};
		for (String[] c : cases) {
			Locale.setDefault(new Locale(c[0], c[1]));
			ColoringBook book = ColoringBooks.getBook("loc");
			// The book is loaded again on each pass, so the title is chosen for the locale set
			// just before.
			book.load();
			assertEquals(c[2], book.getTitle());
		}
	}

	@Test public void touchesOnBothListsFeedSizeAverage() {
		ChooseBookActivity shelf = shelf();
		// Touch with pressure 1 and size 0.2; the page list touch below has size 0.4.
		shelf.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 1f, 0.2f, 0, 1f, 1f, 0, 0));
		click(shelf, 0);
		ChoosePageActivity pages = start(ChoosePageActivity.class, shadowOf(shelf).getNextStartedActivity()).get();
		pages.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 1f, 0.4f, 0, 1f, 1f, 0, 0));
		// (0.2 + 0.4) / 2 = 0.3; setUp zeroed the sample count and the totals, so no earlier
		// touches are included.
		assertEquals(0.3f, App.getSizeAvg(), 1e-6f);
	}

	@Test public void attrDefaultsAndBooleanRule() throws Exception {
		Element e = element("<b n='7' s='x' t='FALSE' u='maybe' bad='7px'/>");
		assertEquals(7, DOMUtil.attr(e, "n", 3));
		assertEquals(3, DOMUtil.attr(e, "none", 3));
		assertEquals("d", DOMUtil.attr(e, "none", "d"));
		// 'FALSE' matches false regardless of case; a word such as 'maybe' returns whatever
		// default is given.
		assertFalse(DOMUtil.attr(e, "t", Boolean.TRUE));
		assertTrue(DOMUtil.attr(e, "u", Boolean.TRUE));
		assertFalse(DOMUtil.attr(e, "u", Boolean.FALSE));
		assertTrue(DOMUtil.attr(e, "none", Boolean.TRUE));
		try {
			// With a numeric default, a value like '7px' throws rather than falling back to the
			// default.
			DOMUtil.attr(e, "bad", 0);
			fail();
		} catch (NumberFormatException expected) {
		}
	}

	@Test public void missingBookXmlAndUnknownIds() throws Exception {
		assertNull(ColoringBooks.getBook("nope"));
		// An unknown page id gives null, as does an unknown book id.
		assertNull(ColoringBooks.getBook("shapes").getPage("nope"));
		Element e = element("<book id='gone' owned='true'/>");
		try {
			// A book listed as owned but with no files on disk fails to load, and the message
			// names its id.
			new ColoringBook(e).load();
			fail();
		} catch (RuntimeException expected) {
			assertTrue(expected.getMessage().contains("gone"));
		}
	}
}
