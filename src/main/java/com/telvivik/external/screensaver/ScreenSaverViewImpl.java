/*
 * Runs a full-screen photo slideshow. getView inflates the layout, builds the animations and
 * decode options, and checks for an album folder on external storage. If the folder exists, a
 * background thread collects picture paths; either way it schedules mDrawFrame on mHandler. Each
 * frame runs showScreenSaver: it recycles the previous source bitmap, decodes a random album
 * picture or the next built-in drawable, stretches it to 800x480, fades it in and posts the next
 * frame 5 s later. The scan thread and the handler thread share mPlayList and the volatile count,
 * and count is written only once the scan ends.
 */
package com.telvivik.external.screensaver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.android.AlbumScreenSaver.R;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens for attach events so that a frame is drawn as soon as the view reaches a window.
 */
public class ScreenSaverViewImpl extends ScreenSaverViewBase implements View.OnAttachStateChangeListener {

	
	
	private static final String TAG = "AlbumScreenSaver";
	private static final boolean DEBUG = true;
	/**
	 * Appended to the external storage root to form directoryName, so it needs its leading and
	 * trailing slashes.
	 */
	private static final String SDCARD_ALBUM_DIR = "/photo/";			
	private static final String USB_ALBUM_DIR = "/usb/album/";
	
	private View mView;
    private ImageView mImageView;

    private boolean runScreenSaver;
    private Bitmap mDrawBitmap = null;
    private String mCurImage = null;
    private Handler mHandler01 = new Handler();
    private Handler mHandler02 = new Handler();
    private Handler mHandler03 = new Handler();
    private Handler mHandler04 = new Handler();
    private int pictureCounter = 0;
	private int intCounter1;
	private int intCounter2;
	private int intCounter3;
	private int intCounter4;
	
	private long intervalScreenSaver = 3000;
	private long intervalKeypadeSaver = 3000;
	private long intervalFade = 1000;
	private boolean inFlag = false;
	private boolean outFlag;
	private int intSecondsToChange = 5;
	
	/**
	 * The what value of messages posted by the timer task, which mHandler's switch passes to
	 * Handler.handleMessage through its default branch.
	 */
	private int TIME_OUT = 0;
	
	// ANIMATION
// ==========================================================	
	private Animation mAnimationAlpha = null;	
	private Animation mAnimationScale = null;
	private Animation mAnimationTranslateLeft = null;
	private Animation mAnimationTranslateRight = null;
	private Animation mAnimationRotate = null;
	private Animation mCurAnimation = null;
// ==========================================================
	
	private Timer timer = null;
	private TimerTask task = null;
	
	private List<String> mPlayList = null;
	private BitmapFactory.Options mOptions ;
	private int mTime;
	/**
	 * Source bitmap of the current frame; the next frame recycles it unless it is the bitmap being
	 * displayed.
	 */
	private Bitmap bmp = null;
	private int screenWidth;
	private int screenHeight;
	
	private static final int[] screenDrawable = { R.drawable.screen1, R.drawable.screen2, R.drawable.screen3,  R.drawable.screen4,  R.drawable.screen5};
	/**
	 * Incremented before each use, so the first built-in picture is screen2 (index 1), followed by
	 * indices 2, 3, 4, 0, 1 and so on.
	 */
	private int intDrawable = 0;
	private String directoryName = null;
	private boolean externalDir = false;
	/**
	 * Counts 500 ms retries while the scan has produced no paths; it is never reset.
	 */
	private int waitTime = 0;
	
	Random random = new Random();
	/**
	 * Volatile because the scan thread writes it and the handler thread reads it; it stays 0 until
	 * the scan finishes.
	 */
	private volatile int count = 0;

	public ScreenSaverViewImpl(Context context) {
		super(context);
	}

	@Override
	public View getView() {
		// Every call builds a new view, new animations and a new play list, and may start another
		// scan.
		mView = View.inflate(mContext, R.layout.main, null);
		mView.addOnAttachStateChangeListener(this);
        mImageView = mView.findViewById(R.id.mImageView);
        if(DEBUG) Log.i(TAG, "getView... mImageView = " + mImageView + ", mView = " + mView);

    	mAnimationAlpha = new AlphaAnimation(0.1f, 1.0f);
    	mAnimationAlpha.setDuration(intervalFade);
    	
    	// Grows the view from nothing to full size around its centre.
    	mAnimationScale = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
    			Animation.RELATIVE_TO_SELF, 0.5f,
    			Animation.RELATIVE_TO_SELF, 0.5f);
    	mAnimationScale.setDuration(1000);
    	
    	// Slides the view in from 800 px to the left; the Right variant slides in from the right.
    	mAnimationTranslateLeft = new TranslateAnimation(-800, 0, 0, 0);
    	mAnimationTranslateLeft.setDuration(1000);
    	
