/*
 * Application subclass that keeps process-wide static state and helpers. onCreate records the
 * context, the resources, a screen scale and a private "books" directory, then starts loading
 * every sound into one SoundPool. The static helpers read that state, so they work only after
 * onCreate has run. Images are read from APK assets or from files under the books directory and
 * are written back there as PNG. Sounds play only once every load has been reported, and a running
 * average of touch sizes is built up from activity touch events.
 */
package com.evbemex.kcb;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.evbemex.keacoloringbook.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class App extends Application {
	public static final int PAINTMODE_FILL = 0;
	public static final int PAINTMODE_BRUSH = 1;
	public static final int PAINTMODE_MBRUSH = 2;
	public static final int PAINTMODE_WASH = 3;
	public static final int PAINTMODE_DROPPER = 4;
	public static final int PAINTMODE_MOVE = 5;
	public static final int PAINTMODE_COUNT = 6;
	
	/**
	 * Indexes into SOUND_ID and mSoundId for playSound. SOUND_TONES is the first of the five tone
	 * entries, which sit at indexes 10 to 14.
	 */
	public static final int SOUND_OPENDRAWER = 0;
	public static final int SOUND_CLOSEDRAWER = 1;
	public static final int SOUND_FILL = 2;
	public static final int SOUND_STROKE = 3;
	public static final int SOUND_WASH = 4;
	public static final int SOUND_SUCK = 5;
	public static final int SOUND_UNDO = 6;
	public static final int SOUND_REDO = 7;
	public static final int SOUND_GETPAINT = 8;
	public static final int SOUND_TOOLCHANGE = 9;
	public static final int SOUND_TONES = 10;
	
	private static final int[] SOUND_ID = new int[] {R.raw.dropen, R.raw.drclose, R.raw.fill, R.raw.stroke, R.raw.wash, R.raw.suck, R.raw.undo, R.raw.redo, R.raw.getpaint, R.raw.toolchange, R.raw.tone0, R.raw.tone1, R.raw.tone2, R.raw.tone3, R.raw.tone4};
	/**
	 * Counts sounds not yet reported by the load listener; playSound stays silent until it reaches
	 * zero.
	 */
	private static int mSoundsLoading; 

    private static AudioManager mAudio;

    private static SoundPool soundPool;
	private static final int N_SOUNDS = SOUND_ID.length;
	private static int[] mSoundId = new int[N_SOUNDS];
	
	private static Context mContext;
	private static Resources mRes;
	private static float mScale;
	private static String mDir;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Must be set before App.dir is called below, since dir and the other static helpers read
		// it.
		mContext = this;
		mRes = this.getResources();
		DisplayMetrics dm = mRes.getDisplayMetrics();
		
		// Screen diagonal in pixels divided by 1000: a 1080 x 1920 screen gives sqrt(1080^2 +
		// 1920^2) ≈ 2202.9, so mScale ≈ 2.2.
		mScale = (float) Math.hypot(dm.widthPixels, dm.heightPixels) / 1000;
		mDir = App.dir("books").getAbsolutePath();
		
        soundPool = new SoundPool(N_SOUNDS, AudioManager.STREAM_MUSIC, 0);
        
        // Registered before any load starts, so no completion callback is missed; each callback
        // lowers the counter by one.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				mSoundsLoading--;
			}
        });
        
        // Set to the full count before the loads begin, so the completion callbacks count it down
        // toward zero.
        mSoundsLoading = N_SOUNDS;
        for(int i=0; i<N_SOUNDS; i++){
            mSoundId[i] = soundPool.load(this, SOUND_ID[i], 1);
        }
	}
	
	/**
	 * Scales playback to the current music volume, applied to both channels: 7 of 15 steps gives
	 * 0.467. Calls made before every sound has loaded are dropped rather than queued.
	 */
	public static void playSound(Context context, int index) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float volume = actualVolume / maxVolume;

        if (mSoundsLoading == 0)
        	soundPool.play(mSoundId[index], volume, volume, 1, 0, 1f);		
	}

	public static AssetManager assets() {return mContext.getAssets();}
	public static File dir(String s) { return mContext.getDir(s, MODE_PRIVATE); }
	public static float getScale() {return mScale;}

	/**
	 * Decodes as ARGB_8888, either from APK assets or from a file under mDir. Returns null when
	 * the file is absent or cannot be opened or decoded. An options object passed in by the caller
	 * is changed in place.
	 */
	private static Bitmap getImageInternal(String fn, boolean asset, BitmapFactory.Options opts) {
		Bitmap bmp = null;
		if (opts == null) opts = new BitmapFactory.Options(); 
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		if (asset) {
			try (InputStream in = assets().open(fn)) {
				bmp = BitmapFactory.decodeStream(in, null, opts);
			} catch (IOException e) {
			}
		}
		else if (fileExists(fn)) {
			bmp = BitmapFactory.decodeFile(mDir + "/" + fn, opts);
		}
		
		return bmp;
	}
	
	/**
	 * On API 11 and later a mutable bitmap is decoded directly. Older systems decode it normally,
	 * copy it into a mutable ARGB_8888 bitmap and recycle the temporary one.
	 */
	@TargetApi(11)
	public static Bitmap getImage(String fn, boolean asset, boolean mutable) {
		Bitmap bmp = null;
		
		if (mutable) {
			if (Build.VERSION.SDK_INT >= 11) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inMutable = mutable;
				bmp = getImageInternal(fn, asset, opts);
			}
			else {
				Bitmap tmp = getImageInternal(fn, asset, null);
				if (tmp != null) {
					bmp = tmp.copy(Bitmap.Config.ARGB_8888, true);
					tmp.recycle();
				}
			}
		}
		else {
			bmp = getImageInternal(fn, asset, null);
		}
		return bmp;
	}
	
	public static Bitmap getImage(String fn, boolean asset) {
		return getImage(fn, asset, false);
	}
	
	/**
	 * Creates missing parent folders and the file, then writes the bitmap as PNG. Exceptions are
	 * only printed, so the caller gets no result either way.
	 */
	public static void putImage(Bitmap bmp, String fn) {
		try {
			File out = new File(mDir+"/"+fn);
			if (!out.exists()) {
				File p = out.getParentFile();
				if (!p.exists()) p.mkdirs();
				out.createNewFile();
			}
			
			FileOutputStream fos = new FileOutputStream(out);
			bmp.compress(Bitmap.CompressFormat.PNG, 90, fos);
			fos.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * createScaledBitmap can return its input when the size already matches, so the source is
	 * recycled only when a new bitmap was made.
	 */
	public static Bitmap getScaledBitmap(int id, int width, int height) {
		Bitmap bmp1 = BitmapFactory.decodeResource(mRes, id, null);
		Bitmap bmp = Bitmap.createScaledBitmap(bmp1, width, height, true);
		if (bmp != bmp1) bmp1.recycle();
		return bmp;
	}
	
	public static Bitmap getBitmap(int id) {
		return BitmapFactory.decodeResource(mRes, id, null);
	}
	
	public static boolean fileExists(String fn) {
		File f = new File(mDir+"/"+fn);
		return f.exists();
	}
	

	/**
	 * Puts the view on a software layer on API 11 and later; on older versions the call does
	 * nothing.
	 */
	@TargetApi(11)
	public static void makeEmbossWork(View v) {
		if (Build.VERSION.SDK_INT >= 11) {
			v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}
	
	/**
	 * Fetches the AudioManager on first use and caches it, then plays the system key-click effect
	 * at volume 1.0.
	 */
	public static void clickSound() {
    	if (mAudio == null)
    		mAudio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    	
        mAudio.playSoundEffect(AudioManager.FX_KEY_CLICK, 1.0f);		
	}

	/**
	 * Resizes a view
	 */
	public static void resizeView(View view, int newWidth, int newHeight) {
	    // The view must already have layout params; setLayoutParams applies the new size.
	    ViewGroup.LayoutParams params = view.getLayoutParams();
	    params.width = newWidth;
	    params.height = newHeight;
	    view.setLayoutParams(params);
	}

	/**
	 * Draws text wrapped to the given width and centered on (cx, cy)
	 */
	public static void canvasText(Canvas can, String text, int color, int textSize, int width, int cx, int cy) {
		TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		tp.setColor(color);
		tp.setTextSize(textSize);
		StaticLayout sl = new StaticLayout(text, tp, width, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
		
		// Moves back half the layout size from the center point: width 280 and cx 150 give x = 10.
		int x = cx - sl.getWidth()/2;
		int y = cy - sl.getHeight()/2;

		// save and restore keep the translation from affecting later drawing on the same canvas.
		can.save();
		can.translate(x, y);
		sl.draw(can);
		can.restore();
	}
	
	public static String getStr(int id) { return mContext.getString(id); }
	
	/**
	 * Running average of touch sizes across the whole process; samples are never cleared.
	 */
	private static int mNSizeSamples = 0;
	private static float mSizeTotal = 0;
	private static float mSizeAvg = 0;
	
	/**
	 * Adds one sample and recomputes the mean: 0.2 then 0.4 give an average of 0.3.
	 */
	public static void adjustSize(float val) {
		mNSizeSamples ++;
		mSizeTotal += val;
		mSizeAvg = mSizeTotal/mNSizeSamples;
	}
	public static float getSizeAvg() { return mSizeAvg; }
}
