/*
 * Caches contour drawings as a grid of tile images and assembles them into one image for the
 * current view. getImage decides when to rebuild: the spectrum's pixel size moved by more than 1%,
 * the view bounds changed, or the spectrum asks for a repaint. updateTiles then rebuilds the grid
 * or patches it. renderTile draws each tile from the PeakDetector segments that overlap it. The
 * last bounds, the cached tile span and the cached pixel size are the state shared between these
 * calls, and redraw replays the last bounds with a full rebuild.
 */
package org.obvobex.hook.nemo;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

import org.obvobex.hook.ImageRegion;
import org.obvobex.hook.LineSegment;

/**
 * Renders a contour image through tiling.
 */

public final class ContourRenderer implements Runnable {
	private volatile Thread thread = null;

	private Spectra spectrum;
	/**
	 * Both vectors hold PeakDetector levels and are paired by index, so the secondary level at
	 * index i is drawn in the same tile pass as primary level i.
	 */
	private Vector contourLines, // current contour lines
	secondaryLines; // secondary contour lines

	/**
	 * Holds ImageRegion tiles. On each rebuild path a tile is added only for a grid cell that no
	 * existing tile covers.
	 */
	private Vector tiles;
	private int divisionsX, divisionsY;
	private BufferedImage image;

	/**
	 * Anchors the tile grid, so tile edges always fall on origin + k * step.
	 */
	private float originX, originY;

	/**
	 * The cached step starts at 0, so the first updateTiles call always rebuilds. Any nonzero step
	 * differs from zero by more than 1% of zero.
	 */
	private float cachedWidth, cachedHeight, cachedStepX, cachedStepY;
	private float lastLeft, lastRight, lastTop, lastBottom;

	/**
	 * Creates a contour renderer by cutting the graphics area in rectangular
	 * tiles.
	 */
	public ContourRenderer(Spectra spectrum, Vector contourLines,
			Vector secondaryLines,
			float wi, float he, float oX, float or, float oY, float ot,
			Color primaryColor,
			Color secondaryColor, int divisionsX, int divisionsY) {
		this.spectrum = spectrum;
		this.contourLines = contourLines;
		if (this.contourLines.size() == 0)
			System.out.println("no positive contourLines");
		this.secondaryLines = secondaryLines;

		tiles = new Vector();

		this.divisionsX = divisionsX;
		this.divisionsY = divisionsY;
		this.originX = oX;
		this.originY = oY;

		cachedWidth = wi*1.0f;
		cachedHeight = he*1.0f;

		cachedStepX = 0.0f;
		cachedStepY = 0.0f;
	}

