/*
 * Converts the stroke lists of the shared CurrentScreenData to and from a compact text form and
 * back. The get methods write each stroke as a start token then continuation tokens, ending the
 * stroke with "|". The set methods parse that text and append the values, with pen-up markers, to
 * the live lists. Locale.US keeps "." as the decimal separator, so the parsers can read what the
 * formatters write.
 */
package com.garnenor.v11.signing.data;

import android.graphics.PointF;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.LinkedList;
import java.util.Locale;
import java.util.NoSuchElementException;

public class SignatureDataHelper {

    private static final String TAG = SignatureDataHelper.class.getName();

    /**
     * Path tokens use two decimals: "M" starts a stroke and "L" continues it.
     */
    private static final String SVG_MFORMAT = "M%.2f,%.2f ";
    private static final String SVG_LFORMAT = "L%.2f,%.2f ";

    /**
     * Velocity tokens use one decimal and the same "V" prefix for both the start and the
     * continuation of a stroke.
     */
    private static final String XYS_MFORMAT = "V%.1f,%.1f ";
    private static final String XYS_LFORMAT = "V%.1f,%.1f ";

    /**
     * Pressure tokens: "P" starts a stroke and "Q" continues it.
     */
    private static final String P_MFORMAT = "P%.2f ";
    private static final String P_LFORMAT = "Q%.2f ";

    private static final String PIPE_DELIMITER = "|";
    private static final String SPACE_DELIMITER = " ";
    private static final String SEPARATOR = ",";

    /**
     * For [(1,2), (3,4), (-1,-1), (5,6), (-1,-1)] with the path formats it returns "M1.00,2.00
     * L3.00,4.00 |M5.00,6.00 |".
     */
    private static String getFormattedPath(LinkedList<PointF> coordinatesList, String afterPenUpFormat, String generalFormat)
            throws NullPointerException, NoSuchElementException, IllegalFormatException
    {

        StringBuffer fifoFinal = new StringBuffer();

        if (coordinatesList != null && coordinatesList.size() != 0) {

            // A list holding only a pen-up marker has no stroke to write.
            if (coordinatesList.size() == 1 && coordinatesList.get(0).x == -1 && coordinatesList.get(0).y == -1) {
                return "";
            }

            // Remove the trailing pen-up marker from a copy, so the shared list keeps it.
            coordinatesList = new LinkedList<PointF>(coordinatesList);
            coordinatesList.removeLast();
            PointF point = coordinatesList.getFirst();

            // Create point list for firstCoordinate
            int size = coordinatesList.size();
            // The first entry is taken to be a point and opens the first stroke.
            fifoFinal.append(String.format(Locale.US, afterPenUpFormat, point.x, point.y));

            for (int i = 1; i < size; i++) {

                point = coordinatesList.get(i);

                // At a marker the stroke is closed with "|", the next point opens a new stroke,
                // and i moves past that point. setCoordinates always puts a point after each
                // marker it adds for a "|" token.
                if (point.equals(-1, -1)) {
                    fifoFinal.append(PIPE_DELIMITER);
                    point = coordinatesList.get(i + 1);
                    fifoFinal.append(String.format(Locale.US, afterPenUpFormat, point.x, point.y));
                    i++;

                } else {
                    fifoFinal.append(String.format(Locale.US, generalFormat, point.x, point.y));
                }

            }

            // Close the last stroke
            fifoFinal.append(PIPE_DELIMITER);

        } else {

            return "";
        }

        return fifoFinal.toString();
    }

    public static String getSvgPath() throws NullPointerException, NoSuchElementException,
            IllegalFormatException {
        return getFormattedPath(CurrentScreenData.getInstance().getPlottedCoordinates(), SVG_MFORMAT, SVG_LFORMAT);
    }

