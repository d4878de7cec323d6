/*
 * Backs the note pager. The note list for the current type is copied into items, and each page is
 * inflated on demand from the note's NoteInfo, its saved cover image and a horizontal thumbnail
 * strip. pageViews runs parallel to items and holds the live view for each position, or null, so
 * selectThumbnail and refreshThumbnails can reach a page's holder. Call setNoteType before
 * refreshDataList, because the type picks both the list and the trailing placeholder page. Taps on
 * settings buttons, thumbnails and the create button reach the NotePagerListener through small
 * listener classes.
 */
package net.torlelix.note;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import com.torlelix.fxpen.NoteInfo;
import com.torlelix.fxpen.StorageManager;

public class NotePagerAdapter extends PagerAdapter {
	private final String logTag = "NotePagerAdapter";
	
	/**
	 * Receives the page callbacks; the listener classes read this field directly.
	 */
	NotePagerListener listener;
	/**
	 * Read and toggled by ThumbnailClickListener to drop a thumbnail tap that arrives while
	 * another is being handled.
	 */
	boolean clickEnabled = true;
	
	private Context 					context;
	
	/**
	 * Selects which note list is loaded; values 1 and 3 also change the placeholder page and its
	 * layout.
	 */
	private int 						noteType;
	private CoverDataManager 			noteList;
	private ArrayList<View> 			pageViews;
	/**
	 * Notes shown by the pager, where a null entry marks the placeholder page; refreshDataList
	 * keeps pageViews the same size.
	 */
	private ArrayList<CoverData> 		items;
	
	private LayoutInflater 				inflater;
	
	public NotePagerAdapter(Context context, CoverDataManager noteList, NotePagerListener listener) {
		super();
		
		this.context = context;
		this.noteList = noteList;
		this.listener = listener;
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		pageViews = new ArrayList<View>();
		items = new ArrayList<CoverData>();
	}
	
	public void setNoteType(int type) {
		Log.i(logTag, "SetNoteType noteType : " + type);
		noteType = type;
	}
	
	/**
	 * Returns null for an out-of-range position as well as for the placeholder page.
	 */
	public CoverData getItem(int pos) {
		if (pos >= 0 && pos < items.size())
			return items.get(pos);
		
		return null;
	}
	
	/**
	 * Rebuilds both lists from scratch. Because getItemPosition returns POSITION_NONE,
	 * notifyDataSetChanged then makes the pager recreate every page.
	 */
	public void refreshDataList() {
		Log.d(logTag, "RefreshDataList");
		items.clear();
		pageViews.clear();
		
		// With three type-3 notes, items ends with four entries, the last a null for the
		// create-note page; type 1 gets one null only when it has no notes, and other types get
		// none.
		items.addAll(noteList.getNoteList(noteType));
		// 가장 마지막 페이지는 타입 3이면 노트 생성하기, 타입 1이면 빈 페이지
		if(noteType == 3)
			items.add(null);
		else if(noteType == 1 && items.isEmpty())
			items.add(null);
		
		// Fills pageViews with nulls so that instantiateItem can set any position by index.
		int itemCount = items.size();
		for (int i = 0; i < itemCount; i++) 
			pageViews.add(null);
		
		notifyDataSetChanged();
	}
	
	/**
	 * Flags the strip's adapter to load thumbnails, then posts the scroll to the strip's message
	 * queue so setSelection runs in a later pass.
	 */
	public void selectThumbnail(int curIndex, int thumbIndex) {
		if (curIndex >= pageViews.size() || curIndex < 0)
			return;
		
		View page = pageViews.get(curIndex);
		NotePageViewHolder holder = (NotePageViewHolder) page.getTag();
		
		if (holder != null && holder.thumbnails instanceof HorizontalListView) {
			HorizontalListView listView = (HorizontalListView) holder.thumbnails;
			
			if (listView.getAdapter() instanceof ThumbnailAdapter) {
				ThumbnailAdapter adapter = (ThumbnailAdapter) listView.getAdapter();
				adapter.setLoadThumbnails(true);
				
    			listView.post(new ThumbnailScrollRunnable(this, listView, thumbIndex));
			}
		}
	}
	
	/**
	 * Only when the strip's adapter is not yet loading thumbnails does a RefreshHandler message
	 * turn loading on and refresh the strip in a later message-loop pass.
	 */
	public void refreshThumbnails(int curIndex) {
		if (curIndex >= pageViews.size() || curIndex < 0)
			return;
		
		View page = pageViews.get(curIndex);
		NotePageViewHolder holder = (NotePageViewHolder) page.getTag();
		
		if (holder != null && holder.thumbnails.getAdapter() instanceof ThumbnailAdapter) {
			ThumbnailAdapter adapter = (ThumbnailAdapter) holder.thumbnails.getAdapter();
			
			if (!adapter.isLoadThumbnails())
				new RefreshHandler(this, adapter).sendEmptyMessage(0);
		}
	}
	
	@Override
	public int getCount() {
		return items.size();
	}
	
	/** The pages of the pager, the trailing placeholder page included. */
	public int getPageCount() {
		return getCount();
	}
	
	/**
	 * Counts the same way getCount does, so the placeholder page is included.
	 */
	public int getNoteCount() {
		return getCount();
	}
	
	public CoverData getNote(int pos) {
		return getItem(pos);
	}
	
	public void refresh() {
		refreshDataList();
	}
	
	/** A page has come to rest: its thumbnails are loaded. */
	public void onPageSettled(int position) {
		refreshThumbnails(position);
	}
	
