/*
 * Keeps an undo history of scene objects in dataList, with dataIndex marking the last applied
 * entry, plus displayList, the objects currently drawn. Each add first discards the redo tail,
 * then appends to the history and patches displayList: type 1 entries are appended, type 2 and 3
 * entries replace the displayed entry with the same timestamp, and image and text counts are
 * adjusted. A stroke is built in currentItem through createStroke, updateStroke and
 * appendVertices, then committed by addData. undo, redo and seekTo move the cursor and patch
 * displayList and the counts in step, and buildPageInfo maps the saved position onto visible
 * entries to produce a page-range document.
 */
package com.torlelix.fxpen;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * Object ids 2, 3 and 4 select the Stroke, ImageData and TextData casts throughout; other ids are
 * logged or ignored.
 */
public class DataManager {
	
	private final String logTag = "DataManager";
	
	/**
	 * Full history, oldest first; entries after dataIndex are redo entries until the next add
	 * discards them. Owns its entries: destroy and discardRedoHistory release them.
	 */
	private ArrayList<SceneObject> dataList;
	/**
	 * Objects currently drawn, in draw order; every entry also sits in dataList, so it is cleared
	 * without releasing. Entries above displayIndex stay hidden after a backward seekTo until
	 * cleanDisplayList removes them.
	 */
	private ArrayList<SceneObject> displayList;
	/**
	 * Stroke being drawn, owned here and released when createStroke replaces it or destroy runs.
	 * addData copies a stroke rather than moving it, so it stays set afterwards.
	 */
	private SceneObject currentItem;
	/**
	 * Page-range document; its width field holds the type code read by buildPageInfo and
	 * getPageType.
	 */
	private NoteDocument pageInfo;
	
	private float zoom = 1.0f;
	private float panX = 0f;
	private float panY = 0f;
	
	private boolean dirty = false;
	
	/**
	 * imageCount tracks id 3 and textCount id 4: each rises when a type 1 entry is applied or a
	 * type 3 entry undone, falls in the reverse cases, and is compared with 10 in isUnderLimit.
	 */
	private int textCount = 0; // use to check text data limit
	private int imageCount = 0; // use to check image data limit
	
	/**
	 * Only stored and returned here.
	 */
	private int pageIndex = 0;
	
	/**
	 * Index in dataList of the last applied entry; -1 means nothing is applied.
	 */
	private int dataIndex;
	/**
	 * Last visible position in displayList; equals displayList.size()-1 after updateDisplayList,
	 * but seekTo and stopDraw can leave it lower, hiding the tail.
	 */
	private int displayIndex;
	/**
	 * dataList index of the last saved entry, -1 if none; set by setPageInfo and lowered to
	 * dataIndex when the tail it pointed into is discarded.
	 */
	private int savedIndex;
	
	
	/**
	 * Starts with empty lists and every cursor at -1, meaning no applied entry.
	 */
	public DataManager() {
		
		Log.i(logTag,"DataManager is constructed");
		
		dataList = new ArrayList<SceneObject>();
		displayList = new ArrayList<SceneObject>();
		dataIndex = -1;
		displayIndex = -1;
		savedIndex = -1;
		
		resetCounts();
	}
	
	/**
	 * Releases currentItem and every history entry, then drops both lists and pageInfo, so a later
	 * call that reads dataList or displayList throws NullPointerException. Clearing pageInfo.pages
	 * empties the document passed to setPageInfo, since only its reference was stored.
	 */
	public void destroy() {
		
		Log.i(logTag,"Destrody is call");

		int i, nSize;
		
		// release old data
		resetCounts();

		if(currentItem != null) {
			
			currentItem.release();
			currentItem = null;
		
		}
		
		if(dataList != null) {
			
			nSize = dataList.size();
			
			for(i=0;i<nSize;i++) {
				
				SceneObject item = dataList.get(i);
				if(item != null) {
					item.release();
					item = null;
				}
			}
			
			dataList.clear();
			dataList = null;
		}
		
		if(displayList != null) {
			
			displayList.clear();
			displayList = null;
		}
		
		if(pageInfo != null) {
			
			if(pageInfo.pages != null) {
				
				pageInfo.pages.clear();
				pageInfo.pages = null;
			}
			
			pageInfo = null;
		}
		
		dataIndex = -1;
		savedIndex = -1;
	}
	