    /**
     * Parses text in the form getFormattedPath writes and appends to fifoFinal without clearing
     * it; "M1.00,2.00 L3.00,4.00 |M5.00,6.00 |" adds (1,2), (3,4), (-1,-1), (5,6), (-1,-1).
     */
    private static void setCoordinates(String str, LinkedList<PointF> fifoFinal) {

        String[] temp = null;


        LinkedList<String> coordinates = new LinkedList<String>(Arrays
                .asList(str.split(SPACE_DELIMITER)));

        int counter = 0;

        // counter stays 0, so the head token is always parsed and then removed; the loop stops
        // with the closing "|" token left unparsed.
        while (coordinates.size() > 1) {

            if (coordinates.get(counter).indexOf(PIPE_DELIMITER) != -1) {

                fifoFinal.add(new PointF(-1, -1));

                // A token such as "|M5.00,6.00" drops two characters, the "|" and the letter.
                temp = coordinates.get(counter).substring(2).split(SEPARATOR);
            } else {

                temp = coordinates.get(counter).substring(1).split(SEPARATOR);
            }

            fifoFinal.add(new PointF(Float.parseFloat(temp[0]), Float.parseFloat(temp[1])));
            coordinates.remove(counter);
        }

        // Ends the last stroke with a marker, in place of the unparsed closing "|".
        fifoFinal.add(new PointF(-1, -1));

    }


    public static void setSignatureSpeedCoordinates(String str) {
        LinkedList<PointF> fifoFinal = CurrentScreenData.getInstance().getVelocityCoordinates();
        setCoordinates(str, fifoFinal);

    }

    public static void setSignaturePathCoordinates(String str) {
        LinkedList<PointF> fifoFinal = CurrentScreenData.getInstance().getPlottedCoordinates();
        setCoordinates(str, fifoFinal);

    }

    /**
     * Same parsing as setCoordinates for pressure text; "P0.50 Q0.60 |P0.70 |" appends 0.5, 0.6,
     * -1, 0.7, -1 to the live list.
     */
    public static void setSignaturePressureCoordinates(String str) {
        LinkedList<Float> fifoFinal = CurrentScreenData.getInstance().getPressureValues();

        String temp = null;

        LinkedList<String> coordinates = new LinkedList<String>(Arrays
                .asList(str.split(SPACE_DELIMITER)));

        int counter = 0;

        while (coordinates.size() > 1) {

            if (coordinates.get(counter).indexOf(PIPE_DELIMITER) != -1) {
                fifoFinal.add(Float.valueOf(-1));
                temp = coordinates.get(counter).substring(2);
            } else {
                temp = coordinates.get(counter).substring(1);
            }

            fifoFinal.add(Float.parseFloat(temp));
            coordinates.remove(counter);
        }

        fifoFinal.add(Float.valueOf(-1));

    }

    public static String getSvgSpeed() throws NullPointerException, NoSuchElementException,
            IllegalFormatException {
        return getFormattedPath(CurrentScreenData.getInstance().getVelocityCoordinates(), XYS_MFORMAT, XYS_LFORMAT);
    }

    /**
     * Same walk as getFormattedPath: "P" starts a stroke and "Q" continues it. The trailing -1 is
     * left out; the shared list keeps it.
     */
    public static String getSvgPressure() throws NullPointerException, NoSuchElementException,
            IllegalFormatException {

        LinkedList<Float> pressureList = CurrentScreenData.getInstance().getPressureValues();
        StringBuffer fifoPressureFinal = new StringBuffer();

        if (pressureList != null && pressureList.size() != 0) {

            if (pressureList.size() == 1 && pressureList.get(0) == -1) {
                return "";
            }

            // The copy is trimmed, so the -1 that ends the last stroke stays in the shared list.
            pressureList = new LinkedList<Float>(pressureList);
            pressureList.removeLast();
            Float floatpoint = pressureList.getFirst();

            // Create point list for firstCoordinate
            int size = pressureList.size();
            fifoPressureFinal.append(String.format(Locale.US, P_MFORMAT, floatpoint));

            for (int i = 1; i < size; i++) {

                floatpoint = pressureList.get(i);

                // A -1 is a pen-up marker: the stroke is closed and the next value opens a new one
                // with "P".
                if (floatpoint == -1) {
                    fifoPressureFinal.append(PIPE_DELIMITER);
                    floatpoint = pressureList.get(i + 1);
                    fifoPressureFinal.append(String.format(Locale.US, P_MFORMAT, floatpoint));
                    i++;

                } else {
                    fifoPressureFinal.append(String.format(Locale.US, P_LFORMAT, floatpoint));
                }

            }

            // Close the last stroke
            fifoPressureFinal.append(PIPE_DELIMITER);

        } else {

            return "";
        }

        return fifoPressureFinal.toString();
    }

}
