package com.lanlarex.tasker.schedules.rules.sunequation;

public class SunEquations {
	private double _sunRise = Double.NaN;
	private double _sunSet = Double.NaN;
	
	/**
	 * Both values are NaN until calculate has run.
	 */
	public double getSunrise() {
		return _sunRise;
	}
	
	public double getSunset() {
		return _sunSet;
	}
	
	public void calculate(int daysPastJan1, double latitude, double longitude) {
		// find day of the year
		
		// north is positive; these equations count west positive, the location east positive
		longitude = -longitude;
		
        // Mean solar noon as a day number. The longitude term adds a fraction of a day, e.g. 90°
        // west becomes +90 and adds 0.25.
        double J = 2.4515450009E06 + (longitude / 360.0) + daysPastJan1;
        
        // ECMA: position in orbit = ((360˚ / 365.242) x (julian - 2447891.5)) + (360˚ x longitude/360)
        double M = (357.5291 + (0.98560028 * (J - 2451545.0))) % 360;
        
        // ECMA: equation of the centre = 1.914˚ x sin(position in orbit) + 0.02˚ x sin(2 x position in orbit) + 0.0003˚ x sin(3 x position in orbit)
        double C = ((1.9148 * Math.sin(getRadiansFromDegrees(M))) +
                    (0.0200 * Math.sin(getRadiansFromDegrees(2 * M))) +
                    (0.0003 * Math.sin(getRadiansFromDegrees(3 * M))));
        
        // ECMA: ecliptic longitude = position in orbit + equation of the centre + 180˚ + longitude of perihelion
        double λ = (M + 102.9372 + C + 180) % 360;
        
        // ECMA: solar transit = julian date + ((0.0053 x sin(position in orbit) - (0.0069 x sin(2 x ecliptic longitude))
        double jTransit = J + 0.0053 * Math.sin(getRadiansFromDegrees(M)) - 0.0069 * Math.sin(getRadiansFromDegrees(2 * λ));
        
        double newM = 0, newC = 0, newλ = 0;
        
        for (int i = 0; i < 3; ++i) {
	        // Anomaly and ecliptic longitude are recomputed at the transit time. These values, not
	        // M and λ, feed the declination and the sunset.
	        newM = (357.5291 + (0.98560028 * (jTransit - 2451545.0))) % 360;
	        newC = ((1.9148 * Math.sin(getRadiansFromDegrees(newM))) +
	                (0.0200 * Math.sin(getRadiansFromDegrees(2 * newM))) +
	                (0.0003 * Math.sin(getRadiansFromDegrees(3 * newM))));
	        
	        newλ = (newM + 102.9372 + newC + 180) % 360;
        }
        
        
        
        // ECMA: declination of the sun = arcsin(sin(ecliptic longitude) x sin(axial tilt))
        // The 23.45 is axial tilt in degrees.
        double δ = getDegreesFromRadians(Math.asin(Math.sin(getRadiansFromDegrees(newλ)) * Math.sin(getRadiansFromDegrees(23.45))));

        // ECMA: hour angle = arccos((sin(-0.83) - (sin(latitude) x sin(declination of the sun)))/(cos(latitude) x cos(declination of the sun)))
        double H = getDegreesFromRadians(Math.acos((Math.sin(getRadiansFromDegrees(-0.83)) - (Math.sin(getRadiansFromDegrees(latitude)) * Math.sin(getRadiansFromDegrees(δ)))) /
                                       (Math.cos(getRadiansFromDegrees(latitude)) * Math.cos(getRadiansFromDegrees( δ)))));
        

        // julian sunset
        double JJ = 2.4515450009E06 + (H + longitude) / 360.0 + daysPastJan1;
        // When the acos argument falls outside [-1, 1], as in polar day or night, H is NaN, so
        // sunset and sunrise are NaN too.
        _sunSet = JJ + (0.0053 * Math.sin(getRadiansFromDegrees(newM)) - 0.0069 * Math.sin(getRadiansFromDegrees(2 * newλ)));
        
        
        
        // Sunrise mirrors sunset about transit: a transit of .50 and a sunset of .75 give a
        // sunrise of .25.
        _sunRise = jTransit - (_sunSet - jTransit);
	}
	
    private double getRadiansFromDegrees(double angdeg) { return (angdeg / 180.0 * Math.PI); }
    private double getDegreesFromRadians(double angrad) { return (angrad * 180.0 / Math.PI); }

}
