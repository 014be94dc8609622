/*
 * Filter used by AddPredictionAction's chooser. Directories are shown, and files only when their
 * extension is exactly dat.
 */
package org.obvobex.hook.appli;

import java.io.File;

import javax.swing.filechooser.FileFilter;

final class PredictionFileFilter extends FileFilter {
	PredictionFileFilter(AddPredictionAction action) {
	}

	@Override
	public final boolean accept(File file) {
		if (file.isDirectory()) {
			return true;
		} else {
			String extension;
			if ((extension = MiscUtilities.getExtension(file)) != null) {
				if (extension.equals("dat")) {
					return true;
				} else {
					return false;
				}
			} else {
				// A null extension hides the file.
				return false;
			}
		}
	}

	@Override
	public final String getDescription() {
		return "Prediction files";
	}
}