	/**
	 * Adds one segment to the stroke under construction; does nothing when there is no current
	 * item.
	 */
	public void updateStroke(float x1, float y1, float x2, float y2, long flag) {
		
		if(currentItem != null) {
			
			((Stroke)currentItem).addPoint(x1, y1, x2, y2, flag);
		}
	}
	
	/**
	 * Hands each non-null buffer, in order, to the current stroke; returns at once if currentItem
	 * or buffers is null.
	 */
	public void appendVertices(ArrayList<VertexBuffer> buffers) {
		
		int i;
		int nSize;
		
		if(currentItem==null || buffers == null) {
			
			return;
		
		} else {
			
			nSize = buffers.size();
			
			for(i=0;i<nSize;i++) {
				
				if(buffers.get(i) != null) {
					
					((Stroke)currentItem).addBuffer(buffers.get(i));
				}
			}
		}
	}
	
	public SceneObject getCurrentItem() {
		
		return currentItem;	
	}
	
	/**
	 * Any unfinished stroke is released and lost, not committed to the history.
	 */
	public void createStroke(int id, int state, int penId, int layerId, float[] color, float width) {
		
		if(currentItem != null) {
			
			currentItem.release();
			currentItem = null;
		}
		
		currentItem = new Stroke(id, state, penId, layerId, color, width);
	}
	
	/**
	 * Commits currentItem and returns whether anything was added. A stroke (id 2) is copied with
	 * its attributes into a new Stroke whose vertices are merged into one VertexBuffer sized by
	 * the sum of capacities, e.g. capacities 8 and 12 give VertexBuffer(20); the original stays in
	 * currentItem. Any other id is moved into the history and currentItem is cleared. Returns
	 * false with no current item, no buffers, or, on layers 0, 1, 2 and 4, an empty merged buffer.
	 */
	public boolean addData(Bitmap thumbnail, float[] color) {
		
		if(currentItem == null) {
			
			return false;
		
		} else {
			
			SceneObject item = null;
			
			int i, n;
			int nPoints = 0;
			
			if(currentItem.getObjectId() == 2) {
				
				Stroke stroke = (Stroke)currentItem;
				ArrayList<VertexBuffer> buffers = stroke.getPoints();
				n = buffers.size();
				
				if(n <= 0) {
					
					return false;
				
				} else {
					
					item = new Stroke(stroke.getObjectId(), stroke.getType(), stroke.getPenId(), stroke.getLayer(), stroke.getColor(), stroke.getWidth());
					
					if(((Stroke)currentItem).getLayer() != 0 &&
					   ((Stroke)currentItem).getLayer() != 1 &&
					   ((Stroke)currentItem).getLayer() != 2 &&
					   ((Stroke)currentItem).getLayer() != 4) {
						
						for(i=0;i<n;i++) {

							nPoints += buffers.get(i).getCapacity();
						}
						
						VertexBuffer buffer = new VertexBuffer(nPoints);
						
						for(i=0;i<n;i++) {
							
							buffer.putData(buffers.get(i).getBuffer());
						}
						
						// Rewinds so readers, including updateBounds, start at the first float.
						buffer.rewind();
						((Stroke)item).replaceBuffer(buffer);
					
					} else {
						
						for(i=0;i<n;i++) {
							
							nPoints += buffers.get(i).getCapacity();
						}
						
						VertexBuffer buffer = new VertexBuffer(nPoints);
						
						for(i=0;i<n;i++) {
							
							FloatBuffer buff = buffers.get(i).getBuffer();
							
							// Null or zero-capacity buffers are skipped here, so an all-empty
							// stroke is rejected below instead of committed.
							if(buff != null && buff.capacity() > 0) {
								
								buffer.putData(buff);
							}
						}
						
						buffer.rewind();
						
						if(buffer.getCapacity() > 0) {
							
							((Stroke)item).replaceBuffer(buffer);
						
						} else {
							
							return false;
						}
					}
					
					updateBounds(item);
					
					Log.i(logTag,"AddData() : verticesCount = " + nPoints);
					
					buffers = null;
				}
			
			} else {
				
				item = currentItem;
				currentItem = null;
			}
				
			// The redo tail goes first so the new entry lands directly after dataIndex, which then
			// points at it.
			discardRedoHistory();
			dataList.add(item);
			dataIndex = dataList.size() - 1;
			updateDisplayList(item);
			dirty = true;
			
			return true; // added.
		}
	}
	
