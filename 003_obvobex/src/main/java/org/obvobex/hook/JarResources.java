package org.obvobex.hook;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;

/**
 * This can be used to access resources from a JAR file. The JAR is added to
 * the classloader with the {@link JarLoader} first.
 * 
 * 
 */
public final class JarResources {

	/**
	 * Returns a stream of a resource embedded in a JAR file. First step is to
	 * add URL to the classpath
	 * 
	 * @param jarPath
	 *            the path of the JAR
	 * @param resourcePath
	 *            the specified path within the JAR
	 * @param classLoader
	 *            the classloader holding the Class objects
	 * @return stream of the resource embedded in the JAR file, or null if not
	 *         found
	 * @throws IOException
	 *             if the JAR could not be added to the classloader
	 */
	public static InputStream openResource(String jarPath, String resourcePath, URLClassLoader classLoader)
			throws IOException {
		// Returns null before the JAR is touched when the path is null or empty.
		if (resourcePath == null || resourcePath.isEmpty())
			return null;
		// The JAR must be on the loader before getResources can find entries in it. Failures
		// propagate as IOException.
		JarLoader.addJar(jarPath, classLoader);

		String jarEntry = "jar:file://" + jarPath + "!/";
		new File(jarEntry).toURI().toURL();
		Enumeration urls = classLoader.getResources(resourcePath);
		// Open the first resource that lies in the JAR
		while (urls.hasMoreElements()) {
			URL embeddedResource;
			// getResources can return matches from anywhere on the class path, so only URLs whose
			// text contains jarPath are taken. That is a substring match, and the first hit is
			// used.
			if ((embeddedResource = (URL) urls.nextElement()).toString().contains(jarPath)) {
				try {
					if (embeddedResource != null) {
						return embeddedResource.openStream();
					}
					return null;
				} catch (IOException ex) {
					// A failure to open gives null, the same result as not found.
					return null;
				}
			}
		}
		return null;
	}
}
