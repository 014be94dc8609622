/*
 * Evolves 500 candidate points over 100 generations. Strength is mode times the producer's value
 * and higher strength wins, so the sign of mode picks large or small values. Each generation sorts
 * by strength, breeds from the top quarter by fitness-weighted draws, carries the best point over
 * unchanged and rescores; the best of the last generation is returned.
 */
package org.obvobex.hook.optimizer;

/**
 * Implements a genetic algorithm.
 */
public class GeneticOptimizer extends Optimizer {
	private final static boolean VERBOSE = true;

	/**
	 * Creates a new instance of GeneticOptimizer
	 */
	public GeneticOptimizer(OptimizerDataProducer dataProducer,
			Optimizer linearOptimizer, int mode, double[] initialCoordinates,
			double[] searchDirection, double threshold, int maxIterations) {
		super(dataProducer, linearOptimizer, mode, initialCoordinates,
				searchDirection, threshold, maxIterations);
		setSearchDirection(searchDirection);
	}

	public double[] compute() {
		int nVariables = getCoordinates().length;

		double minimumValue;

		double[] ccoordinates = (double[]) getCoordinates().clone();

		// Initialization

		double mutProb = 0.1;
		int populationSize = 500;
		int intermediatePopSize = populationSize / 4;
		int maxGeneration = 100;

		double[][] limits = new double[nVariables][2];
		double[][] intermediate = new double[populationSize][nVariables];
		double[][] population = new double[populationSize][nVariables];
		double[] strength = new double[populationSize];
		double[] fitnessProp = new double[intermediatePopSize];

		for (int i = 0; i < nVariables; i++) {
			// Random starting points and mutations are drawn uniformly from -300 to 300 in every
			// coordinate.
			limits[i][0] = -300;
			limits[i][1] = 300;
		}

		// The given coordinates stay in as individual 0; all others start random.
		population[0] = (double[]) getCoordinates().clone();
		strength[0] = getMode()
				* (double) getDataProducer().getValueAt(population[0]);

		for (int i = 1; i < populationSize; i++) {
			for (int k = 0; k < nVariables; k++) {
				population[i][k] = (Math.random() * (limits[k][1] - limits[k][0]))
						+ limits[k][0];
			}

			strength[i] = getMode()
					* (double) getDataProducer().getValueAt(population[i]);
		}

		for (int P = 0; P < maxGeneration; P++) {
			// Selection

			for (int i = populationSize; i > 0; i--) {
				// Bubble sort by strength, best first, swapping rows and strengths together so
				// they stay paired.
				for (int j = 0; j < (i - 1); j++) {
					if (strength[j] < strength[j + 1]) {
						double[] hx = population[j];
						double hfitness = strength[j];
						population[j] = population[j + 1];
						strength[j] = strength[j + 1];
						population[j + 1] = hx;
						strength[j + 1] = hfitness;
					}
				}
			}

			// Only the top 125 points act as parents; their lowest strength is subtracted so the
			// weakest of them gets weight zero.
			minimumValue = strength[0];

			for (int i = 1; i < intermediatePopSize; i++) {
				if (strength[i] < minimumValue)
					minimumValue = strength[i];
			}

			double sumOfPop = 0.0;

			for (int i = 0; i < intermediatePopSize; i++) {
				sumOfPop = sumOfPop + (strength[i] - minimumValue);
			}

			// fitnessProp is a cumulative share ending at 1: strengths 5, 3, 1 shift to 4, 2, 0
			// and give 0.667, 1.0, 1.0.
			fitnessProp[0] = (strength[0] - minimumValue) / sumOfPop;

			for (int i = 1; i < intermediatePopSize; i++) {
				fitnessProp[i] = fitnessProp[i - 1]
						+ ((strength[i] - minimumValue) / sumOfPop);
			}

			// Reorganization
			int p1, p2;
			double beta;

			// The best point is copied unchanged, so it survives into the next generation.
			intermediate[0] = (double[]) population[0].clone();

			for (int i = 1; i < populationSize; i++) {
				p1 = getParentID(fitnessProp);
				p2 = getParentID(fitnessProp);

				for (int j = 0; j < nVariables; j++) {
					// Each coordinate mutates with chance 0.1 to a random value within the limits;
					// otherwise it is a random blend between the two parents' coordinates.
					if (Math.random() < mutProb) 
						intermediate[i][j] = (Math.random() * (limits[j][1] - limits[j][0]))
								+ limits[j][0];
					else {
						beta = Math.random();
						intermediate[i][j] = (beta * population[p1][j])
								+ ((1 - beta) * population[p2][j]);
					}
				}
			}

			// Each row is copied, so population and intermediate never share their row arrays.
			for (int i = 0; i < populationSize; i++)
				population[i] = (double[]) intermediate[i].clone();

			for (int i = 0; i < populationSize; i++) {
				strength[i] = getMode()
						* (double) getDataProducer().getValueAt(population[i]);
			}
		}

		// Final sort so population[0], the returned row, has the highest strength of the last
		// generation.
		for (int i = populationSize; i > 0; i--) {
			for (int j = 0; j < (i - 1); j++)
				if (strength[j] < strength[j + 1]) {
					double[] hc = population[j];
					double hstrength = strength[j];

					population[j] = population[j + 1];
					strength[j] = strength[j + 1];

					population[j + 1] = hc;
					strength[j + 1] = hstrength;
				}
		}

		System.out.println("LAST GENERATION ");

		for (int i = 0; i < populationSize; i++) {
			System.out.print("Ind " + i + " -> ");

			for (int j = 0; j < nVariables; j++) {
				System.out.print(population[i][j] + " / ");
			}

			System.out.println(" Strength: " + strength[i]);
		}

		return (population[0]);
	}

	/**
	 * Returns the first index whose cumulative share reaches a uniform draw: with 0.667, 1.0, 1.0,
	 * a draw of 0.5 picks 0 and 0.8 picks 1, so index 2 is never picked. The last index is
	 * returned if rounding leaves the final share below the draw.
	 */
	private int getParentID(double[] fitProp) {
		double probability = Math.random();

		for (int i = 0; i < fitProp.length; i++) {
			if (probability <= fitProp[i])
				return (i);
		}

		return (fitProp.length - 1);
	}

}
