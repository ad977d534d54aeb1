/*
 * Reads, cleans and submits referral codes and draws the two overlays that use them. Raw text from
 * typing or the clipboard goes through extractReferralCode, which both
 * readReferralCodeFromClipboard and normalizeReferralCodeInput call, so every value placed in a
 * code field holds only allowed characters and at most eight of them. submitReferralInvite posts
 * the code with the device's Android ID through BackendApi on Dispatchers.IO and returns a Result,
 * whose failure message mapReferralInviteError turns into Russian UI text. ReferralInviteOverlay
 * is a prompt the user can skip, while ReferralCodeOverlay also shows the user's own code and uses
 * ReferralInvitePrefs to decide whether manual entry is still offered.
 */
package com.jallalix.vpn

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.provider.Settings
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.saveable.rememberSaveable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

private const val REFERRAL_CODE_ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"
/**
 * Codes have exactly this length: every cleaning path caps input at this many characters, and the
 * apply buttons stay disabled until a value reaches it.
 */
internal const val REFERRAL_CODE_LENGTH = 8
/**
 * The \b anchors stop the regex from matching 8 characters taken from inside a longer
 * alphanumeric run.
 */
private val ReferralCodeRegex = Regex("\\b[$REFERRAL_CODE_ALPHABET]{$REFERRAL_CODE_LENGTH}\\b")

/**
 * Finds a full code in arbitrary text, or returns null. It first looks for a standalone
 * 8-character run of allowed characters, then falls back to joining every allowed character of the
 * whole text in order and keeping the first eight. For example, "my code: abcd2345" yields
 * ABCD2345 through the regex, while "ab-cd-23-45" has no such run but filters to ABCD2345. Input
 * with fewer than eight allowed characters, such as "ab1", gives null.
 */
private fun extractReferralCode(raw: String?): String? {
    // Uppercasing first lets lowercase input match the capital-only alphabet; null and
    // whitespace-only text both end at the blank check.
    val upper = raw.orEmpty().trim().uppercase()
    if (upper.isBlank()) return null

    val directMatch = ReferralCodeRegex.find(upper)?.value
    if (directMatch != null) return directMatch

    // The fallback scans the whole string, so allowed letters from surrounding words are joined in
    // too; the result is kept only when it reaches full length.
    val filtered = upper.filter { REFERRAL_CODE_ALPHABET.contains(it) }.take(REFERRAL_CODE_LENGTH)
    return filtered.takeIf { it.length == REFERRAL_CODE_LENGTH }
}

/**
 * Returns the code found in the first clipboard item, or null when there is no clipboard service,
 * no clip, no items or no code in the text; coerceToText turns a non-text item such as a URI into
 * text before the search.
 */
internal fun readReferralCodeFromClipboard(context: Context): String? {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return null
    val primaryClip = clipboard.primaryClip ?: return null
    if (primaryClip.itemCount <= 0) return null
    val clipText = primaryClip.getItemAt(0).coerceToText(context)?.toString()
    return extractReferralCode(clipText)
}

/**
 * Cleans each text-field edit. A value holding a full code is replaced by that code, so pasting a
 * longer message leaves only the eight characters. Otherwise the allowed characters are kept up to
 * eight, so a partial code stays in the field while typing. For example, typing "ab3" gives AB3,
 * and a ninth character typed after AB3CDEFG is cut off, leaving AB3CDEFG.
 */
internal fun normalizeReferralCodeInput(raw: String): String {
    val candidate = extractReferralCode(raw)
    if (candidate != null) return candidate

    return raw.uppercase()
        .filter { REFERRAL_CODE_ALPHABET.contains(it) }
        .take(REFERRAL_CODE_LENGTH)
}

/**
 * Turns a failure message into Russian UI text by case-insensitive substring checks, tried top to
 * bottom so that the first match wins. Messages come from the server's detail field, the
 * Connection failed fallback or exception messages. A blank message gets a generic text, and any
 * unmatched one, such as "Server Error: 500" or "Unexpected referral response", is shown
 * unchanged.
 */
