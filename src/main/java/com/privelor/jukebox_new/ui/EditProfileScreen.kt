/*
 * Shows the current Firebase user's uid, or a not-signed-in note, under a back bar. Sign-out is
 * offered only when a user exists, and pressing it calls FirebaseAuth.signOut and pops this screen
 * off the back stack.
 */
package com.privelor.jukebox_new.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.google.firebase.auth.FirebaseAuth

/** The signed-in account, with sign-out; a note when nobody is signed in. */
@Composable
fun EditProfileScreen(navController: NavHostController) {
    val auth = FirebaseAuth.getInstance()
    // Read once per composition. Nothing here observes auth changes, so the text only changes when
    // the screen recomposes or is reopened.
    val user = auth.currentUser
    Scaffold(
        topBar = {
            BackTopBar("Profile", navController)
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(24.dp)
        ) {
            // The uid is shown, not a name or email.
            Text(
                text = if (user == null) "Not signed in" else "Signed in as ${user.uid}",
                style = MaterialTheme.typography.subtitle1
            )
            if (user != null) {
                Spacer(Modifier.height(24.dp))
                // Popping right after sign-out means the stale signed-in text is never drawn
                // again; the previous screen shows instead.
                Button(
                    onClick = {
                        auth.signOut()
                        navController.popBackStack()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp)
                ) {
                    Text("SIGN OUT")
                }
            }
        }
    }
}