	/**
	 * POSITION_NONE marks every existing page as gone, so each notifyDataSetChanged rebuilds all
	 * pages through destroyItem and instantiateItem.
	 */
	@Override
	public int getItemPosition(Object object) {
	    return POSITION_NONE;
	}
	
	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// A page is identified by its view itself, which instantiateItem returns as the key.
		return arg0.equals((View) arg1);
	}

	@SuppressLint("InflateParams")
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// A null item is the placeholder page; otherwise NoteInfo is read from the note's folder.
		CoverData item = items.get(position);
		View view = null;
		
		if (item != null) {
			view = inflater.inflate(R.layout.layout_note_pager, null, false);
			TextView title = (TextView) view.findViewById(R.id.tv_note_title);
			TextView info = (TextView) view.findViewById(R.id.tv_note_info);
			ImageView image = (ImageView) view.findViewById(R.id.img_note_image);
			ImageView cover = (ImageView) view.findViewById(R.id.img_note_cover);
			Button btn = (Button) view.findViewById(R.id.btn_note_setting);
			HorizontalListView list = (HorizontalListView) view.findViewById(R.id.list_thumbnail);
			RelativeLayout unsupport = (RelativeLayout) view.findViewById(R.id.layout_unsupport_file);
			
			// 노트 정보 불러오기
			String noteBasePath = NoteUtils.getNoteFilePath(context, noteType, item.name);
			NoteInfo noteInfo = NoteInfo.loadNoteInfoFromPath(noteBasePath);
			// Only a note whose NoteInfo loads gets a holder as its view tag; the else branch sets
			// no tag, so destroyItem and the thumbnail methods skip such pages.
			if (noteInfo != null) {
				NotePageViewHolder holder = new NotePageViewHolder(this);
				holder.title = title;
				holder.info = info;
				holder.image = image;
				holder.cover = cover;
				holder.thumbnails = list;
				view.setTag(holder);
				
				// The strip adapter is sized from NoteInfo's page count, and the click listener
				// shares that adapter so it can recognise filler positions.
				ThumbnailAdapter adapter = new ThumbnailAdapter(context, noteType, noteInfo.noteName, noteInfo.pageCount);
				holder.thumbnails.setOnItemClickListener(new ThumbnailClickListener(this, adapter, noteInfo));
				holder.thumbnails.setAdapter(adapter);
				
				// 날짜 텍스트 만들기
				Date noteTime = new Date(item.time);
				SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy.MM.dd");
				String dateText = dateFmt.format(noteTime);
				
				// Writes the loaded page count back into the shared CoverData item.
				item.pageCount = noteInfo.pageCount;
				
				// 페이지 수 text 만들기
		        String pageString = context.getResources().getQuantityString(R.plurals.note_setting_page_cnt, noteInfo.pageCount);
				String pageCountText = String.format(pageString, noteInfo.pageCount);
				
				// Joining with File.separator, which is "/" on Android, makes the info read as the
				// yyyy.MM.dd date, a slash, then the plural page-count text.
				String infoText = dateText + File.separator + pageCountText;
				// 페이지 정보 세팅
				holder.title.setText(noteInfo.noteName);
				holder.info.setText(infoText);
				
				String imgPath = noteBasePath + File.separator + "book_thumbnail.png";
				// A saved book_thumbnail.png in the note folder is shown over cover02; without
				// one, NoteInfo's cover colour fills the image over cover01.
				if (StorageManager.fileExists(imgPath)) {
					Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
					holder.image.setImageBitmap(bitmap);
					holder.cover.setBackgroundResource(R.drawable.note_cover02);
				} else {
					holder.image.setImageResource(NoteUtils.getPagerColor(noteInfo.coverColor));
					holder.cover.setBackgroundResource(R.drawable.note_cover01);
				}
				
				// 설정 버튼 리스너 세팅
				btn.setOnClickListener(new NoteSettingClickListener(this, noteInfo, position));			
			} else {
				// For an unreadable note, only the name and date from CoverData are shown, the
				// unsupported-file layout is made visible, and the settings button and strip are
				// removed.
				SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy.MM.dd");
				String dateText = dateFmt.format(item.time);
				
				title.setText(item.name);
				info.setText(dateText);
				image.setImageResource(R.color.unsupport_cover_color);
				unsupport.setVisibility(View.VISIBLE);
				btn.setVisibility(View.GONE);
				list.setVisibility(View.GONE);
			}
		} else {
			// 여기서 노트 마지막 페이지 생성
			if(noteType == 1)
				view = inflater.inflate(R.layout.layout_empty_download_pager, null, false);
			else {
				// Every type other than 1 gets the create-note page, whose button asks the
				// listener for a new note.
				view = inflater.inflate(R.layout.layout_empty_pager, null, false);
				Button btn = (Button) view.findViewById(R.id.btn_create_empty_note);
				btn.setOnClickListener(new EmptyPageClickListener(this));
			}
		}
		
		((FXViewPager)container).addView(view);
		// Records the view so that the thumbnail methods can find it by position.
		pageViews.set(position, view);
		
		return view;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((FXViewPager)container).removeView((View)object);
		
		// For pages with a holder, a bitmap-backed image is recycled to free its pixel memory once
		// the page is removed.
		View view = (View)object;
		NotePageViewHolder holder = (NotePageViewHolder)view.getTag();
		
		if(holder != null) {
			if (holder.image.getDrawable() instanceof BitmapDrawable) {
				BitmapDrawable drawable = (BitmapDrawable) holder.image.getDrawable();
				drawable.getBitmap().recycle();
			}
		}
		
		// The bound check covers positions past the end after refreshDataList has shrunk the
		// lists.
		if (position < pageViews.size())
			pageViews.set(position, null);
	}
}
