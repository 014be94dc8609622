/*
 * Filter described as Xml view files. Directories always pass, other files pass only with the xml
 * extension, and files without an extension are rejected. The owner is unused.
 */
package org.obvobex.hook.appli;

import java.io.File;

import javax.swing.filechooser.FileFilter;

final class XmlViewFileFilter extends FileFilter {
    XmlViewFileFilter(XmlViewFilterOwner owner) {
    }

    @Override
    public final boolean accept(File file) {
        if (file.isDirectory()) {
            return true;
        } else {
            String extension;
            // The extension is compared with equals, so only that exact string matches.
            if ((extension = MiscUtilities.getExtension(file)) != null) {
                if (extension.equals("xml")) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    @Override
    public final String getDescription() {
        return "Xml view files";
    }
}
