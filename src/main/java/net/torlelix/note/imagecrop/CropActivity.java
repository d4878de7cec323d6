/*
 * Runs an image-cropping screen. It reads crop options from the launching intent's extras, then
 * loads an image from the intent's data URI or from a picker. The decoded bitmap goes to a
 * CropView. LoadBitmapTask does the loading and reports back through onBitmapLoaded. Saving runs
 * in SaveTask in static-rect mode, or otherwise in CropTask, and deliverResult lets a task end the
 * activity with a result. Between these steps the activity holds the bitmap, initial crop,
 * rotation and source URI. cleanup recycles the bitmap, releases the view and finishes. Static
 * helpers crop, downsample and choose output formats.
 */
package net.torlelix.note.imagecrop;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.torlelix.note.R;

public class CropActivity extends Activity {
	
	/**
	 * Null when the intent carried no extras, and set back to null by cleanup, so every use checks
	 * it first.
	 */
	CropOptions 	options 		= null;
	private LoadBitmapTask 	loadTask 		= null;
    
    /**
     * Read from the options in onBitmapLoaded and passed on to CropTask. Zero means no output size
     * was requested.
     */
    int outputWidth 		= 0;
    int outputHeight 		= 0;
    
    private Bitmap 	bitmap 			= null;
    private RectF 	initialCrop 	= null;
    private int 	rotation 		= 0;
    private Uri 	sourceUri 		= null;
    
    CropView 			cropView 	= null;
    private View 		saveButton 	= null;
    
    /**
     * startSave sets this and nothing in this class clears it, so a second save request while one
     * is pending is ignored.
     */
    private boolean saving = false;
    
