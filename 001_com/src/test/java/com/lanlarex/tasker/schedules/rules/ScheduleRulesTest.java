/*
 * Checks the date and time arithmetic of each schedule rule type against the wall clock, then
 * loads workspaces whose schedules log lines to show the rules actually fire. Tests whose outcome
 * depends on the time of day are skipped near midnight with assumeTrue, so a day boundary cannot
 * fall between computing a time and checking it. The device location is written to the registry
 * once, before all tests, and the sun rules are expected to use it.
 */
package com.lanlarex.tasker.schedules.rules;

import com.dallelor.janoslib.utils.DateUtils;
import com.dallelor.system.JANOS;
import com.lanlarex.tasker.schedules.Schedule;
import com.lanlarex.tasker.schedules.ScheduleCollection;
import com.lanlarex.tasker.schedules.ScheduleMonitor;
import com.lanlarex.tasker.schedules.rules.sunequation.SunEquations;
import com.lanlarex.tasker.workspaces.WorkspaceFile;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.Json;
import java.util.List;
import java.util.Locale;

import static com.lanlarex.tasker.WorkspaceJson.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

// Each schedule rule's own time calculation; On Boot and a repeating Schedule rule run their tasks.
class ScheduleRulesTest
{
   /**
    * Milliseconds in 24 hours. Days that contain a clock change differ from this, which the spring
    * case in dailyRunsEveryNDaysFromTheStartDate relies on.
    */
   static final long DAY = 86400000L;
   /**
    * %d and %s fill in the repeat interval and its units. The window runs from 00:00 to 23:59,
    * daily, every day, with an empty StartDate. It is also used with 7 Minutes despite its name.
    */
   static final String EVERY_SECOND = "{'ScheduleType':'Schedule','TimeOptions':{'Start':{'Hour':0,'Minute':0},'RepeatInterval':%d,"
      + "'RepeatIntervalUnits':'%s','End':{'Hour':23,'Minute':59}},'DateOptions':{'DateRecurranceType':'Daily','DateRecurranceInterval':1,'StartDate':''}}";

   @BeforeAll
   static void location()
   {
      // Set in @BeforeAll so the location is in place before any test reads it.
      JANOS.setRegistryString("device/latitude", "40.75");
      JANOS.setRegistryString("device/longitude", "-73.99");
   }

   static Json json(String text)
   {
      // Single quotes become JSON double quotes, so no value passed through here can contain an
      // apostrophe.
      return new Json(text.replace('\'', '"'));
   }

   @Test
   void repeatIntervalGivesTheNextStepAfterTheStartTime()
   {
      // After 23:45 the next 7-minute step could fall past the window's 23:59 end, so the test is
      // skipped.
      assumeTrue(LocalTime.now().isBefore(LocalTime.of(23, 45)));
      long next = new ScheduleRule(null, json(String.format(EVERY_SECOND, 7, "Minutes"))).getNextExecutionTime();
      long now = System.currentTimeMillis();
      assertTrue(now < next && next <= now + 7 * 60000);
      // Steps are counted from the window start at 00:00. For example, at 10:03 (603 minutes) the
      // next multiple of 7 is 609 minutes, which is 10:09.
      assertEquals(0, (next - DateUtils.getStartOfDay()) % (7 * 60000));
   }

   @Test
   void dailyRunsEveryNDaysFromTheStartDate()
   {
      long today = DateUtils.getStartOfDay();
      // Starting four days ago with an interval of 3, the valid days are −4, −1 and +2 relative to
      // today, so the next one is today + 2 days.
      DailyDateRule rule = new DailyDateRule(json("{'DateRecurranceInterval':3,'StartDate':'" + LocalDate.now().minusDays(4) + "'}"));
      assertEquals(today + 2 * DAY, rule.getNextValidDayStart(today));

      // a start date to come is the first day
      DailyDateRule soon = new DailyDateRule(json("{'DateRecurranceInterval':5,'StartDate':'" + LocalDate.now().plusDays(1) + "'}"));
      // A start date still to come is returned as it stands, here whether it is one day or four
      // days away. _startDate is read directly from the same package.
      assertEquals(soon._startDate.getTime(), soon.getNextValidDayStart(today));
      DailyDateRule later = new DailyDateRule(json("{'DateRecurranceInterval':2,'StartDate':'" + LocalDate.now().plusDays(4) + "'}"));
      assertEquals(later._startDate.getTime(), later.getNextValidDayStart(today));

      // the start of day three days on, across the spring change, is 71 hours later
      DailyDateRule spring = new DailyDateRule(json("{'DateRecurranceInterval':3,'StartDate':'" + LocalDate.now() + "'}"));
      // The expected value is start + 3 × DAY minus one hour, the 71 hours the comment names. The
      // same instant is passed in and must come back unchanged, so the rule has to treat it as the
      // start of a valid day.
      long dayThree = spring._startDate.getTime() + 3 * DAY - 3600000;
      assertEquals(dayThree, spring.getNextValidDayStart(dayThree));
   }

