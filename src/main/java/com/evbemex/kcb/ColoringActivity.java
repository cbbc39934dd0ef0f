package com.evbemex.kcb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evbemex.keacoloringbook.R;

import java.io.File;

/**
 * Coloring screen around a PaintView; receives its undo/redo history and mode changes and keeps
 * the tool and size buttons in step.
 */
public class ColoringActivity extends Activity implements PaintView.OnHistoryUpdateListener, PaintView.OnModeChangedListener 
{
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coloring);

		// setup volume control to control audio
		setVolumeControlStream(AudioManager.STREAM_MUSIC);	
		
		mMain = (RelativeLayout)findViewById(R.id.main);
		mContext = mMain.getContext();

		// setup a listener for when the layout has been 'completed'
		mMain.getViewTreeObserver().addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener()
			{
				// Runs on every layout pass; finishLayout does its one-time setup guarded by
				// mDoneLayout, but re-applies the painter margins each time.
				@Override public void onGlobalLayout()
				{
					finishLayout();
				}
			}
		);

		// get the book and the page description
		Intent intent = getIntent();
		String bookId = intent.getStringExtra(ColoringBooks.BOOK_ID);
		ColoringBook book = ColoringBooks.getBook(bookId);
		String pageId = intent.getStringExtra(ColoringBooks.PAGE_ID);
		// Both extras must name an existing book and page; getBook and getPage return null for an
		// unknown id.
		ColoringPage page = book.getPage(pageId);
		
		// get the size of a swatch
		final int swSize = Math.round(16 * App.getScale()) * 2;
		
		mPalette = (PaletteView)findViewById(R.id.palette);
		mPalette.setSwatchSize(swSize);

		// swSize is always even, so 1.5 times it is whole: a swSize of 48 gives 72.
		final int size = (int)Math.floor(swSize * 1.5);
		
		mPicker = (PickerSwatch)findViewById(R.id.picker);
		App.resizeView(mPicker, size, size);

		mRandom = (RandomSwatch)findViewById(R.id.random);
		App.resizeView(mRandom, size, size);
		
		// With a scale of 1.5 this is 96.
		mButtonSize = Math.round(64 * App.getScale());
		
		mToolsLayout = (LinearLayout)findViewById(R.id.tool_group);
		// Must be known before initTools and initSizes, which pass it to the indicator buttons.
		mVert = (mToolsLayout.getOrientation() == LinearLayout.VERTICAL);	
		initTools();

		mSizeLayout = (LinearLayout)findViewById(R.id.size_group);
		initSizes();

		mBtnUndo = (ImageButton)findViewById(R.id.btnUndo);
		// Undo and redo stay disabled until onHistoryUpdate reports otherwise.
		mBtnUndo.setEnabled(false);
		mBtnUndo.setClickable(false);
		mBtnUndo.setSoundEffectsEnabled(false);    
		App.resizeView(mBtnUndo, mButtonSize, mButtonSize);

		mBtnRedo = (ImageButton)findViewById(R.id.btnRedo);
		mBtnRedo.setEnabled(false);
		mBtnRedo.setClickable(false);
		mBtnRedo.setSoundEffectsEnabled(false);
		App.resizeView(mBtnRedo, mButtonSize, mButtonSize);
		
		App.resizeView(findViewById(R.id.btnPage), mButtonSize, mButtonSize);
		App.resizeView(findViewById(R.id.btnShare), mButtonSize, mButtonSize);
		App.resizeView(findViewById(R.id.btnHelp), mButtonSize, mButtonSize);
		
		// This needs the tool and size buttons from initTools and initSizes, because the setMode
		// and setSizeIndex calls below index mFill and mSize and call into this view.
		mPaintView = (PaintView)findViewById(R.id.paintView);
		mPaintView.setPage(page);
		mPaintView.setHistoryUpdateListener(this);
		mPaintView.setModeChangedListener(this);
		
		// initial mode (fill)
		setMode(App.PAINTMODE_FILL, mFill);
		
		// initial size
		setSizeIndex(2, null);

		// determine what the current color is
		ColorManager.colorChanged(this, mPalette.getColor(0), 0);
	}

	private ToggleButton makeGroupButton(LinearLayout parent, int idOn, int idOff, boolean selected, int w, int h, OnClickListener listener) 
	{
		ToggleButton btn = new ToggleButton(mContext, null);
		btn.init(w, h, idOn, idOff);
		btn.setOnClickListener(listener);
		btn.setSelected(selected);
		parent.addView(btn);
		
		return btn;
	}

	private ToggleButton makeToolButton(int idOn, int idOff, int mode, OnClickListener listener)
	{
		// simplify the creation of button
		ToggleButton btn = makeGroupButton(mToolsLayout, idOn, idOff, false, mButtonSize, mButtonSize, listener); 
		// Stored as an Integer and read back by the tool click listener to pick the mode.
		btn.setTag(R.string.tag_mode, mode);
		return btn;
	}

	private ToggleButton makeSizeButton(int index, OnClickListener listener)
	{
		// simplify the creation of button
		ToggleButton btn = makeGroupButton(mSizeLayout, SIZE_ON[index], SIZE_OFF[index], false, mButtonSize, mButtonSize, listener); 
		btn.setTag(R.string.tag_size, index);
		return btn;
	}
					
	private void initTools() 
	{
		mToolsVisible = false;
		
		OnClickListener listener = new OnClickListener()
		{
			@Override public void onClick(View view) 
			{
				// so that we can give some audible feedback
				App.playSound(mContext, App.SOUND_TOOLCHANGE);

				// simplify the handling of selecting mode
				ToggleButton btn = (ToggleButton)view;
				setMode((Integer)btn.getTag(R.string.tag_mode), btn);
		
				// hide the group
				setToolsVisible(false);
			}
		};

		// modes: 0 fill, 1 brush, 2 multi brush, 3 wash, 4 dropper, 5 move
		mFill = makeToolButton(R.drawable.ic_fill_on, R.drawable.ic_fill_off, App.PAINTMODE_FILL, listener);
		mBrush = makeToolButton(R.drawable.ic_brush_on, R.drawable.ic_brush_off, App.PAINTMODE_BRUSH, listener);
		mMBrush = makeToolButton(R.drawable.ic_mbrush_on, R.drawable.ic_mbrush_off, App.PAINTMODE_MBRUSH, listener);
		mWash = makeToolButton(R.drawable.ic_tap_on, R.drawable.ic_tap_off, App.PAINTMODE_WASH, listener);
		mDropper = makeToolButton(R.drawable.ic_dropper_on, R.drawable.ic_dropper_off, App.PAINTMODE_DROPPER, listener);
		mMove = makeToolButton(R.drawable.ic_move_on, R.drawable.ic_move_off, App.PAINTMODE_MOVE, listener);

		mBtnTool = (IndicatorButton)findViewById(R.id.btnTool);
		mBtnTool.init(mButtonSize, mButtonSize, mVert);
	}
	
	/**
	 * Indexed 0 to 4 by the size buttons; SIZE_ON and SIZE_OFF must have the same length. The
	 * starting index 2 gives 25.
	 */
	final private int[] BRUSH_SIZE = { 5, 11, 25, 55, 125 };

	private void initSizes() 
	{
		mSizeVisible = false;
		
		OnClickListener listener = new OnClickListener()
		{
			@Override public void onClick(View view) 
			{
				// simplify the handling of selecting brush
				ToggleButton btn = (ToggleButton)view;
				int index = (Integer)btn.getTag(R.string.tag_size);
				// Each size has its own sound, 10 to 14 by index.
				App.playSound(mContext, App.SOUND_TONES + index);
				setSizeIndex(index, btn);

				// hide the group
				setSizeVisible(false);
			}
		};
		
		final int nSizes = BRUSH_SIZE.length;
		mSize = new ToggleButton[nSizes];
		for(int index = 0; index < nSizes; index++)
			mSize[index] = makeSizeButton(index, listener);

		mBtnSize = (IndicatorButton)findViewById(R.id.btnSize);
		mBtnSize.init(mButtonSize, mButtonSize, mVert);
	}

    /**
     * Before layout the button stays visible so finishLayout can read its position, since a GONE
     * view gets no position.
     */
    private void showOrHideBrushSize() 
    {
    	// if we've been through layout (we know where the other button are), we can decide
    	if(mDoneLayout)
    	{
    		// only the brush modes use a brush size
    		if((mMode == App.PAINTMODE_BRUSH) || (mMode == App.PAINTMODE_MBRUSH))
    			mBtnSize.setVisibility(View.VISIBLE);
    		else
    			mBtnSize.setVisibility(View.GONE);
    	} else
    		mBtnSize.setVisibility(View.VISIBLE);
	}

	/**
	 * When btn is null, mode must be 0 to 5; otherwise no button is found and btn.setSelected
	 * fails.
	 */
	private void setMode(int mode, ToggleButton btn) 
    {
		// set mode
		mMode = mode;
		mPaintView.setMode(mode);
		
		// find correct button, if needed
		if(btn == null)
			switch(mode)
			{
			case App.PAINTMODE_FILL: btn = mFill; break;
			case App.PAINTMODE_DROPPER: btn = mDropper; break;
			case App.PAINTMODE_BRUSH: btn = mBrush; break;
			case App.PAINTMODE_MBRUSH: btn = mMBrush; break;
			case App.PAINTMODE_WASH: btn = mWash; break;
			case App.PAINTMODE_MOVE: btn = mMove; break;
			}
		
		// display/hide brush size
		showOrHideBrushSize();

		// change the mode bitmap if needed
		if(mToolSelected != btn)
		{
			if(mToolSelected != null)
				mToolSelected.setSelected(false);
			
			btn.setSelected(true);			
			mToolSelected = btn;
			
			mBtnTool.useBitmap(mToolSelected.getBitmap(0));
		}
    }

	/**
	 * index must be within BRUSH_SIZE, 0 to 4.
	 */
	private void setSizeIndex(int index, ToggleButton btn) 
    {
		// set size
		mSizeIndex = index;
		mPaintView.setBrushSize(BRUSH_SIZE[index]);
		
		// find correct button, if needed
		if(btn == null)
			btn = mSize[index];

		// change the size bitmap if needed
		if(mSizeSelected != btn)
		{
			if(mSizeSelected != null)
				mSizeSelected.setSelected(false);
	
			btn.setSelected(true);
			mSizeSelected = btn;
	
			mBtnSize.useBitmap(mSizeSelected.getBitmap(0));
		}		
    }
    
	/**
	 * Keys must match those read in onRestoreInstanceState; the zoom array holds zoom, x and y in
	 * that order.
	 */
	@Override protected void onSaveInstanceState(Bundle outState)
	{
		outState.putInt("cm_color", ColorManager.getColor());
		outState.putInt("cm_index", ColorManager.getIndex());

		outState.putInt("mode", mMode);
		outState.putInt("size", mSizeIndex);
		
		float[] val = mPaintView.getZoomAndPos();
		outState.putFloat("zoom", val[0]);
		outState.putFloat("x", val[1]);
		outState.putFloat("y", val[2]);
        
		// chain to super class
		super.onSaveInstanceState(outState);
	}

	/**
	 * Runs after onCreate and before onResume; passing null buttons makes setMode and setSizeIndex
	 * look up the matching ones.
	 */
	@Override protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		int cm_color = savedInstanceState.getInt("cm_color");
		int cm_index = savedInstanceState.getInt("cm_index");

		int mode = savedInstanceState.getInt("mode");
		int sizeIndex = savedInstanceState.getInt("size");
		
		// make sure internal state is also correct
		ColorManager.colorChanged(this, cm_color, cm_index);
		setMode(mode, null);
		setSizeIndex(sizeIndex, null);

		float zoom = savedInstanceState.getFloat("zoom");
		float x = savedInstanceState.getFloat("x");
		float y = savedInstanceState.getFloat("y");
		mPaintView.setZoomAndPos(zoom, x, y);
		
		// chain to super class
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Clearing mDoneLayout makes the next layout pass redo finishLayout. Bitmaps freed in onPause
	 * are rebuilt here.
	 */
	@Override protected void onResume()
	{	
		// restart the pipeline
		mDoneLayout = false;
		
		// alloc required bitmaps
		mPaintView.initBitmaps();
		
		// are there any items to undo/redo?
		boolean hist = mPaintView.hasHist();
		// With no history, undo and redo are hidden completely, not just disabled.
		final int vis = hist ? View.VISIBLE : View.INVISIBLE;
		mBtnUndo.setVisibility(vis);
		mBtnRedo.setVisibility(vis);

		// get to know about colour changes
		ColorManager.colorChanged();
		
		// finish resume
		super.onResume();
			
	}

	@Override protected void onPause()
	{
		// dealloc bitmap (paintView)
		mPaintView.finishBitmaps();
		
		// finish pause
		super.onPause();
	}
	
	/**
	 * Takes a View so it can serve as a layout onClick handler; the argument is unused.
	 */
	public void undo(View view)
	{
		// make sure tools close
		closeGroups();

		mPaintView.undo();
	}

	public void redo(View view)
	{
		// make sure tools close
		closeGroups();
		
		mPaintView.redo();
	}

	private void setMargin(View view, int left, int top, int right, int bottom) 
	{
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)view.getLayoutParams();
		lp.topMargin = top;
		lp.leftMargin = left;
		lp.bottomMargin = bottom;
		lp.rightMargin = right;
		view.setLayoutParams(lp);
	}
	
	private void closeGroups()
	{
		if(mToolsVisible)
			setToolsVisible(false);

		if(mSizeVisible)
			setSizeVisible(false);		
	}

	/**
	 * The drawer's extent along the axis the groups are laid out on.
	 */
	private int drawerSize(Drawer drawer) 
	{
		return mVert ? drawer.getHeight() : drawer.getWidth();
	}

	/**
	 * With the groups laid out vertically and an open tool drawer of 120, the top margin is 124;
	 * closed, it is 44.
	 */
	private void adjustPainter()
	{
		// setup the edges of the page (4 pixel edge, 40 pixels for a closed drawer)
		int l, r, t, b;
		
		if(mVert)
		{
			l = r = 4;
			t = 4;
			if(mToolDrawer.isOpen())
				t += mToolDrawerSize;
			else
				t += 40;
			b = 4;
			if(mPaletteDrawer.isOpen())
				b += mPaletteDrawerSize;
			else
				b += 40;
		} else {
			l = 4;
			if(mToolDrawer.isOpen())
				l += mToolDrawerSize;
			else
				l += 40;
			r = 4;
			if(mPaletteDrawer.isOpen())
				r += mPaletteDrawerSize;
			else
				r += 40;
			t = b = 4;
		}
		
		setMargin(mPaintView, l, t, r, b);
	}
	
	/**
	 * Needs measured drawers and buttons, so it runs from the global layout listener rather than
	 * from onCreate.
	 */
	private void finishLayout()
	{
		// only do it once
		if(!mDoneLayout)
		{		
			// set-up tool drawer
			mToolDrawer = (Drawer)findViewById(R.id.toolDrawer);
			mToolDrawer.setOnMoveListener(
				new Drawer.OnMoveListener()
				{
					@Override public void OnMoved(Object sender, boolean opening) 
					{
						// if the drawer is closing, make sure to close the other tool groups
						if(!opening)
							closeGroups();
					}
				}
			);
			// Both list paddings below use the tool drawer size. For example, 120 gives a tx of
			// 88.
			mToolDrawerSize = drawerSize(mToolDrawer);
	
			// set-up palette drawer
			mPaletteDrawer = (Drawer)findViewById(R.id.paletteDrawer);
			mPaletteDrawerSize = drawerSize(mPaletteDrawer);
			
			// offset of button (as placed in the two Drawers)
			final int tx = mToolDrawerSize - 32;
	
			// get the position and dimension of the tool selected button
			int pos = (mVert ? mBtnTool.getLeft() : mBtnTool.getTop()) - 4;
			
			// set the padding of the list
			mToolsLayout.setPadding(mVert ? 4 : tx, mVert ? tx : 4, 4, 4);
			
			// position the list
			setMargin(mToolsLayout, mVert ? pos : 0, mVert ? 0 : pos, 0, 0);
			
			// get the position and dimension of the brush size button
			pos = (mVert ? mBtnSize.getLeft() : mBtnSize.getTop()) - 4;
			
			// set the padding of the list
			mSizeLayout.setPadding(mVert ? 4 : tx, mVert ? tx : 4, 4, 4);
			
			// position the list
			setMargin(mSizeLayout, mVert ? pos : 0, mVert ? 0 : pos, 0, 0);
	
			// This is set before showOrHideBrushSize so the size button can now be hidden; its
			// position has already been read.
			mDoneLayout = true;
			
			// update the brush visibility
			showOrHideBrushSize();
		}

		// adjust painter
		adjustPainter();		
	}
	
	/**
	 * Opening one group first closes the others. closeGroups only calls back with false, so it
	 * never recurses.
	 */
	private void setToolsVisible(boolean visible)
	{
		// if the layout is not showing and we are showing, close other tool groups
		if(visible)
			closeGroups();
			
		// set-up new state
		mToolsVisible = visible;
		mToolsLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	public void changeTool(View view)
	{
		setToolsVisible(!mToolsVisible);
	}

	private void setSizeVisible(boolean visible)
	{
		// if the layout is not showing and we are showing, close other tool groups
		if(visible)
			closeGroups();
			
		// set-up new state
		mSizeVisible = visible;
		mSizeLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	public void changeSize(View view) 
	{
		setSizeVisible(!mSizeVisible);
	}

	public void selectPage(View view)
	{
		// finish this activity
		finish();
	}

	/**
	 * Created on first use and reused after that.
	 */
	private HelpDialog mHelpDialog;
	
	public void help(View view) 
	{
		// need to create the help dialog?
		if(mHelpDialog == null)
			mHelpDialog = new HelpDialog(mContext);

		// actually show the dialog
		mHelpDialog.show();		
	}

	public void share(View view) 
	{
		// write a copy to external storage
		final String fn = Environment.getExternalStorageDirectory() + File.separator + "kcb.temp.jpg";
		if(mPaintView.saveAsJPEG(fn, 0.5f))
		{
			// serve as a jpeg image
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("image/jpeg");
			share.putExtra(Intent.EXTRA_STREAM,  Uri.parse("file://" + fn));
			startActivity(Intent.createChooser(share, getString(R.string.share_coloring_page)));
		}
	}

	/**
	 * Only enabled and clickable change here; visibility is decided in onResume.
	 */
	@Override public void onHistoryUpdate(boolean canUndo, boolean canRedo)
	{
		mBtnUndo.setEnabled(canUndo);
		mBtnUndo.setClickable(canUndo);
		mBtnRedo.setEnabled(canRedo);
		mBtnRedo.setClickable(canRedo);
	}

	/**
	 * Mode changes that start in the paint view; null makes setMode find the matching button.
	 */
	@Override public void OnModeChanged(Integer mode)
	{
		setMode(mode, null);
	}
			
	// context
	private Context mContext;
		
	// done the full layout?
	private boolean mDoneLayout;
	
	// root layout
    private RelativeLayout mMain;

	// size options
	private final int[] SIZE_ON = { R.drawable.ic_size1_on, R.drawable.ic_size2_on, R.drawable.ic_size3_on, R.drawable.ic_size4_on, R.drawable.ic_size5_on };
	private final int[] SIZE_OFF = { R.drawable.ic_size1_off, R.drawable.ic_size2_off, R.drawable.ic_size3_off, R.drawable.ic_size4_off, R.drawable.ic_size5_off }; 

	private PaintView mPaintView;

	// drawers (slide in/out)
	private Drawer mToolDrawer;
	private int mToolDrawerSize;

	// palette
	private PaletteView mPalette;
	private PickerSwatch mPicker;
	private RandomSwatch mRandom;

	private Drawer mPaletteDrawer;
	private int mPaletteDrawerSize;

	// size of tool buttons
	private int mButtonSize;
	
	// current mode
	private int mMode;

	// are the tool groups laid out vertically?
	private boolean mVert;
	
	// undo/redo
	private ImageButton mBtnUndo;
	private ImageButton mBtnRedo;
	
	// tool buttons
	private ToggleButton mFill, mDropper, mWash, mBrush, mMBrush, mMove;
	
	// current tool button
	private ToggleButton mToolSelected;
	
	// tools group
	private LinearLayout mToolsLayout;
	private boolean mToolsVisible;

	// tool indicator button
	private IndicatorButton mBtnTool;
	
	// current size button
	private ToggleButton mSizeSelected;
	
	// current size index (used to get a size button)
	private int mSizeIndex;
	
	// available sizes
	private LinearLayout mSizeLayout;
	private ToggleButton[] mSize;
	private boolean mSizeVisible;
	
	// brush size indicator button
	private IndicatorButton mBtnSize;
}
