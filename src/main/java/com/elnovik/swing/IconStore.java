package com.elnovik.swing;

import java.net.URL;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * This Store the map of icons for Swing components, allowing them to be loaded
 * only once.
 */
public class IconStore {
	private static final HashMap<String, Icon> icons = new HashMap<String, Icon>();

	/**
	 * Each path is loaded once; later calls with the same path get the same cached Icon.
	 */
	public static Icon LoadIcon(String path) {
		Icon icon = icons.get(path);
		if (icon == null) {
			URL res = IconStore.class.getResource(path);
			icon = new ImageIcon(res);
			icons.put(path, icon);
		}
		return icon;
	}
}
