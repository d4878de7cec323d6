/*
 * Maps each font name read by FontNameReader to its file path across two system font folders,
 * skipping names containing "Clock". When two files share a name, the later file wins. Returns
 * null, not an empty map, when nothing is found.
 */
package com.torlelix.fxpen;

import java.io.File;
import java.util.HashMap;

public class FontScanner {
	public static HashMap<String, String> scanSystemFonts() {
		final String[] fontSearchPaths = {
				"/system/fonts",
				"/system/font"
		};
		
		final HashMap<String, String> fontFiles = new HashMap<String, String>();
		final FontNameReader reader = new FontNameReader();
		
		for(final String path : fontSearchPaths) {
			final File fontDir = new File(path);
			if(!fontDir.exists()) {
				continue;
			}
			final File[] files = fontDir.listFiles();
			if(files == null) {
				continue;
			}
			for(final File f : files) {
				final String name = reader.readFontName(f.getAbsolutePath());
				if(name != null && !name.contains("Clock")) {
					fontFiles.put(name, f.getAbsolutePath());
				}
			}
		}
		
		return fontFiles.isEmpty() ? null : fontFiles;
	}
}