    @SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);   
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        Intent intent 	= getIntent();
        // readOptions returns null when there are no extras. In that case the title and
        // static-rect setup below are skipped.
        options 		= readOptions(intent);
        // Allow the crop UI to be shown over the lock screen when requested.
        	if (options != null && options.isShowWhenLocked()) {
        		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		    }
        
        setContentView(R.layout.activity_crop);
        TextView tvTitle = (TextView)findViewById(R.id.preview_title);
        if (options != null) {
        	String title = options.getTitle();
        	// Static-rect mode also shows the fake note view, filled with the static title and
        	// info from the options.
        	if (options.isStaticRect()) {
        		Log.i("CropActivity","[c] onCreate: " + options.getStaticTitle() + ", " + options.getStaticInfo());
        		tvTitle.setText(title);
        		
        		// fake view preparation
        		RelativeLayout layoutFakeView = (RelativeLayout)findViewById(R.id.layout_fake_view);
        		layoutFakeView.setVisibility(View.VISIBLE);
        		
        		TextView tv_note_title = (TextView)layoutFakeView.findViewById(R.id.fake_note_title);
        		tv_note_title.setText(options.getStaticTitle());
        		
        		TextView tv_note_info = (TextView)layoutFakeView.findViewById(R.id.fake_note_info);
        		tv_note_info.setText(options.getStaticInfo());
        	}
        	else
        		tvTitle.setText(title);
        }
        
        
        cropView = (CropView)findViewById(R.id.cropView);
        
        Button btnSave = (Button)findViewById(R.id.saved);
        saveButton = btnSave;
        btnSave.setOnClickListener(new SaveClickListener(this));
        
        Button btnCancel = (Button)findViewById(R.id.cancel);
        btnCancel.setOnClickListener(new CancelClickListener(this));
        
        // With a data URI the image loads at once. Otherwise a chooser opens, and its pick comes
        // back in onActivityResult under request code 1.
        if (intent.getData() != null) {
            sourceUri = intent.getData();
            loadSourceImage(sourceUri);
        } else {
            pickImage();
        }
    }
    	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding items. The save and cancel ids are handled in
		// onOptionsItemSelected.
		return true;
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch(item.getItemId()) {
    	case R.id.saved:
    		// Static-rect mode goes straight to SaveTask without the flag handling in
    		// startSave.
    		if(options != null && options.isStaticRect()) {
    			startFinishOutput();
    		} else { 
	    		startSave();
    		}
    		return true;
    	case R.id.cancel:	
    		finish();
    		return true;
    	case android.R.id.home:
    		Log.e("CropActivity", "[c] Image Crop Application icon");
    		
    		return true;
    	}
    	
    	// False leaves any other item to the default handling.
    	return false;
    }

    /**
     * Saves through SaveTask directly, without the target flags, the saving guard or the crop
     * rectangle that startSave uses.
     */
    final void startFinishOutput() {
    	Log.e("CropActivity","[c] startFinishStaticOutput()+ " + cropView.getWidth() + ", " + cropView.getHeight());   
    	
    	SaveTask saveTask = new SaveTask(this);
		saveTask.execute();
    }
    
    private void setSaveEnabled(boolean enabled) {
        if (saveButton != null) {
            saveButton.setEnabled(enabled);
        }
    }
    
    @Override
    protected void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(false);
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Passes the new configuration on to the crop view.
        cropView.applyConfiguration(config);
    }
    
    private void pickImage() {
          Intent i = new Intent();
          i.setType("image/*");
          i.setAction(Intent.ACTION_GET_CONTENT);
          startActivityForResult(
              Intent.createChooser(i, getString(R.string.select_image)), 1);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // A cancelled or failed pick is ignored, and the activity stays open with nothing loaded.
        if (resultCode != RESULT_OK)
        	return;
        	
        if (requestCode == 1) {
        	sourceUri = result.getData();
        	loadSourceImage(sourceUri);
        }
    }
    
    /**
     * Returns the longer screen side in pixels. For example, a 1080x1920 display gives 1920.
     */
    final int getScreenSize() {
    	DisplayMetrics displaymetrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    	int w = displaymetrics.widthPixels;
    	int h = displaymetrics.heightPixels;
    	
        int size = Math.max(h, w);
        return size;
    }
    
    private void loadSourceImage(Uri uri) { 
        if (uri != null) {
            // Save stays disabled during the load. Only a successful onBitmapLoaded turns it back
            // on.
            setSaveEnabled(false);
            findViewById(R.id.crop_loading).setVisibility(View.VISIBLE);
            
            loadTask = new LoadBitmapTask(this);
		    loadTask.execute(uri);
        } else {
            // A null URI shows the load error and finishes the activity.
            showLoadError();
            cleanup();
        }
    }
    
    /**
     * Callback for the load task with the decoded bitmap, its initial crop and its rotation. size
     * is only logged.
     */
    final void onBitmapLoaded(final Bitmap bitmap, final RectF initialCrop, int rotation, int size) {
        Log.e("CropActivity","[c] doneLoadBitmap()+" + rotation + ", " + size);
        findViewById(R.id.crop_loading).setVisibility(View.GONE);
        this.bitmap = bitmap;
        this.initialCrop = initialCrop;
        this.rotation = rotation;
        // A missing bitmap, or one with a zero side, ends the activity with RESULT_CANCELED.
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            Log.w("CropActivity", "could not load image for cropping");
            showLoadError();
            setResult(RESULT_CANCELED, new Intent());
            cleanup();
        } else {
            Log.e("CropActivity", "[c] LoadBitmapTask - onPostExecute()+ " + this.bitmap + ", " + bitmap.getWidth() + ", " + bitmap.getHeight());                        
        
            RectF photo = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            if (options != null && options.isStaticRect()) {
            	// Each side of the ideal rect uses the requested output size when it is positive,
            	// or the bitmap's side otherwise. For example, output 300x0 on a 1200x800 bitmap
            	// gives 300x800.
            	RectF ideal = new RectF(0, 0, 
            							(options != null && options.getOutputWidth() > 0) ? options.getOutputWidth() : bitmap.getWidth(),
            							(options != null && options.getOutputHeight() > 0) ? options.getOutputHeight() : bitmap.getHeight());
            	cropView.setup(bitmap, ideal, photo, rotation, true);
            }else {
            	// Outside static-rect mode the crop starts as the whole photo.
            	cropView.setup(bitmap, photo, photo, rotation, false);
            }
                
            if(options != null){
                final int outputX = options.getOutputX();
            	final int outputY = options.getOutputY();
            	outputWidth = options.getOutputWidth();
            	outputHeight = options.getOutputHeight();
                // The output size, the aspect and outputX/outputY are applied in this order, so
                // outputX/outputY is the last aspect handed to the view.
                if(outputWidth > 0 && outputHeight > 0){
                	cropView.applyOutputAspect(outputWidth, outputHeight);
                }
                final float aspectX = options.getAspectX();
                final float aspectY  = options.getAspectY();
                
                if ((aspectX > 0) && (aspectY > 0)) {
                    cropView.applyAspect(aspectX, aspectY);
                }
                if ((outputX > 0) && (outputY > 0)) {
                	cropView.applyOutputAspect(outputX, outputY);
                }
             }
	    
	        setSaveEnabled(true);
        }
    }
    
    private void showLoadError() {
        Toast.makeText(this,
                   getString(R.string.cannot_load_image),
                   Toast.LENGTH_SHORT)
            .show();
    }
    
    /**
     * Maps the EXIF orientation to degrees. Any other value, such as a flipped or undefined
     * orientation, gives -1.
     */
    public int exifToDegrees(int exifOrientation)
    {        
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) { 
        	return 90; 
        	}
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {  
        	return 180; 
        	}
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {  
        	return 270; 
        	}
        else if (exifOrientation == ExifInterface.ORIENTATION_NORMAL) {
        	return 0;
        	}
        return -1;             
    }
    
	/**
	 * For content URIs, reads the MediaStore DATA column of the first row and returns null when
	 * there is no cursor or no row. For other schemes it returns the URI's path.
	 * getColumnIndexOrThrow throws when the column is absent.
	 */
	public static String getPathFromUri(Context ctx, Uri contentUri) {
        String path = null;

        // we'll first check for scheme, to check if it is a content:// uri
        if(contentUri.getScheme().compareTo("content") == 0)
        {
            Cursor cursor = ctx.getContentResolver().query(contentUri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst())
            {
                 int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                 path = cursor.getString(column_index);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        else
        {
            path = contentUri.getPath();
        }

        return path;
    }
 
    // Actually starts saving the bitmap too
    protected void startSave() {
        if (!saving) {
            saving = true;
            setSaveEnabled(false);
            
            Uri saveUri = null;
            // Flag bits: 4 means write to saveUri, 1 set as wallpaper, 2 return the data. For
            // example, wallpaper plus return-data gives 3.
            int flags = 0;
            if (bitmap != null && options != null) {
                
                if (options.getOutputUri() != null) {
	                saveUri = options.getOutputUri();
	                if (saveUri != null) {
	                    flags |= 4;
	                }
                }
                if (options.isSetAsWallpaper()) {
                    flags |= 1;
                }
                if (options.isReturnData()) {
                    flags |= 2;
                }
            }
            
            // No target requested: fall back to a save location for the source
            if (flags == 0) {
                // When no target was requested, UriResolver picks a save location from the source
                // URI. If it finds none, flags stays 0 and the activity finishes cancelled.
                saveUri = UriResolver.getSaveUri(this, sourceUri);
                if (saveUri != null) {
                    flags |= 4;
                }
            }
            if ((flags & (4 | 1 | 2)) != 0 && bitmap != null) {
                // Get photo area of bitmap
            	 RectF photo = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            	 
            	// This can be null. startCropTask then returns without starting anything.
            	final RectF crop = computeCropRect(photo);
                startCropTask(flags, bitmap, sourceUri, saveUri, crop, photo, initialCrop, 
                        (options != null) ? options.getOutputFormat() : null, rotation);
            } else {
                setResult(RESULT_CANCELED, new Intent());
                cleanup();
            }
        }
    }
    
    private void startCropTask(final int flags, Bitmap src, Uri sourceUri, Uri saveUri, RectF crop, RectF photo, RectF initialRect, String format, int rotation) {
        // Returns quietly on a missing or empty bitmap, crop or photo rect, or when no flag is
        // set.
        if ((crop == null) || (photo == null) || (src == null)
                || (src.getWidth() ==  0) || (src.getHeight() == 0)
                || (crop.width() == 0) || (crop.height() == 0)
                || (photo.width() == 0) || (photo.height() == 0)
                || (flags & (4 | 1 | 2)) == 0) {
            return;
        }
            
        findViewById(R.id.crop_loading).setVisibility(View.VISIBLE);
        // The rotation and requested output size travel with the crop so the task can apply them.
        CropTask cropTask = new CropTask(this,  sourceUri, saveUri, format, flags, crop, photo, initialRect, rotation, outputWidth, outputHeight);
            
        cropTask.execute(src);
    }

    // Lets the crop task deliver its result to the private handler
    static void deliverResult(CropActivity activity, boolean completed, Intent data) {
        activity.finishWithResult(completed, data);
    }
   
    /**
     * completed maps to RESULT_OK and otherwise to RESULT_CANCELED. In both cases the same data
     * intent is returned and the activity cleans up and finishes.
     */
    private void finishWithResult(boolean completed, Intent data) { 
        findViewById(R.id.crop_loading).setVisibility(View.GONE);
        if (completed) {
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED, data);
        }
        cleanup();
    }
    
    private void cleanup() {
        // The bitmap is recycled only once, and the reference is dropped so later code cannot
        // touch a recycled bitmap.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
        options = null;
        if (cropView != null) {
        	cropView.release();
            cropView = null;
        }
        finish();
    }

    /**
     * crop is given in photo coordinates and is scaled to the source bitmap's pixel size. Returns
     * null when the scaled bounds are null.
     */
    protected static Bitmap cropBitmap(Bitmap src, RectF crop, RectF photo) {
        // Scale crop rect to current cropped photo size
        Bitmap dest = null;
        RectF visibleArea = CropUtils.getScaledCropBounds(crop, photo, new RectF(0, 0, src.getWidth(), src.getHeight()));
        if (visibleArea == null) {
            dest = null;
        } else {
            // Copy the visible area into a new bitmap
            Rect drect = new Rect();
            // roundOut widens to whole pixels. For example, left 10.4 and right 50.2 become 10 and
            // 51, so no partial pixel is cut.
            visibleArea.roundOut(drect);
            dest = Bitmap.createBitmap(src, drect.left, drect.top, drect.width(), drect.height());
        }
        
        return dest;
    }
   
    /**
     * Throws on a null or empty bitmap, or when maxPixels is below 16. Each shift halves both
     * sides.
     */
    protected static Bitmap downsample(Bitmap src, int maxPixels) {
        if ((src == null) || (src.getWidth() == 0) || (src.getHeight() == 0) 
                || (maxPixels < 16) ) {
            throw new IllegalArgumentException("Bad argument to getDownsampledBitmap()");
        }
        
        int shift;
        if (CropUtils.getBitmapSize(src) <= maxPixels) {
            shift = 0;
        } else {
            shift = 0;
            // Each step divides the size reported by CropUtils.getBitmapSize by 4. For example,
            // 12,000,000 against 1,000,000 gives 3,000,000 at shift 1 and 750,000 at shift 2, so
            // each side is divided by 4.
            do {
               shift++;
            } while ((CropUtils.getBitmapSize(src) >> (shift * 2)) > maxPixels);
        }
        Bitmap dest = Bitmap.createScaledBitmap(
                src, src.getWidth() >> shift, src.getHeight() >> shift, true);
        if (dest == null) {
            dest = null;
        } else if (CropUtils.getBitmapSize(dest) > maxPixels) {
            Bitmap old = dest;
            dest = Bitmap.createScaledBitmap(
                    old, old.getWidth() >> 1, old.getHeight() >> 1, true);
        }
        
        return dest;
    }
    
    /**
     * Missing keys fall back to defaults. static-rect defaults to true, and scale is set only when
     * both scale and scaleUpIfNeeded are true.
     */
    protected static CropOptions readOptions(Intent intent) {
        CropOptions options;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            options = new CropOptions(
                extras.getInt("outputX", 0),
                extras.getInt("outputY", 0),
                extras.getBoolean("scale", true) && extras.getBoolean("scaleUpIfNeeded", false),
                extras.getInt("aspectX", 0),
                extras.getInt("aspectY", 0),
                extras.getBoolean("set-as-wallpaper", false),
                extras.getBoolean("return-data", false),
                (Uri) extras.getParcelable(MediaStore.EXTRA_OUTPUT),
                extras.getString("outputFormat"),
                extras.getBoolean("showWhenLocked", false),
                extras.getFloat("spotlightX"),
                extras.getFloat("spotlightY"),
                extras.getBoolean("static-rect", true),
                extras.getString("static-title", ""),
                extras.getString("static-info", ""),
                extras.getString("title", "")
            );
        } else {
            options = null;
        }
        return options;
    }
    
    protected static Bitmap.CompressFormat toCompressFormat(String format) {
        // Anything other than exactly "png" becomes JPEG, including "gif".
        return format.equals("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;  
    }

    /**
     * Lowercases the name and keeps only png or gif, so "PNG" gives "png" while null or "webp"
     * gives "jpg".
     */
    protected static String normalizeFormat(String format) {
        format = (format == null) ? "jpg" : format.toLowerCase(); 
        if (!format.equals("png") && !format.equals("gif")) {
            format = "jpg";
        }
        
        return format;
    }
    
    /**
     * Maps the view's crop from the view's photo rect into the given photo rect. Returns null when
     * the view has no crop or no photo.
     */
    private RectF computeCropRect(RectF photo) {
        RectF dest = null;
        RectF cropRect = cropView.getCrop();
        RectF photoRect = cropView.getPhoto();
        
        if ((cropRect != null) && (photoRect != null)) {
            // Scale crop rect to current cropped photo size
            dest = CropUtils.getScaledCropBounds(cropRect, photoRect, photo);
        } else {
            Log.w("CropActivity", "could not get crop");
        }
          
        return dest;
    }
}
