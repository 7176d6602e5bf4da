/*
 * Shows the current time as text such as "3:07 PM", recomputes it in a coroutine that wakes near
 * each minute boundary, and passes the string to ClockText for drawing.
 */
package com.example.smartdigitalsignage.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.delay
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
fun LiveClock(
    modifier: Modifier = Modifier
){
    val formatter = remember { DateTimeFormatter.ofPattern("h:mm a", Locale.US) }

    var now by remember { mutableStateOf(LocalTime.now().format(formatter)) }

    // The Unit key starts this loop once when the clock enters composition and cancels it when the
    // clock leaves.
    LaunchedEffect(Unit){
        while (true){
            now=LocalTime.now().format(formatter)

            // Sleep until the next minute boundary, but at least one second
            val nowTime=LocalTime.now()
            // At 10:15:42.300 this gives (60 - 42) * 1000 - 300 = 17700 ms.
            val msToNextMinute = (60- nowTime.second)*1000L - nowTime.nano /1_000_000L
            delay(msToNextMinute.coerceAtLeast(1000L))
        }
    }
    ClockText(now,modifier)
}
