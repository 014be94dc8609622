package org.obvobex.hook;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * 
 * Adds a URL to the classpath of a classloader if it is not already there.
 * 
 *
 */
public final class JarLoader {
	/**
	 * The parameter list of URLClassLoader.addURL(URL).
	 */
	private static final Class[] urlParamTypes = new Class[] { URL.class };

	/**
	 * Add URL to set of active urls.
	 * 
	 * @param jarPath
	 *            the path of the JAR
	 * @param classLoader
	 *            the classloader holding the Class objects
	 * @throws IOException
	 *             if the URL could not be added
	 */
	public static void addJar(String jarPath, URLClassLoader classLoader) throws IOException {
		File fileItem = new File(jarPath);
		// A relative path is resolved against the working directory.
		addUrl(fileItem.toURI().toURL(), classLoader);
	}

	private static void addUrl(URL url, URLClassLoader classLoader) throws IOException {
		URL[] sysUrls = classLoader.getURLs();
		for (int i = 0; i < sysUrls.length; i++) {
			// URLs are compared by their string form. A URL already present makes this a no-op.
			if (java.util.Objects.equals(sysUrls[i].toString(), url.toString())) {
				return;
			}
		}
		Class sysClazz = URLClassLoader.class;
		try {
			// addURL is protected, so it is reached by reflection. Any failure, including refused
			// access, is printed and rethrown as an IOException without its cause.
			Method method = sysClazz.getDeclaredMethod("addURL", urlParamTypes);
			method.setAccessible(true);
			method.invoke(classLoader, new Object[] { url });
		} catch (Throwable t) {
			t.printStackTrace();
			throw new IOException("Error, could not add URL to system classloader");
		}
	}
}
