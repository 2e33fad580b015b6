package com.draritia.pppbase;

/**
 * The home fragment of a tab, and each fragment pushed onto a tab's stack.
 */
public interface TabContent {
	/**
	 * Gives the tag of the tab this fragment belongs to, for pushing further fragments onto that
	 * tab.
	 */
	void setTabTag(String tabTag);

	// False refuses the tab when it is selected.
	boolean hasSelection();

	default void onTabReset() {}

	/**
	 * Called so the fragment can persist its state; the default does nothing.
	 */
	default void saveState() {}
}