   // the Days of a weekly rule with only the chosen day enabled
   static String only(DayOfWeek chosen)
   {
      StringBuilder days = new StringBuilder();
      // Emits all seven days in DayOfWeek order with their US English full names, for example
      // 'Monday':false. Only the chosen day is true, and the separator is skipped before the first
      // entry.
      for (DayOfWeek day : DayOfWeek.values())
         days.append(days.length() > 0 ? "," : "").append("'").append(day.getDisplayName(TextStyle.FULL, Locale.US)).append("':").append(day == chosen);
      return "'Days':{" + days + "}";
   }

   @Test
   void weeklyRunsOnTheChosenDays()
   {
      long today = DateUtils.getStartOfDay();
      // For example, if today is Wednesday and only Saturday is enabled, the next valid day start
      // is today + 3 days.
      assertEquals(today + 3 * DAY, new WeeklyDateRule(json("{'StartDate':''," + only(LocalDate.now().plusDays(3).getDayOfWeek()) + "}")).getNextValidDayStart(today));
   }

   @Test
   void onceTheDaysTimeHasPassedOrAfterARunTheNextRunIsOnTheDateRulesNextDay()
   {
      // Skipped in the first two minutes after midnight so that all three rules' times today have
      // already passed, including the third rule's 00:00–00:01 window.
      assumeTrue(LocalTime.now().isAfter(LocalTime.of(0, 2)));
      long today = DateUtils.getStartOfDay();
      String atMidnight = "{'TimeOptions':{'Start':{'Hour':0,'Minute':0},'RepeatInterval':0},'DateOptions':{";
      ScheduleRule[] rules = {
         new ScheduleRule(null, json(atMidnight + "'DateRecurranceType':'Weekly','StartDate':''," + only(LocalDate.now().getDayOfWeek()) + "}}")),
         new ScheduleRule(null, json(atMidnight + "'DateRecurranceType':'Daily','DateRecurranceInterval':2,'StartDate':'" + LocalDate.now() + "'}}")),
         new ScheduleRule(null, json("{'TimeOptions':{'Start':{'Hour':0,'Minute':0},'RepeatInterval':3,'RepeatIntervalUnits':'Seconds',"
            + "'End':{'Hour':0,'Minute':1}},'DateOptions':{'DateRecurranceType':'Daily','DateRecurranceInterval':1,'StartDate':''}}")) };
      // The expected next runs are one week on for weekly, two days on for every-2-days, and
      // tomorrow for the repeating window.
      long[] next = { today + 7 * DAY, today + 2 * DAY, today + DAY };
      // the last runs today, as ScheduleMonitor leaves them: at the start, at the start, at the window's end
      long[] ran = { today, today, today + 60000 };
      for (int i = 0; i < rules.length; i++)
      {
         assertEquals(next[i], rules[i].getNextExecutionTime());
         // Sets _nextExecutionTime to where a run today would leave it. Recomputing from there
         // must land on the same next day rather than on a later time today.
         rules[i]._nextExecutionTime = ran[i];
         rules[i].updateNextExecutionTime();
         assertEquals(next[i], rules[i].getNextExecutionTime());
      }
   }

   @Test
   void noneRunsOnceAtTheStartDateAndTime()
   {
      LocalDate tomorrow = LocalDate.now().plusDays(1);
      ScheduleRule rule = new ScheduleRule(null, json("{'TimeOptions':{'Start':{'Hour':7,'Minute':30},'RepeatInterval':0},"
         + "'DateOptions':{'DateRecurranceType':'None','StartDate':'" + tomorrow + "'}}"));
      // The expected value is tomorrow at 07:30 in the system default zone, as epoch milliseconds.
      assertEquals(tomorrow.atTime(7, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), rule.getNextExecutionTime());
   }

   @Test
   void sunriseAndSunsetUseTheDeviceLocation()
   {
      // Shows that the static fields took the registry values written in location().
      assertEquals(40.75, SunEquationRule.LATITUDE);
      assertEquals(-73.99, SunEquationRule.LONGITUDE);
      long now = System.currentTimeMillis();
      long sunrise = new SunriseRule().getNextExecutionTime(), sunset = new SunsetRule().getNextExecutionTime();
      // Each next event must be after now. The extra hour beyond a day allows for day lengths that
      // are not exactly 24 hours.
      assertTrue(now < sunrise && sunrise < now + DAY + 3600000);
      assertTrue(now < sunset && sunset < now + DAY + 3600000);
   }

