/*
 * Shows a 3D mesh for a bitmap passed in through the launching intent, and exports it as a binary
 * STL file. onCreate decodes the bitmap named by the "bitmapPath" extra, hands it to the GL
 * surface view, sets up the progress circles and buttons, and then starts a MeshBuildTask on a
 * background thread. The save button runs a SaveTask on a fresh thread each time, and shows the
 * save progress circle while it runs. saveStl writes a header and the triangle count, then one
 * 50-byte record per triangle built by packTriangle. onDestroy clears the handler, bitmap, model
 * and load thread.
 */
package net.torlelix.note.stlviewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlelix.fxpen.StorageManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.torlelix.note.NoteUtils;
import net.torlelix.note.R;
import net.torlelix.note.dialog.ConfirmDialog;
import net.torlelix.ui.FXProgressCircle;

public class STLActivity extends Activity implements View.OnClickListener {
	
	/**
	 * @Summary variable about Render
	 */
	private final String logTag = "STLActivity";
	STLSurfaceView surfaceView;
	/**
	 * Mesh that saveStl exports and onDestroy clears; if it is still null when saveStl runs, the
	 * NullPointerException falls into the generic catch and null is returned.
	 */
	StlFile model;
	
	/**
	 * @Summary variable about Bitmap
	 */
	Bitmap bitmap;
	/**
	 * Both come from the intent and only go into the saved file name; pageIndex is -1 when the
	 * extra is absent.
	 */
	private String bookTitle;
	private int pageIndex;
	
	/**
	 * @Summary variable about Handler
	 */
	Handler handler = new ActivityMessageHandler(this);
	
	/**
	 * @summary variable about save
	 */
	final String saveFolder = "Pensoul/3D-File";
	
	/**
	 * @Summary variable about progress
	 */
	LinearLayout progressLayout;
	TextView convertingPercentText;
	FXProgressCircle generateProgress;
	
	/**
	 * @Summary variable about progress for saving
	 */
	RelativeLayout saveProgressLayout;
	FXProgressCircle saveProgress;
	/**
	 * Set true when a save starts; while it is true, onBackPressed ignores the back key.
	 */
	boolean saving;
	
	/**
	 * @Summary variable about button
	 */
	Button saveButton;
	private Button cancelButton;
	
