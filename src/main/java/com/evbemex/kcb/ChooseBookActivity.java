/*
 * Screen that shows the books the user owns and can see as a grid of thumbnails, plus one extra
 * tile, all sized by App.getScale. Tapping a book starts ChoosePageActivity with that book's id.
 * An entry that yields no book instead shows an informational dialog. Every touch on this screen
 * is also reported to App's running touch-size average.
 */
package com.evbemex.kcb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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

public final class ChooseBookActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_book);
		
		TextView choose = (TextView) findViewById(R.id.choose_book);
		String label = this.getString(R.string.choose_book);
		choose.setText(Html.fromHtml(label), TextView.BufferType.SPANNABLE);
		// Text size in pixels follows the screen: 36 times a scale of 2.2 gives about 79 px.
		choose.setTextSize(TypedValue.COMPLEX_UNIT_PX, 36*App.getScale());

		// Thumbnails keep a 4:3 shape; at scale 2.2 they are 528 by 396 pixels.
		int tnW = Math.round(240*App.getScale());
		int tnH = Math.round(180*App.getScale());
		
		GridView gvBooks = (GridView) findViewById(R.id.gvBooks);
		gvBooks.setColumnWidth(tnW);
		ThumbnailAdapter adapter = new ThumbnailAdapter(this, ColoringBooks.getOwnedVisibleBooks(), tnW, tnH);
		adapter.includeMore(getMoreBooksThumb());
		gvBooks.setAdapter(adapter);
		
		gvBooks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(
					AdapterView<?> parent, View view, 
					int position, long id) {

				// A null item opens the dialog, whose only button just cancels it. Any other item
				// is a ColoringBook whose id is passed on under BOOK_ID.
				ColoringBook book = (ColoringBook) parent.getItemAtPosition(position); 
				if (book == null) {
					new AlertDialog.Builder(ChooseBookActivity.this)
					.setTitle(R.string.more_books_title)
					.setMessage(R.string.more_books)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							}).show();
				}
				else {
					Intent intent = new Intent(ChooseBookActivity.this, ChoosePageActivity.class);
					intent.putExtra(ColoringBooks.BOOK_ID, book.getId());
					startActivity(intent);
				}
			}			
		});
	}
	
	/**
	 * A bitmap decoded from resources can't be drawn on, so it is copied into a mutable RGB_565
	 * bitmap before a Canvas wraps it. Text positions are in the bitmap's own pixels and are not
	 * scaled.
	 */
	private Bitmap getMoreBooksThumb() {
		Bitmap bmp = App.getBitmap(R.drawable.more_books);
		bmp = bmp.copy(Bitmap.Config.RGB_565, true);
		
		Canvas can = new Canvas(bmp);

		App.canvasText(can, App.getStr(R.string.watch_space), Color.LTGRAY, 28, 280, 150, 34);
		App.canvasText(can, App.getStr(R.string.more_soon), Color.YELLOW, 34, 280, 150, 124);
		return bmp;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Records the touch size before normal dispatch, so every touch on this screen feeds the
		// average.
		App.adjustSize(ev.getSize());
		return super.dispatchTouchEvent(ev);
	}
}