	/**
	 * Same commit sequence as addData for an already built stroke, but it does not mark the
	 * manager dirty.
	 */
	public void addStrokeData(Stroke stroke) {	
		
		// add
		discardRedoHistory();
		dataList.add(stroke);
		dataIndex = dataList.size() - 1;
		// update display list
		updateDisplayList(stroke);
		updateBounds(stroke); // update bounds.
	}
	
	/**
	 * Commits an image entry and returns its history index, which is also the new dataIndex.
	 * Neither isUnderLimit nor dirty is touched.
	 */
	public int addShapeData(ImageData imagedata) {
		
		// add
		discardRedoHistory();
		dataList.add(imagedata);
		dataIndex = dataList.size() - 1;
		// update display list
		updateDisplayList(imagedata);
		updateBounds(imagedata); // update bounds.
		
		return dataIndex; // return data index.
	}
	
	public int addTextData(TextData textdata) {
		
		// add
		discardRedoHistory();
		dataList.add(textdata);
		dataIndex = dataList.size() - 1;
		// update display list.
		updateDisplayList(textdata);
		updateBounds(textdata); // update bounds.
		
		return dataIndex; // return data index.
	}
	
	/**
	 * Computes the axis-aligned box and passes it to setBounds as (minX, maxY, minY, maxX).
	 * Strokes pack 4 floats per vertex with x and y at offsets 0 and 1; the first vertex of the
	 * first buffer seeds min and max. get reads limit floats, so each buffer must be at position
	 * 0, and it is left at its limit. Images and text treat the position as the top-left corner
	 * with y growing upward: position (5, 20), width 10, height 8 give x 5..15 and y 12..20.
	 */
	private void updateBounds(SceneObject item) {
		
		int i, j, m, n;
		float[] buf = null;
		float minX = -10.0f,
			  maxX = -10.0f,
			  minY = -10.0f,
			  maxY = -10.0f;
		
		if(item.getObjectId() == 2) {
		
			ArrayList<VertexBuffer> buffers = ((Stroke)item).getPoints();
			n = buffers.size();
			
			for(i=0;i<n;i++) {
				
				FloatBuffer popBack = buffers.get(i).getBuffer();
				m = popBack.limit();
				
				if(m == 0) {
					
					continue;
				
				} else {
					
					buf = new float[m];
					popBack.get(buf);
					
					if(i == 0) {
						
						maxX = buf[0];
						minX = maxX;
						maxY = buf[1];
						minY = maxY;
						j = 1;
					
					} else {
						
						j = 0;
					}
				}
				
				// m/4 whole vertices; floats past the last multiple of 4 are ignored.
				for(;j<(m/4);j++) {
					
					float posX = buf[0+4*j];
					float posY = buf[1+4*j];
					
					if(posX < minX) {
						minX = posX;
					}
					
					if(posX > maxX) {
						maxX = posX;
					}
					
					if(posY < minY) {
						minY = posY;
					}
					
					if(posY > maxY) {
						maxY = posY;
					}
				}
			}
			
		} else if(item.getObjectId() == 3) {
			
			ImageData data = (ImageData)item;
			
			minX = data.getPosX();
			maxY = data.getPosY();
			maxX = minX + data.getWidth();
			minY = maxY - data.getHeight();
			
		} else if(item.getObjectId() == 4) {
			
			TextData data = (TextData)item;
			
			minX = data.getX();
			maxY = data.getY();
			maxX = minX + data.getWidth();
			minY = maxY - data.getHeight();
			
		} else {
			
			// Other ids leave the bounds untouched.
			Log.e(logTag,"Unknown data type : " + item.getObjectId());
			
			return;
		}
		
		item.setBounds(minX, maxY, minY, maxX); // set bounds.
	}
	
	/**
	 * Only ids 3 and 4 have a limit, 10 entries each; any other id reports false.
	 */
	public boolean isUnderLimit(int objId) {
		
		 if(objId == 3) {
		 
			 return imageCount < 10;
		
		 } else if(objId == 4) {
		
			 return textCount < 10;
		 }
		 
		 return false; // invalid state.
	}
	
	private void resetCounts() {
		
		textCount = 0;
		imageCount = 0;
	}
	
