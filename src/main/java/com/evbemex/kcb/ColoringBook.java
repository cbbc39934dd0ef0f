package com.evbemex.kcb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One book entry from books.xml. Its pages come from "<id>/book.xml" and are loaded on first use.
 */
public final class ColoringBook implements HasThumbnail
{
	public ColoringBook(Element elemBook)
	{
		mId = DOMUtil.attr(elemBook, "id", ""); 			// required
		mAsset = DOMUtil.attr(elemBook, "asset", false); 	// defaults to not an asset
		mOwned = DOMUtil.attr(elemBook, "owned", false); 	// defaults not to own
		// A book that is not owned is never visible, whatever its visible attribute says.
		mVisible = mOwned && DOMUtil.attr(elemBook, "visible", true); // for purposes of visibility, must be owned
	}
	
	/**
	 * Reads from assets or from the "books" directory; throws when book.xml is missing.
	 */
	public void load()
	{
		// get the book details
		String fn = mId + "/book.xml";
		Document doc;
		if(mAsset)
			doc = DOMUtil.loadDoc(fn);
		else 
			doc = DOMUtil.loadDoc("books", fn);
		
		// must exist
		if(doc == null)
			throw new RuntimeException("'book.xml' for " + mId + "is missing.");
		
		// get the thumbnail size (for aspect)
		Element top = doc.getDocumentElement();
		// The 300 defaults give a tnRatio of 1.0; 300 by 400 would give about 1.33.
		mTnW = DOMUtil.attr(top, "tnW", 300);
		mTnH = DOMUtil.attr(top, "tnH", 300);

		// get title for drawing thumbnail
		mTitle = DOMUtil.localise(top, "title");	// element
		
		// get all of the pages
		mPages = doc.getElementsByTagName("page");
	}
	
	/**
	 * Builds new ColoringPage objects on every call.
	 */
	public ArrayList<ColoringPage> getPages()
	{
		// create pages (for UI) when required
		if(mPages == null)
			load();
		
		ArrayList<ColoringPage> pages = new ArrayList<ColoringPage>();
	    final int n = mPages.getLength();
	    for(int i = 0; i < n; i++)
	    {
	    	ColoringPage page = new ColoringPage(this, (Element)mPages.item(i));
	    	pages.add(page);
	    }
	    
	    return pages;
	}
	
	public ColoringPage getPage(String id)
	{
		// create pages (for UI) when required
		if(mPages == null)
			load();

		final int n = mPages.getLength();
		for(int i = 0; i < n; i++)
			if(DOMUtil.attr((Element)mPages.item(i), "id", "").equals(id))
		    	return new ColoringPage(this, (Element)mPages.item(i));

	    // Returned when no page id matches.
	    return null;
	}
	
	// has thumbnail interface
	@Override public Bitmap getThumbnail()
	{
		// create pages (for UI) when required
		if(mPages == null)
			load();
		
		Bitmap bmp = App.getImage(mId + "/cover.png", mAsset, true);
		final int w = bmp.getWidth();
				
		// draw the title over the cover
		Canvas can = new Canvas(bmp);
		TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		tp.setColor(0xFFFFFFFF);
		tp.setTextSize(24);
		tp.setFakeBoldText(true);
        tp.setShadowLayer(1.0f, 0.0f, 1.0f, 0xFF000000);
        StaticLayout sl = new StaticLayout(mTitle, tp, w, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        // The layout width is w, so x is 0; centering comes from ALIGN_CENTER.
        int x = (w - sl.getWidth()) / 2;
        int y = 8;
        can.translate(x, y);
        sl.draw(can);
        
		return bmp;
	}

	// public getters	
	public String getId() { return mId; }
	public Boolean isAsset() { return mAsset; }
	public Boolean isVisible() { return mVisible; }
	public Boolean isOwned() { return mOwned; }
	public float tnRatio() { return (float)mTnH / mTnW; }
	public String getTitle() { return mTitle; }
	
	// private data
	private String mId;
	private Boolean mAsset, mOwned, mVisible;
	private NodeList mPages;
	private int mTnW, mTnH;
	private String mTitle;
}
