/*
 * Shows a full-screen chat with the assistant: a header with Back, an optional profile line, four
 * preset questions, the message list and an input row. Typed and preset questions both go through
 * sendQuestion. It appends the user message, sets loading and calls AiAssistantApi.ask on the IO
 * dispatcher. It then appends the answer or an error bubble and refreshes the profile line. All
 * chat state is remembered Compose state created in AiAssistantFullScreen and passed explicitly to
 * sendQuestion, so none of it is held by the activity.
 */
package com.jallalix.vpn

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.rememberHazeState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hosts the chat screen and finishes itself when Back is tapped, returning to whatever launched
 * it.
 */
class AiAssistantActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val hazeState = rememberHazeState()
            val arrowRotation = remember { Animatable(0f) }
            AiAssistantFullScreen(
                hazeState = hazeState,
                arrowRotation = arrowRotation,
                onClose = { finish() }
            )
        }
    }
}

/**
 * Owns the chat state (messages, input text, loading flag, profile line) and wires it into the
 * layout; because the state is created with remember, it starts fresh whenever this composable
 * enters composition.
 */
@Composable
internal fun AiAssistantFullScreen(
    hazeState: HazeState,
    arrowRotation: Animatable<Float, AnimationVector1D>,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // A snapshot list, so adding a message recomposes the list and changes messages.size, which
    // drives the auto-scroll effect below.
    val messages = remember { mutableStateListOf<ChatMessage>() }
    val input = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    // Null hides the profile card; it is set only after a successful answer that carries at least
    // one account field.
    val profileLine = remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the greeting is added once when the screen first composes and becomes item
    // 0.
    LaunchedEffect(Unit) {
        messages.add(
            ChatMessage(
                at = System.currentTimeMillis(),
                fromUser = false,
                text = "Привет. Я помогу с кодом, подпиской, игровым профилем и bypass-приложениями."
            )
        )
    }

    // Restarts on every change in message count and scrolls to the newest message; the loading row
    // is a later item, so the scroll targets the last message rather than that row.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) {
            listState.animateScrollToItem(messages.lastIndex)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF000000))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            OutlinedButton(
                onClick = onClose,
                modifier = Modifier.height(40.dp)
            ) {
                Text("Back", fontSize = 13.sp)
            }
            Text(
                text = "SETI AI",
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.sp
            )
            // Fills the third slot, so SpaceBetween places the title between the Back button and
            // this space.
            Spacer(Modifier.size(68.dp))
        }

        // Rendered only while profileLine holds text produced by formatProfile.
        profileLine.value?.let { profile ->
            Spacer(Modifier.height(10.dp))
            Text(
                text = profile,
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, Color(0xFF374151), RoundedCornerShape(10.dp))
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                color = Color(0xFF9CA3AF),
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace
            )
        }

        Spacer(Modifier.height(12.dp))

        // A preset tap sends the preset text directly, and sendQuestion also clears whatever the
        // user had typed.
        QuickIntents(
            onIntentClick = { preset ->
                sendQuestion(
                    scope = scope,
                    context = context,
                    messages = messages,
                    input = input,
                    loading = loading,
                    profileLine = profileLine,
                    question = preset
                )
            }
        )

        Spacer(Modifier.height(12.dp))

        // weight(1f) gives the list whatever height is left after the header, presets and input
        // row.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each message's at timestamp is its item key, so items keep their identity as new
            // ones are appended.
            items(messages, key = { it.at }) { msg ->
                MessageBubble(message = msg)
            }
            // An extra trailing item shown only while a request is in flight.
            if (loading.value) {
                item {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        CircularProgressIndicator(
                            strokeWidth = 2.dp,
                            color = Color(0xFF4B5563),
                            modifier = Modifier.size(16.dp)
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = "Ассистент думает...",
                            color = Color(0xFF9CA3AF),
                            fontSize = 13.sp
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(10.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            OutlinedTextField(
                value = input.value,
                onValueChange = { input.value = it },
                modifier = Modifier.weight(1f),
                label = { Text("Спросите у SETI AI") },
                maxLines = 4
            )
            // Enabled under the same conditions that sendQuestion checks, so a disabled button
            // matches input that would be ignored anyway.
            Button(
                onClick = {
                    sendQuestion(
                        scope = scope,
                        context = context,
                        messages = messages,
                        input = input,
                        loading = loading,
                        profileLine = profileLine,
                        question = input.value
                    )
                },
                modifier = Modifier.height(56.dp),
                enabled = !loading.value && input.value.isNotBlank()
            ) {
                Text("Send")
            }
        }
    }
}

/**
 * Joins the non-null account fields in a fixed order. For example, userCode A1, status active and
 * no paidUntil give "ID: A1 | SUB: active", and all nulls give an empty string.
 */
private fun formatProfile(res: AiAssistResult): String {
    val parts = mutableListOf<String>()
    res.userCode?.let { parts.add("ID: $it") }
    res.subscriptionStatus?.let { parts.add("SUB: $it") }
    res.paidUntil?.let { parts.add("до: $it") }
    return parts.joinToString(" | ")
}

/**
 * Called from click handlers. It validates the question and updates state synchronously, then
 * launches the network call in scope so the handler returns at once.
 */
private fun sendQuestion(
    scope: CoroutineScope,
    context: Context,
    messages: SnapshotStateList<ChatMessage>,
    input: MutableState<String>,
    loading: MutableState<Boolean>,
    profileLine: MutableState<String?>,
    question: String
) {
    val q = question.trim()
    // Trimmed blank text is ignored. The loading check allows only one request at a time, which
    // also blocks preset taps during a request.
    if (q.isEmpty() || loading.value) return

    // The user bubble appears before the request starts.
    messages.add(ChatMessage(at = System.currentTimeMillis(), fromUser = true, text = q))
    input.value = ""
    loading.value = true

    // rememberCoroutineScope cancels this job if the screen leaves composition, so a response
    // arriving afterwards is dropped.
    scope.launch {
        // ask blocks on network I/O, so it runs on Dispatchers.IO; it reports failures through
        // Result, and the state writes below run after it returns to scope's context.
        val response = withContext(Dispatchers.IO) { AiAssistantApi.ask(context, q) }
        // Cleared before either branch, so the indicator disappears whether the call succeeded or
        // failed.
        loading.value = false
        if (response.isSuccess) {
            val data = response.getOrThrow()
            // A blank answer is replaced with a fixed notice, so an empty assistant bubble is
            // never shown.
            val answer = data.answer.ifBlank { "Ассистент не вернул текст ответа." }
            messages.add(ChatMessage(at = System.currentTimeMillis(), fromUser = false, text = answer))
            val profile = formatProfile(data)
            // An all-null profile yields an empty string, which hides the card; a failed call
            // leaves the previous profile line untouched.
            profileLine.value = profile.ifBlank { null }
        } else {
            // Shows the failure's message, for example "HTTP 503: busy" built by the API, and
            // falls back to a fixed text when the message is null.
            val message = response.exceptionOrNull()?.message ?: "Не удалось связаться с ассистентом"
            messages.add(
                ChatMessage(
                    at = System.currentTimeMillis(),
                    fromUser = false,
                    text = message,
                    isError = true
                )
            )
        }
    }
}

/**
 * Lays the four presets out as a 2×2 grid of equal-width buttons; each tap passes that button's
 * own text to onIntentClick.
 */
@Composable
private fun QuickIntents(onIntentClick: (String) -> Unit) {
    val intents = listOf(
        "Покажи мой код",
        "Когда закончится подписка?",
        "Подбери профиль для мобильных танков",
        "Какие приложения пустить мимо туннеля?"
    )
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(
                onClick = { onIntentClick(intents[0]) },
                modifier = Modifier.weight(1f)
            ) {
                Text(intents[0], fontSize = 11.sp, maxLines = 2)
            }
            OutlinedButton(
                onClick = { onIntentClick(intents[1]) },
                modifier = Modifier.weight(1f)
            ) {
                Text(intents[1], fontSize = 11.sp, maxLines = 2)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(
                onClick = { onIntentClick(intents[2]) },
                modifier = Modifier.weight(1f)
            ) {
                Text(intents[2], fontSize = 11.sp, maxLines = 2)
            }
            OutlinedButton(
                onClick = { onIntentClick(intents[3]) },
                modifier = Modifier.weight(1f)
            ) {
                Text(intents[3], fontSize = 11.sp, maxLines = 2)
            }
        }
    }
}

/**
 * isError is checked before fromUser, so error styling overrides sender styling. User messages
 * align right and others align left, each taking 88% of the row width.
 */
@Composable
private fun MessageBubble(message: ChatMessage) {
    val bgColor = when {
        message.isError -> Color(0x401F2937)
        message.fromUser -> Color(0x202563EB)
        else -> Color(0x20111827)
    }
    val borderColor = when {
        message.isError -> Color(0xFFEF4444)
        message.fromUser -> Color(0xFF4B5563)
        else -> Color(0xFF374151)
    }
    val textColor = if (message.isError) Color(0xFFFCA5A5) else Color(0xFFE5E7EB)

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (message.fromUser) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth(0.88f)
                .border(1.dp, borderColor, RoundedCornerShape(14.dp))
                .background(bgColor, RoundedCornerShape(14.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp)
        ) {
            Text(
                text = message.text,
                color = textColor,
                fontSize = 14.sp,
                lineHeight = 19.sp
            )
        }
    }
}
