package net.torlelix.note;

import android.content.Context;
import android.util.Log;

import com.torlelix.fxpen.StorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * 커버리스트 데이터를 만든다.<br>
 */
public class CoverDataManager {
	private final String tag = "CoverDataManager";

	private Context context = null;

	private ArrayList<CoverData> userNotes;
	private ArrayList<CoverData> downloadNotes;

	/**
	 * Constructor.<br>
	 * param context 컨텍스트 
	 */
	public CoverDataManager(Context context) {
		Log.d(tag, "CoverDataManager");
		
		this.context = context;
		
		userNotes = new ArrayList<CoverData>();
		downloadNotes = new ArrayList<CoverData>();
	}
	
	/**
	 * Checks whether files of the given data type exist.<br>
	 * param type 1: 다운로드, 2: 백업, 4: 공용 데이터, 그 외: 유저 노트<br>
	 * return boolean 파일또는 폴더가 존재하면 true, 반대면 false.
	 */
	public boolean hasFilesOfType(int type)
	{
		String path = NoteUtils.getDataDir(context);
		
		switch (type) {
			case 2:
				path = NoteUtils.getPublicPensoulDir() + "/Backup";
				break;
				
			case 1:
				path = NoteUtils.getDownloadDir(context);
				break;
				
			case 4:
				path = NoteUtils.getPublicPensoulDir() + "/Data";
				break;
				
			default:
				break;
		}
		
		File baseDir = new File(path);
		String[] fileNames = baseDir.list();
		if(fileNames != null)
		{
			int fileCount = fileNames.length;
			for(int i = 0; i < fileCount; i++)
			{
				String fileName = fileNames[i];
				String bookDir = path + File.separator + fileName;
		
				if(type == 2)
				{
					if(fileName.contains(".dat") && new File(bookDir).isFile())
					{
						return true;
					}
				}
				else if(type == 4)
				{
					if(fileName.contains(".pen") && new File(bookDir).isFile())
					{
						return true;
					}
				}
				else
				{
					if(fileName.contains(".pen") && new File(bookDir).isFile())
					{
						return true;
					}
					
					File extractDir = new File(bookDir);
					if(extractDir.isDirectory())
					{
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * 유저노트 데이터가 비었는지 체크한다.<br>
	 * return boolean 데이터 비었으면 true, 반대면 false
	 */
	public boolean isUserNotesEmpty() {
		return userNotes.isEmpty();
	}

	/**
	 * 다운로드 데이터가 비었는지 체크한다.<br>
	 * return boolean 데이터 비었으면 true, 반대면 false
	 */
	public boolean isDownloadNotesEmpty() {
		return downloadNotes.isEmpty();
	}
	
	/**
	 * 유저데이터 갯수를 구한다.<br>
	 * return 데이터 갯수 
	 */
	public int getUserNoteCount() {
		return userNotes == null? 0 : userNotes.size();
	}

	/**
	 * 다운로드데이터 갯수를 구한다.<br>
	 * return 데이터 갯수
	 */
	public int getDownloadNoteCount() {
		return downloadNotes == null? 0 : downloadNotes.size();
	}
	
	/**
	 * 타입에 따른 데이터 갯수를 구한다.<br>
	 * return 데이터 갯수
	 */
	public int getNoteCount(int type) {
		return type == 1 ? getDownloadNoteCount() : getUserNoteCount();
	}
	
	/**
	 * 타입에 따른 정보를 리턴한다.<br>
	 * param type which array list you want.(user list or download list)<br>
	 * return 데이터 Array List
	 */
	public ArrayList<CoverData> getNoteList(int type) {
		Log.i(tag, "GetNoteCoverDataList type : " + type);
		return type == 1 ? downloadNotes : userNotes;
	}
	
	/**
	 * 논노트리스트를 추가한다.
	 * param data 노트정보 데이터
	 */
	public boolean addUserNote(CoverData data) {
		if(data == null) {
			Log.e(tag, "AddUserNoteCoverData data is null.");
			return false;
		}

		userNotes.add(data);
		return true;
	}
	
	/**
	 * 유저가 가지고 있는 노트들중, 유저가 만든 노트의 데이터를 지운다.
	 * param data 제거할 노트 데이터
	 * return 성공시 true, 실패시 false
	 */
	private boolean removeUserNote(CoverData data) {
		if(data != null && userNotes.contains(data)) {
			userNotes.remove(data);
			return true;
		}
		
		return false;
	}
	
	/**
	 * 다운로드한 노트들중 노트를 지운다.
	 * return 성공시 true, 실패시 false
	 * param cover 노트데이터
	 */
	private boolean removeDownloadNote(CoverData cover) {
		if(cover != null && downloadNotes.contains(cover)){
			downloadNotes.remove(cover);
			return true;
		}			
		
		return false;
	}
	
	/**
	 * 지정된 데이터에 따라 리스트의 노트를 지운다.
	 * param type which array list you want.(user list or download list)<br>
	 * return true when it delete note data successfully
	 */
	public boolean removeNote(int type, CoverData data)
	{
		return type == 1 
				? removeDownloadNote(data)
				: removeUserNote(data);
	}
	
	/**
	 * 타임스탬프 이름을 가진 디렉토리를 통해 데이터를 구한다.
	 * param filePath 타임스탬프 디렉토리명
	 * return 정보를 가진 노트데이터 
	 */
	private CoverData loadCoverData(String filePath) {
		CoverData cover = null;
		if (filePath == null) {
			Log.e(tag, "ERROR[GetCoverData] :: filePath is null");
		} else {
			File timeDir = new File(filePath);
			if (timeDir.exists() && timeDir.isDirectory()) {
				String[] fileNames = timeDir.list();
				if (fileNames != null) {
					int length = fileNames.length;
					for (int count = 0; count < length; count++) {
						// time_숫자.tmp 파일명에서 시간값을 읽는다.
						String fileName = fileNames[count];
						if (fileName.startsWith("time_")) {
							String time = fileName.substring("time_".length(), fileName.indexOf(".tmp"));
							File thumbnailDir = new File(filePath + "/thumbnail");
							if (thumbnailDir.exists() && thumbnailDir.isDirectory()) {
								String[] thumbnailFiles = thumbnailDir.list();
								if(thumbnailFiles != null) {
									int pageCount = thumbnailFiles.length;
									cover = new CoverData(timeDir.getName(), Long.parseLong(time), pageCount);
									break;
								}
							}
						}
					}
				}
			}
		}
		return cover;
	}
	
	/**
	 * 유저가 가지고 있는 노트들의 정보를 얻어 처리한다.
	 */
	private void scanUserNotes() {
		Log.d(tag, "ScanUserNoteData");
		
		if(userNotes != null)
			userNotes.clear();
		
		String path = NoteUtils.getDataDir(context);
		
		File rootDir = new File(path);
		String[] fileNames = rootDir.list();
		if(fileNames != null)
		{		
			int length = fileNames.length;
			for(int i = 0; i < length; i++)
			{
				// Timestamp 디렉토리
				String fileName = fileNames[i];
				String bookDir = path + File.separator + fileName;
				
				// 유저가 만든 노트의 데이터를 생성한다.
				CoverData data = loadCoverData(bookDir);
				if (data == null) {
					Log.e(tag, fileName + " is not surrport file.");
					StorageManager.deleteDirectoryRecursive(bookDir);
				}
				else {
					userNotes.add(data);
				}
			}
		}
		
		// 노트를 정렬한다.
		if(!userNotes.isEmpty())
			Collections.sort(userNotes, new UserCoverComparator(this));
	}
	
	
	/**
	 * 유저가 다운로드 한 노트들의 데이터를 얻어 처리한다.
	 */
	private void scanDownloadNotes() {
		Log.d(tag, "ScanDownloadNoteData");
		
		// 1. 데이터 있으면 지운다.
		if(downloadNotes != null)
			downloadNotes.clear();
		// 2. download 위치의 파일 리스트를 돌면서 데이터를 갖는다.
		String path = NoteUtils.getDownloadDir(context);
		
		File rootDir = new File(path);
		String[] fileNames = rootDir.list();
		if(fileNames != null)
		{		
			int length = fileNames.length;
			for(int i = 0; i < length; i++)
			{
				// Timestamp 디렉토리
				String fileName = fileNames[i];
				String bookDir = path + File.separator + fileName;

				// 유저가 다운로드 한 노트의 데이터를 생성한다.
				CoverData data = loadCoverData(bookDir);
				if (data == null) {
					Log.e(tag, fileName + " is not surrport file.");
					StorageManager.deleteDirectoryRecursive(bookDir);
				} else {
					downloadNotes.add(data);
				}
			}
		}
		
		// 노트를 정렬한다.
		if(!downloadNotes.isEmpty())
			Collections.sort(downloadNotes, new DownloadCoverComparator(this));
	}
	
	/**
	 * 지정한 데이터에 따라, 유저의 노트데이터 or 다운로드 노트데이터를 생성한다.
	 * param type 생성할 노트데이터의 데이터 타입 (1: 다운로드 노트, 그 외: 유저 노트)
	 */
	public void scanNotes(int type){
		Log.i(tag, "ScanNoteData type : " + type);
		if(type == 1){
			scanDownloadNotes();
		}
		else{
			scanUserNotes();
		}
	}
	
	/**
	 * 유저의 노트리스트에서 추려낸 데이터의 인덱스를 구한다.
	 * param timeFileName 파일명
	 * @return int 파일명에 해당하는 인덱스 
	 */
	private int indexOfUserNote(String timeFileName) {
		int currentIndex = -1;

		// 데이터 유효성 검사
		if (isUserNotesEmpty()) {
			Log.e(tag, "Empty note data.");
			return currentIndex;
		}
		
		// 데이터의 인덱스를 구한다.
		int count = userNotes.size();
		for (int i=0; i<count; i++) {
			String noteFileName = userNotes.get(i).name;
			if (noteFileName.equals(timeFileName))
				return i;
		}
		
		return -1;
	}
	
	/**
	 * 다운로드 노트리스트에서 추려낸 데이터의 인덱스를 구한다.
	 * param timeFileName 파일명
	 * @return int 파일명에 해당하는 인덱스 
	 */
	private int indexOfDownloadNote(String timeFileName) {
		int currentIndex = -1;

		// 데이터 유효성 검사
		if (isDownloadNotesEmpty()) {
			Log.e(tag, "Empty note data.");
			return currentIndex;
		}
		
		// 데이터의 인덱스를 구한다.
		int count = downloadNotes.size();
		for (int i=0; i<count; i++) {
			String noteFileName = downloadNotes.get(i).name;
			if (noteFileName.equals(timeFileName))
				return i;
		}
		
		return -1;
	}
	
	
	/**
	 * 지정한 데이터 기준, 해당 노트의 위치값을 구한다.
	 * param type 노트 타입 (1: 다운로드 노트, 그 외: 유저 노트)
	 * param fileName 파일명
	 * @return int 해당 노트의 인덱스값   
	 */
	public int indexOfNote(int type, String fileName)
	{
		return type == 1 
				? indexOfDownloadNote(fileName)
				: indexOfUserNote(fileName);
	}
	
	/**
	 * 유저 노트데이터를 비운다.
	 */
	public void destroy() {
		Log.d(tag, "Destroy");
		
		if(userNotes != null){
			userNotes.clear();
			userNotes = null;
		}
	}
}
