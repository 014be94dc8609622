/*
 * Builds spin operators as sparse matrices and turns filter definition strings into filter
 * objects. buildOperator works over a chosen set of spins: it sums each spin's offset times its z
 * factor and, for adjacent pairs, coupling values times products of their x, y and z factors, all
 * embedded into that set's space. applyFilterSpec either stores a var assignment in the given map,
 * or resolves a class from the filter name. In the second case it matches a public constructor to
 * the text arguments and applies the new filter to the spectra data.
 */
package org.obvobex.hook;

import java.lang.reflect.Constructor;
import java.util.TreeMap;

import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.nemo.filters.AbstractSpectraFilter;

public class SpinOperatorBuilder {
	private OperatorSolver	system;

	protected SpinOperatorBuilder(OperatorSolver jmol) {
		system = jmol;
	}

	/**
	 * Builds the operator of the spins found in the given row of the row map,
	 * or of all spins when state is -1.
	 */
	protected final ComplexMatrix buildOperator(SpinSystem spinSystem, int state) {
		new KernelOwner(system);
		IndexList indexList = new IndexList();
		ClusterRange clusterRange = new ClusterRange();
		Matrix sR, sL;
		Matrix innerR, innerL;
		// With state -1 every spin is used in index order; otherwise only the spins with nonzeros
		// in that row of the row map. The operator's size is the product of their dimensions, so
		// dimensions 2 and 3 give 6.
		if (state == -1) {
			for (int i2 = 0; i2 < spinSystem.getDimensions().length; ++i2) {
				indexList.add(i2);
			}
		} else {
			spinSystem.getRowMap().getRow(state).nonzeros(indexList, clusterRange);
		}
		int i = 1;
		for (int i3 = 0; i3 < indexList.size(); ++i3) {
			i *= spinSystem.getDimensions()[indexList.get(i3)];
		}
		// m2 and m3 are sized before i is reused for block sizes; m3 is never added to and becomes
		// the imaginary part of the result.
		Matrix m2 = MatrixFactory.sparse.create(i, i);
		Matrix m3 = MatrixFactory.sparse.create(i, i);
		for (int position = 0; position < indexList.size(); ++position) {
			int spin = indexList.get(position);
			SpinFactors spinFactors = new SpinFactors(spinSystem
					.getDimensions()[spin]);
			// sR and sL are sized by the dimensions before and after this position in indexList,
			// so the embedded factor spans the whole set.
			if (position != 0) {
				i = 1;
				for (int i5 = 0; i5 < position; ++i5) {
					i *= spinSystem.getDimensions()[indexList.get(i5)];
				}
				sR = MatrixFactory.sparse.create(i);
			} else {
				sR = MatrixFactory.sparse.create(1);
			}
			if (position != indexList.size() - 1) {
				i = 1;
				for (int i6 = position + 1; i6 < indexList.size(); ++i6) {
					i *= spinSystem.getDimensions()[indexList.get(i6)];
				}
				sL = MatrixFactory.sparse.create(i);
			} else {
				sL = MatrixFactory.sparse.create(1);
			}
			system
					.accumulate(
							spinSystem.getOffsets()[spin],
							KernelOwner.kron(KernelOwner.kron(sR, spinFactors.z), sL),
							m2);
		}
		for (int position = 0; position < indexList.size(); ++position) {
			int spin = indexList.get(position);
			SpinFactors spinFactors2 = new SpinFactors(spinSystem
					.getDimensions()[spin]);
			if (position != 0) {
				i = 1;
				for (int i5 = 0; i5 < position; ++i5) {
					i *= spinSystem.getDimensions()[indexList.get(i5)];
				}
				sR = MatrixFactory.sparse.create(i);
			} else {
				sR = MatrixFactory.sparse.create(1);
			}
			if (position != indexList.size() - 1) {
				i = 1;
				for (int i6 = position + 1; i6 < indexList.size(); ++i6) {
					i *= spinSystem.getDimensions()[indexList.get(i6)];
				}
				sL = MatrixFactory.sparse.create(i);
			} else {
				sL = MatrixFactory.sparse.create(1);
			}
			// Every ordered pair is visited, so a symmetric adjacency adds a coupled pair twice,
			// once as (spin, other) and once as (other, spin). Only entries exactly equal to 1.0
			// count, and a 1.0 on the diagonal pairs a spin with itself.
			for (int i6 = 0; i6 < indexList.size(); ++i6) {
				int other = indexList.get(i6);
				if (spinSystem.getAdjacency().get(spin, other) == 1.0) {
					SpinFactors spinFactors3 = new SpinFactors(spinSystem
							.getDimensions()[other]);
					if (i6 != 0) {
						i = 1;
						for (int i7 = 0; i7 < i6; ++i7) {
							i *= spinSystem.getDimensions()[indexList.get(i7)];
						}
						innerR = MatrixFactory.sparse.create(i);
					} else {
						innerR = MatrixFactory.sparse.create(1);
					}
					if (i6 != indexList.size() - 1) {
						i = 1;
						for (int i8 = i6 + 1; i8 < indexList.size(); ++i8) {
							i *= spinSystem.getDimensions()[indexList.get(i8)];
						}
						innerL = MatrixFactory.sparse.create(i);
					} else {
						innerL = MatrixFactory.sparse.create(1);
					}
					// m4 starts as the x-x product, then takes the y-y product with factor -1.0
					// and the z-z product with 1.0, and is finally added to m2 weighted by the
					// pair's coupling value.
					Matrix m4 = KernelOwner.kron(KernelOwner.kron(sR, spinFactors2.x),
							sL).multiply(
							KernelOwner.kron(KernelOwner.kron(innerR, spinFactors3.x), innerL),
							null, 1.0, 1.0, false, false);
					KernelOwner.kron(KernelOwner.kron(sR, spinFactors2.y), sL).multiply(
							KernelOwner.kron(KernelOwner.kron(innerR, spinFactors3.y), innerL),
							m4, -1.0, 1.0, false, false);
					KernelOwner.kron(KernelOwner.kron(sR, spinFactors2.z), sL).multiply(
							KernelOwner.kron(KernelOwner.kron(innerR, spinFactors3.z), innerL),
							m4, 1.0, 1.0, false, false);
					system.accumulate(spinSystem.getCoupling().get(spin, other), m4,
							m2);
				}
			}
		}
		return new ComplexMatrix(m2, m3);
	}

