/*
 * Screen that shows the pages of the book named by the BOOK_ID extra as a grid of thumbnails, plus
 * one back tile. Tapping a page opens ColoringActivity with both the book and page ids. An entry
 * that yields no page closes this screen. As on the book screen, touch sizes go to App's running
 * average.
 */
package com.evbemex.kcb;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.evbemex.keacoloringbook.R;

public final class ChoosePageActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_page);
		TextView choose = (TextView) findViewById(R.id.choose_page);
		String label = this.getString(R.string.choose_page);
		choose.setText(Html.fromHtml(label), TextView.BufferType.SPANNABLE);
		choose.setTextSize(TypedValue.COMPLEX_UNIT_PX, 36*App.getScale());
		
		String bookId = getIntent().getStringExtra(ColoringBooks.BOOK_ID);
		ColoringBook book = ColoringBooks.getBook(bookId);
		// Runs before the book's ratio and pages are read below.
		book.load();

		int tnW = Math.round(App.getScale() * 240);
		// Height follows the book's thumbnail ratio: a scale of 2 and a ratio of 0.75 give 480 by
		// 360 pixels.
		int tnH = Math.round(App.getScale() * 240 * book.tnRatio());
		
		GridView gvPages = (GridView) findViewById(R.id.gvPages);
		gvPages.setColumnWidth(tnW);
		ThumbnailAdapter adapter = new ThumbnailAdapter(this, book.getPages(), tnW, tnH);
		adapter.includeMore(getBackBooksThumb());
		gvPages.setAdapter(adapter);
		
		gvPages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(
					AdapterView<?> parent, View view, 
					int position, long id) {

				ColoringPage page = (ColoringPage) parent.getItemAtPosition(position);
				if (page == null) {
					// finish() closes this screen and returns to whichever screen started it.
					finish();
				}
				else {
					Intent intent = new Intent(ChoosePageActivity.this, ColoringActivity.class);
					intent.putExtra(ColoringBooks.BOOK_ID, page.getBook().getId());
					intent.putExtra(ColoringBooks.PAGE_ID, page.getId());
					startActivity(intent);
				}
			}			
		});
	}
	
	/**
	 * Copied into a mutable RGB_565 bitmap so the label can be drawn, wrapped to 186 pixels and
	 * centered on (192, 112).
	 */
	private Bitmap getBackBooksThumb() {
		Bitmap bmp = App.getBitmap(R.drawable.back_books);
		bmp = bmp.copy(Bitmap.Config.RGB_565, true);
		
		Canvas can = new Canvas(bmp);
		App.canvasText(can, App.getStr(R.string.back_to_books), Color.YELLOW, 36, 186, 192, 112);
		return bmp;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		App.adjustSize(ev.getSize());
		return super.dispatchTouchEvent(ev);
	}
}
