/*
 * Runs peak detection over a benchmark folder: each XML file in its xml subfolder names a JCAMP
 * spectrum in the jcamp subfolder and lists expected peak positions. For each case run calls
 * evaluateTestCase, readSpectrum and detectPeaks in that order, and the three pass their data only
 * through the currentSpectrum, peakList and spectraData fields; the result printed per case is the
 * difference between expected and detected peak counts.
 */
package org.obvobex.hook.math.peakdetection;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.obvobex.hook.converter.Jcamp;
import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.nemo.signal.NMRSignal1D;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class BenchmarkPeakDetection {

	private File directory;
	private String currentSpectrum;
	private double[] peakList;
	private SpectraData spectraData;
	private Jcamp converter;
	
	public BenchmarkPeakDetection(String testDirectory) {
		this.directory = new File(testDirectory);
		// A path that is missing or not a directory fails at construction with an unchecked
		// exception.
		if(!this.directory.isDirectory()) throw new IllegalArgumentException();
		
		converter = new Jcamp();
		
	}

	public void run() {
		File myDir = new File(this.directory.getAbsolutePath() + "/xml");

		// Without an xml subfolder run returns silently.
		if(!myDir.isDirectory()) return;
		
		String[] children = myDir.list();
		
		for(int i=0; i < children.length; i++) {
			if(!children[i].matches(".*\\.xml"))
				continue;
			
			// Sets currentSpectrum and peakList for the next two calls. If parsing fails,
			// peakList is left null and the case is skipped.
			evaluateTestCase(children[i]);

			if(peakList != null && readSpectrum())
				detectPeaks();
		}
	}
	
private void detectPeaks() {
		
		int s = spectraData.getNbPoints();
		double x[] = new double[s];
		double y[] = new double[s];
		
		double firstX = spectraData.getFirstX();
		double step = spectraData.getInterval();
		
		// A negative interval means x falls along the data, so both arrays are filled back to
		// front to ascend; firstX 10, step −1 and 3 points give x = {8, 9, 10} with y reversed
		// alongside.
		if(step < 0) {
			for (int j = 0; j < s; j++) {
				x[s - j - 1] = firstX + j * step;
				y[s - j - 1] = spectraData.getY(j);
			}
		} else {
			for (int j = 0; j < s; j++) {
				x[j] = firstX + j * step;
				y[j] = spectraData.getY(j); 
			}
		}
		
		NMRSignal1D[] sigs = PeakFinders.simpleThresholdedDetection(x, y, 40,
				10000, 3, 0);
		
		// Prints expected minus detected count, positive when fewer peaks were found; a null
		// result prints nothing.
		if(sigs != null)
			System.out.println("diff peaks: " + String.valueOf(peakList.length - sigs.length));
		
	}

private boolean readSpectrum() {
	
	String url = "file://" + directory.getAbsoluteFile() + "/jcamp/" + currentSpectrum;
	
	spectraData = new SpectraData();
	URL urlObj;
	// Only a malformed URL yields false; once convert returns, the read counts as successful.
	try {
		urlObj = new URL(url);
		converter.convert(urlObj, spectraData);
		return true;
	} catch (MalformedURLException e) {
		e.printStackTrace();
		return false;
	}
}

private void evaluateTestCase(String caseXML) {
	System.out.println(caseXML);
	peakList = null;
	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	try {
		// Both features are set on the factory before the builder is created so that they apply to
		// it; an unsupported feature raises ParserConfigurationException and the case is skipped.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();

		Document document = builder.parse(
				new File(directory + "/xml/" + caseXML));

		// Expects the root element to carry a filename
		// attribute.
		Node root = document.getDocumentElement();
		NamedNodeMap rootAtts = root.getAttributes();
		Node file = rootAtts.getNamedItem("filename");
		this.currentSpectrum = file.getNodeValue();

		NodeList children = root.getChildNodes();
		int nbPeaks = children.getLength();
		// Sized to every child node, text included, then trimmed to the number of peak elements
		// actually read.
		double[] pList = new double[nbPeaks];
		int pListIndex = 0;

		for (int i = 0; i < nbPeaks; i++) {
			Node currentNode = children.item(i);
			// Only obvobex:peak elements count. Each needs a position attribute parsable as a
			// double.
			if ("obvobex:peak".equals(currentNode.getNodeName())) {
				String peak = currentNode.getAttributes()
				.getNamedItem("position").getNodeValue();
				pList[pListIndex++] = Double.parseDouble(peak);
				
			}
		}
		
		peakList = new double[pListIndex];
		System.arraycopy(pList, 0, peakList, 0, pListIndex);

	} catch (ParserConfigurationException e) {
		e.printStackTrace();
		return;
	} catch (SAXException e) {
		e.printStackTrace();
		return;
	} catch (IOException e) {
		e.printStackTrace();
		return;
	}

}
	
	public static void main(String[] args) {
		
		BenchmarkPeakDetection bench;
		
		bench = new BenchmarkPeakDetection("/home/user/source/BenchmarkPeakDetection/");

		bench.run();
		
	}

}
