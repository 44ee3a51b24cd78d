/*
 * Writes a timestamped line to the file of a named log profile and prunes older files that match
 * that profile's name pattern. execute resolves the profile through the task's workspace
 * configuration and hands off to logEntry. logEntry expands the file name, creates directories,
 * writes a header for a new file, writes one all-null line on the first run if asked, then appends
 * the entry. Whenever the expanded file name differs from the last one written, newFileCreated
 * turns the name pattern into a regex, using getDateReplacer for date placeholders, and deletes
 * matching files beyond the retention count. The instance keeps state between runs: the resolved
 * profile, the last file name and whether the null line was handled.
 */
package com.lanlarex.tasker.tasks.actions.logger;

import com.lanlarex.sorting.FileDateComparer;
import com.lanlarex.sorting.QuickSort;
import com.lanlarex.tasker.AssemblyInfo;
import com.lanlarex.tasker.TextReplacer;
import com.lanlarex.tasker.loggers.LogProfile;
import com.lanlarex.tasker.loggers.LogProfilesCollection;
import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskConfiguration;
import com.lanlarex.tasker.tasks.TaskRuntime;
import com.lanlarex.tasker.tasks.actions.Action;
import com.lanlarex.tasker.workspaces.WorkspaceFile;
import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.janoslib.logger.Logger;
import com.dallelor.janoslib.text.QuickDateFormat;
import com.dallelor.janoslib.utils.FileUtils;
import com.dallelor.janoslib.utils.HexUtils;
import com.dallelor.janoslib.utils.StringUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Json;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogProfileMethod extends Action
{
    /**
     * Shared by all instances; retention steps are logged here rather than to the profile's own
     * file.
     */
    private static final Logger FILE_RETENTION_LOG = Logger.getLogger(AssemblyInfo.getInstance().getName() + "_fileretention.log");
    /**
     * Used only to print a file's modification time in debug output before deletion.
     */
    private static final QuickDateFormat QUICK_DATE_FORMAT = QuickDateFormat.getDefault();

    private final String _logProfileName;
    /**
     * Resolved again on every execute; the private methods assume it is non-null.
     */
    private LogProfile _logProfile;
    /**
     * Set by logEntry and nullEntry from the current file name. newFileCreated scans this
     * directory, so retention applies to the folder of the latest write.
     */
    private File _parentDirectory;
    /**
     * Name of the last file written. Because it starts empty, the first write of each instance
     * triggers retention.
     */
    private String _compiledName = "";
    /**
     * Lets the null line be considered only once per instance, on its first logged entry.
     */
    private boolean _nullEntryCreated = false;
    /**
     * Refreshed from the scope at each execute and read by all the private helpers.
     */
    private boolean _debug_ = false;

    public LogProfileMethod(Task parentTask, Json paramJson)
    {
        super(parentTask, paramJson);
        _logProfileName = _paramsJson.getString("ProfileName");
    }

    @Override
    public void execute(TaskRuntime taskRuntime) throws Throwable
    {
        long start = System.currentTimeMillis();

        try {
            _debug_ = taskRuntime.Scope.isDebug();

            if (_debug_) System.out.println("      Log to " + _logProfileName);

            TaskConfiguration taskConfiguration = _parentTask.getTaskConfiguration();
            WorkspaceFile workspaceConfigurationFile = taskConfiguration.getWorkspaceConfigurationFile();
            LogProfilesCollection logProfileCollection = workspaceConfigurationFile.getLoggerProfileCollection();

            if (_debug_) System.out.println("      logProfileCollection = " + logProfileCollection);

            // A name with no matching profile ends the run without writing anything and without an
            // error.
            _logProfile = logProfileCollection.getByName(_logProfileName);

            if (_debug_) System.out.println("      logProfile: " + _logProfile);

            if( null != _logProfile ) {
                logEntry(taskRuntime);
            }

        } catch(Exception ex) {
            // Errors from the lookup chain and from logEntry are wrapped with the profile name.
            // Failures in nullEntry never reach here because it logs them itself.
            throw new Exception("Error executing Log Profile: " + _logProfileName).initCause(ex);
        }

        long elapsed = System.currentTimeMillis() - start;
        // Timing is printed on every successful run, not only in debug mode.
        System.out.println(String.format("      %s took %d",
                                         getClass().getName(),
                                         elapsed));

    }


    /**
     * Writes a line in the profile's layout with every value shown as null. Unlike logEntry, it
     * reports failures through AppLog instead of throwing, so a failed null line does not stop the
     * real entry that follows.
     */
    private void nullEntry(TaskRuntime taskRuntime)
    {
        long start = System.currentTimeMillis();

        // Evaluated outside the try block, so an exception here reaches the caller.
        String filename = evaluateFilename(taskRuntime);

        try
        {
            if (_debug_) System.out.println("filename: " + filename);

            File file = new File(filename);

            _parentDirectory = file.getAbsoluteFile().getParentFile();

            if (_debug_) System.out.println("parentDirectory.getPath(): " + _parentDirectory.getPath());

            if (_debug_) System.out.println("parentDirectory.exists(): " + _parentDirectory.exists());

            if (!_parentDirectory.exists()) {
                if (_debug_) System.out.println("Create directory for " + _parentDirectory.getPath());
                _parentDirectory.mkdir();
            }

            //------------------------------------------------------------------------------------------------

            // build the schema with every placeholder replaced by null
            String nullEntry = _logProfile.Schema;
            while (-1 != nullEntry.indexOf("{{")){
                // Each pass cuts from the first "{{" through the first "}}", so a schema "{{a}},
                // {{b}}" becomes "null, null".
                nullEntry = nullEntry.substring(0, nullEntry.indexOf("{{")) + "null" + nullEntry.substring(nullEntry.indexOf("}}") + "}}".length());
            }

            if (_debug_) System.out.println("nullEntry: " + nullEntry);

            //------------------------------------------------------------------------------------------------

            String line = _logProfile.DateFormat.format(System.currentTimeMillis()) + ", " +
                    nullEntry + "\r\n";

            // Unlike the header, this line is encoded with the platform default charset rather
            // than StringUtils.getEscapedBytes.
            FileUtils.appendAllBytes(filename, line.getBytes());

            // Recording the name here means the check in logEntry right afterwards finds it
            // unchanged, so retention runs once for the same file.
            if (!_compiledName.equals(filename)) {
                newFileCreated();
                _compiledName = filename;
            }

        }
        catch(Exception ex) {
            AppLog.error("error logging entry to " + filename, ex);
        }

        long elapsed = System.currentTimeMillis() - start;
        if (_debug_) System.out.println("elapsed: " + elapsed);

    }

    /**
     * Expands the profile's Header against the scope and appends it as one CRLF-terminated line; a
     * null or empty header writes nothing.
     */
    private void logHeader(String filename, TaskRuntime taskRuntime) throws IOException {
        if( (null != _logProfile.Header) && (0 != _logProfile.Header.length()) ) {

            String schemaResult = TextReplacer.replace(_logProfile.Header,
                                                       taskRuntime.Scope);

            if (_debug_) System.out.println("schemaResult: " + schemaResult);

            String line = schemaResult + "\r\n";

            byte[] bytes = StringUtils.getEscapedBytes(line);

            FileUtils.appendAllBytes(filename, bytes);

        }

    }

    /**
     * Main write path for execute. The existence check must come before any write, so the header
     * goes only into a file that did not exist. The null line must come before the entry so it
     * appears first after a restart.
     */
    private void logEntry(TaskRuntime taskRuntime)
    {

        String filename = evaluateFilename(taskRuntime);

        try
        {
            if (_debug_) System.out.println("filename: " + filename);

            File file = new File(filename);

            if (_debug_) System.out.println(String.format("%s exists? %s",
                                                          filename,
                                                          String.valueOf(file.exists())));

            _parentDirectory = file.getAbsoluteFile().getParentFile();

            if (_debug_) System.out.println("parentDirectory.getPath(): " + _parentDirectory.getPath());

            if (_debug_) System.out.println("parentDirectory.exists(): " + _parentDirectory.exists());

            if (!_parentDirectory.exists()) {
                if (_debug_) System.out.println("Create directory for " + _parentDirectory.getPath());
                // mkdirs creates every missing level of the path.
                _parentDirectory.mkdirs();
            }

            // The File object was created before any write, so this reflects whether the file
            // existed before this run.
            if (!file.exists()) {
                if( null != _logProfile.Header ) {
                    logHeader(filename, taskRuntime);
                }
            }

            if (!_nullEntryCreated)
            {
                // With LogNullOnBoot false the flag below is still set, so the option is consulted
                // only on the first entry.
                if (_logProfile.LogNullOnBoot) {
                    nullEntry(taskRuntime);
                }

                _nullEntryCreated = true;

            }

            //------------------------------------------------------------------------------------------------

            String line = _logProfile.DateFormat.format(System.currentTimeMillis()) + ", ";

            // With a null or empty schema the line is just the timestamp and ", ", with no line
            // ending.
            if( (null != _logProfile.Schema) && (!"".equals(_logProfile.Schema)) )
            {
                if (_debug_) System.out.println("_logProfile.Schema: " + _logProfile.Schema);

                // ValueToLogOnError is passed to TextReplacer as the third argument, whereas file
                // names get an empty string there.
                String schemaResult = TextReplacer.replace(_logProfile.Schema,
                                                           taskRuntime.Scope,
                                                           _logProfile.ValueToLogOnError);

                if (_debug_) System.out.println("schemaResult: " + schemaResult);

                line += schemaResult + "\r\n";
            }

            if (_debug_) System.out.println("line: " + line);

            //------------------------------------------------------------------------------------------------

            FileUtils.appendAllBytes(filename, line.getBytes());

            // A different expanded name, for example when a date placeholder moves to a new day,
            // marks a new file and triggers retention.
            if (!_compiledName.equals(filename)) {
                newFileCreated();
                _compiledName = filename;
            }
        }
        catch(Exception ex) {
            // Unlike nullEntry, failures here are rethrown, and execute wraps them again with the
            // profile name.
            throw new RuntimeException("error logging entry to " + filename, ex);
        }

    }

    /**
     * Expands the profile's FileName against the scope with an empty string as the third argument,
     * as LogEntryMethod does for its file name.
     */
    private String evaluateFilename(TaskRuntime taskRuntime)
    {
        String filename = _logProfile.FileName;

        // replace any variables from the scope
        filename = TextReplacer.replace(filename,
                                        taskRuntime.Scope,
                                        "");

        if (_debug_) System.out.println("filename: " + filename);

        // Hex output shows characters in the expanded name that would not be visible when printed
        // as text.
        if (_debug_) System.out.println("filename: " + HexUtils.bytesToHex(filename.getBytes()));

        return filename;

    }

    /**
     * Deletes older log files of this profile. The FileName pattern becomes a regex, matching
     * files in _parentDirectory are sorted, and every file from position FilesToRetain on is
     * deleted. With FilesToRetain 5 and eight matches, the last three in sorted order are deleted.
     * All exceptions are swallowed, so retention never fails a log write.
     */
    private void newFileCreated() {
        // Locks the instance so two retention passes of the same action do not interleave.
        synchronized (this) {
            try {

                //----------------------------------------------------------------
                // FILE RETENTION
                //----------------------------------------------------------------
                FILE_RETENTION_LOG.info("LogProfileMethod perform file retention logic");

                FILE_RETENTION_LOG.info("_fileRetentionCount: " + _logProfile.FilesToRetain);
                FILE_RETENTION_LOG.info("_filenameFormat: " + _logProfile.FileName);

                String filenameFormat = _logProfile.FileName;
                FILE_RETENTION_LOG.info("filenameFormat: " + filenameFormat);

                while (-1 != filenameFormat.indexOf("{{"))
                {
                    int endOfReplacer = filenameFormat.indexOf("}}");

                    // True only when the first placeholder is a date placeholder, because both
                    // indexOf calls then return the same position.
                    if (filenameFormat.indexOf("{{") == filenameFormat.indexOf("{{date(")) {

                        // A date placeholder becomes a regex for its date pattern, so only names
                        // carrying a date in that layout match.
                        filenameFormat = filenameFormat.substring(0, filenameFormat.indexOf("{{")) + getDateReplacer(filenameFormat, endOfReplacer) + filenameFormat.substring(endOfReplacer + "}}".length());

                    } else {
                        // Any other placeholder becomes ".*"; for example "log_{{host}}.txt" turns
                        // into "log_.*.txt".
                        filenameFormat = filenameFormat.substring(0, filenameFormat.indexOf("{{")) + ".*" + filenameFormat.substring(endOfReplacer + "}}".length());
                    }

                    FILE_RETENTION_LOG.info("filenameFormat: " + filenameFormat);

                }

                FILE_RETENTION_LOG.info("gather matching files for " + filenameFormat);
                final Pattern pattern = Pattern.compile(filenameFormat);

                //----------------------------------------------------------------
                // Gather up all matching files
                //----------------------------------------------------------------
                String[] fileNames = _parentDirectory.list(new FilenameFilter()
                {

                    @Override
                    public boolean accept(File dir, String name)
                    {
                        try
                        {
                            //----------------------------------------------------------------
                            // if the pattern includes a directory, be sure to include the
                            // dir in the name
                            //----------------------------------------------------------------
                            String fullFilename = dir + "/" + name;

                            // find() matches anywhere in the string, so a pattern holding only a
                            // file name still matches the directory-prefixed path.
                            Matcher matcher = pattern.matcher(fullFilename);
                            return matcher.find();
                        } catch(Exception ex) {
                            // A failing match is logged and counted as no match, so one bad name
                            // does not stop the listing.
                            FILE_RETENTION_LOG.error(ex);
                            return false;
                        }
                    }

                });

                FILE_RETENTION_LOG.info(fileNames.length + " files found");

                //----------------------------------------------------------------
                // get all the files into a list
                //----------------------------------------------------------------
                ArrayList<File> filesList = new ArrayList<File>();

                for (String filename : fileNames) {
                    // Rebuilt as full paths so the date comparer and delete act on files in
                    // _parentDirectory, not in the working directory.
                    filesList.add(new File(_parentDirectory + "/" + filename));
                }

                //----------------------------------------------------------------
                // sort the files based on time date stamp, newest to oldest
                //----------------------------------------------------------------
                FILE_RETENTION_LOG.info("sorting files by date.  newest to oldest");

                File[] filesArray = filesList.toArray(new File[filesList.size()]);

                QuickSort<File> quickSort = new QuickSort<File>();
                // The loop below keeps the first FilesToRetain entries of this order, so the
                // comparer decides which files survive.
                quickSort.sort(filesArray, new FileDateComparer(1));

                // If FilesToRetain is at least the number of matches, nothing is deleted; a file
                // that fails to delete is skipped without a log line.
                for (int i = _logProfile.FilesToRetain;i < filesArray.length;i++) {
                    File fileToDelete = filesArray[i];
                    if(_debug_) System.out.println("delete " + fileToDelete.getPath() + " " + QUICK_DATE_FORMAT.format(fileToDelete.lastModified()) + "?");

                    if(fileToDelete.delete()){
                        FILE_RETENTION_LOG.info(" removed " + fileToDelete.getPath());
                    }

                }
                //----------------------------------------------------------------
                // END FILE RETENTION
                //----------------------------------------------------------------
            } catch(Exception ex) {
                // catch any exceptions and just ignore them.
            }
        }
    }

    /**
     * Turns the date pattern inside a {{date(...)}} placeholder into a regex fragment. It scans
     * two characters at a time and recognises a token only at the position where indexOf first
     * finds it.
     */
    private String getDateReplacer(String filenameFormat,
                                   int endOfReplacer) {
        String replacer = "";
        String innerDateString;
        char c;

        // the date pattern inside the {{date(...)}} placeholder
        innerDateString = filenameFormat.substring(filenameFormat.indexOf("{{date(") + 8, endOfReplacer - 2);
        // The inner pattern skips the seven characters of "{{date(" plus one more, and drops the
        // two characters before "}}". For "{{date('yyyyMMdd')}}" it is yyyyMMdd, which gives
        // 20[0-2][0-9] at 0, (0[0-9]|1[0-2]) at 4 and [0-3][0-9] at 6.
        for (int i = 0;i < innerDateString.length();i+=2) {
            if (i == innerDateString.indexOf("MM"))
            {
                replacer += "(0[0-9]|1[0-2])"; // months
            }
            else if ((i == innerDateString.indexOf("DD")) || (i == innerDateString.indexOf("dd")))
            {
                replacer += "[0-3][0-9]"; // date
            }
            // YYYY will include YY
            else if ((i == innerDateString.indexOf("YYYY")) || (i == innerDateString.indexOf("yyyy")))
            {
                // This extra step plus the loop's own step moves i past all four characters, for
                // example from 0 to 4.
                replacer += "20[0-2][0-9]"; i += 2; // 2000
            }
            // YY will exclude YYYY
            else if ((i == innerDateString.indexOf("YY")) || (i == innerDateString.indexOf("yy")))
            {
                replacer += "[0-2][0-9]"; // 00
            }
            else if (i == innerDateString.indexOf("HH"))
            {
                replacer += "([0-1][0-9]|2[0-3])"; // hours 24
            }
            else if (i == innerDateString.indexOf("hh"))
            {
                replacer += "((0[1-9])|(1[0-2]))"; // hours 12
            }
            else if (i == innerDateString.indexOf("mm"))
            {
                replacer += "[0-5][0-9]"; // minutes
            }
            else if (i == innerDateString.indexOf("ss"))
            {
                replacer += "[0-5][0-9]"; //seconds
            }
            else if ((i == innerDateString.indexOf("f")) || (i == innerDateString.indexOf("S")))
            {
                replacer += "[0-9]"; // fractions of a second
            }
            else if ((i == innerDateString.indexOf("f")) || (i == innerDateString.indexOf("S")))
            {
                replacer += "[0-9]"; // fractions of a second
            }
            else if (i == innerDateString.indexOf("zzz"))
            {
                replacer += "([a-z]|[A-Z])";
            }
            else if (i == innerDateString.indexOf("aa"))
            {
                replacer += "(AM|PM|am|pm)";
            }
            // default -- it must the same exact character
            else
            {
                c = innerDateString.charAt(i);
                replacer += c;
                // Undoes one step of the loop's increment, so an unrecognised character advances
                // the scan by one. In "yyyy-MM" the "-" is copied and MM is then found at 5.
                i--;
            }
        }

        return replacer;
    }

}
