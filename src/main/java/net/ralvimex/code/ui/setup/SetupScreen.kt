/*
 * Shows the first-run setup screen, which installs the ralvimex engine through NativeDownloader
 * and then calls onSetupComplete. On first composition a LaunchedEffect either skips ahead when an
 * install already exists or runs the download. The download's progress and log callbacks write
 * into remembered Compose state, and that state drives the spinner, progress bar, status row and
 * an auto-scrolling log pane. A failure sets an error state that recolours the UI red, hides the
 * spinner and shows a Retry button, which runs the download again in the screen's own coroutine
 * scope.
 */
package net.ralvimex.code.ui.setup

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.ralvimex.code.service.NativeDownloader
import net.ralvimex.code.service.RemoteLogger
import net.ralvimex.code.ui.theme.catppuccinBase
import net.ralvimex.code.ui.theme.catppuccinCrust
import net.ralvimex.code.ui.theme.catppuccinMantle
import net.ralvimex.code.ui.theme.catppuccinOverlay1
import net.ralvimex.code.ui.theme.catppuccinSubtext0
import net.ralvimex.code.ui.theme.catppuccinSurface0
import net.ralvimex.code.ui.theme.catppuccinText
import net.ralvimex.code.ui.theme.catppuccinBlue
import net.ralvimex.code.ui.theme.catppuccinRed

