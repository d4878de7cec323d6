/*
 * Manages one note as a row of pages, keeping every page's files in an internal cache directory
 * and copying them to an external directory on save. Per-page view state (zoom, pan, unsaved flag,
 * data index) lives in lists indexed by page position. A separate list of PageMeta entries records
 * each page's state since the last save, its cache path and its external name; saveBook walks
 * these entries to bring the external copy up to date, and finishSaveBook then resets them. A
 * five-slot pool of PageImage thumbnails around the current page serves neighbour display:
 * initPagePool fills it, shiftThumbnailPool slides it and updateBitmapPool refills the emptied end
 * slot. Background threads load page data and fill the pool. mDataFileIOLock keeps deletePage,
 * saveBook and copyRemainingNoteData from running at the same time, and the current DataManager's
 * monitor guards its saving and destruction.
 */
package com.torlelix.fxpen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import junit.framework.Assert;

public class BookController
{ 
	private Context mContext;
	private StorageManager mIO;
	
	/**
	 * Zoom and pan for each page, indexed by page position; the constructor, addPage and
	 * deletePage keep their sizes equal to mPageCount.
	 */
	private ArrayList<Float> mZoomList;
	private ArrayList<Float> mPanXList;
	private ArrayList<Float> mPanYList;
	
	/**
	 * One flag per page position; true means the page holds edits that saveCurrentPage has not yet
	 * written to the cache.
	 */
	private ArrayList<Boolean> mUnsaved;
	/**
	 * Can hold more entries than mPageCount: removed pages keep a state-3 entry with position -1
	 * until finishSaveBook drops it, and syncEntriesWithFiles can append such entries.
	 */
	private ArrayList<PageMeta> mPageMetaList;
	/**
	 * Holds the DataManager's data index recorded by saveCurrentPage; -1 means none has been
	 * recorded for that page.
	 */
	private ArrayList<Integer> mDataIndex;
	
	private int mPageCount;
	/**
	 * Position of the page being edited; -1 until a page is added or made current, and setDirty
	 * skips its per-page work while it is negative.
	 */
	int mCurrentPageIndex;
	/**
	 * Index into mPageMetaList of the entry for the current page, read by setDirty and
	 * setPageUnsaved.
	 */
	private int mCurrentPageMetaIndex;
	private String mNoteName;

	/**
	 * Set by an edit or a page deletion and cleared by finishSaveBook.
	 */
	private boolean mDirty = false;
	
	
	/**
	 * Also used as a monitor, so that saving a page and destroying the manager cannot overlap.
	 */
	DataManager mCurrentDataManager;
	/**
	 * Pixels of the current page's thumbnail; its ByteBuffer is cleared before the field is
	 * replaced.
	 */
	private BufferSlice mPixelBuffer;
	
	private int mBookCoverColor;
	private boolean mLearningNote;
	
	private Thread mThreadBitmapPoolInit;
	
	DataFileManager mDataFileManager;
	/**
	 * Monitor held for the whole of deletePage, saveBook and copyRemainingNoteData, so that
	 * renames, deletions and copies in the page folders do not interleave.
	 */
	Object mDataFileIOLock = new Object();

	Thread mThreadDataLoad = null;
	
	private PageImage mBitmapPool[];    //특정 페이지를 기준으로 좌,우 2개의 썸네일 이미지 갖고 있음
	final int mPoolSize = 5;
	/**
	 * Slot holding the centre page when the note has more pages than pool slots; initPool sets it
	 * to 2 for the five-slot pool.
	 */
	private int mPoolCenter;
	/**
	 * Page the pool is centred on; shiftThumbnailPool moves it one step and wraps at both ends.
	 */
	private int mThumbnailIndex;

	private final String mInternalRootDir;
	private final String mExternalRootDir;

	/**
	 * Reads the note info from the internal root and builds one set of default view values and one
	 * unchanged PageMeta per page. For example, a page count of 3 yields entries for Page_0 to
	 * Page_2, each with a cache path and an external name under its fxdata folder.
	 */
	public BookController(final Context context, final String noteName, final String internalPath, final String externalPath)
	{		
		mContext = context;
		mIO = new StorageManager(mContext);
		mDataFileManager = new DataFileManager(mContext);

		mZoomList = new ArrayList<Float>();
		mPanXList = new ArrayList<Float>();
		mPanYList = new ArrayList<Float>();
		mUnsaved = new ArrayList<Boolean>();
		mPageMetaList = new ArrayList<PageMeta>();
		mDataIndex = new ArrayList<Integer>();

		mInternalRootDir = internalPath;
		mExternalRootDir = externalPath;
		mNoteName = noteName;

		mCurrentPageIndex = -1;
		mCurrentPageMetaIndex = -1;
		NoteInfo noteInfo = NoteInfo.loadNoteInfo(internalPath, noteName);

		// A page count of zero or less is taken to mean the cache has no book file, so the
		// external data.book is copied into the cache and read again; if the copy fails, the first
		// result is kept.
		if (noteInfo.pageCount <= 0) {

			String externalInfoFilePath = getNoteDir(false) + File.separator + "data.book";
			String internalInfoFilePath = getNoteDir(true) + File.separator + "data.book";
			try {
				StorageManager.copyFile(externalInfoFilePath, internalInfoFilePath);
				noteInfo = NoteInfo.loadNoteInfo(internalPath, noteName);
			} catch (IOException e){
				e.printStackTrace();
			}
		}

		mPageCount = noteInfo.pageCount;
		mBookCoverColor = noteInfo.coverColor;

		// With a count of zero or less the loop adds nothing and every per-page list stays empty.
		for( int i = 0; i < mPageCount; ++i )
		{
			mZoomList.add(1.f);
			mPanXList.add(0.f);
			mPanYList.add(0.f);
			mUnsaved.add(false);
			mDataIndex.add(-1);

			String pageName = "Page_" + i;

			// 0 : page unchanged since the last save
			PageMeta pageMeta = new PageMeta(this, 0, i);
			// The path is the cache folder and the name is the external folder; saveBook copies
			// from the first to the second.
			pageMeta.setPath(getPageFilePath(true, pageName));
			pageMeta.setName(getPageFilePath(false, pageName));

			mPageMetaList.add(pageMeta);
		}

		initPool();
	}

	/**
	 * An odd pool length puts the centre at the middle slot and an even one just left of the
	 * middle; five slots give centre 2, with two slots on each side.
	 */
	private void initPool()
	{
		mBitmapPool = new PageImage[mPoolSize];
		if ((mBitmapPool.length % 2) == 0)
			mPoolCenter = (mBitmapPool.length / 2) - 1;
		else
			mPoolCenter = mBitmapPool.length / 2;
	}

