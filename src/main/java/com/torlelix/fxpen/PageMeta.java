package com.torlelix.fxpen;

/**
 * Holds the state (0 unchanged, 1 modified, 2 added, 3 removed), position, name and path of a
 * page. The setters do no range checks.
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
	 * Page state.
	 */
	private int state;
	/**
	 * Page position.
	 */
	private int position;
	
	/**
	 * name and path stay null until their setters are called.
	 */
	public PageMeta(BookController controller, int state, int position) {
		this.controller = controller;
		this.state = state;
		this.position = position;
	}
	
	/**
	 * Set the page state.
	 * @param state - page state.
	 */
	public void setState(int state) {
		this.state = state;
	}
	
	/**
	 * Return the page state.
	 * @return page state.
	 */
	public int getState() {
		return this.state;
	}
	
	/**
	 * Set the page position.
	 * @param position
	 */
	public void setPosition(int position) {
		this.position = position;
	}
	
	/**
	 * Return the page position.
	 * @return page position.
	 */
	public int getPosition() {
		return this.position;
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
