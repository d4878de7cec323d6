/*
 * Reads and writes a notebook's data.book file, a DataOutputStream record of a name length and
 * name bytes followed by two ints, page count and cover color. Loading rebuilds a NoteInfo whose
 * name comes from the directory name rather than from the stored bytes.
 */
package com.torlelix.fxpen;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class NoteInfo {
	
	public NoteInfo(String name, int pageCount, int coverColor) {
		this.noteName = name;
		this.pageCount = pageCount;
		this.coverColor = coverColor;
	}
	
	public String noteName;
	public int pageCount;
	public int coverColor;
	
	/**
	 * Joins the directory and note name with the platform separator and loads from that folder.
	 */
	public static NoteInfo loadNoteInfo(String internalPath, String noteName) {
		
		String path = internalPath + File.separator + noteName;
		
		return loadNoteInfoFromPath(path);
	}
	
	/**
	 * Returns null only for a null path; if the file is missing or unreadable the stack trace is
	 * printed and a NoteInfo with page count and cover color 0 is still returned.
	 */
	public static NoteInfo loadNoteInfoFromPath(String notePath) {
		
		NoteInfo result = null;
		
		String noteDataFullPath = null;
		
		File noteData;
		DataInputStream dis = null;
		
		int pageCount = 0, coverColor = 0;
		
		if(notePath != null) {
			
			noteDataFullPath = notePath + File.separator + "data.book";
			
			try {
				
				noteData = new File(noteDataFullPath);
				dis = new DataInputStream(new FileInputStream(noteData));
				// The stored name is read only to move past it to the two ints.
				byte[] noteName = new byte[dis.readInt()];
				dis.read(noteName);
				pageCount = dis.readInt();
				coverColor = dis.readInt();
				
				dis.close();
				
			} catch (FileNotFoundException fnfex) {
				
				fnfex.printStackTrace();
				
			} catch (IOException ioex) {	
				
				ioex.printStackTrace();
			} finally {
				
				if(dis != null) {
					
					try {
						
						dis.close();
						
					} catch (IOException ioex) {
						
						ioex.printStackTrace();
					}
				}
			}
			
			result = new NoteInfo(new File(notePath).getName(), pageCount, coverColor);
		
		} else {
			
			Log.e("FXBook","ERROR[LoadNoteInfoData] :: noteDirectoryPath is null");
		}
		
		return result;
    }
	
	/**
	 * Replaces any existing data.book under internalPath/noteName with a fresh record; the name
	 * length is the byte count of getBytes in the platform default charset. Failures are only
	 * printed, so callers cannot tell whether the write succeeded.
	 */
	public static void saveNoteInfo(String internalPath, String noteName, int pageCount, int coverColor) {
		
		DataOutputStream dos = null;
		
		String fullPathName;
		
		FxUtils.logInfo("FXBook","SaveNoteInfoData()+","internalPath : " + internalPath + ", noteName : " + noteName
								 + ", pageCount : " + pageCount + ", coverColor : " + coverColor);
		
		fullPathName = internalPath + File.separator + noteName + File.separator + "data.book";
		
		if(StorageManager.fileExists(fullPathName)) {
			
			StorageManager.deleteFile(fullPathName);
		}
		
		try {
			
			dos = new DataOutputStream(new FileOutputStream(fullPathName));
			
            // 1. Notebook Name Length / Notebook Name
			dos.writeInt(noteName.getBytes().length);
			dos.write(noteName.getBytes());
			
			// 2. page count
			dos.writeInt(pageCount);
			
			// 3. cover color
			dos.writeInt(coverColor);
            
		} catch (FileNotFoundException fnfex) {
			
			fnfex.printStackTrace();
		
		} catch (IOException ioex) {	
			
			ioex.printStackTrace();
    		
    	} finally {
    		
    		if( dos != null ) {
    		
    			try {
    			
    				dos.close();
    			
    			} catch (IOException ioex) {
	    			
    				ioex.printStackTrace();
    			}
    		}
    	}
	}
}