	/**
	 * Applying a type 1 entry adds one to its count and a type 3 entry subtracts one; type 2
	 * leaves counts alone. updateCountsOnRemove is the exact mirror, so undoing then redoing an
	 * entry returns the count to where it was.
	 */
	private void updateCountsOnAdd(SceneObject item) {
		
		int objId = item.getObjectId();
		int state = item.getType();
		
		if(state == 1) {
			
			if(objId == 3) {
				
				imageCount += 1;
			
			} else if(objId == 4) {
				
				textCount += 1;
			}
			
		} else if(state == 3) {
			
			if(objId == 3) {
				
				imageCount -= 1;
			
			} else if(objId == 4) {
				
				textCount -= 1;
			}
		}
	}
	
	private void updateCountsOnRemove(SceneObject item) {
		
		int objId = item.getObjectId();
		int state = item.getType();
		
		if(state == 1) {
			
			if(objId == 3) {
				
				imageCount -= 1;
			
			} else if(objId == 4) {
				
				textCount -= 1;
			}
			
		} else if(state == 3) {
			
			if(objId == 3) {
				
				imageCount += 1;
			
			} else if(objId == 4) {
				
				textCount += 1;
			}
		}
	}
	
	/**
	 * Applies one history entry to displayList. Type 1 appends; types 2 and 3 replace the latest
	 * displayed entry with the same timestamp and leave the list unchanged when none matches.
	 * Counts for ids 3 and 4 are updated whichever branch ran.
	 */
	private void updateDisplayList(SceneObject item) {
		
		switch(item.getType()) {
		
		case 1:
			
			displayList.add(item);
			
			break;
		
		case 2:
		case 3:
			
			// replace the displayed item that has the same timestamp
			for(int i=displayList.size()-1;i>=0;--i) {
				
				if(displayList.get(i).getTimestamp() == item.getTimestamp()) {
					
					displayList.set(i, item);
					
					break;
				}
			}
			
			break;
		
		default:
			
			Log.e(logTag,"UpdateDisplayData, Unknown data state");
			
			break;
		}
		
		// update counts
		int objId = item.getObjectId();
		
		if(objId == 3 || objId == 4) {
			
			updateCountsOnAdd(item);
		}
		
		// update display index.
		displayIndex = displayList.size()-1;
	}
	
	/**
	 * Reverses one entry's effect on displayList. Type 1 removes it and moves displayIndex back;
	 * types 2 and 3 put back the nearest earlier history entry with the same timestamp, searched
	 * below dataIndex, so the caller must still have dataIndex on this entry, and the item must be
	 * in displayList.
	 */
	public void removeFromDisplay(SceneObject item) {
		
		switch(item.getType()) {
		
		case 1:
			
			if(displayList.contains(item)) {
				
				displayList.remove(item);
				displayIndex--;
			}
			
			break;
		
		case 2:
		case 3:
			
			for(int i=dataIndex-1;i>=0;--i) {
				
				if(item.getTimestamp() == dataList.get(i).getTimestamp()) {
					
					displayList.set(displayList.indexOf(item), dataList.get(i));
					
					break;
				}
			}
			
			break;
		
		default:
			
			Log.e(logTag,"UpdateDisplayData, Unknown data state");
			
			break;
		}
		
		// update counts
		int objId = item.getObjectId();
		
		if(objId == 3 || objId == 4) {
			
			updateCountsOnRemove(item);
		}
	}
	
	/**
	 * Copy of the applied entries 0..dataIndex without the redo tail; empty when dataIndex is -1.
	 */
	public ArrayList<SceneObject> getDataHistory() {
		
		ArrayList<SceneObject> data = new ArrayList<SceneObject>();
		int i, n;
		
		n = dataIndex;
		
		for(i=0;i<=n;i++) {
			
			data.add(dataList.get(i));
		}
		
		return data;
	}
	
	/**
	 * Shallow copy of the whole list, including entries above displayIndex; null after destroy.
	 */
	public ArrayList<SceneObject> getDisplayList() {
		
		ArrayList<SceneObject> data = null;
		
		if(displayList != null) {
			
			data = new ArrayList<SceneObject>();
			
			int i, n;
			n = displayList.size();
		
			for(i=0;i<n;i++) {
					
				data.add(displayList.get(i));
			}
			
			return data;
		
		} else {
			
			return data;
		}
	}
	
	public SceneObject getDataAt(int index) {
		
		return dataList.get(index);
	}
	
