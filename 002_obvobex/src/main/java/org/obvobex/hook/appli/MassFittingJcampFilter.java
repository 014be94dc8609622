/*
 * JCAMP chooser filter that takes an ActionMassFitting it does not keep. It admits directories and
 * files with the jdx or dx extension.
 */
package org.obvobex.hook.appli;

import java.io.File;

import javax.swing.filechooser.FileFilter;

final class MassFittingJcampFilter extends FileFilter {
	MassFittingJcampFilter(ActionMassFitting fitting) {
	}

	@Override
	public final boolean accept(File file) {
		if (file.isDirectory()) {
			return true;
		} else {
			String extension;
			if ((extension = MiscUtilities.getExtension(file)) != null) {
				if (extension.equals("jdx") || extension.equals("dx")) {
					return true;
				}

				// Any other extension is rejected.
				return false;
			} else {
				return false;
			}
		}
	}

	@Override
	public final String getDescription() {
		return "JCAMP files";
	}
}
