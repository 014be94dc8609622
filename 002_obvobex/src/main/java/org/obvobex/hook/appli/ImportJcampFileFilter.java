/*
 * Chooser filter that shows directories, plus files whose extension from
 * MiscUtilities.getExtension is exactly jdx or dx. The action passed to the constructor is not
 * kept.
 */
package org.obvobex.hook.appli;

import java.io.File;

import javax.swing.filechooser.FileFilter;

final class ImportJcampFileFilter extends FileFilter {
    ImportJcampFileFilter(ImportVerticalJcampAction action) {
    }

    @Override
    public final boolean accept(File file) {
        // Directories pass so that the user can browse into them.
        if (file.isDirectory()) {
            return true;
        } else {
            String extension;
            if ((extension = MiscUtilities.getExtension(file)) != null) {
                if (!extension.equals("jdx") && !extension.equals("dx")) {
                    return false;
                } else {
                    return true;
                }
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
