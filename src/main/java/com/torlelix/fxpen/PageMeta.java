package com.torlelix.fxpen;

/**
 * Holds the index, count, name and path of a page. The setters do no range checks.
 */
class PageMeta {

	/**
	 * Page name.
	 */
	private String name;
	/**
	 * Page path.
	 */
	private String path;
	final BookController controller;
	/**
	 * Page index.
	 */
	private int pageIndex;
	/**
	 * Page count.
	 */
	private int pageCount;
	
	/**
	 * name and path stay null until their setters are called.
	 */
	public PageMeta(BookController controller, int pageIndex, int pageCount) {
		this.controller = controller;
		this.pageIndex = pageIndex;
		this.pageCount = pageCount;
	}
	
	/**
	 * Set the page index.
	 * @param pageIndex - page index.
	 */
	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}
	
	/**
	 * Return the page index.
	 * @return page index.
	 */
	public int getPageIndex() {
		return this.pageIndex;
	}
	
	/**
	 * Set the page count.
	 * @param pageCount
	 */
	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}
	
	/**
	 * Return the page count.
	 * @return page count.
	 */
	public int getPageCount() {
		return this.pageCount;
	}
	
	/**
	 * Set the page path.
	 * @param path
	 */
	public void setPath(String path) {
		this.path = path;
	}
	
	/**
	 * Return the page path.
	 * @return page path.
	 */
	public String getPath() {	
		return this.path;
	}
	
	/**
	 * Set the page name.
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Return the page name.
	 * @return page name.
	 */
	public String getName() {
		return this.name;
	}
}
