package com.vallelix.extensions

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** ISO-8601 with the device zone's offset, e.g. 2026-12-16T00:00:00+01:00. */
fun LocalDateTime.toZonedIsoString(): String =
    atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
