/*
 * Declares an empty class with no fields or methods.
 */
package com.quamevan.timetable.utility;

public class Schools {
}