	/**
	 * Throws IndexOutOfBoundsException when dataIndex is -1.
	 */
	public SceneObject getCurrentDataItem() {
		
		return dataList.get(dataIndex);
	}
	
	/**
	 * Releases and removes every entry after dataIndex; e.g. 5 entries with dataIndex 2 removes
	 * the entry at index 3 twice, leaving 3.
	 */
	private void discardRedoHistory() {

		if(dataList != null) {
			
			int i, n;
			
			n = dataList.size();
			i = dataIndex+1; // index of first redo data, base index is -1
			
			// every removal shifts the next redo data down to index i
			for(int k=i;k<n;k++) {
				
				dataList.get(i).release();
				dataList.remove(i);
			}
			
			// A saved position inside the discarded tail falls back to the cursor: savedIndex 4
			// with dataIndex 2 becomes 2.
			if(dataIndex < savedIndex) {
				
				savedIndex = dataIndex;
			}
		}
	}
	
	/**
	 * Steps dataIndex back one entry, or a whole group: when the current entry is a type 3 stroke,
	 * entries are undone downward until one whose Stroke index is 0 has been undone. Example:
	 * group indexes 2, 1, 0 at positions 7, 6, 5 leave dataIndex at 4. Every group entry is cast
	 * to Stroke. Marks dirty even when nothing moved.
	 */
	public void undo() {
		
		if(dataList.size() == 0) {
			
			Log.e(logTag,"UnDoAdjust - size of dataList is zero");	
		
		} else if(dataIndex == -1) {
			
			dataIndex = -1;
		
		} else {
			
			if(dataList.get(dataIndex).getObjectId() == 2 &&
			   dataList.get(dataIndex).getType() == 3) {
				
				boolean flag = true;
				
				while(flag) {
					
					// The check runs before removal, so the index-0 entry is itself undone before
					// the loop stops.
					if(((Stroke)dataList.get(dataIndex)).getIndex() == 0) {
						
						flag = false;
					}
					
					removeFromDisplay(dataList.get(dataIndex));
					dataIndex--;
				}
			
			} else {
				
				removeFromDisplay(dataList.get(dataIndex));
				dataIndex--;
			}
		}
		
		dirty = true;
	}
	
	/**
	 * Mirror of undo: re-applies the next entry and, for a type 3 stroke, keeps applying following
	 * strokes while their index is above 0, stopping at the list end, a non-stroke or an index-0
	 * stroke. Example: type 3 strokes with indexes 0, 1, 2 at positions 5, 6, 7 and dataIndex 4
	 * end at 7.
	 */
	public void redo() {
		
		int size = dataList.size();
		
		if(size == 0) {
			
			Log.e(logTag,"ReDoAdjust - size of dataList is zero");
		
		} else if(dataIndex < size - 1) {
			
			dataIndex++;
			
			updateDisplayList(dataList.get(dataIndex));
			
			if(dataList.get(dataIndex).getObjectId() == 2 &&
			   dataList.get(dataIndex).getType() == 3) {
				
				boolean flag = true;
				
				while(flag) {
					
					if(dataIndex >= dataList.size() - 1) {
						
						flag = false;
					
					} else {
						
						if(dataList.get(dataIndex+1).getObjectId() != 2) {
						
							flag = false;
						
						} else {
							
							if(((Stroke)dataList.get(dataIndex+1)).getIndex() > 0) {
								
								dataIndex++;
								updateDisplayList(dataList.get(dataIndex));
							
							} else {
								
								flag = false;
							}
						}
					}
				}
			}
		}
		
		dirty = true;
	}
	
	/**
	 * True when at least one applied entry exists.
	 */
	public boolean canUndo() {
		
		if(dataList == null || dataList.size() == 0 || dataIndex == -1) {
			
			return false;
		
		} else {
			
			return true;
		}
	}
	
	/**
	 * True when an entry exists after dataIndex.
	 */
	public boolean canRedo() {
		
		if(dataList == null || dataList.size() == 0 || dataIndex >= dataList.size()-1) {
			
			return false;
		
		} else {
			
			return true;
		}
	}
	
	public void setDirty(boolean dirty) {
		
		this.dirty = dirty;
	}
	
	public int getDataCount() {
		
		return dataList.size();
	}
	
	public int getDataIndex() {
		
		return dataIndex;
	}
	
	public int getDisplayIndex() {
		
		return displayIndex;
	}
	
