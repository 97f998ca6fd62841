/*
 * Drives LocalMusicScreen and BottomPlayerBar on one ExoPlayer against two fake providers. Under
 * the "media" authority, a MediaStore-like table returns two tracks. A DocumentsProvider serves a
 * temporary folder as a picked tree whose document ids are file paths. After a folder is picked,
 * the list must hold each track once and skip non-audio files. With read permission denied on a
 * later visit, the same list must still appear. Tapping a track plays the list as a queue with
 * Previous/Next enabled at its ends as expected. Starting a radio station must leave local
 * playback mode.
 */
package com.privelor.jukebox_new.ui

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsProvider
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.exoplayer.ExoPlayer
import androidx.navigation.compose.rememberNavController
import com.privelor.jukebox_new.networking.models.HomeStationDto
import com.privelor.jukebox_new.player.LocalPlaybackController
import com.privelor.jukebox_new.player.StationPlaybackHelper
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

@RunWith(RobolectricTestRunner::class)
class LocalMusicScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Stubs every write and type call, so subclasses only supply query.
     */
    abstract class ReadOnlyProvider : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /** The media library's audio table, as MediaStore answers it. */
    class LibraryProvider : ReadOnlyProvider() {
        /**
         * Every query ignores its projection, selection and order and returns the same two rows.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf("_id", "title", "artist", "_display_name", "_size")).apply {
                addRow(arrayOf(1L, "Alpha", "Band", "alpha.mp3", 3L))
                // "<unknown>" is the value MediaStore uses for a missing artist, and the screen
                // shows it as "Unknown artist".
                addRow(arrayOf(2L, "Beta", "<unknown>", "beta.mp3", 4L))
            }
    }

    /** Robolectric's resolver calls the pre-O query, which DocumentsProvider refuses; Android's binder calls this form. */
    class Transport(private val documents: DocumentsProvider) : ReadOnlyProvider() {
        /**
         * Forwards the five-argument query to the Bundle form with no extra arguments, the form
         * DocumentsProvider answers.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            documents.query(uri, p, null as Bundle?, null)
    }

    /** A picked folder tree, served as the system's storage provider serves one (ids are paths). */
    class FolderProvider : DocumentsProvider() {
        override fun onCreate() = true
        /**
         * There are no roots. Only the tree URI below is ever queried.
         */
        override fun queryRoots(p: Array<String>?) = MatrixCursor(arrayOf(DocumentsContract.Root.COLUMN_ROOT_ID))
        override fun queryDocument(id: String, p: Array<String>?) = rows(p, listOf(File(id)))
        /**
         * Children are sorted so the listing order is stable. A file id has no children, and the
         * !! then fails.
         */
        override fun queryChildDocuments(id: String, p: Array<String>?, o: String?) = rows(p, File(id).listFiles()!!.sorted())
        /**
         * A document is a child when its path starts with the parent's path plus "/".
         */
        override fun isChildDocument(parent: String, id: String) = id.startsWith("$parent/")
        /**
         * Content is never opened. The screen must list the tracks from metadata alone.
         */
        override fun openDocument(id: String, mode: String, c: CancellationSignal?) = throw FileNotFoundException(id)

        /**
         * MatrixCursor's RowBuilder.add(column, value) skips columns outside the projection, so
         * rows fit whatever the caller asked for.
         */
        private fun rows(p: Array<String>?, files: List<File>) = MatrixCursor(p ?: arrayOf(Document.COLUMN_DOCUMENT_ID)).apply {
            files.forEach { f ->
                val type = if (f.isDirectory) Document.MIME_TYPE_DIR else if (f.name.endsWith(".mp3")) "audio/mpeg" else "text/plain"
                newRow().add(Document.COLUMN_DOCUMENT_ID, f.path).add(Document.COLUMN_DISPLAY_NAME, f.name)
                    .add(Document.COLUMN_SIZE, f.length()).add(Document.COLUMN_MIME_TYPE, type)
            }
        }
    }

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun listsLibraryAndFolderTracksOnceFromScanAndCacheAndPlaysThemAsAQueue() {
        // setup() brings the activity to resumed, so content can be set and results delivered.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val app = activity.application
        // With the permission granted, the first visit can scan the library.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        Robolectric.setupContentProvider(LibraryProvider::class.java, "media")
        // DocumentsProvider refuses to attach unless it is exported, grants URI permissions and
        // guards reads and writes with MANAGE_DOCUMENTS.
        val documents = Robolectric.buildContentProvider(FolderProvider::class.java).create(ProviderInfo().apply {
            authority = "test.documents"
            exported = true
            grantUriPermissions = true
            readPermission = Manifest.permission.MANAGE_DOCUMENTS
            writePermission = Manifest.permission.MANAGE_DOCUMENTS
        }).get()
        // The Transport wrapper is registered in place of the provider so that the resolver's
        // queries reach the Bundle form.
        ShadowContentResolver.registerProviderInternal("test.documents", Transport(documents))
        val root = tmp.newFolder("Music")
        // Same display name and same 3-byte size as the library's alpha.mp3 row.
        File(root, "alpha.mp3").writeText("abc") // the library's alpha.mp3 once more
        File(root, "notes.txt").writeText("not audio")
        // gamma.mp3 sits in a subfolder, so finding it shows that the scan descends into folders.
        File(root, "sub").mkdir()
        File(root, "sub/gamma.mp3").writeText("12345")
        val player = ExoPlayer.Builder(app).build()
        // Flipping this removes and re-adds the screen, which stands in for a second visit.
        var shown by mutableStateOf(true)
        activity.setContent {
            MaterialTheme {
                Column {
                    // The screen takes the remaining height, so the bar stays below it.
                    Box(Modifier.weight(1f)) { if (shown) LocalMusicScreen(player, rememberNavController()) }
                    BottomPlayerBar(player, rememberCoroutineScope(), {})
                }
            }
        }
        // The library rows are shown before any folder is added.
        waitForText("Beta")

        // The picker hands the folder back as a tree URI; the screen saves it and rescans.
        compose.onNodeWithContentDescription("Add folder").performClick()
        val picker = shadowOf(activity)
        // The document id is the root's path, matching FolderProvider's path ids.
        val tree = DocumentsContract.buildTreeDocumentUri("test.documents", root.path)
        // The shadow's pending picker intent is answered with the tree, as the system picker would
        // answer.
        picker.receiveResult(picker.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(tree))
        waitForText("gamma")
        // ignoreCase catches both the "Alpha" title and an "alpha" file name, so the library track
        // and the folder copy showing only once proves they were merged.
        compose.onAllNodesWithText("alpha", ignoreCase = true).assertCountEquals(1)
        // Beta's "<unknown>" artist and gamma, a folder file with no artist, each show the
        // fallback.
        compose.onAllNodesWithText("Unknown artist").assertCountEquals(2)
        // notes.txt is text/plain and is left out.
        compose.onAllNodesWithText("notes").assertCountEquals(0)

        // The next visit has no permission to scan, so its list can only come from the cache.
        shown = false
        // Disposal finishes before the permission changes.
        compose.waitForIdle()
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        shown = true
        // With no scan allowed, the folder track can only come from the cached list.
        waitForText("gamma")
        compose.onNodeWithText("Beta").assertExists()

        compose.onNodeWithText("Alpha").performClick()
        // The library track plays by its content URI with _id 1.
        assertEquals("content://media/external/audio/media/1", player.currentMediaItem?.localConfiguration?.uri.toString())
        // Alpha is first in the queue, so Previous is disabled.
        compose.onNodeWithContentDescription("Previous").assertIsNotEnabled()
        compose.onNodeWithContentDescription("Next").assertIsEnabled().performClick()
        assertEquals("content://media/external/audio/media/2", player.currentMediaItem?.localConfiguration?.uri.toString())
        // gamma is last in the queue, so Next is disabled and Previous is enabled.
        compose.onNodeWithText("gamma").performClick()
        compose.onNodeWithContentDescription("Next").assertIsNotEnabled()
        compose.onNodeWithContentDescription("Previous").assertIsEnabled()

        // A radio station ends local playback: the bar drops previous/next.
        val radio = MainScope().launch { StationPlaybackHelper.play(HomeStationDto(name = "Radio", stationUrl = "http://127.0.0.1:9/live"), player) }
        // The main looper is idled while waiting, because the launched coroutine runs there.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); radio.isCompleted }
        assertFalse(LocalPlaybackController.isLocalPlayback())
        // Once local playback ends, the bar shows no Previous control.
        compose.onNodeWithContentDescription("Previous").assertDoesNotExist()
        player.release()
    }
}