    	mAnimationTranslateRight = new TranslateAnimation(800, 0, 0, 0);
    	mAnimationTranslateRight.setDuration(1000);
    	
    	mAnimationRotate = new RotateAnimation(0.0f, 360.0f,
    			Animation.RELATIVE_TO_SELF, 0.5f,
    			Animation.RELATIVE_TO_SELF, 0.5f);
    	mAnimationRotate.setDuration(1000);

		mOptions = new BitmapFactory.Options();
		mOptions.inDither = false;
		mOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		mOptions.inScaled = false;
		// Decodes at half width and height, so a 1600x960 JPEG arrives as 800x480 before it is
		// scaled.
		mOptions.inSampleSize = 2;
		
		// Synchronized because the scan thread adds paths while the handler thread calls size and
		// get.
		mPlayList = Collections.synchronizedList(new ArrayList<String>());

		externalDir = checkExternal();
		if(externalDir){
			if(DEBUG) Log.d(TAG, "/external/ad exists and is a directroy.");
			// The directory listing runs off the calling thread so it does not delay the first
			// frame.
			new Thread(loadPictureTask).start();		
		}
        if (DEBUG) Log.d(TAG, "/external/ad not exists or not is a directroy.");
		// Attaching also posts a frame; the first normal frame removes any pending mDrawFrame, so
		// the two chains merge into one.
		mHandler.postDelayed(mDrawFrame, 500);
		