	public int getTextCount() {
		
		return textCount;
	}
	
	public int getImageCount() {
		
		return imageCount;
	}
	
	/**
	 * Jumps the cursor straight to index (-1 to size-1) without discarding history. Going back
	 * hides entries by lowering displayIndex and undoes replacements and counts; going forward
	 * reveals them again, or applies them through updateDisplayList once displayIndex reaches the
	 * list end. displayList keeps its length, so hidden entries remain until cleanDisplayList or a
	 * later reveal.
	 */
	public void seekTo(int index) {
		
		SceneObject item = null;
		
		Log.i(logTag,"Start!!! Data Current : " + dataIndex + ", Display Current : " + displayIndex + ", index : " + index);
		
		if(dataList.isEmpty()) {
			
			Log.e(logTag,"MovedDataIndexByHistorySeekbar - size of dataList is zero");
		
		} else {
			
			if(dataIndex > index) {
				
				for(int i = dataIndex;i>index;i--) {
					
					if(i == -1) {
						
						displayIndex = i;
						
						break;
					}
					
					item = dataList.get(i);
					
					if(item.getObjectId() == 3 ||
					   item.getObjectId() == 4) {
						
						// A type 1 image or text entry was appended, so hiding it is just a cursor
						// move.
						if(item.getType() == 1) {
							
							displayIndex--;
							updateCountsOnRemove(item);
							
						} else {
							
							// The replaced entry is found by timestamp at or below the target
							// index. It goes back into displayList, and the count of this entry is
							// reversed.
							int k = findMatchingIndex(index, item, dataList);
 							
							if(k != -1) {
								
								SceneObject target = dataList.get(k);
								
								k = findMatchingIndex(displayIndex, target, displayList);
								
								displayList.set(k, target);
							}
							
							updateCountsOnRemove(item);
						}
					
					} else {
						
						// Strokes only move the cursor, whatever their type.
						displayIndex--;
					}
				}
				
			} else if(dataIndex < index) {
				
				for(int i = dataIndex + 1;i<=index;i++) {
					
					item = dataList.get(i);
					
					// At the list end nothing is hidden, so the entry is applied as on redo, which
					// also resets displayIndex to the end.
					if(displayIndex == displayList.size()-1) {
						
						updateDisplayList(item);
					
					} else if(i == 0) {
						
						// The first history entry's slot is revealed and counted without checking
						// its object id.
						displayIndex++;
						updateCountsOnAdd(item);
						
					} else {
						
						if(item.getObjectId() == 3 ||
						   item.getObjectId() == 4) {
							
							if(item.getType() == 1) {
							
								updateCountsOnAdd(item);
								
								displayIndex++;
							
							} else {
								
								// A replacement entry is swapped into the visible slot holding its
								// timestamp; if none matches, display and counts stay as they
								// were.
								int k = findMatchingIndex(displayIndex, item, displayList);
	 							
								if(k != -1) {
									
									displayList.set(k, item);
									updateCountsOnAdd(item);
								
								} else {
									
									Log.w(logTag,"MovedDisplayDataIndexByHistorySeekbar :: not found create obj.");
								}
							}
						
						} else {
							
							displayIndex++;
						}
					}
				}
			}
			
			// Set after the loops, which read the old value to choose their range.
			dataIndex = index;
		}

		Log.i(logTag,"End!!! Data Current : " + dataIndex + ", Display Current : " + displayIndex + ", index : " + index);

		dirty = true;
	}
	
	private int findMatchingIndex(int index, SceneObject item, ArrayList<SceneObject> list) {
		
		return findMatchingIndexInRange(index, 0, item, list);
	}
	
	/**
	 * Scans from fromIndex down to toIndex inclusive and returns the first, so highest, position
	 * whose timestamp equals item's, or -1. An empty range such as fromIndex -1 returns -1;
	 * fromIndex must be below list.size().
	 */
	private int findMatchingIndexInRange(int fromIndex, int toIndex, SceneObject item, ArrayList<SceneObject> list) {
	
		long timeStamp = item.getTimestamp();
		SceneObject current = null;
		
		for(int k = fromIndex;k>=toIndex;--k) {
			
			current = list.get(k);
			
			if(timeStamp == current.getTimestamp()) {
				
				return k;
			}
		}
		
		return -1;
	}
	
