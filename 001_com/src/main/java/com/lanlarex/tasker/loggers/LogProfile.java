package com.lanlarex.tasker.loggers;

import com.dallelor.janoslib.text.QuickDateFormat;

import java.util.Json;

/**
 * a single logger log file profile
 */
public class LogProfile {


    /**
     * the timestamp format to use
     */
    public String TimestampFormat;
    /**
     * the schema values
     */
    public String Schema;
    /**
     * a list of the formatted tags that will serve as the first row in the file
     */
    public String Header;
    /**
     * the date format
     */
    public QuickDateFormat DateFormat;
    /**
     * true if null values should be logged on boot
     */
    public boolean LogNullOnBoot;
    /**
     * the file name of the file this profile corresponds to
     */
    public String FileName;
    /**
     * true if this log profile is enabled
     */
    public boolean Enabled;
    /**
     * the name of this log profile
     */
    public String Name;
    /**
     * the number of files to retain
     */
    public int FilesToRetain;
    /**
     * the value to log when an error happens
     */
    public String ValueToLogOnError;


    /**
     * creates a new instance
     *
     * @param logProfileJson the Json configuration of the log profile
     */
    LogProfile(Json logProfileJson) {

        // Defaults are set first. Each optional key below overrides them only when present, so a
        // missing key keeps these values, for example FilesToRetain stays 1.
        FilesToRetain = 1;

        DateFormat = new QuickDateFormat("MM/dd/yy HH:mm:ss zzz");

        LogNullOnBoot = true;

        ValueToLogOnError = "null";

        Enabled = logProfileJson.getBoolean("Enabled");
        System.out.println("Enabled: " + Enabled);

        Name = logProfileJson.getString("Name");
        System.out.println("Name: " + Name);

        // Params holds the file settings. FileName, Header and Schema are read without a presence
        // check, unlike the optional keys that follow.
        Json paramsJson = (Json) logProfileJson.get("Params");

        FileName = paramsJson.getString("FileName");
        System.out.println("FileName: " + FileName);

        Header = paramsJson.getString("Header");
        System.out.println("Header: " + Header);

        Schema = paramsJson.getString("Schema");
        System.out.println("Schema: " + Schema);

        if (paramsJson.containsKey("FilesToRetain")) {
            FilesToRetain = paramsJson.getInt("FilesToRetain");
            System.out.println("FilesToRetain: " + FilesToRetain);
        }

        if (paramsJson.containsKey("TimestampFormat")) {
            String timestampFormat = paramsJson.getString("TimestampFormat");
            // An empty TimestampFormat is ignored, which leaves TimestampFormat null and
            // DateFormat on the default pattern above.
            if (!"".equals(timestampFormat)) {
                TimestampFormat = timestampFormat;
                System.out.println("TimestampFormat: " + TimestampFormat);

                // DateFormat is rebuilt from the custom pattern, so it replaces the default one
                // set at the top.
                DateFormat = new QuickDateFormat(TimestampFormat);
            }
        }

        if (paramsJson.containsKey("LogNullOnBoot")) {
            LogNullOnBoot = paramsJson.getBoolean("LogNullOnBoot");
            System.out.println("LogNullOnBoot: " + LogNullOnBoot);
        }

        if (paramsJson.containsKey("ValueToLogOnError")) {
            ValueToLogOnError = paramsJson.getString("ValueToLogOnError");
            System.out.println("ValueToLogOnError: " + ValueToLogOnError);
        }
    }
}