		return mView;
	}
	
	@Override
	public void onViewAttachedToWindow(View v) {
		mHandler.post(mDrawFrame);
	}

	@Override
	public void onViewDetachedFromWindow(View v) {
		
	}

	@Override
	public void show() {
		
	}

	@Override
	public void cleanup() {
		mView.removeOnAttachStateChangeListener(this);
		try{
			// Each frame posts the next, so removing the pending callback ends the slideshow.
			mHandler.removeCallbacks(mDrawFrame);			
			mPlayList = null;
			bmp = null;
			System.gc();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * A cancelled java.util.Timer cannot schedule again, so both references are cleared and
	 * startTimer builds new ones.
	 */
	private void stopTimer() {
        if(timer!=null){
            timer.cancel();
            timer.purge();
            timer= null;
        }
        if(task!=null){
            task.cancel();
            task = null;
        }
    }
	
    /**
     * The interval is in seconds: the task fires at once and then every interval*1000 ms, so an
     * interval of 5 gives 5000 ms.
     */
    private void startTimer(int interval) {
        stopTimer();
        if(timer==null){
            timer = new Timer();
        }
        if(task==null){
            task = new TimerTask() {
                @Override
                public void run() {
                	if (DEBUG) Log.d("startTimer", "timeout send message");
                    Message msg = new Message();
                    msg.what = TIME_OUT;
                    mHandler.sendMessage(msg);
                }
            };
        }
        timer.schedule(task, 0,interval*1000);
    }
	
	private void getDefaultResourse(){
		intDrawable++;
		if(intDrawable > 4){
			intDrawable = 0;
		}
		bmp = BitmapFactory.decodeResource(mContext.getResources(), screenDrawable[intDrawable], mOptions);
	}
	private void getImageFile(){
		// When count is 0 bmp stays null. Otherwise nextInt returns 0..count-1, so a picture can
		// repeat on consecutive frames.
		if(count != 0){
			mCurImage = mPlayList.get(random.nextInt(count));
	    	File curFile = new File(mCurImage);
	    	// The file may have been deleted since the scan; in that case bmp stays null and no
	    	// new picture is shown.
	    	if(curFile.exists() && curFile.canRead()){
	    		bmp = BitmapFactory.decodeFile(mCurImage, mOptions);
	    	}
		}
	}
	private void showScreenSaver() {
		// Frees the previous frame's source pixels before the next decode, which limits peak
		// memory.
		if (bmp != null && !bmp.isRecycled()) {
			bmp.recycle();
		}
		bmp = null;
		
    	if(!externalDir){
    		getDefaultResourse();
    	}else{
    		if(mPlayList.size() == 0){
    			// wait for the picture scan before falling back to the built-in images
    			if(waitTime<=2){
    				waitTime++;
    				mHandler.postDelayed(mDrawFrame, 500);
    				return;
    			}else{
    				getDefaultResourse();
    			}
    		}else{
    			getImageFile();
    		}
    	}
        screenWidth = 800;
        screenHeight = 480;
		// With no decoded bitmap the current picture stays until the next frame.
		if(bmp!=null){
			float scaleWidth;
			float scaleHeight;
	        // The x and y factors are independent, so the aspect ratio is not kept: a 400x300
	        // bitmap gets 2.0 and 1.6.
	        scaleWidth = ((float) screenWidth) / bmp.getWidth();
	        scaleHeight = ((float) screenHeight) / bmp.getHeight();
	        if (DEBUG) Log.d(TAG, "showScreenSaver:" + bmp.getWidth() + "X" + bmp.getHeight());
	        Matrix matrix = new Matrix();
	        matrix.postScale(scaleWidth, scaleHeight);//resize!
	        Bitmap resizedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
	        if (resizedBitmap == bmp) bmp = null; // an 800x480 source is shown as is, so it is not recycled
	        
	        // The displayed bitmap belongs to this drawable; the next frame recycles only bmp.
	        mImageView.setImageDrawable(new BitmapDrawable(resizedBitmap));
	        
	        mImageView.setVisibility(View.VISIBLE);
	        selectAnimation() ;
	        mImageView.startAnimation(mCurAnimation);
		}
		// Removes any pending frame before posting, so at most one frame waits on this path; the
		// early-return retry path skips this step.
		mHandler.removeCallbacks(mDrawFrame);
		mHandler.postDelayed(mDrawFrame, 5000);
	}
    
    private void selectAnimation(){
    	// Always chooses the fade-in.
    	mCurAnimation = mAnimationAlpha;
    }
    private boolean checkExternal(){
    	boolean result = false;
    	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
    		String external = Environment.getExternalStorageDirectory().toString();
    		if (DEBUG)Log.d(TAG,"external:" + external);
    		File ext = new File(external);
    		if (ext.exists()){
    			if (DEBUG) Log.d(TAG, external + " is exists.");
    		} else if (ext.isDirectory()){
    			if (DEBUG) Log.d(TAG, external + " is directory.");
    		} else {
    			if (DEBUG) Log.d(TAG, external + " is not exists and not is directory.");
    		}
    		directoryName = Environment.getExternalStorageDirectory().toString() + SDCARD_ALBUM_DIR; //extern picture dir
    		if (DEBUG)Log.d(TAG,"directoryName:" + directoryName);
    		File directory = new File (directoryName);
    		if (directory.exists()){
    			if (DEBUG) Log.d(TAG, directoryName + " is exists.");
    		} else if (directory.isDirectory()){
    			if (DEBUG) Log.d(TAG, directoryName + " is directory.");
    		} else {
    			if (DEBUG) Log.d(TAG, directoryName + " is not exists and not is directory.");
    		}
    		// True only if the album path exists and is a directory, so a plain file at that path
    		// gives false.
    		if (directory.exists() && directory.isDirectory()){
    			result = true;
    		}
    		
    	}
    	return result;
    }
    /**
     * Creates the album directory if it is missing, then tests writing by creating and deleting a
     * ".txt" file. It returns true only if that creation succeeds; an IOException yields false.
     */
    private boolean checkWriteable(){
    	boolean result = false;
    	File directory = new File(directoryName);
    	if (!directory.exists()){
    		if (DEBUG) Log.d(TAG, directoryName + "is not exists.");
    		if (!directory.mkdirs()){
    			if (DEBUG) Log.d(TAG, directoryName+"mkdirs failed.");
    			return result;
    		}
    	}
    	if (!directory.isDirectory()){
    		if (DEBUG) Log.d(TAG, directoryName + "is not directory.");
    		if (!directory.mkdirs()){
    			if (DEBUG) Log.d(TAG, directoryName+"mkdirs failed.");
    			return result;
    		}
    	}
    	File f = new File(directoryName,".txt");
    	if (DEBUG) Log.d(TAG,"/external/album/");
    	try{
    		if (f.exists()){
    			f.delete();
    		}
    		if (f.createNewFile()){
    			f.delete();
    			result = true;
    		}
    	}catch (IOException e){
    	}
		return result;
    }
    
    class PictureFilter implements FilenameFilter{
    	@Override
    	public boolean accept(File dir,String name){
    	    // The suffix match is case-sensitive, so ".Jpg" and ".jpeg" are skipped.
    	    return(name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(".JPG") || name.endsWith(".PNG"));
    	}
    }

    private Runnable loadPictureTask = new Runnable(){

		@Override
		public void run() {
			File albumDir = new File(directoryName);
			// The local copy keeps adds working even if the field is set to null during the scan.
			List<String> playList = mPlayList; // cleanup may drop mPlayList while the scan runs
			
			if (albumDir.exists() && albumDir.isDirectory()){
				if (albumDir.listFiles(new PictureFilter()).length > 0){
					for (File curFile : albumDir.listFiles(new PictureFilter())){
						if (curFile.canRead()){
							// Stores absolute paths, so getImageFile can open them without
							// directoryName.
							playList.add(curFile.getAbsolutePath());
						}
					}
				}
			}
			//when scan done,then you can get total count of the files.
			count = playList.size();
		}
	};

	/**
	 * A single shared instance, so removeCallbacks can match every posted frame.
	 */
	private final Runnable mDrawFrame = new Runnable() {
        public void run() {
        	showScreenSaver();
        }
    };
    
	/**
	 * Handler() binds to the looper of the thread that constructs this object, so frames and
	 * ImageView updates run on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};
}
