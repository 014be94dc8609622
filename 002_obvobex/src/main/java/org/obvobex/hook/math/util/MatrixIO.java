package org.obvobex.hook.math.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class MatrixIO {
	/** 
	 * Will write a matrix to standard output in Octave/Matlab style.
	 * 
	 * @param matrix The matrix, as a 2D matrix, to write to system.out
	 */
	public static void printMatrix(double[][] matrix){
		System.out.println("matrix:=[");
		int i;
		int j;
		for(i=0;i<matrix.length;i++){
			System.out.print("[");
			for(j=0;j<matrix[i].length;j++){
				// The last element and the last row omit the trailing comma, so the output reads
				// as an Octave matrix literal.
				if(j == matrix[i].length-1)
					System.out.print(matrix[i][j]);
				else
					System.out.print(matrix[i][j] + ",");
			}
			if(i==matrix.length-1)
				System.out.println("]");
			else
				System.out.println("],");
		}
		System.out.println("];");
	}
	
	/**
	 * Will write a matrix to standard output in Octave/Matlab style.
	 * 
	 * @param matrix The matrix, as a flattened out 2D array, to write 
	 * to system.out.  This is a 2D matrix, though, just flattened to a 1D
	 * representation.
	 * @param m The number of rows
	 * @param n The number of columns
	 */
	public static void printMatrix(double[] matrix, int m, int n){
		System.out.println("matrix:=[");
		int i;
		int j;
		for(i=0;i<m;i++){
			System.out.print("[");
			for(j=0;j<n;j++){
				if(j == n-1)
					System.out.print(matrix[i*n + j]);
				else
					System.out.print(matrix[i*n + j] + ",");
			}
			if(i==m-1)
				System.out.println("]");
			else
				System.out.println("],");
		}
		System.out.println("];");
	}
	
	/**
	 * Writes an image representation out to a PNG file.  The value range is
	 * split into 8 segments, each with its own color.
	 * 
	 * @param matrix The data to write
	 * @param filePath The file string to write to
	 */
	public static void writeMatrixToImage(double[][] matrix, String filePath){
		int m = matrix.length;
		// A matrix with no rows throws here. Every row is read with the length of the first.
		int n = matrix[0].length;
		double[] flattenedMatrix = new double[m*n];
		
		int i;
		int j;
		for(i=0;i<m;i++)
			for(j=0;j<n;j++)
				flattenedMatrix[ i*n + j ] = matrix[i][j];
		
		writeMatrixToImage(flattenedMatrix,m,n,filePath);
	}
	
	/**
	 * Writes an image representation out to a PNG file.  The value range is
	 * split into 8 segments, each with its own color.
	 * 
	 * @param matrix The data to write, as a flattened set of 1D data, although
	 * it represents a 2D matrix.
	 * @param m The number of rows that the matrix contains
	 * @param n The number of columns that the matrix contains
	 * @param filePath The file string to write to
	 */
	public static void writeMatrixToImage(
		double[] matrix,int m, int n, String filePath
	){
		double[] normalRange = MathUtils.getMinMax(matrix);
		// Each of the 8 colour segments spans a value range of epsilon.
		double epsilon = (normalRange[1] - normalRange[0])/8.0;
		Color[] colorSpace = new Color[8];
		Graphics2D brush;
		int i,j;
		float floatCache;
		
		//if the range contains negative values, segments below zero get
		//shades of red and the others shades of green
		if(normalRange[0] < 0){
			//segments below nEndPoints hold negative values
			int nEndPoints = Math.min(8, (int)Math.ceil(normalRange[0]*-1.0/epsilon));
			// For example, values from -2 to 6 give epsilon 1 and nEndPoints 2. Segments 2 to 7
			// then get green 0, 0.2, ..., 1.0, and segments 1 and 0 get red 0.2 and 0.4.
			floatCache = 1.0f/Math.max(1, 8 - nEndPoints - 1);
			for(i=0;i<8 - nEndPoints ;i=i+1)
				colorSpace[nEndPoints+i] = new Color(0.0f,i*floatCache,0.0f);
			//colors below nEndPoints are red
			for(i=1;nEndPoints-i >= 0;i=i+1){
				colorSpace[nEndPoints - i] = new Color(Math.min(1.0f, i*floatCache),0.0f,0.0f);
			}
		}
		//if all values are non-negative
		else{
			//build a range of green colors on 8 segments
			for(i=0;i<8;i=i+1)
				colorSpace[i] = new Color(0.0f,
					i*(1.0f/7.0f),
					0.0f);
		}
		
		// The image is n pixels wide and m high, so matrix column j becomes x and row i becomes y.
		BufferedImage bvm = new BufferedImage(n,m,BufferedImage.TYPE_INT_RGB);
		brush = bvm.createGraphics();
		
		//write data to image
		for(j=0;j<n;j=j+1){
			for(i=0;i<m;i=i+1){
				//pick a color, based on the segment the value falls in
				brush.setColor((Color)colorSpace[Math.min(7, (int)((matrix[i*n + j]-normalRange[0])
					/epsilon))]);
				//write to image
				brush.fillRect(j,i,1,1);
			}
		}
		
		//try and write the image out
		try{
			ImageIO.write(bvm,"png",new File(filePath));
		}
		catch(IOException e){
			// A write failure is printed and not rethrown, so callers cannot detect it.
			e.printStackTrace();
		}
	}
}
