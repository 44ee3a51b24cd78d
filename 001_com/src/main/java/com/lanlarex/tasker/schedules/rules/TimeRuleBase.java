/*
 * Declares an empty public class with no fields or methods.
 */
package com.lanlarex.tasker.schedules.rules;

public class TimeRuleBase {
}