	/**
	 * Waits for a running pool-init thread to finish before starting another, so two threads never
	 * fill the pool at once. If the wait is interrupted, the new thread is still started.
	 */
	void startBitmapPoolInit( int pageIndex )
	{
		if( mThreadBitmapPoolInit != null && mThreadBitmapPoolInit.isAlive() )
		{
			try {
				mThreadBitmapPoolInit.join();
				mThreadBitmapPoolInit = null;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		mThreadBitmapPoolInit = new Thread(new BitmapPoolInitThread(this, pageIndex));
		mThreadBitmapPoolInit.start();
	}

	/**
	 * 새노트 생성
	 * @param width
	 * @param height
	 * @param masterColor rgb 배열
	 * @param backgroundColor
	 * @param internalRootDir
	 * @param externalRootDir
	 * @return
	 */
	public static String createNote(int width, int height, int[] masterColor,int backgroundColor, String internalRootDir, String externalRootDir) {
		
		// Picks the first free name of the form Note NN under the external Data folder, so the
		// note's folder names follow from it.
		String noteName = getTempFolderName(externalRootDir);
		
		Bitmap cover = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// Fills the cover with one solid colour taken from the first three entries of masterColor,
		// so the array needs at least three entries.
		cover.eraseColor(Color.rgb(masterColor[0], masterColor[1], masterColor[2]));

		createNewNote(internalRootDir, externalRootDir,noteName, cover, backgroundColor);
		// The cover is only needed until createNewNote has written its thumbnail, so it is
		// recycled here.
		cover.recycle();
		return noteName;
	}

	/**
	 * Builds the note in the internal root (first page data file, cover thumbnail, data.book,
	 * version file and timestamp file) and then mirrors the whole folder to the external Data
	 * folder. Errors are logged rather than thrown, so later steps still run after an earlier one
	 * fails.
	 */
	private static void createNewNote( String intRootDir, String extRootDir, String noteName, Bitmap cover, int backgroundColor ) {
		Log.d("FXBook", "CreateNewNote, internalPath : " + intRootDir + ", externalPath : " + extRootDir + ", noteName : " + noteName);
		/*
		 * 1. 데이터를 쓰기하기 위한 첫번째 데이터 파일 생성 :: page_0
		 */
		String internalNotePagePath = intRootDir + File.separator + noteName + "/fxdata" + File.separator + "Page_" + 0;
		String internalNoteDataFilePath = internalNotePagePath + File.separator + "data.page";
		if (!StorageManager.directoryExists(internalNotePagePath)) {
			File notePage = new File(internalNotePagePath);
			notePage.mkdirs();
		}
		// 첫번째 페이지에 데이터 쓰기
		DataFileManager.createNewDataFile(new File(internalNoteDataFilePath));
		
		/*
		 * 2. 새로운 커버 썸네일을 생성
		 */
		String thumbnailPath = intRootDir + File.separator + noteName + "/thumbnail";
		StorageManager.saveThumbnailFromBitmap(thumbnailPath, 0, cover, false);

		/*
		 * 3. .book 파일 생성
		 */
		String noteDataFilePath = intRootDir + File.separator + noteName + File.separator + "data.book";
		DataOutputStream output = null;
		try {
			output = new DataOutputStream(new FileOutputStream(noteDataFilePath));
			// The book file holds, as DataOutputStream writes them, the byte length of the name,
			// the name's bytes in the platform default charset, the constant 1 and the background
			// colour.
			output.writeInt(noteName.getBytes().length);
			output.write(noteName.getBytes());
			output.writeInt(0x01);
			output.writeInt(backgroundColor);

		} catch (FileNotFoundException e) {
			Log.e("FXBook", "ERROR :: FileNotFoundException, noteDataFilePath : " + noteDataFilePath);
			e.printStackTrace();
		} catch (IOException io) {
			Log.e("FXBook", "ERROR :: IOException, noteDataFilePath : " + noteDataFilePath);
			io.printStackTrace();
		} finally {
			try {
				if (output != null) {
					output.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		File ftp = null;
		try {
			ftp = new File(intRootDir + File.separator + noteName);
			File iff = new File(extRootDir + "/Data" + File.separator + noteName);
			StorageManager.createFixedVersionFile(ftp.getAbsolutePath());
			
			// 폴더에 시간값을 준다.
			String timestampPath = ftp.getAbsolutePath() + File.separator + "time_" + Long.toString(System.currentTimeMillis()) + ".tmp"; 
			File timeFile = new File(timestampPath);
			timeFile.createNewFile();
			
			// Any existing external folder of the same name is removed first, so the copy is not
			// merged with older files.
			if (StorageManager.directoryExists(iff.getAbsolutePath())) {
				StorageManager.deleteDirectoryRecursive(iff.getAbsolutePath());
			}
			StorageManager.copyDirectory(ftp, iff);
			

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counts up from 1, padding numbers below 10 with a zero, until no directory of that name
	 * exists. For example, if Note 01 and Note 02 exist it returns Note 03, and after Note 09
	 * comes Note 10.
	 */
	private static String getTempFolderName(String externalRootDir) {
		Log.i("FXBook", "GetTempFolderName");

		String folderName = "Note 0" + 1;
		int count = 1;
		while (true) {
			if (hasNoteFolder(externalRootDir, folderName)) {
				count++;
				if (count < 10)
					folderName = "Note 0" + count;
				else
					folderName = "Note " + count;
			} else
				break;
		}

		return folderName;
	}

	private static boolean hasNoteFolder(String externalRootDir, String name) {
		// listFiles returns null when the Data folder is missing or not a directory, and that case
		// counts as no folder found.
		File[] folder = new File(externalRootDir + "/Data").listFiles();
		if (folder != null) {
			for (File file : folder) {
				if (file.isDirectory() && file.getName().equals(name))
					return true;
			}
		}
		return false;
	}

	/**
	 * Appends a new last page and makes it current. Unless beforeCopy is set, the current page is
	 * first saved if it is unsaved, and its DataManager is destroyed under its own lock. The new
	 * page's unsaved flag is the opposite of beforeCopy.
	 */
	public boolean addPage( boolean beforeCopy ) {
		Log.i("FXBook", "AddPage");
		if (mCurrentDataManager != null && !beforeCopy) {

			if (isUnsaved(mCurrentPageIndex))
			{
				saveCurrentPage(null);
				setPageUnsaved(false);
			}

			Log.d("FXBook", "AddPage, mCurrentDataManager wait");

			synchronized (mCurrentDataManager) {
				Log.d("FXBook", "AddPage, mCurrentDataManager lock");
				mCurrentDataManager.destroy();
			}

			Log.d("FXBook", "AddPage, mCurrentDataManager unlock");
		}

		mZoomList.add(1.f);
		mPanXList.add(0.f);
		mPanYList.add(0.f);
		mDataIndex.add(-1);
		
		
		mCurrentDataManager = new DataManager();
		// Page info is set to null only for a note that is not a download note.
		if (!mLearningNote)
			mCurrentDataManager.setPageInfo(null);

		/**
		 * String , Interger 변수 설정
		 */
		mPageCount++;
		// The new page takes the old count as its position; for example, 4 pages become 5 and page
		// 4 becomes current.
		mCurrentPageIndex = mPageCount - 1;
		mUnsaved.add(!beforeCopy);
		
		/**
		 * 새페이지 추가 
		 */
		int count = mPageMetaList.size();
		for( int i = 0; i < count; ++i )
		{
			PageMeta pageMeta = mPageMetaList.get(i);
			int pageIndex = pageMeta.getPosition();
			if (pageIndex == mCurrentPageIndex)
			{
				mCurrentPageMetaIndex = pageIndex;
				break;
			}
		}

		// 2 : page added since the last save
		PageMeta pageMeta = new PageMeta(this, 2, mCurrentPageIndex);
		pageMeta.setPath(getPageFilePath(true, "Page_" + mCurrentPageIndex));

		mPageMetaList.add(pageMeta);
		// The new entry is last in the list, so its list index is size minus one.
		mCurrentPageMetaIndex = mPageMetaList.size() - 1;

		return true;
	}

	/**
	 * Removes the page at pageIndex under the file lock: drops its view entries, deletes its
	 * folder, thumbnails and info file, and renames every later page's files down by one. The
	 * current page then becomes the page now at that position, or the new last page.
	 */
	public boolean deletePage( int pageIndex )
	{
		Log.d("FXBook", "DeletePage index : " + pageIndex);
		Assert.assertTrue("[c] FXBook.DeletePage index:" + pageIndex, pageIndex >= 0);

		synchronized( mDataFileIOLock) {
			Log.d("FXBook", "DeletePage - mDataFileIOLock lock");

			if ( mCurrentDataManager != null ) {
				synchronized(mCurrentDataManager) {
					Log.d("FXBook", "DeletePage, mCurrentDataManager lock");
					mCurrentDataManager.destroy();
				}
				Log.d("FXBook", "DeletePage, mCurrentDataManager unlock");
			}

			// remove takes an int here, so the entry at that index is removed and later pages move
			// down one place.
			mZoomList.remove(pageIndex);
			mPanXList.remove( pageIndex );
			mPanYList.remove( pageIndex );

			mUnsaved.remove(pageIndex);

			mDataIndex.remove(pageIndex);

			String page = getFxdataDir(true);
			String pageToDelete = page + File.separator + "Page_" + pageIndex;

			//thumbnailData
			String thumbnailPath = getThumbnailDir(true);
			String file = thumbnailPath + File.separator + pageIndex + "_" + "page_thumbnail.png";
		
			String scaleThumbnailPath = getNoteDir(true) + "/scale_thumbnail";
			String scaleThumbnailFile = scaleThumbnailPath + File.separator + pageIndex + "_" + "page_thumbnail.png";

			// note info data
			String noteInfoPath = getNoteDir(true);
			String noteInfoFile = noteInfoPath + File.separator + pageIndex + "_" + "info.page";

			// 폴더가 존재하면 해당페이지를 삭제 후 다음 페이지를 폴더 이름 변경
			if (StorageManager.directoryExists(pageToDelete)) {
				StorageManager.deleteDirectoryRecursive(pageToDelete);

				mIO.deleteThumbnailFile(file);
				mIO.deleteThumbnailFile(scaleThumbnailFile);
				StorageManager.deleteFile(noteInfoFile);

				File fileForPage = new File(page);
				File fileList[] = fileForPage.listFiles();

				// Each rename targets index minus one, which must be free. The deleted page's
				// folder frees the first such name, so the order set by the comparator decides
				// whether every later target is free when its rename runs.
				Arrays.sort(fileList, new PageFileComparator(this));

				int length = fileList.length;
				for (int i = 0; i < length; i++) {
					String fileName = fileList[i].getName();
					// The number after the first underscore is parsed before the name is checked,
					// so any entry in fxdata without a numeric part after an underscore throws
					// here.
					int fileIndex = Integer.parseInt(fileName.split("_")[1]);

					if (fileName.contains("Page_")){
						File fileData = new File(page + File.separator + fileName);
						if (fileData.isDirectory()) {
							if (fileIndex > pageIndex)
								StorageManager.renameFileIn(page, fileName, "Page_" + (fileIndex - 1));
						}
					}
				}

				File listFileForThumbnail = new File(thumbnailPath);
				File listFileList[] = listFileForThumbnail.listFiles();
				Arrays.sort(listFileList, new ThumbComparator(this));
				int listLength = listFileList.length;
				for (int i = 0; i < listLength; i++) {
					String fileName = listFileList[i].getName();
					// Thumbnail files are named index_page_thumbnail.png, so the number comes
					// before the first underscore.
					int fileIndex = Integer.parseInt(fileName.split("_")[0]);

					if (fileIndex > pageIndex) {
						StorageManager.renameFileIn(thumbnailPath, listFileList[i].getName(), (fileIndex - 1) + "_" + "page_thumbnail.png");
					}
				}

				File listFileForScaleThumbnail = new File(scaleThumbnailPath);
				File listFileForScaleThumbnailList[] = listFileForScaleThumbnail.listFiles();
				// The scale thumbnail folder may not exist, because clearScaleThumbnails deletes
				// it, so a null listing is skipped.
				if (listFileForScaleThumbnailList != null) {
					Arrays.sort(listFileForScaleThumbnailList, new ScaleComparator(this));
					listLength = listFileForScaleThumbnailList.length;
					for (int i = 0; i < listLength; i++) {
						String fileName = listFileForScaleThumbnailList[i].getName();
						int fileIndex = Integer.parseInt(fileName.split("_")[0]);

						if (fileIndex > pageIndex) {
							StorageManager.renameFileIn(scaleThumbnailPath, listFileForScaleThumbnailList[i].getName(), (fileIndex - 1) + "_" + "page_thumbnail.png");
						}
					}
				}

				File listFileForNoteInfo = new File(noteInfoPath);
				File listFileNoteInfoList[] = listFileForNoteInfo.listFiles();
				Arrays.sort(listFileNoteInfoList, new InfoComparator(this));
				int infoListLength = listFileNoteInfoList.length;
				for (int i = 0; i < infoListLength; i++) {
					String fileName = listFileNoteInfoList[i].getName();

					// The note folder also holds data.book and subfolders, so only names
					// containing info.page are parsed and renamed.
					if (fileName.contains("info.page")) {
						int fileIndex = Integer.parseInt(fileName.split("_")[0]);

						if (fileIndex > pageIndex) {
							StorageManager.renameFileIn(noteInfoPath, listFileNoteInfoList[i].getName(), (fileIndex - 1) + "_" + "info.page");
						}
					}
				}
			}

			Assert.assertTrue("[c] FXBook.DeletePage mPageCount:" + mPageCount, mPageCount > 0);
			mPageCount--;

			// With 4 pages, deleting page 3 leaves 3 pages and makes page 2 current, while
			// deleting page 1 keeps page 1 current, now the old page 2. Deleting the only page
			// gives -1.
			if (pageIndex >= mPageCount)
				mCurrentPageIndex = mPageCount - 1;
			else
				mCurrentPageIndex = pageIndex;

			int count = mPageMetaList.size();
			for( int i = 0; i < count; ++i)
			{
				PageMeta pageMeta = mPageMetaList.get(i);
				// The deleted page's entry is kept, detached from any position and path, so
				// saveBook can still delete its external folder under its old name.
				if( pageMeta.getPosition() == pageIndex)
				{
					// 3 : page removed since the last save
					pageMeta.setState(3);
					pageMeta.setPosition(-1);
					pageMeta.setPath(null);
				}
				else if( pageMeta.getPosition() > pageIndex)
				{
					int pageCount = pageMeta.getPosition() - 1;
					pageMeta.setPosition( pageCount );
					File pageFile = new File( pageMeta.getPath());
					String name = pageFile.getName();
					// Keeps the Page_ prefix and appends the new position, so a path ending in
					// Page_5 becomes Page_4 and matches the renamed cache folder. The external
					// name is left alone so saveBook can find the old external folder.
					String newName = name.substring( 0, "Page_".length());
					newName += pageCount;
					
					pageMeta.setPath(pageFile.getParent() + File.separator + newName);
				}

				if (pageMeta.getPosition() == mCurrentPageIndex)
				{
					mCurrentPageMetaIndex = i;
				}
				
			}
			
			mDirty = true;
		}
		Log.d("FXBook", "DeletePage - mDataFileIOLock unlock");
		Log.i("FXBook", "mCurrentPageIndex = " + mCurrentPageIndex + ", page count = " + mPageCount);
		return true;
	}

	/**
	 * Under the file lock, writes any unsaved current page and its thumbnail, writes the note
	 * info, replaces the external book file, syncs each page entry's external folder and info
	 * file, replaces the external thumbnail folder, and resets state through finishSaveBook. An
	 * OutOfMemoryError or IOException is reported to the listener with a mode code, onReset is
	 * always called, and the method always returns true.
	 */
	public boolean saveBook( ToolListener listener ) {
		Log.i("FXBook", "SaveBook");
		synchronized(mDataFileIOLock){
			Log.d("FXBook", "SaveBook - mDataFileIOLock lock");
			if (listener != null)
				listener.onSizeChanged(0);
			
			try {
				if (isUnsaved(mCurrentPageIndex))
				{
					saveCurrentPage(null);
					saveThumbnail(mCurrentPageIndex, getPixelBuffer());
					setPageUnsaved(false);
				}
								
				NoteInfo.saveNoteInfo(mInternalRootDir, mNoteName,mPageCount, mBookCoverColor);
				// Removing the scale thumbnails makes createPageImage rebuild them from the
				// freshly saved thumbnails.
				clearScaleThumbnails();

				String internalDirectoryPath = getNoteDir(true);
				String externalDirectoryPath = getNoteDir(false);
				
				String dstBookFile = externalDirectoryPath + File.separator + "data.book";
				String srcBookFile = internalDirectoryPath + File.separator + "data.book";

				
				StorageManager.deleteFile(dstBookFile);
				StorageManager.copyFile(srcBookFile, dstBookFile);
				
				int count = mPageMetaList.size();
				for( int i = 0; i < count; ++i )
				{
					// 데이터 동기화 부분
					PageMeta pageMeta = mPageMetaList.get(i);
					
					String sourcePath;
					String sourcePageFile;
					String sourceInfoName;			
					
					// Removed entries have no path, so their source values stay null; only the
					// removed case runs without a source.
					if( pageMeta.getPath()!= null)
					{
						sourcePath = pageMeta.getPath();
						sourcePageFile = new File(sourcePath).getName();
						sourceInfoName = getInfoFileName(true,sourcePageFile );
					}
					else
					{
						sourcePath = null;
						sourcePageFile = null;
						sourceInfoName = null;
					}
					
					
					String targetPath;
					String targetInfoName;

					// Added entries have no external name yet, so their target is null until the
					// added case computes it.
					if (pageMeta.getName() != null) {
						targetPath = pageMeta.getName();
						File target = new File(targetPath);
						String targetPage = target.getName();
						targetInfoName = getInfoFileName(false, targetPage);
					} else {
						targetPath = null;
						targetInfoName = null;
					}

					int pageCount = pageMeta.getPosition();
					int type = pageMeta.getState();

					// The state is 0 unchanged, 1 modified, 2 added, 3 removed. The position is the
					// page's current position. Each case brings the external copy up to date with the
					// cache copy.
					switch( type )
					{
						case 0: // unchanged
						{						
							// The list index differs from the page position after an earlier page
							// was deleted. For example, an entry at list index 2 with position 1
							// has cache path Page_1 and external name Page_2, so external Page_2
							// is renamed to Page_1. Entries run in list order, so a removed entry
							// earlier in the list has already deleted external Page_1. If the
							// target exists, the rename is skipped.
							if(i != pageCount)
							{
								String newTargetPath = getPageFilePath(false, sourcePageFile);
								String newTargetInfoName = getInfoFileName(false, sourcePageFile);
								
								File source = new File( targetPath );
								File target = new File( newTargetPath );
								
								if( !target.exists() )
								{
								   source.renameTo(target);
								}

								File infoSource = new File( targetInfoName );
								File infoTarget = new File( newTargetInfoName );

								if( !infoTarget.exists() )
								{
								   infoSource.renameTo(infoTarget);
								}
							}
							
							break;
						}				
						case 1: // modified
						{
							// The old external copy is deleted first, so the copy below does not
							// merge old files with new ones.
							StorageManager.deleteDirectoryRecursive( targetPath );
							StorageManager.deleteFile(targetInfoName);
							
							if(i != pageCount)
							{
								targetPath = getPageFilePath(false, sourcePageFile);
								targetInfoName = getInfoFileName(false, sourcePageFile);
							}
							
							StorageManager.copyDirectory(new File(sourcePath), new File(targetPath));
							
							if (StorageManager.fileExists(sourceInfoName)) {
								StorageManager.copyFile(sourceInfoName, targetInfoName);
							}
							
							break;
						}
						case 2: // added
						{
							// The target is named after the cache folder, for example
							// fxdata/Page_4 in the external directory.
							targetPath = getPageFilePath(false, sourcePageFile );
							targetInfoName =  getInfoFileName(false,sourcePageFile);

							StorageManager.copyDirectory(new File(sourcePath), new File(targetPath));

							if(StorageManager.fileExists(sourceInfoName)){
								StorageManager.copyFile(sourceInfoName, targetInfoName);
							}							
							break;
						}
						case 3: // removed
						{
							StorageManager.deleteDirectoryRecursive( targetPath );
							StorageManager.deleteFile(targetInfoName);
							
							break;
						}
						default:
							Log.e("FXBook","ERROR[SaveBook] wrong data state");
							break;
					}
				}
				
				// 폴더 동기화 부분
				String inDir = getThumbnailDir(true);
				String outDir = getThumbnailDir(false);
				
				// Thumbnails are replaced as a whole folder rather than per page.
				StorageManager.deleteDirectoryRecursive(outDir);
				StorageManager.copyDirectory(new File(inDir), new File(outDir));

				finishSaveBook();

			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				if (listener != null) {
					listener.onModeChanged(5);
				}
			} catch (IOException e) {
				e.printStackTrace();
				if (listener !=null)
					listener.onModeChanged(4);
			}

			if (listener != null)
				listener.onReset();
		}
		Log.d("FXBook", "SaveBook - mDataFileIOLock unlock");
		return true;
	}
	/**
	 * Strips the Page_ prefix and builds the info file path in the note folder; for example,
	 * Page_3 gives 3_info.page there. The name must start with Page_, because the prefix is cut by
	 * length alone.
	 */
	private String getInfoFileName(boolean isCacheDir, String name) {
		String compareString = "Page_";
		name = name.substring(compareString.length());

		String infoFilePath = getNoteDir(isCacheDir) + File.separator + name + "_" + "info.page";
		return infoFilePath;
	}
	/**
	 * Writes the current DataManager's visible objects and page info to the cache folder of the
	 * current page, and returns false if the display list is missing, a download note has no page
	 * info, or the data file write fails. It locks the manager itself, so mCurrentDataManager must
	 * not be null.
	 */
	public boolean saveCurrentPage( ToolListener listener )
	{
		Log.i("FXBook", "SaveCurrentPage(), page : " + mCurrentPageIndex);
		Log.d("FXBook", "SaveCurrentPage, mCurrentDataManager wait - index : " + mCurrentPageIndex);
		
		
		synchronized(mCurrentDataManager)
		{
			Log.d("FXBook", "SaveCurrentPage, mCurrentDataManager lock");

			long time = SystemClock.currentThreadTimeMillis();

			// path 설정
			String pagePath = findPagePath(true, mCurrentPageIndex);
			String imageDirectoryPath = pagePath + "/image";

			//data file save@
			if (!StorageManager.directoryExists(pagePath)) {
				File pageFile = new File(pagePath);
				pageFile.mkdirs();
			}

			ArrayList<SceneObject> dataList = mCurrentDataManager.getDisplayList();
			
			if (dataList == null )
				return false;

			// The data index is recorded before hidden objects are removed below.
			mDataIndex.set(mCurrentPageIndex, mCurrentDataManager.getDataIndex() );                
			NoteDocument pageInfo = mCurrentDataManager.buildPageInfo(mContext, mLearningNote);

			if( mLearningNote && pageInfo == null )
			{
				Log.i("FXBook", "SaveCurrentPage(), pageInfo is null & download note");
				return false;
			}

			/**
			 * 새획이 삭제될때 삭제
			 */
			
			int count = dataList.size();
			
			// Walks backwards so that removing entry i does not shift any entry not yet visited.
			// Hidden objects with id 3 are handled as ImageData, and their image files in the page
			// folder are deleted before the objects are dropped.
			for ( int i = count - 1; i >= 0 ; i --) {
				if (!dataList.get(i).isVisible()) {
					if (dataList.get(i).getObjectId() == 3) { // 이미지 삭제
						ImageData img = (ImageData) dataList.get(i);
						String imagePath = imageDirectoryPath + File.separator + img.getImagePath();
						if (StorageManager.fileExists(imagePath)){
							File imageFile = new File(imagePath);
							imageFile.delete();
						}
					}
					dataList.remove(i);
				}
			}
			//image copy@
			if (!copyTempImages(imageDirectoryPath, mCurrentPageIndex, dataList)) {
				Log.e("FXBook", "SavePage, [" + mCurrentPageIndex + "] Page :: image copy error");
			}

			
			/**
			 * 새획 & 이미지 추가될때 
			 */
			String pageDataFilePath = pagePath + File.separator + "data.page";

			// The old data file is deleted before savePageData writes a new one at the same path.
			if (StorageManager.fileExists(pageDataFilePath)) {
				StorageManager.deleteFile(pageDataFilePath);
			}
			
			String pageInfoFilePath = getNoteDir(true) + File.separator + mCurrentPageIndex +"_" + "info.page";
			
			boolean result = mDataFileManager.savePageData( new File(pageDataFilePath),
					dataList,
					pageInfoFilePath,
					pageInfo,
					true,
					listener);
			if( !result )
				return false;
			
			time = SystemClock.currentThreadTimeMillis() - time;
			Log.e("FXBook", "[" + mCurrentPageIndex + "]Page time : " + time);
		}
		Log.d("FXBook", "SaveCurrentPage, mCurrentDataManager unlock");

		return true;
	}

	/**
	 * Moves each image object's file from temp/Page_index in the internal root into the page's
	 * image folder, deleting the temp file only once the copy exists. A missing temp file is
	 * logged and skipped, as happens for an image moved by an earlier save. Returns false only
	 * when a copy throws, which stops the loop at that image.
	 */
	private boolean copyTempImages( String imageDirectoryPath, int pageIndex, ArrayList<SceneObject> dataList ) {
		Log.i("FXBook", "CopyTempImage, imageDirectoryPath" + imageDirectoryPath + ", index : " + pageIndex);

		String page = "Page_" + pageIndex;
		String tempDirectoryPath = mInternalRootDir + "/temp" + File.separator + page;

		//새 디렉토리 생성.
		if( !StorageManager.directoryExists(imageDirectoryPath) ) {
			File dir = new File( imageDirectoryPath );
			dir.mkdirs();
		}

		int count = dataList.size();
		for ( int i = 0; i < count; i ++ ) {
			if ( dataList.get(i).getObjectId() == 3 ) {

				ImageData img = (ImageData) dataList.get(i);
				String imagePath = tempDirectoryPath + File.separator + img.getImagePath();
				if (StorageManager.fileExists(imagePath)) {
					File imageFile = new File(imagePath); 
					String newImagePath = imageDirectoryPath + File.separator + imageFile.getName();
					try {
						StorageManager.copyFile(imagePath, newImagePath);
					} catch (IOException e) {
						e.printStackTrace();
						return false;
					}
					if (StorageManager.fileExists(newImagePath)) {
						imageFile.delete();
					} else {
						Log.e("FXBook", "CopyTempImage, Copy image in temp to real directory fail.");
					}
				} else {
					Log.e("FXBook", "CopyTempImage, Not found temp image.");
				}
			}
		}

		return true;	
	}

	/**
	 * Deletes the whole internal note folder, including pages and thumbnails not yet copied out by
	 * saveBook.
	 */
	public void deleteCacheDirectory()
	{
		Log.i("FXBook", "DeleteCacheNoteDirectory");
		String cachePath = getNoteDir(true);
		if( StorageManager.directoryExists(cachePath))
		{
			StorageManager.deleteDirectoryRecursive(cachePath);
		}
	}
	/**
	 * Clears and drops every list, the data manager, the pixel buffer and all pool slots; after
	 * this, most methods fail on the null lists.
	 */
	public void destroy()
	{
		Log.i("FXBook", "Destroy");

		if( mZoomList != null )
		{
			mZoomList.clear();
			mZoomList = null;
		}
		if( mPanXList != null )
		{
			mPanXList.clear();
			mPanXList = null;
		}
		if( mPanYList != null )
		{
			mPanYList.clear();
			mPanYList = null;
		}

		if( mUnsaved != null )
		{
			mUnsaved.clear();
			mUnsaved = null;
		}
		if( mPageMetaList != null )
		{
			mPageMetaList.clear();
			mPageMetaList = null;
		}
		
		if( mDataIndex != null )
		{
			mDataIndex.clear();
			mDataIndex = null;
		}
		
		
		if( mCurrentDataManager != null )
		{
			mCurrentDataManager.destroy();
			mCurrentDataManager = null;
		}
		if( mPixelBuffer != null )
		{
			mPixelBuffer.buffer.clear();
			mPixelBuffer = null;
		}
		for( int i = 0; i < mBitmapPool.length; ++i )
		{
			if(mBitmapPool[i] != null)
			{
				mBitmapPool[i].release();
				mBitmapPool[i] = null;
			}
		}
		
		mNoteName = null;		
		mDataFileManager = null;
	}	

	public void saveScaleThumbnail(int pageIndex, BufferSlice pixelBuffer) {
		String path = getScaleThumbnailDir();
		mIO.saveThumbnailFromPixels(path, pageIndex, pixelBuffer, true);
	}
	/**
	 * Regular thumbnails go to the cache thumbnail folder, which saveBook copies out, while scale
	 * thumbnails stay in the cache scale_thumbnail folder.
	 */
	public void saveThumbnail( int pageIndex, BufferSlice pixelBuffer )
	{
		String path = getThumbnailDir(true);
		mIO.saveThumbnailFromPixels(path, pageIndex, pixelBuffer, false);
	}	
	
	/**
	 * Releases every slot and refills the pool around pageIndex; synchronized with
	 * updateBitmapPool so the two never fill slots at once.
	 */
	synchronized void initPagePool( int pageIndex )
	{
		Log.i("FXBook", "SetPagePool()+, index : " + pageIndex);
		mThumbnailIndex = pageIndex;

		int count = mBitmapPool.length;
		for( int i = 0; i < count; ++i )
		{
			if( mBitmapPool[i] != null )
			{
				mBitmapPool[i].release();
				mBitmapPool[i] = null;
			}
		}

		// With more pages than pool slots, each slot i holds the page at offset i - mPoolCenter
		// from pageIndex, wrapping at both ends. For example, 8 pages, pageIndex 0 and centre 2
		// give slots 6, 7, 0, 1, 2.
		if( mPageCount > mPoolSize )
		{
			//init page data
			for( int i = 0; i < count; ++i )
			{
				// Slot i holds the page i minus mPoolCenter places from pageIndex; for example, 8
				// pages with pageIndex 7 give 7 + 2 = 9 for slot 4, which wraps to page 1.
				int index = pageIndex - (mPoolCenter - i);

				if( index < 0 )
					index += mPageCount;
				else if( index >= mPageCount )
					index %= mPageCount;

				Log.i("FXBook", "BitmapPool index = " + i + ", pageIndex = " + index);
				mBitmapPool[i] = createPageImage(index);
			}
		}
		else
		{
			// When every page fits, slot i holds page i and the other slots stay empty; the get
			// and update methods then index the pool by page number.
			for( int i = 0; i < count; ++i )
			{
				if( i < mPageCount )
				{
					mBitmapPool[i] = createPageImage(i);
				}
				else
				{
					mBitmapPool[i] = null;
				}
			}
		}

		Log.i("FXBook", "InitBitmapPool() is end");
	}

	PageImage getCurrentPageData()
	{
		Log.i("FXBook", "GetCurrentPageData()+");

		// With few pages the slot is the page number itself; otherwise the current page always
		// sits in the centre slot.
		int index = mPageCount <= mPoolSize ? mThumbnailIndex : mPoolCenter;

		return mBitmapPool[index];
	}
	
	PageImage getPreviousPageData()
	{
		Log.i("FXBook", "GetPreviousPageData()+");

		// With 3 pages and mThumbnailIndex 0 this reads slot 2; with more than five pages it reads
		// the slot left of centre.
		int index = mPageCount <= mPoolSize ? getPreviousIndex() : mPoolCenter - 1;

		return mBitmapPool[index];
	}
	
	PageImage getNextPageData()
	{
		Log.i("FXBook", "GetNextPageData()+");

		int index = mPageCount <= mPoolSize ? getNextIndex() : mPoolCenter + 1;
		return mBitmapPool[index];
	}
	
	/**
	 * Replaces the current slot's pixels, clearing the old ByteBuffer first; if the slot is empty,
	 * the new pixels are not stored.
	 */
	void updateCurrentPagePool( BufferSlice pixels )
	{
		Log.i("FXBook", "UpdateCurrentPagePool()+");
		int index = mPageCount <= mPoolSize ? mThumbnailIndex : mPoolCenter;

		if (mBitmapPool[index] != null) {
			if( mBitmapPool[index].pageBuffer != null )
				mBitmapPool[index].pageBuffer.buffer.clear();
	
			mBitmapPool[index].pageBuffer = pixels;
		}
	}
	
	void updatePreviousPagePool( BufferSlice pixels )
	{
		Log.i("FXBook", "UpdatePreviousPagePool()+");

		int index = mPageCount <= mPoolSize ? getPreviousIndex() : mPoolCenter - 1;

		if (mBitmapPool[index] != null) {
			if( mBitmapPool[index].pageBuffer != null )
				mBitmapPool[index].pageBuffer.buffer.clear();

			mBitmapPool[index].pageBuffer = pixels;
		}
	}
	
	void updateNextPagePool( BufferSlice pixels )
	{
		Log.i("FXBook", "UpdateNextPagePool()+");
		int index = mPageCount <= mPoolSize ? getNextIndex() : mPoolCenter + 1;
                                             
		if (mBitmapPool[index] != null) {
			if( mBitmapPool[index].pageBuffer != null )
				mBitmapPool[index].pageBuffer.buffer.clear();

			mBitmapPool[index].pageBuffer = pixels;
		}
	}

	/**
	 * Fills the end slot that shiftThumbnailPool emptied, and only when the pool is windowed and
	 * that slot is null. Moving right fills the last slot with the page two places after
	 * mThumbnailIndex; for example, 8 pages with index 7 give 9, which wraps to 1. Moving left
	 * fills slot 0 with the page two places before; for example, index 1 gives -1, which wraps to
	 * 7.
	 */
	synchronized void updateBitmapPool(boolean isRightTouched)
	{
		Log.i("FXBook", "UpdateBitmapPool()+, isRight : " + isRightTouched);
		if( mPageCount > mPoolSize )
		{
			if( isRightTouched )
			{
				if( mBitmapPool[mBitmapPool.length - 1] != null )
				{
					Log.i("FXBook", "UpdateThumbnailPool() rigth touch, not update bitmap");
				}
				else
				{
					int index = mThumbnailIndex + (mBitmapPool.length - 1 - mPoolCenter);
					if( index >= mPageCount )
						index %= mPageCount;

					mBitmapPool[mBitmapPool.length -1] = createPageImage(index);
					Log.i("FXBook", "UpdateThumbanilPool() rigth touch, index = " + (mBitmapPool.length - 1) + ", page = " + index);
				}
			}
			else
			{
					if( mBitmapPool[0] != null )
					{
						Log.i("FXBook", "UpdateThumbnailPool() left touch, not update bitmap");
					}
					else
					{
						int index = mThumbnailIndex - mPoolCenter;
						if( index < 0 )
							index += mPageCount;

						Log.i("FXBook", "UpdateThumbnailPool() left touch index = " + 0 + ", page = " + index);
						mBitmapPool[0] = createPageImage(index);
					}
			}
			Log.i("FXBook", "UpdateThumbnailPool()-");
		}
	}

	/**
	 * Moves mThumbnailIndex one page with wrap and, when the pool is windowed, slides the slots
	 * one place against the move. This leaves a null slot that updateBitmapPool must fill next.
	 * For example, slots holding pages 6, 7, 0, 1, 2 moved right release page 6 and become 7, 0,
	 * 1, 2 and an empty slot, which updateBitmapPool fills with page 3.
	 */
	void shiftThumbnailPool(boolean isRightTouched)
	{
		Log.i("FXBook", "ShiftThumbnailPool()+, isRight : " + isRightTouched);

		 if (isRightTouched) {
		 mThumbnailIndex++;
		 if (mThumbnailIndex >= mPageCount)
			 mThumbnailIndex = 0;
		 } else {
			 mThumbnailIndex--;
		 if (mThumbnailIndex < 0)
			 mThumbnailIndex = mPageCount - 1;
		 }

		if( mPageCount > mPoolSize )
		{
			int count = mBitmapPool.length - 1;

			if( isRightTouched )
			{
				if( mBitmapPool[0] != null)
				{
					mBitmapPool[0].release();
					mBitmapPool[0] = null;
				}

				for( int i = 0; i < count; ++i)
					mBitmapPool[i] = mBitmapPool[i+1];

				mBitmapPool[count] = null;
			}
			else
			{
				if( mBitmapPool[count] != null)
				{
					mBitmapPool[count].release();
					mBitmapPool[count] = null;
				}

				for( int i = count; i > 0; --i )
					mBitmapPool[i] = mBitmapPool[i-1];

				mBitmapPool[0] = null;
			}
			Log.i("FXBook", "ShiftThumbnailPool(), end");
		}
	}

	/**
	 * After a move, the page that was current becomes a neighbour, so the saved pixels go to the
	 * previous slot after a right move and the next slot after a left move. A null buffer skips
	 * the scale thumbnail but still replaces the slot's pixels.
	 */
	synchronized void updateScaleThumbnailAfterSave( BufferSlice pixelBuffer, int pageIndex, boolean isRightTouched)
	{
		Log.e("FXBook", "UpdateScaleThumbnailAfterSaveThumbnail()+ " + pageIndex + ", " + isRightTouched);

		if( pixelBuffer != null) {
			saveScaleThumbnail(pageIndex, pixelBuffer);
		}
		if( isRightTouched )
		{
			updatePreviousPagePool(pixelBuffer);
		}
		else
		{
			updateNextPagePool(pixelBuffer);
		}
	}

	/**
	 * Wraps from the first page to the last; with a single page both neighbours are page 0.
	 */
	private int getPreviousIndex()
	{
		int index = mThumbnailIndex - 1;
		return index < 0 ? mPageCount - 1 : index;
	}

	private int getNextIndex()
	{
		int index = mThumbnailIndex + 1;
		return index >= mPageCount ? 0 : index;
	}
	/**
	 * Builds a pool entry with the page's external name and cache path. If a scale thumbnail file
	 * exists, its pixels are read back; otherwise the regular thumbnail is loaded and, when the
	 * screen scale is not 1, shrunk and centred on a fixed 525 by 870 canvas. The result's
	 * pageBuffer is null if no thumbnail can be read.
	 */
	private PageImage createPageImage( int pageIndex)
	{
		Log.i("FXBook", "CreatePageData()+, index : " + pageIndex);
		PageImage pageData = new PageImage();      

		pageData.name  = findPagePath( false, pageIndex);
		pageData.path = findPagePath( true, pageIndex);

		String scaleThumbnailPath = getScaleThumbnailDir();
		if( !StorageManager.fileExists(scaleThumbnailPath + File.separator + pageIndex + "_" + "page_thumbnail.png") ) {
			Bitmap thumbnail = null;
			float scaleX = FxUtils.getScaleX();
			float scaleY = FxUtils.getScaleY();
			String thumbnailPath = getThumbnailDir(true);

			thumbnail = loadThumbnail(thumbnailPath, pageIndex);
			if (thumbnail != null && (Float.compare(scaleX, 1.f) != 0 || Float.compare(scaleY, 1.f) != 0)) {
				Matrix matrix = new Matrix();
				matrix.preScale(scaleX, scaleY);

				// With a scale of 0.8 on both axes this gives 420 by 696, and the draw offsets
				// below come to 52.5 and 87, so 52.5 + 420 + 52.5 = 525 and 87 + 696 + 87 = 870
				// centre the image on the canvas.
				int scalWidth = (int)(1050.0f * scaleX / 2.0f);
				int scaleHeight = (int)(1740.0f * scaleY / 2.0f);

				Bitmap scaledThumbnail = Bitmap.createScaledBitmap(thumbnail, scalWidth, scaleHeight, true);
				// createScaledBitmap can return the same bitmap when no resize is needed, so the
				// source is recycled only when it is a different object.
				if( !thumbnail.equals(scaledThumbnail) )
					thumbnail.recycle();
				Bitmap widthFixImage = Bitmap.createBitmap( 525, 870, Bitmap.Config.ARGB_8888);
				widthFixImage.eraseColor(Color.rgb(66, 71, 74));

				Canvas canvas = new Canvas(widthFixImage);
				canvas.drawBitmap(scaledThumbnail, (1.0f - scaleX) * 1050.0f / 2.0f / 2.0f, (1.0f - scaleY) * 1740.0f / 2.0f / 2.0f, null);
				if( scaledThumbnail != null )
					scaledThumbnail.recycle();
				pageData.pageBuffer = toPixelBuffer(widthFixImage);
			} else {
				// Also covers a missing thumbnail, for which toPixelBuffer returns null.
				pageData.pageBuffer = toPixelBuffer(thumbnail);
			}
		}
		else {
			
			// load bitmap
			String thumbnailPathToLoad = scaleThumbnailPath + File.separator + pageIndex + "_" + "page_thumbnail.png";
			FileInputStream localStream = null;
			DataInputStream dis = null;
			try 
			{
				localStream = new FileInputStream(thumbnailPathToLoad);
				dis = new DataInputStream(localStream);

				// Despite the png name, the scale thumbnail file holds raw data: an int width, an
				// int height and then 4 bytes per pixel. For example, 525 by 870 needs 1,827,000
				// pixel bytes.
				int width = dis.readInt();
				int height = dis.readInt();

				Log.e("FXBook", "[c] .array() GetPageData - w:" + width +", h:" + height);
				
				BufferSlice pixelData= new BufferSlice();
				// As in toPixelBuffer, the width is kept in bufferOffset and the height in
				// bufferLength.
				pixelData.bufferOffset = width;
				pixelData.bufferLength = height;

				ByteBuffer buf = ByteBuffer.allocate( width * height * 4);
				dis.read(buf.array(), 0, buf.capacity());
				buf.position(0);

				pixelData.buffer = buf;
				pageData.pageBuffer = pixelData;
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
					if (localStream != null)
						localStream.close();
					if (dis != null)
						dis.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}


		}

		return pageData;
	}

	/**
	 * Returns null when the file is missing or cannot be decoded; the missing case also prints a
	 * stack trace to show the caller.
	 */
	private Bitmap loadThumbnail( String thumbnailDirectoryPath, int pageIndex ) {
		FxUtils.logInfo("FXBook", "LoadThumbnailFile()+", "thumbnailPath : " + thumbnailDirectoryPath + ", " + pageIndex);

		Bitmap bitmap = null;
		String thumbnailPath = thumbnailDirectoryPath + File.separator + pageIndex + "_" + "page_thumbnail.png";
		if (StorageManager.fileExists(thumbnailPath)) {
			bitmap = BitmapFactory.decodeFile(thumbnailPath);
			if(bitmap == null){
				Log.e("FXBook", "LoadThumbnailFile, decode thumbnail fail.");
			}
		} else {
			Log.e("FXBook", "Not found image file.");
			Exception e1 = new Exception();
			e1.printStackTrace();
		}

		return bitmap;
	}
	/**
	 * Returns null for a null or recycled bitmap. Otherwise it copies a vertically flipped version
	 * of the bitmap into a new heap ByteBuffer, with the width in bufferOffset and the height in
	 * bufferLength. Only the flipped copy is recycled here; the caller still owns bmp.
	 */
	private static BufferSlice toPixelBuffer( Bitmap bmp ) {
		BufferSlice data = null;
		if( bmp != null && !bmp.isRecycled() ) {

			int w = bmp.getWidth();
			int h = bmp.getHeight();

			Log.i("FXBook", "[c] GetPixelBufferFromBitmap() - " + w + ", " + h );

			//reflect bitmap
			Matrix flip = new Matrix();
			flip.preScale(1.0f, -1.0f);

			Bitmap wormHole = Bitmap.createBitmap( bmp, 0, 0, w, h, flip, true );

			data = new BufferSlice();
			data.bufferOffset = w;
			data.bufferLength = h;

			ByteBuffer buf = ByteBuffer.allocate(w * h * 4); //4 byte for pixel RGBA
			wormHole.copyPixelsToBuffer(buf);

			buf.position(0);
			data.buffer = buf;

			if( !wormHole.equals(bmp))
			{
				wormHole.recycle();
			}
		}

		return data;
	}

	/**
	 * Copies external page folders into the cache in order of distance from loadPageIndex,
	 * alternating next and previous with wrap, and leaves loadPageIndex itself out. For example, 6
	 * pages from page 0 copy 1, 5, 2, 4 and then 3. The file lock is held throughout, and an
	 * interrupt before any copy ends the method.
	 */
	void copyRemainingNoteData( int pageCount, int loadPageIndex )
	{
		Log.i("FXBook", "CopyRemainingNoteData pageCount : " + pageCount + ", loadPageIndex : " + loadPageIndex);

		synchronized(this.mDataFileIOLock)
		{
			Log.d("FXBook", "CopyRemainingNoteData - mDataFileIOLock lock");

			int i = 1;
			// The pairs of pages on each side; an even count leaves one page at the far side,
			// which is copied after the loop.
			int right = (pageCount -1 )/2;
			int pageIndex = 0;

			for( ; i <= right; ++i )
			{
				// copy next page index (current + i)
				pageIndex = loadPageIndex + i;
				if( pageIndex >= pageCount)
					pageIndex -= pageCount;

				// Thread.interrupted clears the flag as it reads it, so each check sees only
				// interrupts since the previous check.
				if(!Thread.interrupted())
					copyPageDataFile(pageIndex);
				else {
					Log.e("FXBook", "Thread cancel");
					return;
				}

				// copy previous page index (current - i)
				pageIndex = loadPageIndex - i;
				if( pageIndex < 0 )
					pageIndex += pageCount;
				if( !Thread.interrupted() )
					copyPageDataFile(pageIndex);
				else
				{
					Log.d("FXBook", "Thread cancel");
					return;
				}
			}

			if( !( pageCount % 2 == 1))
			{
				pageIndex = loadPageIndex + right + 1;
				if( pageIndex >= pageCount )
					pageIndex -= pageCount;

				if( Thread.interrupted() )
				{
					Log.d("FXBook", "Thread cancel");
					return;
				}

				copyPageDataFile(pageIndex);
			}

			Log.i("FXBook", "UnZipRemainingNoteData - complete");
		}

		Log.d("FXBook", "UnZipRemainingNoteData - mDataFileIOLock unlock");
	}

	/**
	 * Copies external fxdata/Page_n into the cache folder of the same name; an IOException is
	 * logged and the page is skipped.
	 */
	private void copyPageDataFile( int pageIndex )
	{
		Log.i("FXBook", "CopyPageDataFiles index : " + pageIndex);

		String fxdataDirPath = getFxdataDir(false);
		File sourceFile = new File(fxdataDirPath + File.separator + "Page_" + pageIndex);

		String cacheDirPath = getFxdataDir(true);
		File dirFile = new File(cacheDirPath + File.separator + sourceFile.getName());

		try {
			StorageManager.copyDirectory(sourceFile, dirFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public int getPageIndex()
	{
		return mCurrentPageIndex;
	}
	

	public Bitmap getPageBitmap( int pageIndex )
	{
		return loadThumbnail(getThumbnailDir(true), pageIndex);
	}

	public DataManager getCurrentDataManager()
	{
		return mCurrentDataManager;
	}

	public String getNoteName()
	{
		return mNoteName;
	}

	public int getCoverColor()
	{
		return mBookCoverColor;
	}

	String getInternalRoot()
	{
		return mInternalRootDir;
	}

	private String getExternalRoot()
	{
		return mExternalRootDir;
	}

	/**
	 * Returns the internal or external root joined with the note name; every other path helper
	 * builds on this.
	 */
	String getNoteDir( boolean isCache )
	{
		String rootPath = getExternalRoot();
		if( isCache )
			rootPath = getInternalRoot();
		rootPath += File.separator + mNoteName;
		return rootPath;
	}
	String getFxdataDir( boolean isCache )
	{
		return getNoteDir(isCache) + "/fxdata";
	}                    

	String getPageFilePath(boolean isCache, String fileName )
	{
		return getFxdataDir(isCache) + File.separator + fileName;
	}

	String getThumbnailDir( boolean isCache )
	{
		return getNoteDir(isCache) + "/thumbnail";
	}
	
	String getScaleThumbnailDir()
	{
		return getNoteDir(true) + "/scale_thumbnail";
	}

	/**
	 * Returns the path or name of the first entry at that position that is not removed, or null if
	 * none matches or the list is gone. An added page has no name, so asking for the external side
	 * gives null.
	 */
	String findPagePath(boolean isCache, int pageIndex ) {
		if( mPageMetaList != null ) {
			int count = mPageMetaList.size();
			for( int i = 0; i < count; ++i ) {
				PageMeta meta = mPageMetaList.get(i);
				if( meta.getState() != 3) {
					if( meta.getPosition() == pageIndex ) {
						if( isCache )
							return meta.getPath();
						else
							return meta.getName();
					}
				}
			}
		}

		return null;
	}
	
	/**
	 * pageIndex must be a valid position below the page count.
	 */
	public void setPageScale( int pageIndex, float zoom, float panX, float panY )
	{
		mZoomList.set( pageIndex, zoom );
		mPanXList.set( pageIndex, panX );
		mPanYList.set(pageIndex, panY);
	}
	
	public float[] getPageScale( int pageIndex )
	{
		return new float[] {mZoomList.get(pageIndex), mPanXList.get(pageIndex), mPanYList.get(pageIndex)};
	}
	
	public void setDirty( boolean dirty)
	{
		// Clearing the flag leaves the unsaved flags and entry states as they are.
		mDirty = dirty;
		// An edit leaves the current page to be written by the next save. Only an unchanged entry
		// becomes modified, so an added page stays added.
		if( dirty && mCurrentPageIndex >= 0 ) {
			mUnsaved.set(mCurrentPageIndex, true);
			if( mPageMetaList.get(mCurrentPageMetaIndex).getState() == 0 )
				mPageMetaList.get(mCurrentPageMetaIndex).setState(1);
		}
	}
	
	public boolean isDirty()
	{
		return mDirty;
	}
	
	/**
	 * A true entry in mUnsaved marks a page whose edits are not yet written to the cache.
	 * mCurrentPageMetaIndex is read here as a position in mPageMetaList.
	 */
	public void setPageUnsaved(boolean unsaved )
	{
		// 현재페이지 dirty로
		mUnsaved.set( mCurrentPageIndex , unsaved );

		// Passing false only clears the flag, so the entry state is kept and saveBook still syncs
		// the page.
		if( unsaved ) {
			PageMeta mSavedPageData = mPageMetaList.get( mCurrentPageMetaIndex );
			mSavedPageData.setState(1);
			mDirty = true;
		}
	}
	
	/**
	 * Clears every unsaved flag, drops removed entries (walking backwards so removal does not skip
	 * any), and resets the rest to unchanged with a name rebuilt from the cache folder name. For
	 * example, a path ending in Page_4 gets the external name fxdata/Page_4. Afterwards the entry
	 * count should equal the page count, and a mismatch is logged.
	 */
	private void finishSaveBook()
	{
		// save flag reset
		int count = mPageCount;
		for( int i = 0; i < count; ++i )
			mUnsaved.set(i, false);

		count = mPageMetaList.size();
		for( int i = count - 1; i >= 0; --i )
		{
			PageMeta metaData = mPageMetaList.get(i);
			if( metaData.getState() == 3 )
			{
				mPageMetaList.remove(i);
			}
			else
			{
				metaData.setState(0);
				metaData.setName(getPageFilePath(false, new File(metaData.getPath()).getName()));
			}
		}

		if( mPageCount != mPageMetaList.size() )
		{
			FxUtils.logError("ERROR[FinishSaveBook]");
		}
		
		mDirty = false;
	}
	
	/**
	 * Marks every page unsaved and every entry modified, so the next saveBook rewrites every
	 * external folder. When the external fxdata folder holds more items than there are entries,
	 * removed entries named Page_i are added for the extras, so saveBook deletes them; for
	 * example, 3 entries and 5 folders add entries for Page_3 and Page_4.
	 */
	public void syncEntriesWithFiles()
	{
		int count = mUnsaved.size();
		for( int i = 0; i < count; ++i )
		{
			mUnsaved.set(i, true);
		}
		
		File bookFile = new File( getFxdataDir(false));
		
		File[] files = bookFile.listFiles();
		
		int entryCount = mPageMetaList.size();
		int fileCount = files.length;
		
		if( fileCount > entryCount )
		{
			for( int i= 0; i < fileCount; ++i )
			{
					if( i < entryCount )
					{
						mPageMetaList.get(i).setState(1);
					}
					else
					{
						PageMeta meta = new PageMeta(this, 3, -1);
						meta.setName( getPageFilePath(false, "Page_" + i ));
						mPageMetaList.add(meta);
					}
			}
		}
		else
		{
			for( int i = 0; i < entryCount; ++i )
				mPageMetaList.get(i).setState(1);
		}
	}
	
	public boolean isUnsaved( int pageIndex )
	{
		return mUnsaved.get(pageIndex);
	}
	
	BufferSlice getPixelBuffer()
	{
		return mPixelBuffer;
	}
	
	/**
	 * Loads the page's cache thumbnail and makes its flipped pixels the current buffer.
	 */
	void updatePixelBuffer( int pageIndex)
	{
		setPixelBuffer( toPixelBuffer(getPageBitmap(pageIndex)));
	}
	
	void setPixelBuffer( BufferSlice buffer )
	{
		if( mPixelBuffer != null )
			mPixelBuffer.buffer.clear();

		mPixelBuffer = buffer;
	}
	
	public void clearScaleThumbnails()
	{
		StorageManager.deleteDirectoryRecursive(getScaleThumbnailDir());
	}
	
	public int getPageCount()
	{
		return mPageCount;
	}
	
	/**
	 * Makes pageIndex current with a fresh DataManager, no pixel buffer and default view values.
	 * The entry's save state is not changed, so edits already marked are still synced.
	 */
	public void resetPage(int pageIndex) 
	{
		if(mCurrentDataManager != null){
			mCurrentDataManager.destroy();
			mCurrentDataManager = null;
		}
		
		mCurrentDataManager = new DataManager();

		if( mPixelBuffer != null ) {
			mPixelBuffer.buffer.clear();
			mPixelBuffer = null;
		}

		/**
		 * String , Interger 변수 설정
		 */
		mCurrentPageIndex = pageIndex;
		
		int count = mPageMetaList.size();
		for (int i = 0; i < count; i++) {
			PageMeta pageMeta = mPageMetaList.get(i);
			int pageCount = pageMeta.getPosition();
			if (pageCount == mCurrentPageIndex) {
				mCurrentPageMetaIndex = i;
				break;
			}
		}
		
		mZoomList.set(pageIndex, 1.f);
		mPanXList.set(pageIndex, 0.f);
		mPanYList.set(pageIndex, 0.f);
		mDataIndex.set(pageIndex, -1);
		mUnsaved.set(pageIndex, false);
	}
	
	public void setDownloadNote(boolean downloadNote )
	{
		mLearningNote = downloadNote;
	}
	
	/**
	 * Interrupts and waits for any running load thread, then starts a new page load, so only one
	 * load runs at a time.
	 */
	public synchronized void setCurrentPage( String noteDataFilePath,
			   StrokeListener strokeListener,
			   ToolListener toolListener ) {
		
		Log.i("FXBook", "SetCurrentPage()+");
		if( killDataThread() ){
			try {
				mThreadDataLoad.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		mThreadDataLoad = new Thread( new SetCurrentPageTask(this, toolListener, noteDataFilePath, strokeListener));
		mThreadDataLoad.start();
	}

	/**
	 * Returns true whenever the load thread is alive, but interrupts it only while the data file
	 * manager does not report itself interrupted.
	 */
	public synchronized boolean killDataThread()
	{
		Log.i("FXBook", "KillThreadDataLoad()");

		boolean bRet = false;

		if( mThreadDataLoad != null  )
		{
			if( mThreadDataLoad.isAlive() ) {
				bRet = true;
				if(!mDataFileManager.isInterrupted() ) {
					Log.e("FXBook", "KillThreadDataLoad - mThreadDataLoad.isInterrupted");
					mThreadDataLoad.interrupt();
				}
			}
		}
		return bRet;
	}
		
	public synchronized boolean isDataThreadAlive(){
		boolean isAlive = false;
		if( mThreadDataLoad != null && mThreadDataLoad.isAlive()){
			isAlive = true;
		}
		return isAlive;
	}
	
	/**
	 * Makes index current, finds its entry, and destroys the old manager under its lock before
	 * installing the new one.
	 */
	public void setCurrentPageData( DataManager dataManager, int index) {
		mCurrentPageIndex = index;

		int count = mPageMetaList.size();
		for (int i = 0; i < count; i++) {
			if ( mPageMetaList.get(i).getPosition() == mCurrentPageIndex ) {
				// This stores the list position, the form setPageUnsaved reads.
				mCurrentPageMetaIndex = i;
				break;
			}
		}

		if ( mCurrentDataManager != null ) {
			Log.d("FXBook", "SetCurrentPageDataUpdate, mCurrentDataManager wait");
			synchronized(mCurrentDataManager) {
				Log.d("FXBook", "SetCurrentPageDataUpdate, mCurrentDataManager lock");
				mCurrentDataManager.destroy();
			}
			Log.d("FXBook", "SetCurrentPageDataUpdate, mCurrentDataManager unlock");
		}

		mCurrentDataManager = dataManager;
	}
	
	public void setCurrentPageDataAndThumbnail(DataManager dataManager, int index)
	{
		mCurrentPageIndex = index;
		
		int length = mPageMetaList.size();
		for( int i = 0; i < length; ++i)
		{
			if( mPageMetaList.get(i).getPosition() == mCurrentPageIndex )
			{
				// This stores the list position, the form setPageUnsaved reads.
				mCurrentPageMetaIndex = i;
				break;
			}
		}

		if( mCurrentDataManager != null )
		{
			Log.d("FXBook", "SetCurrentPageDataAndThumbnailUpdate, mCurrentDataManager wait");

			synchronized( mCurrentDataManager )
			{
				Log.d("FXBook", "SetCurrentPageDataAndThumbnailUpdate, mCurrentDataManager lock");
				mCurrentDataManager.destroy();
			}

			Log.d("FXBook", "SetCurrentPageDataAndThumbnailUpdate, mCurrentDataManager unlock");
		}

		mCurrentDataManager = dataManager;

		/**
		 * 원래 있던거 삭제 하고 새걸로 교체 
		 */
		if( mPixelBuffer != null )
			mPixelBuffer.buffer.clear();

		// The old buffer is cleared above; the new one comes from the cache thumbnail and is null
		// if that thumbnail cannot be read.
		mPixelBuffer = getPixelBufferForPage(index);
	}	
	
	/**
	 * Loads the page's cache thumbnail and, when the screen scale is not 1, scales it and draws it
	 * on a canvas of the thumbnail's size filled with one fixed colour. For example, a scale of
	 * 0.8 on both axes places it at offsets 52.5 and 87. The result is flipped into a pixel
	 * buffer, or null if there is no thumbnail.
	 */
	public BufferSlice getPixelBufferForPage(int pageIndex) {
		Bitmap bitmap = loadThumbnail(getThumbnailDir(true), pageIndex);
		BufferSlice pixelBuffer;
		float scaleX = FxUtils.getScaleX();
		float scaleY = FxUtils.getScaleY();

		if (bitmap != null && (Float.compare(scaleX, 1.f) != 0 || Float.compare(scaleY, 1.f) != 0)) {

			Matrix matrix = new Matrix();
			matrix.preScale(scaleX, scaleY);

			Bitmap scaleImage = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
			if( !bitmap.equals( scaleImage )) {
				bitmap.recycle();
			}
			Bitmap widthFixImage = Bitmap.createBitmap( bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			widthFixImage.eraseColor(Color.rgb(66, 71, 74));
			Canvas canvas = new Canvas(widthFixImage);
			canvas.drawBitmap(scaleImage, 1050.0f * (1.0f - scaleX) / 2.0f / 2.0f, 1740.0f * (1.0f - scaleY) / 2.0f / 2.0f, null);
			if( scaleImage != null )
				scaleImage.recycle();
			pixelBuffer = toPixelBuffer(widthFixImage);
		}
		else {
			pixelBuffer = toPixelBuffer(bitmap);
		}
		return pixelBuffer;
	}
}
