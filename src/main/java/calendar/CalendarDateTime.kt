package calendar

/** A calendar date and time, as the scanned text gave it. */
class CalendarDateTime(val rawValue: String?)
