/*
 * Checks two parts of the form screen's stroke data. The first is that the SVG path and pressure
 * texts from CurrentScreenData parse back through SignatureDataHelper to the same points and
 * pressures. The second is that SigningMetadata finds a stroke that crosses an erased rectangle.
 * The default locale and the CurrentScreenData singleton are restored after each test.
 */
package com.garnenor.v11.signing.data;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stroke data that the form screen stores per page and that its undo redraws from. */
@RunWith(RobolectricTestRunner.class)
public class SigningDataTest {

	private final Locale locale = Locale.getDefault();

	@After
	public void tearDown() {
		Locale.setDefault(locale);
		CurrentScreenData.getInstance().destroyAll();
	}

	@Test
	public void storedStrokesReadBackTheSameAnyTimeInAnyLocale() {
		// In the German locale the decimal separator is a comma, so 20.5 would not read back if
		// the formatting followed the default locale.
		Locale.setDefault(Locale.GERMANY);
		CurrentScreenData screen = CurrentScreenData.getInstance();
		// Each (-1,-1) point gets pressure -1 and every other point gets 0.5, so both kinds of
		// value pass through the two texts.
		for (PointF point : new PointF[] { new PointF(20.5f, 30), new PointF(40, 50), new PointF(-1, -1), new PointF(60, 70),
				new PointF(-1, -1) }) {
			screen.setPlottedCoordinates(point);
			screen.setPressureValue(point.x < 0 ? -1f : 0.5f);
		}
		String path = screen.returnPlottedCoordinatesFormattedAsSvg();
		String pressure = screen.returnPressureValuesFormattedAsSvg();
		// Formatting a second time must give the same text, so reading the values does not consume
		// them.
		assertEquals(path, screen.returnPlottedCoordinatesFormattedAsSvg());
		assertEquals(pressure, screen.returnPressureValuesFormattedAsSvg());

		ArrayList<PointF> plotted = new ArrayList<PointF>(screen.getPlottedCoordinates());
		ArrayList<Float> pressures = new ArrayList<Float>(screen.getPressureValues());
		// The values are cleared before parsing, so the comparisons show that parsing alone
		// rebuilt them.
		screen.clearSignatureValues();
		SignatureDataHelper.setSignaturePathCoordinates(path);
		SignatureDataHelper.setSignaturePressureCoordinates(pressure);
		assertEquals(plotted, screen.getPlottedCoordinates());
		assertEquals(pressures, screen.getPressureValues());
	}

	@Test
	public void undoFindsAStraightStrokeNearTheErasedOne() {
		SigningMetadata metadata = new SigningMetadata(300, 400);
		metadata.initializeRect(0);
		// A horizontal stroke from (20,50) to (80,50) is recorded, starting at index 0, in a 300
		// by 400 area.
		metadata.setEnclosingRect(new PointF(20, 50));
		metadata.setEnclosingRect(new PointF(80, 50));
		metadata.classifyStrokes(1);

		// The query rectangle, x 30 to 60 and y 40 to 60, crosses the middle of the stroke and
		// neither of its ends; the single hit covers points 0 to 1.
		ArrayList<SigningMetadata.StrokeRect> near = metadata.getIntersectedRects(new RectF(30, 40, 60, 60));
		assertEquals(1, near.size());
		assertEquals(Arrays.asList(0, 1), Arrays.asList(near.get(0).mStartIndex, near.get(0).mEndIndex));
	}
}
