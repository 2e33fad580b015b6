package com.draritia.pppbase;

/**
 * The Protocols tab: the chosen set's chapters, from its top group.
 */
public class ProtocolsFragment extends ChapterFragment {
}