	/**
	 * @Summary variable about model task
	 */
	private Thread loadThread = new Thread(new MeshBuildTask(this));
	/**
	 * A Thread can be started only once, so the load task runs once and each save gets a new thread.
	 */
	private Thread saveThread = new Thread(new SaveTask(this));
	
	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle) Called when start the activity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(logTag, "onCreate()");
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stl_main);
		
		Intent intent = getIntent();
		// decodeFile returns null when the file cannot be decoded, and that null is still passed
		// to the surface view below.
		bitmap = BitmapFactory.decodeFile(intent.getStringExtra("bitmapPath"));
		bookTitle = intent.getStringExtra("bookTitle");
		pageIndex = intent.getIntExtra("pageIndex", -1);
		
		surfaceView = (STLSurfaceView) findViewById(R.id.stl_glsurface_view);
		surfaceView.init(this, bitmap);
		
		progressLayout = (LinearLayout) findViewById(R.id.layout_progress);
		convertingPercentText = (TextView) findViewById(R.id.text_converting_percent);
		generateProgress = (FXProgressCircle) findViewById(R.id.progress_generate);
		generateProgress.setMax(100);
		generateProgress.setTrackColor(NoteUtils.overlayColor);
		generateProgress.setProgressColor(NoteUtils.accentColor);
		generateProgress.setProgressWidth((int) getResources().getDimension(R.dimen.progress_circle_rim_width));
		generateProgress.setBackgroundWidth((int) getResources().getDimension(R.dimen.progress_circle_rim_width));
		
		saveProgressLayout = (RelativeLayout) findViewById(R.id.layout_save_progress);
		// Hidden until onClick starts a save.
		saveProgressLayout.setVisibility(View.GONE);
		saveProgress = (FXProgressCircle) findViewById(R.id.progress_save);
		saveProgress.setTrackColor(NoteUtils.overlayColor);
		saveProgress.setProgressColor(NoteUtils.accentColor);
		saveProgress.setProgressWidth((int) getResources().getDimension(R.dimen.progress_circle_rim_width));
		saveProgress.setBackgroundWidth((int) getResources().getDimension(R.dimen.progress_circle_rim_width));
		
		saveButton = (Button) findViewById(R.id.btn_stl_save);
		// Starts disabled, so a tap does nothing until something enables it.
		saveButton.setEnabled(false);
		saveButton.setOnClickListener(this);
		
		cancelButton = (Button) findViewById(R.id.btn_stl_cancel);
		cancelButton.setOnClickListener(this);
		
		// A Thread object can be started only once, so the mesh build runs exactly once for this
		// activity instance.
		loadThread.start();
	}

	/**
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		Log.i(logTag, "onResume()");
		super.onResume();
		surfaceView.onResume();
	}


	/**
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		Log.i(logTag, "onPause()");
		super.onPause();
		surfaceView.onPause();
	}

	/**
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		Log.i(logTag, "onStop()");
		super.onStop();
	}
	
	/**
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		Log.i(logTag, "onDestroy()");
		super.onDestroy();
		
		if(handler != null) {
			// Drops pending messages so none reach a destroyed activity; nulling the handler also
			// makes saveStl skip its error message.
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		
		if(bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}
		
		if(model != null) {
			model.clear();
			model = null;
		}
		
		if(loadThread != null) {
			if(loadThread.isAlive()) {
				// interrupt only sets the thread's flag; the task stops only if it checks for it.
				loadThread.interrupt();
			}
			loadThread = null;
		}
		
		if(progressLayout != null) {
			progressLayout = null;
		}
		
		if(convertingPercentText != null) {
			convertingPercentText = null;
		}
		
		if(generateProgress != null) {
			generateProgress = null;
		}
		
		if(surfaceView != null) {
			surfaceView = null;
		}
	}
	
	@SuppressLint("SimpleDateFormat")
	public String saveStl() {
		
		// Builds a name like "<yyMMddHHmmss>_Notes_3.stl" inside the 3D-File folder under the
		// public Pensoul directory, for title "Notes" and page 3.
		String internalFolder = new StringBuilder(String.valueOf(NoteUtils.getPublicPensoulDir())).append("/3D-File").toString();
		String timeStamp = new SimpleDateFormat("yyMMddHHmmss").format(new Date(System.currentTimeMillis()));
		String saveFileName = new StringBuilder(String.valueOf(timeStamp)).append("_").append(bookTitle).append("_").append(pageIndex).append(".stl").toString();
		String savePath = internalFolder + File.separator + saveFileName;
		
		DataOutputStream fileDataStream = null;
		try {
			int triangles = model.getTriangleCount();
			
			// Write Header (binary STL)
			File file = new File(savePath);
			// The folder is created on demand so that createNewFile below does not fail on a
			// missing parent.
			if(!StorageManager.directoryExists((internalFolder))) {
				new File(internalFolder).mkdirs();
			}
			file.createNewFile();
			fileDataStream = new DataOutputStream(new FileOutputStream(file));
			// writeBytes writes only the low byte of each char, so the literal's length is the
			// header's length in bytes.
			fileDataStream.writeBytes("STL File                                                                        ");
			// DataOutputStream writes ints big-endian, but STL stores the count little-endian, so
			// the bytes go out lowest first; for example 300 triangles (0x12C) is written as 0x2C,
			// 0x01, 0x00, 0x00.
			fileDataStream.writeByte(model.getTriangleCount() & 0xFF);
			fileDataStream.writeByte(model.getTriangleCount() >> 8 & 0xFF);
			fileDataStream.writeByte(model.getTriangleCount() >> 16 & 0xFF);
			fileDataStream.writeByte(model.getTriangleCount() >> 24 & 0xFF);
			
			// Write vertex data
			FloatBuffer vertices = model.getVertexBuffer();
			FloatBuffer normals = model.getNormalBuffer();
			float[] vertexBuffer = new float[9];
			float[] normalBuffer = new float[3];
			
			for(int i = 0; i < triangles; i++) {
				// The vertex buffer is read sequentially from its current position, nine floats
				// (three xyz points) per triangle.
				vertices.get(vertexBuffer, 0, 9);
				// Normals are indexed with a stride of nine floats per triangle, and only the
				// first three are used as the facet normal; for example, triangle 2 reads floats
				// 18 to 20.
				normals.position(i * 9);
				normals.get(normalBuffer, 0, 3);
				fileDataStream.write(packTriangle(vertexBuffer, normalBuffer));
			}
			
			return saveFileName;
		} catch (IOException e) {
			e.printStackTrace();
			// Only I/O failures post message 21; other exceptions just log and return null.
			if(handler != null) {
				handler.sendEmptyMessage(21);
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Closing in finally releases the file on success and on every failure path.
			if(fileDataStream != null) {
				try {
					fileDataStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Packs one binary STL triangle record: the normal, then three vertices (12 little-endian
	 * floats, 48 bytes), then a 2-byte zero attribute count, for 50 bytes.
	 */
	public byte[] packTriangle(float[] floats, float[] norm) {
		ByteBuffer bb = ByteBuffer.allocate(50);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.putFloat(norm[0]);
		bb.putFloat(norm[1]);
		bb.putFloat(norm[2]);
		bb.putFloat(floats[0]);
		bb.putFloat(floats[1]);
		bb.putFloat(floats[2]);
		bb.putFloat(floats[3]);
		bb.putFloat(floats[4]);
		bb.putFloat(floats[5]);
		bb.putFloat(floats[6]);
		bb.putFloat(floats[7]);
		bb.putFloat(floats[8]);
		bb.putShort((short)0);
		return bb.array();
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.btn_stl_cancel:
			finish();
			break;
		case R.id.btn_stl_save:
			// A tap during a running save is ignored, so only one save runs at a time.
			if(saveThread.isAlive()) {
				break;
			}
			// A finished Thread cannot be restarted, so each save gets a new one.
			saveThread = new Thread(new SaveTask(this));
			saving = true;
			saveProgressLayout.setVisibility(View.VISIBLE);
			saveProgress.start();
			saveThread.start();
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		Log.i(logTag, "onBackPressed()");
		
		// Back is swallowed while a save is in progress.
		if(!saving) {
			super.onBackPressed();
		}
	}
	
	/**
	 * Shows an alert with the low-memory message and a single OK text; button clicks go to
	 * DialogCloseListener.
	 */
	public void showLowMemoryDialog() {
		ConfirmDialog dialog = new ConfirmDialog(STLActivity.this, 1);
		dialog.setDialogTitle(getResources().getString(R.string.dialog_alert_title));
		dialog.setMessage(getResources().getString(R.string.load_low_memory));
		dialog.setPositiveText(getResources().getString(R.string.ok));
		dialog.setButtonListener(new DialogCloseListener(STLActivity.this, dialog));
		dialog.show();
	}
}
