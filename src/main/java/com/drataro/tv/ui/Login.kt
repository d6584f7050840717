/*
 * Renders a login form for a TV screen and signs the user in. Input is held in local Compose
 * state, and submit() is the single entry point, called from the button and from the password
 * keyboard's Done action. It sends the trimmed account and the raw password to Session.api.login,
 * passes the result to Session.login, then calls onDone on success or shows an error text on
 * failure. Sizes shrink when the available height is small.
 */
package com.drataro.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drataro.tv.data.Session
import com.drataro.tv.data.errorMessage
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The initial value is computed only on first composition: Session.lastUsername if it is not
    // blank, else the current user's username, else an empty string.
    var account by remember { mutableStateOf(Session.lastUsername.ifBlank { Session.user?.username ?: "" }) }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    fun submit() {
        // This repeats the button's enabled check because the keyboard Done action can call
        // submit() while the button is disabled. The busy flag blocks a second request while one
        // is still running.
        if (busy || account.isBlank() || password.isBlank()) return
        // Clears the previous failure text so a stale message is not shown during the new attempt.
        busy = true; error = null
        scope.launch {
            // The account is trimmed both in the request and in the value given to Session.login,
            // but the password is sent as typed. Any exception from either call ends up in
            // onFailure.
            runCatching { Session.login(Session.api.login(mapOf("username" to account.trim(), "password" to password)), account.trim()) }
                .onSuccess { onDone() }
                .onFailure { error = errorMessage(it) }
            // Runs after both outcomes, so the button comes back after a failure and also after
            // onDone has been called.
            busy = false
        }
    }

    TvBackdrop {
        BoxWithConstraints(Modifier.fillMaxSize().padding(horizontal = 40.dp)) {
            // Example: at 600.dp of available height, compact is true, so the logo is 64.dp, the
            // title is 24.sp and the card is 500.dp wide.
            val compact = maxHeight < 640.dp
            // Vertical scrolling keeps the button reachable if the content is still taller than
            // the screen in compact mode.
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                BrandLogo(if (compact) 64.dp else 128.dp)
                Text("项目数据大屏", color = tvText, fontSize = if (compact) 24.sp else 34.sp, fontWeight = FontWeight.Bold)
                Text("示例科技", color = tvSub, fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp))
                Column(
                    Modifier.width(if (compact) 500.dp else 560.dp).padding(top = if (compact) 10.dp else 22.dp).clip(RoundedCornerShape(18.dp)).background(tvGlass)
                        .padding(horizontal = if (compact) 28.dp else 36.dp, vertical = if (compact) 16.dp else 26.dp)
                ) {
                    Text("用手机号或用户名登录", color = tvSub, fontSize = 14.sp)
                    // ImeAction.Next makes the keyboard offer to move on to the password field
                    // instead of submitting.
                    OutlinedTextField(value = account, onValueChange = { account = it }, label = { Text("账号") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                        colors = OutlinedTextFieldDefaults.colors(focusedTextColor = tvText, unfocusedTextColor = tvText, focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent, focusedBorderColor = tvAccent, unfocusedBorderColor = tvTrack, focusedLabelColor = tvAccent, unfocusedLabelColor = tvSub, cursorColor = tvAccent),
                        modifier = Modifier.fillMaxWidth().padding(top = if (compact) 10.dp else 16.dp))
                    OutlinedTextField(value = password, onValueChange = { password = it }, label = { Text("密码") }, singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { submit() }),
                        colors = OutlinedTextFieldDefaults.colors(focusedTextColor = tvText, unfocusedTextColor = tvText, focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent, focusedBorderColor = tvAccent, unfocusedBorderColor = tvTrack, focusedLabelColor = tvAccent, unfocusedLabelColor = tvSub, cursorColor = tvAccent),
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
                    // The message appears only while error is non-null, and it is cleared at the
                    // start of the next submit.
                    error?.let { Text(it, color = tvRed, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp)) }
                    // Passing ::submit keeps one code path for the click and for the keyboard
                    // action.
                    Button(onClick = ::submit, enabled = !busy && account.isNotBlank() && password.isNotBlank(),
                        modifier = Modifier.fillMaxWidth().padding(top = if (compact) 12.dp else 16.dp).height(if (compact) 48.dp else 54.dp)) {
                        // The label changes for as long as busy is true, which covers the whole
                        // request.
                        Text(if (busy) "登录中…" else "登录", fontSize = 18.sp)
                    }
                    Text("版本 1.0.20", color = tvSub, fontSize = 12.sp, modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 8.dp))
                }
            }
        }
    }
}
