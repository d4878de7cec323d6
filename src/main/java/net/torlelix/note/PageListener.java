package net.torlelix.note;

public interface PageListener{
	void initViews (int pageIndex);
	void onPageRemoved (int pageIndex);
}