internal fun mapReferralInviteError(message: String): String {
    return when {
        message.contains("Referral token is required", ignoreCase = true) -> "Введите код приглашения"
        message.contains("Inviter not found", ignoreCase = true) -> "Код приглашения не найден"
        message.contains("Inviter code not found", ignoreCase = true) -> "Код приглашения не найден"
        message.contains("Inviter code is blocked", ignoreCase = true) -> "Этот код приглашения сейчас недоступен"
        message.contains("Self-referral", ignoreCase = true) -> "Нельзя использовать своё приглашение"
        message.contains("Referral is already claimed", ignoreCase = true) -> "Приглашение уже применено"
        message.contains("First paid payment already happened", ignoreCase = true) -> "Приглашение можно применить только до первой оплаты"
        message.contains("Same device cannot use referral", ignoreCase = true) -> "На этом устройстве приглашение использовать нельзя"
        message.contains("Same Telegram user cannot use referral", ignoreCase = true) -> "Это приглашение уже связано с вашим аккаунтом"
        // Connection failed is the text submitReferralInvite uses when neither a response nor an
        // error came back.
        message.contains("Connection failed", ignoreCase = true) -> "Нет связи с сервером"
        message.contains("unreachable", ignoreCase = true) -> "Нет связи с сервером"
        // This matches anywhere in the message, so any error text containing the word timeout, in
        // any case, gets this text.
        message.contains("timeout", ignoreCase = true) -> "Сервер не ответил вовремя"
        message.isBlank() -> "Не удалось применить приглашение"
        else -> message
    }
}

/**
 * Sends a referral claim and reports the outcome as a Result instead of throwing. The whole body
 * runs on Dispatchers.IO, so the overlays' coroutines can call it directly from the main thread.
 * Success needs a 2xx response whose status is claimed or already_claimed. Every other outcome,
 * including parsing or network exceptions, becomes a failure whose message mapReferralInviteError
 * can read.
 */
internal suspend fun submitReferralInvite(
    context: Context,
    invitedCode: String,
    referralCode: String,
    source: String
): Result<ReferralSubmitResult> = withContext(Dispatchers.IO) {
    try {
        // The Android ID is sent as the hwid field; getString can return null, and org.json's put
        // drops the key when given a null value.
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

        // A new client is built for each call, with 10-second connect and read limits; a server
        // slower than that ends as an exception caught below.
        val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()

        val json = JSONObject()
            .put("referral_code", referralCode)
            .put("invited_code", invitedCode)
            .put("hwid", androidId)
            .put("source", source)
            .toString()

        val body = json.toRequestBody("application/json".toMediaType())
        // makeApiRequest returns a response and an error as a pair; only a null response is
        // treated as a failed request here.
        val (res, error) = BackendApi.makeApiRequest(client, "/referral/claim", "POST", body)

        // When both are null, the fallback message Connection failed maps to the no-connection
        // text.
        if (res == null) return@withContext Result.failure(error ?: Exception("Connection failed"))

        // use closes the response on every path out of the block, including the early returns.
        res.use { response ->
            val responseBody = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // An error body that is not JSON, or that lacks detail, leaves detail blank, and
                // the message then falls back to the status code, for example "Server Error: 404".
                val detail = runCatching {
                    JSONObject(responseBody).optString("detail")
                }.getOrNull().orEmpty()
                return@withContext Result.failure(
                    Exception(
                        detail.ifBlank { "Server Error: ${response.code}" }
                    )
                )
            }

            // A 2xx body that is not JSON throws here and ends in the catch block as a failure.
            val payload = JSONObject(responseBody)
            val status = payload.optString("status")
            // Both claimed and already_claimed count as success, so resubmitting a code that is
            // already applied still closes either overlay.
            if (status != "claimed" && status != "already_claimed") {
                return@withContext Result.failure(Exception("Unexpected referral response"))
            }

            // The applied code prefers applied_referral_code, falls back to referral_code when
            // that is blank or missing, and becomes null when both are blank after trimming.
            Result.success(
                ReferralSubmitResult(
                    status = status,
                    appliedReferralCode = payload.optString("applied_referral_code").ifBlank {
                        payload.optString("referral_code")
                    }.trim().ifBlank { null }
                )
            )
        }
    } catch (error: Exception) {
        // Every exception thrown inside the try, including JSON and network errors, is logged and
        // returned as a failure rather than rethrown.
        Log.e("ReferralInvite", "submitReferralInvite failed", error)
        Result.failure(error)
    }
}

/**
 * Puts the user's own code on the clipboard as plain text, and does nothing when the clipboard
 * service is missing.
 */
internal fun copyReferralAliasToClipboard(context: Context, referralAlias: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
    clipboard.setPrimaryClip(ClipData.newPlainText("SETI Referral Code", referralAlias))
}

