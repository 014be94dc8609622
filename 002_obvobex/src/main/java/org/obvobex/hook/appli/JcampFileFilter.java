/*
 * Chooser filter listed as JCAMP files. Directories are shown, and other files only when
 * MiscUtilities.getExtension returns jdx or dx. The owner argument is ignored.
 */
package org.obvobex.hook.appli;

import java.io.File;

import javax.swing.filechooser.FileFilter;

final class JcampFileFilter extends FileFilter {
    JcampFileFilter(JcampFilterOwner owner) {
    }

    @Override
    public final boolean accept(File file) {
        if (file.isDirectory()) {
            return true;
        } else {
            String extension;
            // A null extension hides the file.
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
