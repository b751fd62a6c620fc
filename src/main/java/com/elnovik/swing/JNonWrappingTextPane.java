package com.elnovik.swing;

import java.awt.Component;

import javax.swing.JTextPane;

/**
 * A JTextPane whose long lines do not wrap: inside a JScrollPane it grows wider than the
 * viewport, so the scroll pane scrolls sideways.
 */
public class JNonWrappingTextPane extends JTextPane {

	private static final long serialVersionUID = 1L;

	/**
	 * Tracks the viewport width only while the text fits in it, so a short text still fills the
	 * pane and a long line widens it.
	 */
	@Override
	public boolean getScrollableTracksViewportWidth() {
		Component parent = getParent();
		return parent == null || getUI().getPreferredSize(this).width <= parent.getSize().width;
	}
}
