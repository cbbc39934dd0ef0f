/*
 * Builds the book catalogue lazily and keeps it in static state. On first use it loads the bundled
 * books.xml and appends an owned book element for each subdirectory of the books directory that
 * holds a book.xml. It then writes the merged document back to books.xml in that directory and
 * caches every book element. Both public lookups call init first, then wrap elements in new
 * ColoringBook objects on each call.
 */
package com.evbemex.kcb;

import java.io.File;
import java.util.ArrayList;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class ColoringBooks 
{
	private static void BuildXML()
    {
    	// load the asset file
    	mDoc = DOMUtil.loadDoc("books.xml");
    	if(mDoc == null)
    		throw new RuntimeException("Asset 'books.xml' is missing.");
    	
	    File dir = App.dir("books");
	    for(File subdir : dir.listFiles())
	    	if(subdir.isDirectory())
	    	{
	    		// does this directory contain a book.xml?
	    		File f = new File(subdir, "book.xml");
	    		// Subdirectories without a book.xml are skipped; the directory name becomes the
	    		// book id.
	    		if(f.exists())
	    		{
	    			// create element under the root element
	    			Element em = mDoc.createElement("book");
	    			em.setAttribute("id", subdir.getName());
	    			em.setAttribute("owned", "true");
	    			mDoc.getDocumentElement().appendChild(em);
	    		}
	    	}
	    
	    // write out the document again
	    Transformer xf;
		try 
		{
			// The default transformer writes the DOM as-is; both failure types are rethrown
			// unchecked, as a missing asset is above.
			xf = TransformerFactory.newInstance().newTransformer();
		    Result out = new StreamResult(new File(dir, "books.xml"));
		    Source in = new DOMSource(mDoc);
		    xf.transform(in, out);
		} catch (TransformerConfigurationException e) 
		{
			throw new RuntimeException("Fatal Error", e);
		} catch (TransformerException e) 
		{
			throw new RuntimeException("Fatal Error", e);
		}
    }
	
	private static void init()
	{
        // create the books.xml file and load it.
        if(mBooks == null)
        {
        	// Guarded by mBooks, so the directory scan and file write happen once while the cached
        	// list stays set.
        	BuildXML();
	        mBooks = mDoc.getElementsByTagName("book");
        }
	}
	
	public static ArrayList<ColoringBook> getOwnedVisibleBooks()
	{
		// make sure the DOM is loaded
		init();
	    
	    ArrayList<ColoringBook> books = new ArrayList<ColoringBook>();
	    final int n = mBooks.getLength();
	    for(int i = 0; i < n; i++)
	    {
	    	ColoringBook book = new ColoringBook((Element)mBooks.item(i));
	    	// ColoringBook counts a book as visible only when it is owned and its visible
	    	// attribute is not false.
	    	if(book.isVisible() && book.isOwned())
	    		books.add(book);
	    }
	    
	    return books;
	}

	public static ColoringBook getBook(String id)
	{
		// make sure the DOM is loaded
		init();

		final int n = mBooks.getLength();
		for(int i = 0; i < n; i++)
			if(DOMUtil.attr((Element)mBooks.item(i), "id", "").equals(id))
		    	return new ColoringBook((Element)mBooks.item(i));

	    return null;
	}

	// the document (books.xml)
	private static Document mDoc;
	
	// all of the books in books.xml
	private static NodeList mBooks;

	// intent extras
	public static final String BOOK_ID = "BOOK_ID";
	public static final String PAGE_ID = "PAGE_ID";
}
