/*
 * Directory browser dialog that lists one folder at a time and reports the chosen file.
 * setDirectoryPath reads the folder, builds the row labels and a parallel files array, and pushes
 * the labels into FileListAdapter. onItemClick maps the clicked row back to that array to go up,
 * go down or report the file through the FileSelectListener. The OK button reaches the same
 * listener through OkButtonListener's onConfirm.
 */
package net.torlelix.note.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import net.torlelix.note.R;

public class FileListDialog extends Dialog implements android.widget.AdapterView.OnItemClickListener {

	private final String tag = "FileListDialog";
	
  	private ListView listView;
	private TextView titleText;

	
	/**
	 * Package-private so that FileListAdapter and the constructor can set it; setDirectoryPath
	 * uses it for resources.
	 */
	Context context;
	
	private Button oneButton;
	
	private FileListAdapter adapter;
	
	/**
	 * Folder currently listed. Whether it has a parent decides whether a parent row is shown and
	 * where showParentFolder goes.
	 */
	private File currentDir;
	
	/**
	 * Also read by OkButtonListener. While it is null, row clicks are ignored.
	 */
	FileSelectListener listener = null;
	
	/**
	 * Text of the parent row; onItemClick also uses it to recognise that row.
	 */
	private String parentLabel;
	/**
	 * Once setDirectoryPath succeeds, holds the file behind each list row, index for index.
	 */
	private File[] files;
	
	/**
	 * Suffix a file name must end with, compared ignoring case; for example ".txt" accepts
	 * "Note.TXT". Folders are not filtered by it.
	 */
	private String extensionFilter = null;
	
	
	public FileListDialog(Context context, String fileExtensionFilter) {
		super(context);
		this.context = context;
		this.extensionFilter = fileExtensionFilter;
		parentLabel = "<"+this.context.getString(R.string.parent_folder)+">";
		
		// Window features must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.dialog_list);
		
		initViews();
        
		setCanceledOnTouchOutside(false);
	}
	
	private void initViews() {
		Log.i(tag, "InitializeEditDialog");
		
		titleText = (TextView)findViewById(R.id.dialog_title_text);
		oneButton = (Button) findViewById(R.id.dialog_one_button);
		
		listView = (ListView)findViewById(R.id.dialog_list_view);
		
		adapter = new FileListAdapter(this, this.context);
		listView.setAdapter(adapter);		
		listView.setOnItemClickListener(this);
		
		oneButton.setOnClickListener(new OkButtonListener(this));

	}

	

	public void setTitle(String dialogTitle) {
		titleText.setText(dialogTitle);
	}
	
	public void setButtonText(String buttonTitle) {		
		oneButton.setText(buttonTitle);
	}
	
    public void setListener(final FileSelectListener listener) {
    	this.listener = listener;
    }

	public void setDirectoryPath(String path) {
		Log.i(tag, "SetDirectoryPath()");
		try {
			
			currentDir = new File(path);
			files = new File(path).listFiles();
			

			if (files != null) {
				ArrayList<String> filteredFile = new ArrayList<String>();
				ArrayList<File> filteredFiles = new ArrayList<File>();

				ArrayList<String> labels = new ArrayList<String>();
				ArrayList<File> rowFiles = new ArrayList<File>();
				
				// Sorted with FileNameComparator first, so folders and files each keep that order
				// after they are split below.
				Arrays.sort(files, new FileNameComparator(this));

				for (File file : files) {
					// Unreadable entries are skipped. Folders whose names start with a dot are
					// hidden, and the rest are labelled with a leading separator. Files are kept
					// only if their name ends with the filter.
					if (file.canRead()) {
						if (file.isDirectory()) {
							if (!file.getName().startsWith(".")) {
								labels.add(File.separator+file.getName());
								rowFiles.add(file);	
							}
						} else {
							if (file.getName().toLowerCase().endsWith(extensionFilter.toLowerCase())) {
								filteredFile.add(file.getName());
								filteredFiles.add(file);
							}
						}
					}
				}

				// Files are appended after all folders. Example: in /a with folder b and files
				// x.txt and y.jpg, and filter ".txt", the labels become the parent label, "/b" and
				// "x.txt", and the rows point at /, /a/b and /a/x.txt.
				int count = filteredFile.size();
				for (int i = 0; i < count; i++) {
					labels.add(filteredFile.get(i));
					rowFiles.add(filteredFiles.get(i));
				}
				
				if (currentDir.getParentFile() != null) { // 최상위 폴더가 아닌 경우..
					// Index 0 becomes the parent row, which onItemClick checks for before it
					// indexes files.
					labels.add(0, parentLabel);
					rowFiles.add(0, currentDir.getParentFile());
				}
				// From here on, files lines up row for row with labels.
				files = rowFiles.toArray(files);
				adapter.setItems(labels);
				
				// set the height of list by count
				int heightPx = 0;
				// Height grows with the row count up to six rows. For example, 3 rows give 3 item
				// heights and 10 rows give 6, so longer lists scroll. With no rows the height is
				// 0.
				for(int i=0; i<labels.size() && i<6; i++) {
					heightPx += (int) context.getResources().getDimension(R.dimen.list_view_item_height);
				}
				
				android.view.ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
				layoutParams.height = heightPx;
			} else {
				// listFiles returns null when the path is not a folder it can list; the listener
				// then gets null instead of a file.
				if(listener != null) {
					listener.onFileSelected(null);
				}
			}
		} catch (Exception e) {
			Log.e(tag, "Exception()");
			e.printStackTrace();
		}

	}
	
	/**
	 * Goes one level up. At the root it reports null to the listener and closes the dialog.
	 */
	private void showParentFolder()
	{
		Log.i(tag, "ShowParentFolder()");
    	if (currentDir.getParentFile() != null) {
    		setDirectoryPath(currentDir.getParentFile().getAbsolutePath());
    	} else {
    		if(this.listener != null) {
    			listener.onFileSelected(null);
    		}	
    		dismiss();
    	}    	
	}

	@Override
	 public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	  // Clicks do nothing until both a listing and a listener exist.
	  if (this.files != null && this.listener != null) {
	   FileItemHolder holder = (FileItemHolder) view.getTag();
	   String label = null;
	   if(holder != null) {
		   label = holder.label.getText().toString();
	   }
	   
	   
	   // The parent row is recognised by position 0 together with its label text, read from the
	   // row's holder.
	   if(position == 0 && label != null && label.equals(parentLabel)) {
		   showParentFolder();
	   } else {
		     // Otherwise the position indexes files directly, which relies on files matching the
		     // labels row for row.
		     File file = this.files[position];
		     // A folder opens in place. A file is reported and the dialog stays open; closing it
		     // is up to the listener.
		     if (file.isDirectory()) {
		      setDirectoryPath(file.getAbsolutePath());
		     } else {
		      listener.onFileSelected(file);
		     }
	   }
	  }
	 }

}