   @Test
   void sunTimesFollowTheSignsOfTheLocation()
   {
      SunEquations sun = new SunEquations();
      int solstice = 9851; // 2026-12-21, in days from 2000-01-01
      sun.calculate(solstice, 0, 0);
      // Solar noon is taken as the midpoint of sunrise and sunset. Results are fractions of a day,
      // as the 0.25-for-6-hours check shows.
      double noon = (sun.getSunrise() + sun.getSunset()) / 2;
      sun.calculate(solstice, 0, 90);
      // 90° is a quarter of 360° of longitude, so noon moves by a quarter of a day.
      assertEquals(noon - 0.25, (sun.getSunrise() + sun.getSunset()) / 2, 0.01, "noon is 6 hours earlier at 90 E");
      sun.calculate(solstice, -33.87, 151.21);
      // 0.55 of a day is 13.2 hours. The southern latitude is given as a negative number.
      assertTrue(sun.getSunset() - sun.getSunrise() > 0.55, "Sydney's summer day is over 13 hours");
      sun.calculate(solstice, 52.52, 13.40);
      // 0.35 of a day is 8.4 hours.
      assertTrue(sun.getSunset() - sun.getSunrise() < 0.35, "Berlin's winter day is under 9 hours");
   }

   @Test
   void brokenSchedulesLeaveTheOthersRunning(@TempDir Path dir) throws Throwable
   {
      assumeTrue(LocalTime.now().isBefore(LocalTime.of(23, 58)));
      // The template becomes a Monthly rule with none of a monthly rule's own fields, so the
      // factory builds no rule for it.
      String monthly = String.format(EVERY_SECOND, 1, "Seconds").replace("Daily", "Monthly");
      assertNull(ScheduleRuleFactory.getRule(null, json(monthly)), "no rule without a date rule");
      Path ticks = dir.resolve("ticks.txt");
      // Three schedules: one with no Params, one whose only rule cannot be built, and one working
      // repeat. Ticks from the third show the first two did not stop loading or monitoring.
      WorkspaceFile workspace = load(dir, "h9schedules.json", "'TaskList':" + list(
            task("h9 every second", action("Logger", "LogEntry", "'FileName':'" + ticks + "','Text':'tick'")))
         + ",'ScheduleList':" + list(
            "{'Name':'h9 without params','GUID':'h9-s1'}",
            "{'Name':'h9 monthly','GUID':'h9-s2','Params':{'Enabled':true,'TaskName':'h9 every second','Rules':["
               + monthly + "]}}",
            "{'Name':'h9 repeat','GUID':'h9-s3','Params':{'Enabled':true,'TaskName':'h9 every second','Rules':["
               + String.format(EVERY_SECOND, 1, "Seconds") + "]}}"));
      // A rule whose updateNextExecutionTime always throws is placed ahead of the working rule in
      // the repeat schedule. The working rule must still produce ticks.
      for (Schedule schedule : ScheduleCollection.getSchedules())
         if ("h9 repeat".equals(schedule.Name))
            schedule.getScheduleRules().add(0, new ScheduleRuleBase()
            {
               public void updateNextExecutionTime()
               {
                  throw new IllegalStateException("h9 rule fails");
               }
            });
      ScheduleMonitor.start();
      // Waits up to five seconds for two lines.
      for (int i = 0; i < 50 && !(Files.exists(ticks) && Files.readAllLines(ticks).size() >= 2); i++)
         Thread.sleep(100);
      workspace.stop();
      // Only the first two lines are compared, since more ticks may land before stop takes effect.
      assertEquals(List.of("tick", "tick"), Files.readAllLines(ticks).subList(0, 2));
   }

   @Test
   void onBootAndRepeatingSchedulesRunTheirTasks(@TempDir Path dir) throws Throwable
   {
      // Skipped after 23:58 so at least a minute of the window remains for two one-second ticks.
      assumeTrue(LocalTime.now().isBefore(LocalTime.of(23, 58)));
      Path boot = dir.resolve("boot.txt"), ticks = dir.resolve("ticks.txt");
      WorkspaceFile workspace = load(dir, "h8schedules.json", true, "'TaskList':" + list(
            task("h8 at boot", action("Logger", "LogEntry", "'FileName':'" + boot + "','Text':'booted'")),
            task("h8 every second", action("Logger", "LogEntry", "'FileName':'" + ticks + "','Text':'tick'")))
         + ",'ScheduleList':" + list(
            "{'Name':'h8 boot','GUID':'h8-s1','Params':{'Enabled':true,'TaskName':'h8 at boot','Rules':[{'ScheduleType':'On Boot'}]}}",
            "{'Name':'h8 repeat','GUID':'h8-s2','Params':{'Enabled':true,'TaskName':'h8 every second','Rules':["
               + String.format(EVERY_SECOND, 1, "Seconds") + "]}}"));
      // The boot line is awaited before this test starts ScheduleMonitor.
      awaitLines(boot, "booted");
      ScheduleMonitor.start();
      for (int i = 0; i < 50 && !(Files.exists(ticks) && Files.readAllLines(ticks).size() >= 2); i++)
         Thread.sleep(100);
      workspace.stop();
      assertEquals(List.of("tick", "tick"), Files.readAllLines(ticks).subList(0, 2));
   }
}
