package com.privelor.jukebox_new.ui

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavHostController
import com.privelor.jukebox_new.networking.UrlBuilders

/** The privacy policy page, served beside the API, in a WebView. */
@Composable
fun WebViewScreen(navController: NavHostController) {
    Scaffold(
        topBar = {
            BackTopBar("Privacy Policy", navController)
        }
    ) { padding ->
        // The client keeps links inside this view instead of handing them to a browser.
        AndroidView(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            factory = { ctx ->
                WebView(ctx).apply {
                    webViewClient = WebViewClient()
                    loadUrl("${UrlBuilders.base()}/privacy")
                }
            }
        )
    }
}
