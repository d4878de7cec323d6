/*
 * Lists three page transition choices, including None for no transition.
 */
package net.torlelix.note;

enum PageTransitionType {
	PagingAlpha,

	TextAlpha,

	None,
}
