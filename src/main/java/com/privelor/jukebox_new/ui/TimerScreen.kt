/*
 * Provides a sleep timer screen that stops the given media player after a user-entered number of
 * minutes. Compose state holds the minutes text, a running flag and the shown stop time. Start
 * turns the minutes into a millisecond delay, shows the clock time it ends at, and posts a delayed
 * runnable on a main-looper Handler. The runnable stops the player and resets the state. Cancel,
 * or the composable leaving the composition, removes the pending runnable first.
 */
package com.privelor.jukebox_new.ui

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Scaffold
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import androidx.navigation.NavHostController
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * When player is null the timer still runs and resets the screen, but nothing is stopped.
 */
@Composable
fun TimerScreen(
    navController: NavHostController,
    player: Player?
) {
    // The text field's filter keeps only digits, so this can become empty; Start then falls back
    // to 30, and it does the same for digit strings too large for an Int.
    var minutesText by remember { mutableStateOf("30") }
    // Gates the controls: the field and Start are enabled only while this is false, and Cancel
    // only while it is true.
    var isRunning by remember { mutableStateOf(false) }
    var stopTimeText by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Remembered so every recomposition uses the same Handler; removeCallbacks only matches the
    // same handler and runnable instance, which is also why stopRunnable is remembered.
    val handler = remember { Handler(Looper.getMainLooper()) }
    // Fired by the handler when the timer runs out: stops playback and resets the timer state
    val stopRunnable = remember {
        object : Runnable {
            override fun run() {
                // The stop and the state reset run in a coroutine on the composable's scope, not
                // directly in the handler callback.
                scope.launch {
                    player?.stop()
                    isRunning = false
                    stopTimeText = ""
                }
            }
        }
    }

    // Keyed on Unit, so this is set up once per entry into the composition; on dispose the pending
    // stop is dropped, so leaving the screen cancels the timer and the player keeps playing.
    DisposableEffect(Unit) {
        onDispose {
            handler.removeCallbacks(stopRunnable)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Sleep Timer") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Back")
                    }
                },
                backgroundColor = MaterialTheme.colors.surface,
                contentColor = MaterialTheme.colors.onSurface
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Enter time in minutes",
                style = MaterialTheme.typography.h6,
                modifier = Modifier.padding(bottom = 16.dp)
            )

            // For example, typing "1a5" stores "15".
            OutlinedTextField(
                value = minutesText,
                onValueChange = { minutesText = it.filter { char -> char.isDigit() } },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isRunning,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                shape = androidx.compose.foundation.shape.RoundedCornerShape(8.dp)
            )

            Spacer(modifier = Modifier.height(24.dp))

            // With "45", the delay is 45 * 60L * 1000L = 2,700,000 ms; the Long literals keep the
            // product from overflowing Int. "0" returns early without starting. Started at 10:20
            // PM, the label reads "11:05 PM" in the default locale's h:mm a format. Existing
            // callbacks are removed before posting, so at most one stop is pending.
            Button(
                onClick = {
                    val minutes = minutesText.toIntOrNull() ?: 30
                    if (minutes <= 0) return@Button
                    
                    isRunning = true
                    val now = System.currentTimeMillis()
                    val stopTimeMillis = now + (minutes * 60L * 1000L)
                    val date = Date(stopTimeMillis)
                    stopTimeText = "Station will stop at ${SimpleDateFormat("h:mm a", Locale.getDefault()).format(date)}"

                    handler.removeCallbacks(stopRunnable)
                    handler.postDelayed(stopRunnable, minutes * 60L * 1000L)
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isRunning,
                shape = androidx.compose.foundation.shape.RoundedCornerShape(8.dp)
            ) {
                Text("Start")
            }

            Spacer(modifier = Modifier.height(12.dp))

            // Only the pending stop and the screen state are cleared; the player is not touched,
            // so playback goes on.
            OutlinedButton(
                onClick = {
                    handler.removeCallbacks(stopRunnable)
                    isRunning = false
                    stopTimeText = ""
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = isRunning,
                shape = androidx.compose.foundation.shape.RoundedCornerShape(8.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colors.error)
            ) {
                Text("Cancel")
            }

            Spacer(modifier = Modifier.height(24.dp))

            // Empty while no timer runs, so nothing shows here.
            Text(
                text = stopTimeText,
                style = MaterialTheme.typography.body2,
                color = MaterialTheme.colors.onSurface.copy(alpha = 0.7f)
            )

            Spacer(modifier = Modifier.height(HomeUiDefaults.bottomBarClearance))
        }
    }
}
