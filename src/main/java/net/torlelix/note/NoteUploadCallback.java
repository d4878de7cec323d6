/*
 * Prepares and tracks one note page upload for NoteUploader. Before the transfer, shouldContinue
 * zips the page and adds a page info record that ties the note to the logged-in user and to its
 * parent upload. After that, the callbacks report to the owner's handler: connected 2, progress 3,
 * finished 4, failure 5, cancelled 4. onUploaded registers the file through owner.uploadNoteInfo.
 * State is shared through the owner's fields, with parentUuid set here and read in onUploaded.
 */
package net.torlelix.note;

import android.content.SharedPreferences;
import android.os.Message;
import android.util.Log;

import com.torlelix.fxpen.ConvertManager;
import com.torlelix.fxpen.FxUtils;
import com.torlelix.fxpen.NoteDocument;
import com.torlelix.fxpen.NotePage;
import com.torlelix.fxpen.StorageManager;

import net.torlelix.note.upload.UploadCallback;

import java.io.File;
import java.net.SocketException;
import java.util.ArrayList;

class NoteUploadCallback implements UploadCallback
{
	final NoteUploader owner;

	private final String compressPath;
	private final boolean isDownloadNote;
	private final String noteUuid;
	private final boolean isVector;
	private final boolean isPrivate;

	NoteUploadCallback(NoteUploader owner, String compressPath, boolean isDownloadNote, String noteUuid, boolean isVector, boolean isPrivate)
	{
		this.owner = owner;
		this.compressPath = compressPath;
		this.isDownloadNote = isDownloadNote;
		this.noteUuid = noteUuid;
		this.isVector = isVector;
		this.isPrivate = isPrivate;
	}

	/**
	 * Returns false, stopping the upload, when no login is stored, when a download note's info is
	 * missing or empty, when the chain of entries is shorter than two, when the header count is
	 * negative, or when encoding fails.
	 */
	@Override
	public boolean shouldContinue()
	{

		Log.i("NoteUploader", "UploadNote() - OnUploadMultipartStart()");

		// The zip is made first, so it exists even when a later check fails; the info file is
		// appended to it at the end.
		StorageManager.genZipPage(NoteUtils.getPensoulDir(owner.context), owner.noteName, compressPath, owner.notePageIndex);
		
		
		SharedPreferences pref = owner.context.getSharedPreferences("LoginStatePreference", 0);
		String user_uuid = pref.getString(NoteUtils.uuidKey, "");
		String userId = pref.getString(NoteUtils.emailKey, ""); //email
		if(user_uuid.equals("") || userId.equals(""))
		{ //로그인 session 정보가 저장되어 있지 않을 경우
			Log.e("NoteUploader", "UploadNote() - user_uuid or userId is empty");
			ServerConfig.logError("NoteUploader","UploadNote() - user_uuid or userId is empty, user_uuid = " + user_uuid + ", userId = " + userId);
			return false;
		}
		
		String file_nm = NoteUtils.getPensoulDir(owner.context) + File.separator + owner.noteName + File.separator +owner.notePageIndex+ "_" + "info.page";
		NoteDocument mPSArray;
		mPSArray = StorageManager.decodePageInfoData(file_nm);
		
		// A download note stays here unless its info has width -1; a null info also enters this
		// branch and is rejected just below.
		if(isDownloadNote == true && (mPSArray == null || mPSArray.width != -1))
		{ 
	        if (mPSArray == null || mPSArray.pages == null)
	        {
	            Log.e("NoteUploader", "UploadNote() - OnUploadMultipartStart(), DownloadNote mPSArray is null or arraySize is 0");
	            return false;
	        }

	        int arraySize = mPSArray.pages.size();
	        if(arraySize <= 0)
	        {
	        	Log.e("NoteUploader", "UploadNote() - OnUploadMultipartStart(), arraySize < 0, arraySize = " + arraySize);
	            return false;
	        }

	        NotePage ps = mPSArray.pages.get(arraySize - 1);
	        // The placeholder entry is overwritten in place, so arraySize does not grow.
	        if(ps.fontName.equals("not_login_user_id") && ps.text.equals("not_login_user_uuid"))
	        {
	        	// the last entry was written while logged out: take it over for the current user
	        	ps.text = user_uuid;
	        	ps.fontName = userId;
	        	ps.fontColor = noteUuid;
	        }
	        else
	        {
	        	// The appended entry has left and top -1, so it never raises the height computed
	        	// below.
	        	NotePage psNew = new NotePage();
	    		psNew.left=-1;
	    		psNew.top=-1;
	    		psNew.text = user_uuid;
	    		psNew.fontName = userId;
	    		psNew.fontColor = noteUuid;
	    		mPSArray.pages.add(psNew);
	    		
	    		++arraySize;
	        }

	        // Only a reused one-entry list reaches this: it gives arraySize 1 and has no previous
	        // uploader.
	        if(arraySize < 2)
			{
	        	Log.e("NoteUploader", "UploadNote() - OnUploadMultipartStart(), arraySize < 2, arraySize = " + arraySize);
	            return false;
			}
	        
	        // The entry before the last one names the previous upload; its note uuid becomes the
	        // parent sent by onUploaded.
	        owner.parentUuid = mPSArray.pages.get(arraySize - 2).fontColor;
		}
		else
		{
	        NotePage ps = new NotePage();

	    	String xmlFileName = NoteUtils.getBookDir(owner.context, owner.noteName) + "/fxdata"; 
			
			// Page header count decides the single entry: 0 gives top -1, 5 gives left 0 and top
			// 4, a negative count aborts.
			int totalDataListCnt = StorageManager.readPageHeaderInt(xmlFileName, owner.notePageIndex);
			if(totalDataListCnt == 0)
			{ 
				ps.left=-1;
				ps.top=-1;
			}
			else if(totalDataListCnt > 0)
			{	
				ps.left=0;
				ps.top=totalDataListCnt - 1;
			}
			else
			{
				Log.e("NoteUploader", "UploadNote() - totalDataListCnt < 0, totalDataListCnt = " + totalDataListCnt);
				return false;
			}
        
	        
			ps.text = user_uuid;
    		ps.fontName = userId;
    		ps.fontColor = noteUuid;
    		
	        if (mPSArray != null && mPSArray.pages != null)
	            mPSArray.pages.clear();
	        
	        mPSArray = new NoteDocument();
	        mPSArray.pages = new ArrayList<NotePage>();
            
	        mPSArray.pages.add(ps); //새로운 데이터 추가
		}
                
        int arraySize = mPSArray.pages.size();
        
        // height is the largest top, starting at 0; for example, tops -1 and 4 give 4, and all -1
        // gives 0.
        int height = 0;
        for(int i = 0; i < arraySize; ++i)
		{
        	NotePage p = mPSArray.pages.get(i);
        	if(p.top > height)
        		height = p.top;
		}
        
        mPSArray.width = 0;
        mPSArray.height = height;
        mPSArray.pageCount = mPSArray.pages.size();
        
        // Always written as page 0's info file in the upload temp folder, whatever notePageIndex
        // is.
        String pageInfoPath =  NoteUtils.getUploadTempDir(owner.context) + File.separator + owner.noteName + File.separator  + "0" + "_" + "info.page";
        if(StorageManager.encodePageInfoData(pageInfoPath, mPSArray) == null)
        {
        	Log.e("NoteUploader", "UploadNote() - OnUploadMultipartStart(), encoded_PageInfoData is null");
        	
        	return false;
        }

        FxUtils.dumpPageInfo("Upload", mPSArray);
        
        StorageManager.genZipAddFile(compressPath, pageInfoPath);
        
		return true;
	}