/**
 * Full-screen prompt for an inviter's code; it ends through onFinished after a successful claim or
 * after the user skips. The field is pre-filled from the clipboard on first composition, and
 * editing and pasting both go through the cleaning helpers. Apply sends the code with source
 * "overlay". While a request runs, all three buttons are disabled, so a second request cannot
 * start until the first returns.
 */
@Composable
fun ReferralInviteOverlay(
    invitedCode: String,
    onFinished: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The clipboard is read once for each context rather than on every recomposition; the result
    // only seeds the saveable code and info text below, which keep their own values after
    // recreation.
    val initialClipboardCode = remember(context) { readReferralCodeFromClipboard(context) }
    var referralCode by rememberSaveable { mutableStateOf(initialClipboardCode.orEmpty()) }
    var errorText by rememberSaveable { mutableStateOf<String?>(null) }
    var infoText by rememberSaveable {
        mutableStateOf(initialClipboardCode?.let { "Код из буфера уже подставлен." })
    }
    // Not saved: the request that clears it is cancelled when the screen is recreated.
    var isSubmitting by remember { mutableStateOf(false) }
    // normalizeReferralCodeInput never lets the value exceed eight characters, so this length
    // check means the code is complete.
    val applyEnabled = referralCode.length == REFERRAL_CODE_LENGTH && !isSubmitting

    // The dimmed backdrop fills the screen, and imePadding shrinks it above the keyboard so the
    // centred card stays visible while typing.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xE6000000))
            .imePadding(),
        contentAlignment = Alignment.Center
    ) {
        // Two blurred, tinted circles pinned to opposite corners sit behind the card as decoration
        // only.
        Box(modifier = Modifier.fillMaxSize()) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(start = 12.dp, top = 96.dp)
                    .size(180.dp)
                    .background(Color(0x14F59E0B), CircleShape)
                    .blur(42.dp)
            )
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 8.dp, bottom = 88.dp)
                    .size(220.dp)
                    .background(Color(0x1022D3EE), CircleShape)
                    .blur(52.dp)
            )
        }

        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            shape = RoundedCornerShape(30.dp),
            color = Color(0xFF050505),
            tonalElevation = 0.dp,
            shadowElevation = 0.dp
        ) {
            // The border comes before the padding, so it traces the card's edge; verticalScroll
            // lets the content scroll when the keyboard leaves too little height.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(
                        width = 1.dp,
                        brush = Brush.linearGradient(
                            listOf(Color(0xFF374151), Color(0xFF111827))
                        ),
                        shape = RoundedCornerShape(30.dp)
                    )
                    .padding(horizontal = 22.dp, vertical = 24.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Surface(
                    shape = RoundedCornerShape(999.dp),
                    color = Color(0xFF171717)
                ) {
                    Text(
                        text = "+5 дней",
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                        color = Color.White,
                        fontSize = 12.sp
                    )
                }
                Text(
                    text = "У вас есть код приглашения?",
                    color = Color.White,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 32.sp
                )
                Text(
                    text = "Введите код приглашения и получите +5 дней после первой оплаты. Если пропустите сейчас, позже его можно ввести только до первой оплаты.",
                    color = Color(0xFF9CA3AF),
                    fontSize = 16.sp,
                    lineHeight = 22.sp
                )

                // Each edit is cleaned before it is stored, and both messages are cleared so old
                // feedback does not outlive the text it described.
                OutlinedTextField(
                    value = referralCode,
                    onValueChange = {
                        referralCode = normalizeReferralCodeInput(it)
                        errorText = null
                        infoText = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Код приглашения") },
                    placeholder = { Text("XXXXXXXX") },
                    isError = errorText != null,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                    singleLine = true
                )

                if (infoText != null) {
                    Text(
                        text = infoText.orEmpty(),
                        color = Color(0xFF9CA3AF),
                        fontSize = 13.sp
                    )
                }
                if (errorText != null) {
                    Text(
                        text = errorText.orEmpty(),
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 13.sp
                    )
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Paste reads the clipboard again at tap time, so a code copied after the
                    // overlay opened is picked up; when no code is found, the field keeps its
                    // current text and an error is shown.
                    Button(
                        onClick = {
                            val clipboardCode = readReferralCodeFromClipboard(context)
                            if (clipboardCode != null) {
                                referralCode = clipboardCode
                                infoText = "Код из буфера подставлен."
                                errorText = null
                            } else {
                                infoText = null
                                errorText = "В буфере нет кода приглашения"
                            }
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !isSubmitting
                    ) {
                        Text("Вставить")
                    }

                    // The flag is set and the messages are cleared before launching, so on the
                    // next frame the button disables and shows its checking label. The coroutine
                    // belongs to the composition's scope, so leaving the screen cancels the
                    // request.
                    Button(
                        onClick = {
                            isSubmitting = true
                            errorText = null
                            infoText = null
                            scope.launch {
                                val result = submitReferralInvite(context, invitedCode, referralCode, "overlay")
                                // The flag is reset before the result is handled, so on failure
                                // the buttons come back together with the mapped error.
                                isSubmitting = false
                                result
                                    .onSuccess { onFinished() }
                                    .onFailure { errorText = mapReferralInviteError(it.message.orEmpty()) }
                            }
                        },
                        modifier = Modifier.weight(1.3f),
                        enabled = applyEnabled
                    ) {
                        Text(if (isSubmitting) "Проверяем..." else "Применить")
                    }
                }

                // Skipping is recorded in ReferralInvitePrefs before control returns through
                // onFinished.
                TextButton(
                    onClick = {
                        ReferralInvitePrefs.markInviteSkipped(context)
                        onFinished()
                    },
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    enabled = !isSubmitting
                ) {
                    Text("Позже")
                }
            }
        }
    }
}

