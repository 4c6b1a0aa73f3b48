/*
 * Loads images for ImageViews and fades them in. A bitmap comes from a static in-memory map, from
 * a disk file in the app's files directory, or from a URL download. Display calls use a cached
 * bitmap at once or queue a request. A per-loader background thread takes each request, fetches
 * the bitmap through getBitmap, and posts it to the UI thread only if the view's tag still names
 * that URL. Disk files are named by the URL's hashCode. Files found in the older cache folder move
 * to the files directory on lookup.
 */
package com.obvidex.clockwidget.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.obvidex.clockwidget.R;
import com.obvidex.clockwidget.adapters.ViewTagInformation;
import com.obvidex.clockwidget.models.SaleItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class ImageLoader {

	/**
	 * Static, so each constructor that is given a handler replaces it for every loader. Both
	 * loader threads send it MSG_ID 10001 whenever their queue is found empty.
	 */
	private static Handler mHandler;
    /**
     * Shared by every instance and keyed by URL or path. It is synchronized because loader threads
     * and UI calls use it at the same time. Entries are removed only by clearCache.
     */
    private static Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    /**
     * On external storage when that is mounted, otherwise the app cache folder; getBackgroundFile
     * only moves files out of it.
     */
    private File cacheDir;

    /**
     * The app's files directory, where disk-cached bitmaps end up.
     */
    private File mInnerCacheDir;

    private File myDir;

    private Context ctxt;

    private static final String TAG = ImageLoader.class.getSimpleName();

    public ImageLoader(Context context) {
        this.ctxt = context;
        
        Init();
    }
    
    public ImageLoader(Context context, Handler handler) {
        mHandler = handler;
        
        this.ctxt = context;
        
        Init();
    }
    
    /**
     * Both constructors call this before any display call, because it sets the folders used by
     * getBackgroundFile and clearCache.
     */
    private void Init(){
        // Make background thread low priority, to avoid affecting UI performance
        photoLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            cacheDir = new File(Environment.getExternalStorageDirectory(),"data/hdclock");

        } else {

            cacheDir = this.ctxt.getCacheDir();
        }

        myDir = this.ctxt.getDir("data", Context.MODE_PRIVATE);

        if (!myDir.exists()) {

            myDir.mkdir();
        }

        if (!cacheDir.exists()) {

            cacheDir.mkdirs();
        }

        mInnerCacheDir = this.ctxt.getFilesDir();
    }
    
    /**
     * Placeholder returned by getBitmap when a download cannot be decoded.
     */
    final int stub_id = R.drawable.empty_tumb;
    
    /**
     * Base height, before density scaling, for bitmaps taller than 400 pixels.
     */
    int WIDGET_SCALE = 75;
    

    /**
     * Switches the ViewSwitcher to its second child at once, whether the bitmap came from the map
     * or is still queued.
     */
    public void DisplayImage(String url, Activity activity, ImageView imageView, ViewSwitcher vs) {

        if (cache.containsKey(url)) {

            setImageBitmapWithFade(imageView, cache.get(url));

        } else {

            queuePhoto(url, activity, imageView);
        }
        
        vs.setDisplayedChild(1);
    }
    
    public void DisplayImage(String url, Activity activity, ImageView imageView) {

        // URLs containing "thumb" go through the queue even when cached, so getBitmap reads them
        // again, usually from the disk file.
        if (cache.containsKey(url) && !url.contains("thumb")) {

            setImageBitmapWithFade(imageView, cache.get(url));

        } else {

            queuePhoto(url, activity, imageView);
        }
    }
    
    /**
     * Same check as DisplayImage, but a miss goes to the widget queue, whose thread reads the view
     * tag as a SaleItem.
     */
    public void DisplayWidget(String url, Activity activity, ImageView imageView) {

        if (cache.containsKey(url)) {

            setImageBitmapWithFade(imageView, cache.get(url));

        } else {

            queueWidget(url, activity, imageView);
        }
    }
    
    private void queueWidget(String url, Activity activity, ImageView imageView) {

        // Dropping older requests for this view means a recycled view only gets the image it asked
        // for last.
        widgetsQueue.Clean(imageView);

        PhotoToLoad p = new PhotoToLoad(url, imageView);

        synchronized (widgetsQueue.photosToLoad) {

            widgetsQueue.photosToLoad.add(p);

            // Wakes the loader thread if it is waiting on the empty list.
            widgetsQueue.photosToLoad.notifyAll();
        }

        // Start thread if it's not started yet
        if (widgetLoaderThread.getState() == Thread.State.NEW){
            // A Thread can start only once; after stopThread its state is no longer NEW, so it is
            // never restarted.
            widgetLoaderThread.start();
        }
    }

    private void queuePhoto(String url, Activity activity, ImageView imageView) {

        photosQueue.Clean(imageView);

        PhotoToLoad p = new PhotoToLoad(url, imageView);

        synchronized (photosQueue.photosToLoad) {

            photosQueue.photosToLoad.add(p);

            photosQueue.photosToLoad.notifyAll();
        }

        // Start thread if it's not started yet
        if (photoLoaderThread.getState() == Thread.State.NEW){
            photoLoaderThread.start();
        }
    }
    
    /**
     * Returns a path only if a file already exists for pPath, for example one written by
     * savePersonalBitmap with the same path; otherwise returns null.
     */
    public String getBimapFilename(String pPath){
        File f = getBackgroundFile(pPath);
        
        if( ! f.exists() ){
            return null;
        }
        
        return f.getAbsolutePath();
        
    }
    
    public String savePersonalBitmap( Bitmap pBitmap , String pPath ){
    		if( pBitmap == null || pPath == null || pPath.equals("")){
    			return null;
    		}
    		
    		// Uses integer division. A 1200x300 bitmap gives 4, so the flag ends false and the
    		// height is 192. An 800x600 bitmap gives 1, so the flag ends true and the height is
    		// 394.
    		boolean isPortait = (pBitmap.getWidth()/pBitmap.getHeight()) >= 3;
    		if( isPortait ) isPortait = false; else isPortait = true;
    		
        Bitmap bm = scaleDownBitmapHeight(pBitmap, isPortait, ctxt);
        
        // Uses the same hash naming as getBackgroundFile, so getBimapFilename and getBitmap find
        // this file for pPath.
        String fileName = String.valueOf(pPath.hashCode());
        // Any earlier file for the same path is replaced.
        File file = new File(mInnerCacheDir, fileName);
        if (file.exists()){
            file.delete();
        }
        
        try {
            OutputStream outStream = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            outStream.close();
        } catch (Exception e) {
        }
        
        try {
            // Cached under the path, so DisplayImage with that path shows the scaled copy without
            // reading the disk.
            cache.put(pPath, bm);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return file.getAbsolutePath();
        
    }

    /**
     * Tries the disk file first and then downloads, writing the download back as a PNG and putting
     * it in the map. It returns null on the main thread when no disk file exists, and null when
     * the download throws.
     */
    public Bitmap getBitmap(String url) {
        Bitmap bitmap = null;
        
        //Check local cache
        File fback = getBackgroundFile(url);
        bitmap = decodeFile(fback);

        if (bitmap != null) {

            return bitmap;
        }
        
        //DownloadImage
        
        if( Looper.myLooper() == Looper.getMainLooper() ) return null;

        // The network step is reached only off the main thread; UI-thread callers get null and
        // must fall back, as getBitmapCheckLocal does.
        try {
            InputStream is = new URL(url).openStream();
			    
			    bitmap = BitmapFactory.decodeStream(is);
			    is.close();
			    
			    // If decoding failed, nothing is written, and the stub image below takes over.
			    if (bitmap != null) try {
			        OutputStream outStream = new FileOutputStream(fback);
			        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
			        outStream.close();
			    } catch (Exception e) {
			    
			    }
            
            if( bitmap == null ){
                // The placeholder is returned but not cached, so a later request tries the URL
                // again.
                bitmap = BitmapFactory.decodeResource(ctxt.getResources(), stub_id);
            } else {
                cache.put(url, bitmap);
            }
            
            //resize image to small
            
            if( bitmap.getHeight() > 400 ){
                // Only the returned bitmap is shrunk; the full-size one already sits in the map
                // and on disk.
                bitmap = scaleDownBitmap( bitmap, WIDGET_SCALE, ctxt);
            }

        } catch (Exception ex) {

            ex.printStackTrace();
            
            return null;
        }

        return bitmap;
    }
    
    /**
     * The result is always 600 pixels wide, with a height of 394 when the flag is true and 192
     * otherwise. The aspect ratio is not kept.
     */
    public static Bitmap scaleDownBitmapHeight(Bitmap photo, boolean isPortait, Context context) {
        
        int newSize = isPortait ? 394 : 192;
        
        return Bitmap.createScaledBitmap(photo, 600, newSize, true);
}
    
    /**
     * The target height is newSize times the screen density, and the width keeps the aspect ratio.
     * For example, 75 at density 2.0 gives 150, so a 1000x800 photo becomes 187x150 because of
     * integer division.
     */
    public static Bitmap scaleDownBitmap(Bitmap photo, int newSize, Context context) {
        
        final float densityMultiplier = context.getResources().getDisplayMetrics().density;        

        newSize = (int)(newSize * densityMultiplier);
        photo = Bitmap.createScaledBitmap(photo, ((photo.getWidth() * newSize)/photo.getHeight()), newSize, true);
        return photo;
}
    
    /**
     * Tries four sources in order: a content URI when the URL contains the package name, then the
     * disk file, then getBitmap, then the bg2 resource. Each bitmap returned from the first three
     * sources is capped by scaleDownBitmap when taller than 400 pixels.
     */
    public Bitmap getBitmapCheckLocal(String url) {
        Bitmap bitmap = null;
        
        // Any failure in this content-resolver block falls through to the disk file.
        if( url.contains(this.ctxt.getPackageName())){
        
	        Uri path = Uri.parse(url);
	        if( path != null ){
	            //Load local block
		        try {
		            bitmap = MediaStore.Images.Media.getBitmap(this.ctxt.getContentResolver(), path);
		            if( bitmap != null ){
		                if (bitmap.getHeight() > 400) {
		                    bitmap = scaleDownBitmap(bitmap, WIDGET_SCALE, ctxt);
		                }
		                return bitmap;
		            }
		        } catch (Exception e) {
		        }
	        }
        }
        
        //Check local cache
        File fback = getBackgroundFile(url);
        bitmap = decodeFile(fback);

        if (bitmap != null) {
            if (bitmap.getHeight() > 400) {
                bitmap = scaleDownBitmap(bitmap, WIDGET_SCALE, ctxt);
            }
            return bitmap;
        }
        
        //Load from internet block

        bitmap = getBitmap(url);
        
        if (bitmap != null) {
            if (bitmap.getHeight() > 400) {
                bitmap = scaleDownBitmap(bitmap, WIDGET_SCALE, ctxt);
            }
            return bitmap;
        }

        // Reached when getBitmap returns null, for example on the main thread with no disk copy.
        return BitmapFactory.decodeResource(ctxt.getResources(), R.drawable.bg2);
    }

    /**
     * Maps a URL to a file named url.hashCode(). A file of that name in cacheDir is copied into
     * the files directory and deleted there. The returned File may not exist, so callers check it.
     */
    public File getBackgroundFile(String url) {

        if (url == null) {

            return null;
        }

        String fileName = String.valueOf(url.hashCode());
        
        File f = new File(cacheDir, fileName);

        if (f.exists()) {

            File nf = new File(mInnerCacheDir, fileName);
            try {
                copyFile(f, nf);
                f.delete();
            } catch (IOException e) {
                e.printStackTrace();
            }
            
        }
        
        f = new File(mInnerCacheDir, fileName);

        return f;
    }
    
    /**
     * Copies the whole file through channels, overwriting dst. A null argument makes the call do
     * nothing.
     */
    public static void copyFile(File src, File dst) throws IOException {
        
        if ( src == null ){
            return;
        }
        
        if ( dst == null ){
            return;
        }
        
        FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel = new FileOutputStream(dst).getChannel();
        try
        {
           inChannel.transferTo(0, inChannel.size(), outChannel);
        }
        finally
        {
           if (inChannel != null)
              inChannel.close();
           if (outChannel != null)
              outChannel.close();
        }
    }

    /**
     * Decodes at full size (inSampleSize 1). A missing file or a read error gives null, which
     * callers treat as a cache miss.
     */
    private Bitmap decodeFile(File f) {
       
        if ( f == null ){
            return null;
        }
        
        try {
            
            //load only bound
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            InputStream in = new FileInputStream(f);
            BitmapFactory.decodeStream(in, null, o);
            in.close();
            
            //decode full

            BitmapFactory.Options o2 = new BitmapFactory.Options();

            o2.inSampleSize = 1;

            in = new FileInputStream(f);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, o2);
            in.close();
            return bitmap;

        } catch (IOException e) {
        }

        return null;
    }

    // Task for the queue

    private class PhotoToLoad {

        public String url;

        public ImageView imageView;

        public PhotoToLoad(String u, ImageView i) {

            url = u;

            imageView = i;
        }
    }

    /**
     * A request list guarded by its own monitor: UI calls add to it and notify, and a loader
     * thread waits on it and polls.
     */
    class PhotosQueue {

        private LinkedList<PhotoToLoad> photosToLoad = new LinkedList<PhotoToLoad>();

        // removes all instances of this ImageView

        public void Clean(ImageView view) {

            synchronized (photosToLoad) {
                // The index moves on only when nothing is removed, because a removal shifts later
                // entries down.
                for (int i = 0; i < photosToLoad.size();) {

                    try {

                        if (photosToLoad.get(i) != null) {
                            if (photosToLoad.get(i).imageView == view) {
    
                                photosToLoad.remove(i);
    
                            } else {
    
                                ++i;
                            }
                        }
    
                    } catch (ArrayIndexOutOfBoundsException e) {
                    }
                }
            }
        }
    }

    /**
     * Each loader owns one thread per queue; each thread starts on the first request queued to it.
     */
    PhotosLoader photoLoaderThread = new PhotosLoader();
    
    widgetsLoader widgetLoaderThread = new widgetsLoader();

    PhotosQueue photosQueue = new PhotosQueue();
    PhotosQueue widgetsQueue = new PhotosQueue();

    /**
     * Loops until interrupted. On an empty queue it sends the handler its message and waits.
     * Otherwise it takes the oldest request, fetches it, caches it unless the URL contains
     * "thumb", and shows it only if the view's ViewTagInformation path still equals the URL.
     */
    class PhotosLoader extends Thread {

        @Override
        public void run() {

            try {

                do {

                    // thread waits until there are images in the
                    // queue to be retrieved

                    if (photosQueue.photosToLoad.size() == 0) {
                        if( mHandler != null ){
                            Message msg = mHandler.obtainMessage();
                            Bundle b = new Bundle();
                            b.putInt("MSG_ID", 10001 );
                            msg.setData(b);
                            mHandler.sendMessage(msg);
                        }

                        synchronized (photosQueue.photosToLoad) {

                            // Checked in a loop, so a wake-up without a new entry keeps waiting.
                            while (photosQueue.photosToLoad.size() == 0)
                                photosQueue.photosToLoad.wait();
                        }
                    }

                    // When we have images to be loaded

                    if (photosQueue.photosToLoad.size() != 0) {

                        PhotoToLoad photoToLoad;

                        synchronized (photosQueue.photosToLoad) {

                            photoToLoad = photosQueue.photosToLoad.poll();
                        }
                        // Clean on the UI thread may have emptied the list after the size check.
                        if (photoToLoad == null) continue;

                        Bitmap bmp = getBitmap(photoToLoad.url);

                        if( bmp != null && !photoToLoad.url.contains("thumb") ){
                            cache.put(photoToLoad.url, bmp);
                        }

                        // The view may have been reused for another URL during the load; comparing
                        // the tag keeps an out-of-date bitmap off it.
                        String tag = ((ViewTagInformation) photoToLoad.imageView.getTag()).aImagePath;

                        if (tag.equals(photoToLoad.url)) {

                            BitmapDisplayer bmpDisplayer = new BitmapDisplayer(bmp, photoToLoad.imageView);

                            // The view's context must be an Activity, because its UI thread
                            // receives the bitmap.
                            Activity a = (Activity) photoToLoad.imageView.getContext();

                            a.runOnUiThread(bmpDisplayer);
                        }
                    }
                } while (!Thread.interrupted());
            } catch (InterruptedException e) {
            }
        }
    }
    
    /**
     * The same loop as PhotosLoader for the widget queue, except the tag is read as a SaleItem
     * path and nothing is put in the map beyond what getBitmap stores.
     */
    class widgetsLoader extends Thread {

        @Override
        public void run() {

            try {

                do {

                    // thread waits until there are images in the
                    // queue to be retrieved

                    if (widgetsQueue.photosToLoad.size() == 0) {
                        if( mHandler != null ){
                            Message msg = mHandler.obtainMessage();
                            Bundle b = new Bundle();
                            b.putInt("MSG_ID", 10001 );
                            msg.setData(b);
                            mHandler.sendMessage(msg);
                        }

                        synchronized (widgetsQueue.photosToLoad) {
                            while (widgetsQueue.photosToLoad.size() == 0)
                                widgetsQueue.photosToLoad.wait();
                        }
                    }

                    // When we have images to be loaded

                    if (widgetsQueue.photosToLoad.size() != 0) {

                        PhotoToLoad photoToLoad;

                        synchronized (widgetsQueue.photosToLoad) {
                            photoToLoad = widgetsQueue.photosToLoad.poll();
                        }
                        if (photoToLoad == null) continue;

                        Bitmap bmp = getBitmap(photoToLoad.url);

                        String tag = ((SaleItem) photoToLoad.imageView.getTag()).path;

                        if (tag.equals(photoToLoad.url)) {

                            BitmapDisplayer bmpDisplayer = new BitmapDisplayer(bmp, photoToLoad.imageView);
                            ((Activity) photoToLoad.imageView.getContext()).runOnUiThread(bmpDisplayer);
                        }
                    }
                } while (!Thread.interrupted());
            } catch (InterruptedException e) {
            }
        }
    }

    // stops waiting thread

    public void stopThread() {
        // An interrupt during wait ends run() for good.
        photoLoaderThread.interrupt();
        widgetLoaderThread.interrupt();
    }

    // cleans the memory cache and both cache folders

    public void clearCache() {

        cache.clear();

        File[] files = mInnerCacheDir.listFiles();

        if (files != null) for (File f : files) {
            f.delete();
        }
        
        // Also empties the older folder that may still hold files not yet moved.
        files = cacheDir.listFiles();

        if (files != null) for (File f : files) {
            f.delete();
        }
    }

    // Used to display bitmap in the UI thread

    class BitmapDisplayer implements Runnable {

        Bitmap bitmap;

        ImageView imageView;

        public BitmapDisplayer(Bitmap b, ImageView i) {

            bitmap = b;

            imageView = i;
        }

        /**
         * A null bitmap, from a failed getBitmap, shows the placeholder.
         */
        public void run() {
            if (bitmap != null){
                setImageBitmapWithFade(imageView, bitmap);
            }
            else {
                imageView.setImageResource(R.drawable.empty_tumb);
            }
        }
    }

    /**
     * Wraps the bitmap with the view's resources so it is drawn at the screen density; a null view
     * or bitmap does nothing.
     */
    public static void setImageBitmapWithFade(final ImageView view, final Bitmap bitmap) {

        if (view != null && bitmap != null) {
            Resources res = view.getResources();
            setImageDrawableWithFade(view, new BitmapDrawable(res, bitmap));
        }
    }

    public static void setImageDrawableWithFade(final ImageView view, final Drawable drawable) {

        // When the current drawable is an earlier transition, only its new layer is kept.
        Drawable currentDrawable = view.getDrawable();
        if (currentDrawable instanceof TransitionDrawable)
            currentDrawable = ((TransitionDrawable) currentDrawable).getDrawable(1);

        // Cross-fades over 250 ms from the shown drawable to the new one; when nothing is shown,
        // the new drawable is set directly.
        if (currentDrawable != null) {
            Drawable[] arr = new Drawable[2];
            arr[0] = currentDrawable;
            arr[1] = drawable;

            TransitionDrawable trans = new TransitionDrawable(arr);
            trans.setCrossFadeEnabled(true);
            view.setImageDrawable(trans);
            trans.startTransition(250);

        } else {
            view.setImageDrawable(drawable);
        }
    }

    public static void destroy() {
    }
}
