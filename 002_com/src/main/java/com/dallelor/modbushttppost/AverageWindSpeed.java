/*
 * Keeps a sliding time window of wind-speed samples and reports their plain arithmetic mean.
 * Adding a sample and reading the mean both lock the same list. Samples older than the configured
 * averaging period are dropped whenever a new sample is added.
 */
package com.dallelor.modbushttppost;

import com.dallelor.janoslib.logger.FileLog;
import com.dallelor.janoslib.logger.LogOptions;
import com.dallelor.janoslib.logger.Logger;
import com.dallelor.janoslib.system.Application;
import com.dallelor.janoslib.utils.DateUtils;

import java.util.ArrayList;

public class AverageWindSpeed {
    private static final Logger _log = FileLog.getLog(
            new LogOptions("/temp/" + Application.getAppName() + "_averagewind.log"));

    private final ArrayList<WindSpeedEntry> _windSpeedEntries = new ArrayList<>();

    public void addSpeed(WindSpeedEntry windSpeedEntry) {
        synchronized (_windSpeedEntries) {
            _windSpeedEntries.add(windSpeedEntry);

            // The list is in insertion order, so removal from the front drops the oldest samples
            // first and stops at the first one inside the window.
            while(DateUtils.now() - (WindReportConfig.getAveragePeriodInMinutes() * 60000.0) > _windSpeedEntries.get(0).Timestamp) {
                windSpeedEntry = _windSpeedEntries.remove(0);
            }
        }
    }

    public double getAverage() {
        synchronized (_windSpeedEntries) {
            if (0 < _windSpeedEntries.size()) {
                double windSpeedAggregate = 0;

                for (WindSpeedEntry windSpeedEntry: _windSpeedEntries) {
                    windSpeedAggregate += windSpeedEntry.Speed;
                }

                // Unweighted mean of the samples in the window. For example, speeds 4, 6 and 11
                // give 21 / 3 = 7. An empty window returns 0.
                return windSpeedAggregate / _windSpeedEntries.size();
            }

            return 0;
        }
    }
}
