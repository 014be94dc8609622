package org.obvobex.hook.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * A class which can load classes from a special classloader. The class extends
 * ObjectInputStream. The classloader is passed to this ObjectInputStream this
 * class.
 * 
 * 
 */
final class ClassLoaderObjectInputStream extends ObjectInputStream {

	private final ClassLoader classLoader;

	/***************************************************************************
	 * Creates a new instance of ClassLoaderObjectInputStream.
	 * 
	 * @param in
	 *            The inputstream from which the serialized object is read.
	 * @param classLoader
	 *            The classLoader from which the class files will be read.
	 **************************************************************************/
	ClassLoaderObjectInputStream(InputStream in, ClassLoader classLoader)
			throws IOException {
		// The superclass constructor reads the stream header at once, so an empty or
		// non-serialized stream fails here with an IOException.
		super(in);
		this.classLoader = classLoader;
	}

	/***************************************************************************
	 * Reads a classdescriptor and resolves the class without initializing it.
	 * 
	 * @param desc
	 *            The descriptor to which the class is connected.
	 * @return The Class.
	 **************************************************************************/
	@Override
	public final Class resolveClass(ObjectStreamClass desc) throws IOException,
			ClassNotFoundException {

		Class returnClass;

		// Loading with initialize false keeps static initializers from running during
		// deserialization; a class the loader cannot find raises ClassNotFoundException from this
		// call.
		if ((returnClass = Class.forName(desc.getName(), false, classLoader)) == null) {

			return super.resolveClass(desc);
		} else {
			return returnClass;
		}
	}
}
