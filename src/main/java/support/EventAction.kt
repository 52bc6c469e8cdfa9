package support

import analytics.EventTime

import player.DecodeStats

/** An event of the given kind, with its time and the decoder's stats. */
class EventAction(val eventTime: EventTime, val stats: DecodeStats, val kind: Int)