	/**
	 * Forces the tiles to be redrawn.
	 */
	public final void redraw() {
		updateTiles(lastLeft, lastRight, lastTop, lastBottom, true);
	}

	
	/**
	 * Builds one tile for the world rectangle, with a pixel size of width x height rounded up.
	 * Each level's overlapping segments are drawn in the spectrum's primary colour, followed by
	 * the paired secondary level in the secondary colour.
	 */
	private ImageRegion renderTile(float left,
									float right,
									float top, 
									float bot, 
									float offset,
									float width, 
									float height) {
		ImageRegion tile = new ImageRegion(left, right,top,bot);
		
		BufferedImage img = new BufferedImage((int)Math.ceil(width), (int)Math.ceil(height),
												BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D g2 = img.createGraphics();
		Vector localContourLines = new Vector();

		for (int i = (int) offset; i < contourLines.size(); i++) {
			PeakDetector contour = (PeakDetector) contourLines.elementAt(i);
			// Clearing keeps the list to this level's segments only. Without it, earlier levels
			// would be drawn again in the wrong colour.
			localContourLines.clear();
			contour.collectSegments(left, right, top, bot, localContourLines);
			
			if (spectrum.getPrimaryColor() != null) {
				g2.setColor(spectrum.getPrimaryColor());
				for (LineSegment current : (Vector<LineSegment>) localContourLines)
					current.draw(g2, left, right, top, bot, width, height);
			}
			
			// When there are fewer secondary levels than primary ones, the later primary levels
			// are drawn alone.
			if (secondaryLines.size() > i) { // case with secondary lines
				PeakDetector secondContour = (PeakDetector) secondaryLines.elementAt(i);
				localContourLines.clear();
				secondContour.collectSegments(left, right, top, bot, localContourLines);

				if (spectrum.getSecondaryColor() != null) {
					g2.setColor(spectrum.getSecondaryColor());
					for (LineSegment current : (Vector<LineSegment>) localContourLines)
						current.draw(g2, left, right, top, bot, width, height);
				}
			}
		}

		g2.dispose();
		tile.setImage(img);
		return tile;
	}

	private void updateTiles(float l, float r, float t, float b, boolean redraw) {
		lastLeft = l;
		lastRight = r;
		lastTop = t;
		lastBottom = b;

		// the definitive span is calculated by the last tile
		float stepX = (l - r) / divisionsX;
		float stepY = (t - b) / divisionsY;

		// there is a recoordination
		if (redraw
				|| Math.abs(stepX - cachedStepX) > Math.abs(cachedStepX) * 0.01
				|| Math.abs(stepY - cachedStepY) > Math.abs(cachedStepY) * 0.01) {

			// recompute origins
			l = (float) (originX + Math.ceil((l - originX) / stepX) * stepX);
			t = (float) (originY + Math.ceil((t - originY) / stepY) * stepY);

			tiles.clear(); // retire old tiles

			cachedStepY = stepY;
			cachedStepX = stepX;

			// computes new tiles
			for (int i = 0; i < divisionsX+1; i++)
				for (int j = 0; j < divisionsY+1; j++)
					tiles.add(renderTile(l - i * stepX, // left
									l - (i + 1) * stepX, // right
									t - j * stepY, // top
									t - (j + 1) * stepY, // bottom
									(float) spectrum.getOffset(), 
									(float) spectrum.getWidth()/divisionsX, 
									(float) spectrum.getHeight()/divisionsY));
			
		} else { // compute missing tiles
			// A step change of 1% or less reuses tiles (10 to 10.05), while a larger one rebuilds
			// them all (10 to 10.2). Here tiles covering no point of the current view are dropped
			// and missing ones are added.
			for (int k = tiles.size() - 1; k >= 0; k--) {
				ImageRegion old = (ImageRegion) tiles.elementAt(k);
				boolean used = false;
				for (int i = 0; i < divisionsX + 1 && !used; i++)
					for (int j = 0; j < divisionsY + 1 && !used; j++)
						used = old.contains(l - i * stepX, t - j * stepY);
				if (!used)
					tiles.removeElementAt(k);
			}
			for (int i = 0; i < divisionsX + 1; i++)
				for (int j = 0; j < divisionsY + 1; j++) {
					// is there already a tile covering this point?
					boolean found = false;
					for (int k = 0; k < tiles.size(); k++)
						if (((ImageRegion) tiles.elementAt(k)).contains(l - i
								* stepX, t - j * stepY)) {
							found = true;
							break;
						}
							
					if (!found) {
						// origin of the missing tile
						float tileLeft = (float) (originX + Math.ceil((l - i * stepX - originX) / stepX) * stepX);
						float tileTop = (float) (originY + Math.ceil((t - j * stepY - originY) / stepY) * stepY);
						tiles.add(renderTile(tileLeft, // left
											tileLeft - stepX, // right
											tileTop, // top
											tileTop - stepY, // bottom
											(float) spectrum.getOffset(),
                                            (float) (spectrum.getWidth()/divisionsX), 
                                            (float) (spectrum.getHeight()/divisionsY)));
					}
				}
		}
	}

	/**
	 * Returns a bitmap image associated with the specified coordinates.
	 */
	public final BufferedImage getImage(float left, float right, float top,
			float bottom) {

		boolean forcedUpdate = false;
		if (Math.abs(spectrum.getWidth() - cachedWidth) > Math
				.abs(cachedWidth) * 0.01
				|| Math.abs(spectrum.getHeight() - cachedHeight) > Math
						.abs(cachedHeight) * 0.01) {
			cachedWidth = (float)spectrum.getWidth();
			cachedHeight = (float)spectrum.getHeight();
			forcedUpdate = true;
		}

		// Because || short-circuits, resetNeedsRepaint is called only when neither the bounds nor
		// the size have changed.
		if (lastLeft != left || lastRight != right || lastTop != top
				|| lastBottom != bottom || forcedUpdate || spectrum
				.resetNeedsRepaint()) {

			// forcedUpdate acts as the redraw flag, so a size change rebuilds every tile. A pure
			// pan only patches tiles unless the step changed by more than 1%.
			updateTiles(left, right, top, bottom, forcedUpdate);

			image = new BufferedImage((int) spectrum.getWidth(),
					(int) spectrum.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
			
			Graphics2D g2 = image.createGraphics();

			ImageRegion tile = null;

			float stepX = (left - right) / divisionsX;
			float stepY = (top - bottom) / divisionsY;

			for (int i = 0; i < divisionsX+1; i++)
				for (int j = 0; j < divisionsY+1; j++)
					for (int k = 0; k < tiles.size(); k++) {
						tile = (ImageRegion) tiles.elementAt(k);
						if (tile.contains(left - i * stepX, top - j * stepY)) {
							g2.drawImage(tile.getImage(),
									(int) (((left - tile.getMinX()) * spectrum
											.getWidth()) / (left - right)),
									(int) (((top - tile.getMinY()) * spectrum
											.getHeight()) / (top - bottom)),
									null);
							// Only the first tile that contains a sample point is drawn for it.
							break;
						}
					}
			g2.dispose();
		}

		// When nothing has changed, the image from the previous call is returned as is.
		return image;
	}

	public final void run() {
		Thread thisThread = Thread.currentThread();
		while (null == thisThread) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}

		}
	}

}
