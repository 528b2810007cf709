/*
 * Converts distances between meters, kilometers, miles and feet with fixed factors, computes the
 * great-circle distance between two coordinates in meters, and formats a meter value for display;
 * formatDistance uses the conversion methods.
 */
package com.daldeza.samy.util;

import android.annotation.SuppressLint;

public class MathFunctions
{
    private static final double MILES_FACTOR = 0.00062137199;
    private static final double FEET_FACTOR = 3.2808;

    public static double FromMetersToMiles(double meters)
    {
        return meters * MILES_FACTOR;
    }

    public static double FromMetersToKilometers(double meters)
    {
        return meters / 1000;
    }

    public static double FromMilesToMeters(double miles)
    {
        return miles / MILES_FACTOR;
    }

    public static double FromMetersToFeet(double meters)
    {
        return meters * FEET_FACTOR;
    }

    public static double FromFeetToMeters(double feet)
    {
        return feet / FEET_FACTOR;
    }

    //meters
    public static double distFrom(double lat1, double lng1, double lat2, double lng2)
    {
        double earthRadius = 6371; // kilometers
        double dLat = Math.toRadians(lat1 - lat2);
        double dLng = Math.toRadians(lng1 - lng2);
        double sindLat = Math.sin(dLat / 2);
        double sindLng = Math.sin(dLng / 2);
        // For two points one degree of latitude apart on one meridian, a is about 7.6e-5, c about
        // 0.01745 and the result about 111195 m.
        double a = Math.pow(sindLat, 2) + Math.pow(sindLng, 2)
                * Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(lat1));
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double dist = earthRadius * c;

        return (dist * 1000);
    }


    /**
     * String.format uses the default locale, so the decimal separator varies by device.
     */
    @SuppressLint("DefaultLocale")
    public static String formatDistance(String currentUnit, double meters)
    {
        String res;
        // Above 1000 m, MI in any letter case gives miles and any other unit kilometers: 1500 m
        // with KM gives 1.5 KM.
        if (meters > 1000)
        {
            if (currentUnit.equalsIgnoreCase("MI"))
            {
                res = String.format("%.1f %s", FromMetersToMiles(meters), currentUnit);
            }
            else
            {
                res = String.format("%.1f %s", MathFunctions.FromMetersToKilometers(meters), currentUnit);
            }

        }
        else if (meters <= 1000 && meters > 0d)
        {
            // At or below 1000 m, MI switches to feet: 500 m gives 1640.4 ft.
            if (currentUnit.equalsIgnoreCase("MI"))
            {
                res = String.format("%.1f ft", MathFunctions.FromMetersToFeet(meters));
            }
            else
            {
                res = String.format("%.1f m", meters);
            }
        }
        else
        {
            // Zero and negative distances land here.
            res = "n/a " + currentUnit;
        }

        return res;
    }
}