/**
 * Profile overlay that shows the user's own code for sharing and, when allowed, a form to bind
 * someone else's code; it closes through onDismiss. Claimed state, eligibility and the applied
 * code are read from ReferralInvitePrefs once, when the overlay first composes, and the lower
 * section picks one of three views from them. A submission goes through submitReferralInvite with
 * source "profile_overlay", and success dismisses the overlay.
 */
@Composable
fun ReferralCodeOverlay(
    invitedCode: String?,
    ownReferralAlias: String?,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val initialClipboardCode = remember(context) { readReferralCodeFromClipboard(context) }
    // These remember calls have no key, so pref changes made while the overlay is open are not
    // seen until it is composed anew.
    val referralClaimed = remember { ReferralInvitePrefs.isClaimed(context) }
    val referralEligible = remember { ReferralInvitePrefs.isEligible(context) }
    val appliedReferralCode = remember { ReferralInvitePrefs.getAppliedReferralCode(context) }
    // Field and message state follow the same rules as in ReferralInviteOverlay: seeded from the
    // clipboard and saved across recreation, while isSubmitting lives only in memory.
    var referralCode by rememberSaveable { mutableStateOf(initialClipboardCode.orEmpty()) }
    var errorText by rememberSaveable { mutableStateOf<String?>(null) }
    var infoText by rememberSaveable {
        mutableStateOf(initialClipboardCode?.let { "Код из буфера уже подставлен." })
    }
    var isSubmitting by remember { mutableStateOf(false) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xE6000000))
            .imePadding(),
        contentAlignment = Alignment.Center
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(start = 18.dp, top = 84.dp)
                    .size(170.dp)
                    .background(Color(0x1434D399), CircleShape)
                    .blur(40.dp)
            )
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 14.dp, bottom = 78.dp)
                    .size(210.dp)
                    .background(Color(0x14F59E0B), CircleShape)
                    .blur(54.dp)
            )
        }

        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            shape = RoundedCornerShape(30.dp),
            color = Color(0xFF050505)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(
                        width = 1.dp,
                        brush = Brush.linearGradient(
                            listOf(Color(0xFF374151), Color(0xFF111827))
                        ),
                        shape = RoundedCornerShape(30.dp)
                    )
                    .padding(horizontal = 22.dp, vertical = 24.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Surface(
                    shape = RoundedCornerShape(999.dp),
                    color = Color(0xFF171717)
                ) {
                    Text(
                        text = "Приглашения",
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                        color = Color.White,
                        fontSize = 12.sp
                    )
                }
                Text(
                    text = "Код приглашения",
                    color = Color.White,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = "Здесь можно один раз привязать чужой код приглашения до первой оплаты и скопировать свой код для друзей.",
                    color = Color(0xFF9CA3AF),
                    fontSize = 16.sp,
                    lineHeight = 22.sp
                )

                Surface(
                    shape = RoundedCornerShape(22.dp),
                    color = Color(0xFF0B0F14)
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 14.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Text(
                            text = "Ваш код приглашения",
                            color = Color(0xFF9FA6B2),
                            fontSize = 13.sp
                        )
                        // A null or blank alias shows a waiting line and no copy button, so
                        // copying is only possible once a real alias is present.
                        if (ownReferralAlias.isNullOrBlank()) {
                            Text(
                                text = "Запрашиваем код...",
                                color = Color.White,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        } else {
                            Text(
                                text = ownReferralAlias,
                                color = Color.White,
                                fontSize = 24.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                            // Copying reports success through infoText, which is drawn at the
                            // bottom of the lower section, and clears any earlier error.
                            Button(
                                onClick = {
                                    copyReferralAliasToClipboard(context, ownReferralAlias)
                                    infoText = "Код приглашения скопирован."
                                    errorText = null
                                },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Text("Скопировать код")
                            }
                        }
                    }
                }

                Surface(
                    shape = RoundedCornerShape(22.dp),
                    color = Color(0xFF0B0F14)
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 14.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Order matters here: a claimed referral wins over eligibility, so a user
                        // who claimed and later paid sees the claimed text, and the input form
                        // appears only when the referral is unclaimed and still eligible.
                        when {
                            referralClaimed -> {
                                Text(
                                    text = "Ваш аккаунт уже привязан к коду приглашения.",
                                    color = Color.White,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Medium
                                )
                                // A missing applied code falls back to a generic "already applied"
                                // line rather than an empty label.
                                Text(
                                    text = if (appliedReferralCode.isNullOrBlank()) {
                                        "Код приглашения уже применён."
                                    } else {
                                        "Применён код приглашения: $appliedReferralCode"
                                    },
                                    color = Color(0xFF96979F),
                                    fontSize = 13.sp
                                )
                            }

                            !referralEligible -> {
                                Text(
                                    text = "Чужой код приглашения можно привязать только до первой оплаты.",
                                    color = Color.White,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Medium
                                )
                                Text(
                                    text = "Свой код для друзей уже доступен выше. После первой оплаты ручной ввод чужого кода будет недоступен.",
                                    color = Color(0xFF96979F),
                                    fontSize = 13.sp,
                                    lineHeight = 19.sp
                                )
                            }

                            else -> {
                                Text(
                                    text = "Чужой код приглашения",
                                    color = Color(0xFF9FA6B2),
                                    fontSize = 13.sp
                                )
                                OutlinedTextField(
                                    value = referralCode,
                                    onValueChange = {
                                        referralCode = normalizeReferralCodeInput(it)
                                        errorText = null
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    isError = errorText != null,
                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                                    singleLine = true
                                )
                                // A null invitedCode is sent as an empty string; the enable rule
                                // is the same one ReferralInviteOverlay uses for its Apply button.
                                Button(
                                    onClick = {
                                        isSubmitting = true
                                        scope.launch {
                                            val result = submitReferralInvite(
                                                context = context,
                                                invitedCode = invitedCode.orEmpty(),
                                                referralCode = referralCode,
                                                source = "profile_overlay"
                                            )
                                            // Resetting the flag before reading the result
                                            // re-enables the buttons on both outcomes; only
                                            // success closes the overlay.
                                            isSubmitting = false
                                            result
                                                .onSuccess {
                                                    onDismiss()
                                                }
                                                .onFailure {
                                                    errorText = mapReferralInviteError(it.message.orEmpty())
                                                }
                                        }
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = referralCode.length == REFERRAL_CODE_LENGTH && !isSubmitting
                                ) {
                                    Text("Привязать код приглашения")
                                }
                            }
                        }

                        // The info and error lines sit below whichever branch was chosen, so copy
                        // feedback also shows when manual entry is hidden.
                        if (infoText != null) {
                            Text(
                                text = infoText.orEmpty(),
                                color = Color(0xFF96979F),
                                fontSize = 13.sp
                            )
                        }
                        if (errorText != null) {
                            Text(
                                text = errorText.orEmpty(),
                                color = MaterialTheme.colorScheme.error,
                                fontSize = 13.sp
                            )
                        }
                    }
                }

                // The Close button is disabled while a claim is in flight, so it cannot dismiss
                // the overlay before the result arrives.
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    enabled = !isSubmitting
                ) {
                    Text("Закрыть")
                }
            }
        }
    }
}