	@Override
	public void onStart()
	{
		Log.i("NoteUploader", "UploadNote() - OnUploadMultipartConected()");


		if(owner.handler != null)
			owner.handler.sendEmptyMessage(2);
	}

	@Override
	public void onProgress(int progress)
	{
		if(owner.handler != null)
		{
			Message msg = owner.handler.obtainMessage(3, Math.round(progress), 0);
			msg.sendToTarget();
		}
	}

	@Override
	public boolean onUploaded(String url, String keyName)
	{
		SharedPreferences pref = owner.context.getSharedPreferences("LoginStatePreference", 0);
		String userUuid = pref.getString(NoteUtils.uuidKey, "");

		boolean result;
		try
		{
			String localIPAddress = NoteUtils.getLocalIpAddress();

			String filePath = NoteUtils.getUploadTempDir(owner.context) + File.separator + keyName;
			File f = new File(filePath);
			String fxPenVersion = String.valueOf(ConvertManager.readDataVersion(filePath));
			
			// isVector and isPrivate are sent to the server as the strings "true" or "false".
			String lastPageValue = String.valueOf(isVector);
			String finalValue = String.valueOf(isPrivate);
			
			// The server registration's result becomes this step's result; a SocketException
			// counts as false.
			result = owner.uploadNoteInfo(noteUuid, owner.parentUuid, userUuid, String.valueOf(f.length()), fxPenVersion, owner.description, lastPageValue, finalValue, localIPAddress);
		}catch(SocketException ex)
		{
			Log.e("NoteUploader", "ERROR[OnUploadMultipartUploaded] :: SocketException");
			ex.printStackTrace();
			result = false;
		}
		
		return result;
	}

	@Override
	public void onFinished(String url, String keyName)
	{
		Log.i("NoteUploader", "UploadNote() - OnUploadMultipartFinish()");
		ServerConfig.logInfo("NoteUploader", "UploadNote() - OnUploadMultipartFinish() url : " + url + ", keyName : " + keyName);
		if(owner.handler != null)
			owner.handler.sendEmptyMessage(4);
		
		
		if(owner.listener != null)
			owner.listener.onUploadSucceeded();
		
		// uploadTask is cleared on each ending path: finish, failure and cancel.
		owner.uploadTask = null;
	}

	@Override
	public void onFailure(int statusCode)
	{
		Log.e("NoteUploader", "UploadNote() - OnError(), errorCode = " + statusCode);
		
		if(owner.handler != null)
			owner.handler.sendEmptyMessage(5);

		owner.uploadTask = null;
	}

	@Override
	public void onCancelled()
	{
		Log.e("NoteUploader", "UploadNote() - OnCancelFinish()");

		// Cancelling sends the same message 4 as finishing; only the listener call differs.
		if(owner.handler != null)
			owner.handler.sendEmptyMessage(4);

		if(owner.listener != null)
			owner.listener.onUploadCancelled();

		owner.uploadTask = null;
	}

}