@Composable
fun SetupScreen(
    downloader: NativeDownloader,
    onSetupComplete: () -> Unit,
) {
    // Tied to this composition, so coroutines launched from the Retry button are cancelled when
    // the screen leaves the composition.
    val scope = rememberCoroutineScope()
    // Whole percent from the downloader; the bar divides it by 100f, so 45 draws as 0.45 of the
    // track.
    var progress by remember { mutableIntStateOf(0) }
    var status by remember { mutableStateOf("Checking installation…") }
    // Each append replaces the list with a new one so the state sees a change and recomposes; the
    // auto-scroll effect below is keyed on its size.
    var logLines by remember { mutableStateOf(listOf<String>()) }
    var isError by remember { mutableStateOf(false) }
    // Together with isError this hides the spinner; nothing resets it, so it stays true once set.
    var isComplete by remember { mutableStateOf(false) }
    val logScrollState = rememberScrollState()

    // Spinner animation
    val infiniteTransition = rememberInfiniteTransition(label = "spinner")
    // Loops from 0 to 360 degrees every 1000 ms at constant speed; Restart jumps back to 0, which
    // looks the same as 360, so the turn appears seamless.
    val rotation by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(1000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "rotation",
    )

    // Keyed on Unit, so it runs once when the screen enters the composition, not on each
    // recomposition, and is cancelled if the screen leaves.
    LaunchedEffect(Unit) {
        // If already downloaded, skip straight through
        if (downloader.isAlreadyDownloaded()) {
            RemoteLogger.info("ralvimex already installed — skipping download")
            status = "ralvimex is already installed"
            progress = 100
            isComplete = true
            // Keeps the full bar and the message on screen briefly before navigating away.
            delay(400)
            onSetupComplete()
            return@LaunchedEffect
        }

        RemoteLogger.info("Starting ralvimex download")
        try {
            // Suspends until the download finishes; the callbacks write straight into the state
            // above, so the bar, status and log update while it runs.
            downloader.download(
                onProgress = { p ->
                    progress = p.percent
                    status = p.status
                },
                onLog = { line ->
                    logLines = logLines + line
                },
            )
            // Reached only if download returned without throwing; hides the spinner before the 600
            // ms pause and hand-off.
            isComplete = true
            RemoteLogger.info("Download complete")
            delay(600)
            onSetupComplete()
        } catch (e: CancellationException) {
            // CancellationException is itself an Exception, so without this rethrow the catch
            // below would treat leaving the screen as an installation failure.
            throw e
        } catch (e: Exception) {
            isError = true
            status = "Installation failed"
            // A null exception message shows as the text null in the log pane.
            logLines = logLines + "\n--- ERROR ---\n${e.message}"
            // Reports the exception class, its message or unknown, and only the first 500
            // characters of the stack trace.
            RemoteLogger.error(
                "Download failed",
                mapOf(
                    "exception" to e.javaClass.simpleName,
                    "message" to (e.message ?: "unknown"),
                    "stack" to e.stackTraceToString().take(500),
                ),
            )
        }
    }

    // Auto-scroll log
    LaunchedEffect(logLines.size) {
        // Runs again whenever a line is added, cancelling any scroll still in progress, and moves
        // the pane to its current bottom.
        logScrollState.animateScrollTo(logScrollState.maxValue)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(catppuccinBase)
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(
            text = "ralvimex code",
            color = catppuccinText,
            style = MaterialTheme.typography.headlineLarge,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = if (isError) "Installation failed" else "Setting up ralvimex agent engine…",
            color = catppuccinSubtext0,
            style = MaterialTheme.typography.bodyLarge,
        )

        Spacer(Modifier.height(40.dp))

        // Progress indicator with spinner while working
        Box(
            modifier = Modifier
                .fillMaxWidth(0.8f)
                .padding(horizontal = 16.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier,
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                // Shown only while a download is running; both a finished install and a failure
                // remove it.
                if (!isComplete && !isError) {
                    // Without a progress value this indicator is indeterminate and animates on its
                    // own; the rotate modifier turns it further on top of that.
                    CircularProgressIndicator(
                        modifier = Modifier
                            .size(48.dp)
                            .rotate(rotation),
                        color = catppuccinBlue,
                        strokeWidth = 3.dp,
                    )
                    Spacer(Modifier.height(16.dp))
                }
                // Turns red on error and keeps the last percent reached, so a failed download
                // shows how far it got.
                LinearProgressIndicator(
                    progress = { progress / 100f },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(8.dp),
                    color = if (isError) catppuccinRed else catppuccinBlue,
                    trackColor = catppuccinSurface0,
                )
                Spacer(Modifier.height(12.dp))
                Row(
                    modifier = Modifier
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        text = status,
                        color = if (isError) catppuccinRed else catppuccinSubtext0,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Replaces the percent with the word Error so a stale number is not shown as
                    // progress.
                    Text(
                        text = if (isError) "Error" else "$progress%",
                        color = if (isError) catppuccinRed else catppuccinBlue,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }

        Spacer(Modifier.height(24.dp))

        // Live log output, scrollable
        Box(
            modifier = Modifier
                .fillMaxWidth(0.8f)
                .height(200.dp)
                .background(catppuccinMantle, MaterialTheme.shapes.medium)
                .padding(12.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(logScrollState),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // One Text per appended entry; the error entry contains newlines, so it spans
                // several rows.
                logLines.forEach { line ->
                    Text(
                        text = line,
                        color = catppuccinOverlay1,
                        style = MaterialTheme.typography.bodySmall.copy(
                            fontFamily = FontFamily.Monospace,
                            fontSize = 11.sp,
                        ),
                    )
                }
            }
        }

        // The only way to start another attempt after a failure; while a retry runs, isError is
        // false and the button disappears.
        if (isError) {
            Spacer(Modifier.height(24.dp))
            // Clears the error, bar and log before launching, so the retry starts from zero.
            // Unlike the first attempt, it goes straight to download without checking for an
            // existing install and sends nothing to RemoteLogger.
            Button(
                onClick = {
                    isError = false
                    progress = 0
                    status = "Retrying…"
                    logLines = emptyList()
                    scope.launch {
                        try {
                            // Uses the same callbacks as the first attempt, so progress and log
                            // lines fill the cleared state again.
                            downloader.download(
                                onProgress = { p ->
                                    progress = p.percent
                                    status = p.status
                                },
                                onLog = { line ->
                                    logLines = logLines + line
                                },
                            )
                            isComplete = true
                            // Same pause as the first path, so the completed bar stays visible
                            // briefly before the hand-off.
                            delay(600)
                            onSetupComplete()
                        } catch (e: CancellationException) {
                            // Lets cancellation from the remembered scope end the coroutine
                            // instead of showing it as a failure.
                            throw e
                        } catch (e: Exception) {
                            // Brings the Retry button back so the user can try again as many times
                            // as needed.
                            isError = true
                            status = "Installation failed"
                            logLines = logLines + "\n--- ERROR ---\n${e.message}"
                        }
                    }
                },
                colors = ButtonDefaults.buttonColors(
                    containerColor = catppuccinBlue,
                    contentColor = catppuccinCrust,
                ),
            ) {
                Text("Retry")
            }
        }
    }
}
