package org.obvobex.hook;

/**
 * <p>
 * Title: ClassDefiner
 * </p>
 * 
 * <p>
 * Description: Defines and links classes from raw class data.
 * </p>
 */
public interface ClassDefiner {

	/**
	 * Defines a class from its name and bytes.
	 * 
	 * @param file the class name
	 * @param data the class bytes
	 * @return the defined class
	 */
	public abstract Class defineClass(String file, byte[] data);

	/**
	 * Links a previously defined class.
	 * 
	 * @param cls the class to link
	 */
	public abstract void linkClass(Class cls);

}
