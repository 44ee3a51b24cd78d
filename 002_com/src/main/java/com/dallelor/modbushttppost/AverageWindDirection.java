/*
 * Keeps a sliding time window of wind-direction samples, each split into a NorthSouth and an
 * EastWest component, and turns them into one compass bearing. addDirection appends a sample and
 * drops samples older than the configured averaging period. getAverage sums the components of
 * every sample still in the window and converts the sum to degrees. Both methods lock the same
 * list, so samples can be added from one thread while another reads the average.
 */
package com.dallelor.modbushttppost;

import com.dallelor.janoslib.logger.FileLog;
import com.dallelor.janoslib.logger.LogOptions;
import com.dallelor.janoslib.logger.Logger;
import com.dallelor.janoslib.system.Application;
import com.dallelor.janoslib.utils.DateUtils;

import java.util.ArrayList;

public class AverageWindDirection {
    private static final Logger LOG = FileLog.getLog(
            new LogOptions("/temp/" + Application.getAppName() + "_averagewind.log"));
    private final ArrayList<WindDirectionEntry> _windDirectionEntries = new ArrayList<>();

    public void addDirection(WindDirectionEntry windDirectionEntry) {
        synchronized (_windDirectionEntries) {
            _windDirectionEntries.add(windDirectionEntry);

            // The list is kept in insertion order, so only the head needs checking. Entries are
            // dropped from the front until the first one inside the window is reached. For
            // example, a period of 10 minutes gives a cutoff of now minus 600000 ms.
            while(DateUtils.now() - (WindReportConfig.getAveragePeriodInMinutes() * 60000.0) > _windDirectionEntries.get(0).Timestamp) {
                windDirectionEntry = _windDirectionEntries.remove(0);
            }
        }

        LOG.info("average wind direction: " + getAverage());
    }

    public double getAverage() {
        synchronized (_windDirectionEntries) {
            if (0 < _windDirectionEntries.size()) {
                double northSouthAggregate = 0;
                double eastWestAggregate = 0;

                for(WindDirectionEntry windDirectionEntry: _windDirectionEntries) {
                    northSouthAggregate += windDirectionEntry.NorthSouth;
                    eastWestAggregate += windDirectionEntry.EastWest;
                }

                // When the components cancel out exactly, no direction can be defined. The method
                // returns 0, the same result as an empty window.
                if (0 == eastWestAggregate  && 0 == northSouthAggregate) {
                    return 0;
                }

                LOG.info("northSouthAggregate: " + northSouthAggregate);
                LOG.info("eastWestAggregate: " + eastWestAggregate);

                // atan2(east, north) measures the angle from north toward east, which is a compass
                // bearing. For example, north 1 and east 1 give π/4, or 45°. North 0 and east −1
                // give −π/2, which becomes −90° and is shifted to 270° below.
                double averageDirectionRadians = Math.atan2(eastWestAggregate, northSouthAggregate);
                LOG.info(String.format("averageDirectionRadians: %f", averageDirectionRadians));
                double averageDirection = (180 * averageDirectionRadians)/Math.PI;
                if (0 > averageDirection) {
                    averageDirection += 360;
                }

                LOG.info("averageDirection: " + averageDirection);

                return averageDirection;
            }

            return 0;
        }
    }
}