	/**
	 * Overwrites both cursors as given, with no range check and no change to either list.
	 */
	public void stopDraw(int dataIndex, int displayIndex) {
		
		this.displayIndex = displayIndex;
		this.dataIndex = dataIndex;
		
		Log.w(logTag,"DataManager :: StopDraw :: data index : " + this.dataIndex + ", display index : " + this.displayIndex);
	}
	
	public int getDisplayCount() {
		
		return displayList.size();
	}
	
	/**
	 * Returns null for an empty list; otherwise index must be in range.
	 */
	public SceneObject getDisplayItem(int index) {
		
		if(displayList == null || displayList.size() == 0) {
			
			return null;
		
		} else {
			
			return displayList.get(index);
		}
	}
	
	/**
	 * Shifts page ranges of pageInfo after the entry at index is left out: each left or top at or
	 * above index moves down by one, so 3..5 with index 2 becomes 2..4. With index 0 such values
	 * become 0 instead. Pages with both left and top at -1 are skipped.
	 */
	private void adjustPageIndexes(int index) {
		
		NotePage item;
		
		if(pageInfo.pages != null) {
		
			for(int i=0,n=pageInfo.pages.size();i<n;i++) {
				
				item = pageInfo.pages.get(i);
				
				if(item.left != -1 || item.top != -1) {
					
					if(item.left >= index) {
						
						if(index == 0) {
							
							item.left = 0;
						
						} else {
							
							item.left--;
						}
					}
					
					if(item.top >= index) {
					
						if(index == 0) {
						
							item.top = 0;
						
						} else {
							
							item.top--;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Drops the tail above displayIndex, making a backward seekTo's hiding permanent; e.g. 6
	 * entries with displayIndex 3 lose positions 4 and 5. A negative displayIndex clears
	 * everything.
	 */
	public void cleanDisplayList() {
		
		if(displayIndex < 0) {
			
			displayList.clear();
		
		} else {
			
			displayList.subList(displayIndex+1, displayList.size()).clear();
		}
		
		Log.i(logTag,"Clean DisplayList... " + displayIndex + "/" + displayList.size());
	}
	
	/**
	 * Builds a new page-range document from pageInfo's pages, with ranges expressed as positions
	 * among visible displayed entries. Returns null when pageInfo is null, when its width is
	 * anything other than 2 or -1, or when okToProceed is false.
	 */
	NoteDocument buildPageInfo(Context context, boolean okToProceed) {
		
		Log.i(logTag,"UpdatePageInfoData()");
		
		if(pageInfo == null) {
			
			Log.i(logTag,"UpdatePageInfoData() - local file");
			
			return null;
			
		} else if(pageInfo.width == 0) {
			
			Log.i(logTag,"UpdatePageInfoData() - type : Read Only");
			
			return null;
			
		} else if(pageInfo.width == 1) {
			
			Log.i(logTag,"UpdatePageInfoData() - type : Partial");
			
			return null;
			
		} else if(pageInfo.width == 2 || pageInfo.width == -1) {
			
			NotePage page, item;
			NoteDocument result = null;
			int i;
			
			Log.i(logTag,"UpdatePageInfoData() - type : Full or Previous Download Note");
			
			if(okToProceed) {
			
				result = new NoteDocument();
				
				for(i=0;i<pageInfo.pages.size();i++) {
					
					// Field-by-field copies, so the edits below never touch pageInfo's pages.
					page = new NotePage();
					item = pageInfo.pages.get(i);
					
					page.left = item.left;
					page.top = item.top;
					page.text = item.text;
					page.fontName = item.fontName;
					page.fontColor = item.fontColor;
					
					result.pages.add(page);
				}
				
				result.width = pageInfo.width;
				result.height = pageInfo.height;
				
				// display
				ArrayList<SceneObject> displayed = new ArrayList<SceneObject>();
				
				// Only visible entries are counted. Each hidden entry shifts the copied page
				// ranges in result down.
				NoteDocument stored = pageInfo;
				// adjustPageIndexes works on the pageInfo field, so the copy is swapped in for the
				// loop and the original restored after.
				pageInfo = result;
				for(i=0;i<displayList.size();i++) {
					
					if(displayList.get(i).isVisible()) {
						
						displayed.add((SceneObject)displayList.get(i));
					
					} else {
						
						adjustPageIndexes(i);
					}
				}
				
				pageInfo = stored;
				int indexCount = displayed.size();
																
				// Requires at least one page. The last page is reused as the marker only when both
				// text and fontName hold the two marker strings; otherwise a fresh marker page is
				// appended. Either way page now holds the marker whose range is set at the end.
				page = result.pages.get(result.pages.size()-1);
				
				if(!page.fontName.equals("not_login_user_id") ||
				   !page.text.equals("not_login_user_uuid")) {
				
					page = new NotePage();
					
					page.left = -1;
					page.top = -1;
					page.text = "not_login_user_uuid";
					page.fontName = "not_login_user_id";
					page.fontColor = "";
					
					result.pages.add(page);
				}
				
				// find index of last saved data
				int savedIndex = -1;
				
				// The local savedIndex shadows the field and holds a position among visible
				// entries. A saved history index beyond the visible count maps to the last visible
				// entry, e.g. 3 visible and saved 5 give 2; otherwise the visible entry with the
				// saved entry's timestamp is used, and -1 stays if none matches.
				if(this.savedIndex > -1) {
					
					if(indexCount-1 < this.savedIndex) {
						
						// find last item on display list
						savedIndex = indexCount-1;
					
					} else {
						
						SceneObject savedItem = dataList.get(this.savedIndex);
						
						for(i=0;i<indexCount;i++) {
							
							if(displayed.get(i).getTimestamp() == savedItem.getTimestamp()) {
								
								savedIndex = i;
								
								break;
							}
						}
					}
				}
				
				FxUtils.dumpPageInfo("Previous",result);
				
				// Leaves the last page, the marker, out of the clamping.
				int count = result.pages.size()-1;
				
				// adjust previous error...
				for(i=0;i<count;i++) {
								
					item = result.pages.get(i);
					
					// Ranges are cut back to end at the saved position: with savedIndex 4, 2..6
					// becomes 2..4, 4..7 becomes 4..4 and 5..8 is cleared to -1.
					if(item.left > -1 && item.top > -1) {
						
						if(item.left > savedIndex) {
							
							item.left = -1;
							item.top = -1;
						
						} else if(item.left == savedIndex) {
							
							item.left = savedIndex;
							item.top = savedIndex;
							
						} else if(item.top > savedIndex) {
							
							item.top = savedIndex;
						}
					}
				}
				
				// The marker covers the unsaved visible entries after savedIndex; e.g. 9 visible
				// with savedIndex 4 give 5..8, and none give -1 for both.
				if(indexCount-1 > savedIndex) {
					
					page.left = savedIndex + 1;
					page.top = indexCount-1;
				
				} else {
					
					page.left = -1;
					page.top = -1;
				}
				
				// The count includes the marker page.
				result.pageCount = result.pages.size();
				
				FxUtils.dumpPageInfo("Finish",result);
			}
			
			return result;
			
		} else {
			
			Log.e(logTag,"undefined type, type = " + pageInfo.width);
			
			return null;
		}
	}
	
	/**
	 * Stores the reference, not a copy, and sets savedIndex to the top of the last non-marker page
	 * whose top is above -1, skipping pages where either marker string appears; e.g. ranges 0..3
	 * and 4..7 followed by a marker give 7. savedIndex becomes -1 when no page qualifies and is
	 * untouched when pages is null.
	 */
	void setPageInfo(NoteDocument newPageInfo) {
		
		Log.i(logTag,"SetPageInfoData()");
		
		pageInfo = newPageInfo;
		
		if(pageInfo != null && pageInfo.pages != null) {
			
			NotePage item = null;
			int i, current = -1;
			
			for(i=pageInfo.pages.size()-1;i>=0;--i) {
				
				item = newPageInfo.pages.get(i);
				
				if(item.text.equals("not_login_user_uuid") ||
				   item.fontName.equals("not_login_user_id")) {
					
					continue;
				}
				
				if(item.top > -1) {
				
					current = item.top;
					
					break;
				}
			}
			
			savedIndex = current;
		}
	}
	
	/**
	 * Reports 2 when no document is set, otherwise the width field used as the type code.
	 */
	int getPageType() {
		
		if(pageInfo == null) {
			
			return 2;
		
		} else {
			
			return pageInfo.width;
		}
	}
	
	void setPageIndex(int index) {
		
		pageIndex = index; // set the page index.
	}
	
	int getPageIndex() {
		
		return pageIndex; // return the page index.
	}
}