	public SpinOperatorBuilder() {

	}

	/**
	 * Applies a filter (spec) to the spectraData.
	 * @param nemoData
	 * @param localVariables
	 * @param filterDefinition
	 */
	@SuppressWarnings("unchecked")
	public static void applyFilterSpec(SpectraData nemoData,
			TreeMap localVariables, String filterDefinition) {
		// autovar (search for variables)
		if (filterDefinition.indexOf('=') != -1
				&& filterDefinition.indexOf("var") == 0) {
			// Whitespace is removed and only the text between the first and second '=' is kept, so
			// "var a = 3" stores key "a" with value "3".
			filterDefinition = filterDefinition.replaceAll("\\s+", "");
			String[] temp = filterDefinition.split("=", -1);
			temp[0] = temp[0].replaceFirst("var", "");
			localVariables.put(temp[0], temp[1]);
			return;
		}

		// We need to extract the name of the filter and the list of arguments
		// They are separated by '(' and ')'
		filterDefinition = filterDefinition.replaceAll("spectraData,?", "");
		int openParenthesisIndex = filterDefinition.indexOf('(');
		int closeParenthesisIndex = filterDefinition.lastIndexOf(')');
		if (openParenthesisIndex == -1 || closeParenthesisIndex == -1) {
			return;
		}
		String filterName = filterDefinition.substring(0, openParenthesisIndex)
				.replaceAll("[\r\n]", "").trim();
		if (filterName.length() == 0) {
			return;
		}
		// Commas split arguments even inside quotes, and a single blank argument means no
		// arguments.
		String[] filterArguments = filterDefinition.substring(
				openParenthesisIndex + 1, closeParenthesisIndex).split(",");
		if (filterArguments.length == 1 && filterArguments[0].trim().equals("")) {
			filterArguments = new String[0];
		}
		for (int i = 0; i < filterArguments.length; i++) {
			filterArguments[i] = filterArguments[i].trim().replaceAll(
					"^['\"](.*)['\"]$", "$1"); // remove first and last quotes
		}
		// Load the Java class and create the filter
		AbstractSpectraFilter nemoDataFilter = null;
		Class filterClass;
		// "fft" gives org.obvobex.hook.nemo.filters.FftFilter; only the first letter is
		// upper-cased.
		String filterClassName = "org.obvobex.hook.nemo.filters."
				+ filterName.substring(0, 1).toUpperCase()
				+ filterName.substring(1) + "Filter";
		try {
			filterClass = Class.forName(filterClassName);
			if (filterArguments.length > 0) {
				Constructor[] con = filterClass.getConstructors();
				// Takes the first constructor, in the unspecified order getConstructors returns
				// them, whose parameter count matches and whose types are all int, double, String
				// or boolean, boxed or not. A boolean argument other than "true" in any letter
				// case becomes false.
				for (Constructor constructor : con) {
					Class[] classes = constructor.getParameterTypes();
					if (filterArguments.length == classes.length) {
						boolean okConstructor = true;
						Object[] oo = new Object[filterArguments.length];
						for (int i = 0; i < classes.length; i++) {
							Class class1 = classes[i];
							// Check what should be the type of the variable and
							// try to cast
							if (class1 == int.class || class1 == Integer.class) {
								// A number that does not parse throws here, which ends the whole
								// search in the catch below instead of trying the next
								// constructor.
								oo[i] = Integer.valueOf(filterArguments[i]);
							} else if (class1 == double.class
									|| class1 == Double.class) {
								oo[i] = Double.parseDouble(filterArguments[i]);
							} else if (class1 == String.class) {
								oo[i] = filterArguments[i];
							} else if (class1 == boolean.class
									|| class1 == Boolean.class) {
								oo[i] = Boolean.valueOf(filterArguments[i]);
							} else {
								okConstructor = false;
							}
						}
						if (okConstructor) {
							nemoDataFilter = (AbstractSpectraFilter) constructor
									.newInstance(oo);
							break;
						}
					}
				}
			} else {
				nemoDataFilter = (AbstractSpectraFilter) filterClass
						.newInstance();
			}
		} catch (Exception e) {
			System.out.println("Problem getting an instance of the filter: "
					+ filterClassName + " - " + e.toString());
			return;
		}
		// A null filter here means no constructor matched the arguments.
		if (nemoDataFilter != null) {
			nemoData.applyFilter(nemoDataFilter);
		} else {
			System.out.println("FilterManager BUG: " + filterClassName
					+ " is NULL");
		}
	}
}
