/*
 * Decides whether this device may use the app, then stores the access the backend returns. On
 * launch the screen asks the backend about this device's Android ID. If the answer is 404 it tries
 * a code-less bootstrap, and if that fails it asks for a 24-character invite code. Every accepted
 * response goes through applyAccessResponse, which saves subscription data, writes the xray config
 * and sets beta_activated before the success callback runs. Failures travel as exception messages
 * inside Result, and mapCodeBindErrorMessage turns them into Russian UI text. Network work runs on
 * Dispatchers.IO, while UI state changes happen in the composable's coroutine scope.
 */
package com.jallalix.vpn

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Both the verify-button enablement and onVerifyClick compare the raw input length against this
 * value; the UI strings spell out 24 literally, so they must change together with it.
 */
internal const val CODE_LEN = 24

/**
 * Activation gate that MainActivity opens while beta_activated is false; success returns to
 * MainActivity.
 */
class BetaAuthActivity : ComponentActivity() {
    /**
     * On success MainActivity is started and this activity is finished, so pressing back from
     * MainActivity does not land on the gate again.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            SETIVPNTheme {
                BetaAuthScreen(onAuthSuccess = {
                    startActivity(Intent(this, MainActivity::class.java))
                    finish()
                })
            }
        }
    }
}

/**
 * Translates backend or network error text for display. Checks are case-insensitive substring
 * matches taken in order, and the first hit wins: "Connection failed: timeout" yields "Нет связи с
 * сервером" because that check comes before "timeout". A non-blank message that matches nothing,
 * such as "Server Error: 500", is returned unchanged.
 */
fun mapCodeBindErrorMessage(message: String): String {
    return when {
        // Only the exact-case prefix "Code change limit:" is replaced; the text after it is shown
        // as the server sent it.
        message.contains("Code change limit", ignoreCase = true) ->
            message.replace("Code change limit:", "Смена кода ограничена:", ignoreCase = false)
        message.contains("Invalid code", ignoreCase = true) -> "Неверный код"
        message.contains("Subscription expired", ignoreCase = true) -> "Подписка истекла"
        message.contains("Subscription blocked", ignoreCase = true) -> "Доступ заблокирован"
        message.contains("Device banned", ignoreCase = true) -> "Доступ с этого устройства заблокирован"
        message.contains("No server slots available", ignoreCase = true) -> "Нет свободных мест на сервере"
        message.contains("Changing code on a registered device is disabled", ignoreCase = true) ->
            "Смена кода в приложении отключена."
        message.contains("Code transfer to another phone is disabled", ignoreCase = true) ->
            "Перенос кода на другой телефон отключён."
        message.contains("No valid configs generated", ignoreCase = true) -> "Сервер не вернул рабочий доступ"
        message.contains("Server Check Failed", ignoreCase = true) -> "Ошибка проверки сервера"
        message.contains("Connection failed", ignoreCase = true) -> "Нет связи с сервером"
        // Catches the "All servers unreachable" fallback produced by checkRegistration when no
        // response came back.
        message.contains("unreachable", ignoreCase = true) -> "Нет связи с сервером"
        message.contains("timeout", ignoreCase = true) -> "Сервер не ответил вовремя"
        // Reached for an empty message, e.g. when the server's JSON had no "detail" field and
        // optString returned "".
        message.isBlank() -> "Неизвестная ошибка"
        else -> message
    }
}

/**
 * Applies a successful access response. Config sources are tried in order: configs/primary_config,
 * then key, then config. If none is present, or no valid config could be saved, it throws before
 * any preference is written, so beta_activated stays unset. Subscription data is updated before
 * that check. Any exception reaches the caller's catch block and becomes Result.failure.
 */
private fun applyAccessResponse(
    context: Context,
    json: JSONObject,
    fallbackCode: String? = null,
    markReferralInvitePending: Boolean = false,
) {
    SubscriptionPrefs.updateFromJson(context, json)
    if (json.has("configs") || json.has("primary_config")) {
        // A false return is turned into the message that mapCodeBindErrorMessage shows as "Сервер
        // не вернул рабочий доступ".
        val saved = ConfigStore.saveFromApiJson(context, json, true)
        if (!saved) {
            throw Exception("No valid configs generated")
        }
    } else if (json.has("key")) {
        val xrayDir = context.getDir("xray", Context.MODE_PRIVATE)
        if (!xrayDir.exists()) xrayDir.mkdirs()
        // Builds a full xray config from the single key, applying the current share-proxy options.
        val fullConfig = ConfigGenerator.generate(json.getString("key"), ShareProxyPrefs.toGeneratorOptions(context))
        val finalFile = File(xrayDir, "xray_config.json")
        val tempFile = File(xrayDir, "xray_config.json.tmp")
        // Writing to a .tmp file and then renaming it over xray_config.json keeps the final name
        // from holding a partly written file.
        tempFile.writeText(fullConfig)
        tempFile.renameTo(finalFile)
    } else if (json.has("config")) {
        val xrayDir = context.getDir("xray", Context.MODE_PRIVATE)
        if (!xrayDir.exists()) xrayDir.mkdirs()
        // The server-supplied config object is stored verbatim, with no generation step.
        val fullConfig = json.getJSONObject("config").toString()
        val finalFile = File(xrayDir, "xray_config.json")
        val tempFile = File(xrayDir, "xray_config.json.tmp")
        tempFile.writeText(fullConfig)
        tempFile.renameTo(finalFile)
    } else {
        throw Exception("No configs/key/config in response")
    }

    // Uses the response's user_code, falling back to fallbackCode when the field is missing or
    // blank. If both are absent the value is "" and is not stored, so any earlier user_code is
    // kept.
    val userCodeValue = json.optString("user_code", fallbackCode ?: "").ifBlank { fallbackCode ?: "" }
    val prefs = context.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE)
    // Takes referral_code, then referral_alias, trimmed. If both are blank it falls back to the
    // stored alias, so a response without them keeps the old value.
    val referralAliasValue = json.optString("referral_code")
        .ifBlank { json.optString("referral_alias") }
        .trim()
        .ifBlank { prefs.getString("referral_alias", null).orEmpty() }
    // A present key overwrites the stored flag even when it is false; only an absent key keeps the
    // previous value. The same applies to referral_claim_eligible below.
    val referralClaimedValue = if (json.has("referral_claimed")) {
        json.optBoolean("referral_claimed")
    } else {
        prefs.getBoolean("referral_claimed", false)
    }
    val referralClaimEligibleValue = if (json.has("referral_claim_eligible")) {
        json.optBoolean("referral_claim_eligible")
    } else {
        prefs.getBoolean("referral_claim_eligible", false)
    }
    val appliedReferralValue = if (json.has("applied_referral_code")) {
        json.optString("applied_referral_code").trim().takeIf { it.isNotBlank() }
    } else {
        ReferralInvitePrefs.getAppliedReferralCode(context)
    }
    // Marks the device activated and resets first_boot_done to false.
    val editor = prefs.edit()
        .putBoolean("beta_activated", true)
        .putBoolean("first_boot_done", false)
    if (userCodeValue.isNotBlank()) {
        editor.putString("user_code", userCodeValue)
    }
    if (referralAliasValue.isNotBlank()) {
        editor.putString("referral_alias", referralAliasValue)
    }
    editor.putString("applied_referral_code", appliedReferralValue)
    // Receives the same editor, so its referral writes are committed together with the values
    // above in one commit.
    ReferralInvitePrefs.syncFromAccessResponse(
        prefs,
        editor,
        userCodeValue,
        referralClaimedValue,
        referralClaimEligibleValue,
        markReferralInvitePending,
    )
    // commit writes synchronously, so the preferences are saved before the caller gets success and
    // starts MainActivity.
    editor.commit()
}

/**
 * Gate screen with three states. CHECKING waits on the automatic check, ERROR shows the message
 * with a retry button, and NEED_CODE shows code entry. Every success path calls onAuthSuccess.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BetaAuthScreen(onAuthSuccess: () -> Unit) {
    var code by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    var codeError by remember { mutableStateOf<String?>(null) }
    var checkError by remember { mutableStateOf<String?>(null) }
    var uiState by remember { mutableStateOf(AuthUiState.CHECKING) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // The length check repeats the button's enabled condition. While the request runs, isLoading
    // disables the button and shows a spinner.
    val onVerifyClick: () -> Unit = {
        if (code.length != CODE_LEN) {
            codeError = "Код должен содержать 24 цифр"
        } else {
            isLoading = true
            codeError = null
            scope.launch {
                val result = authenticateUser(context, code)
                isLoading = false
                if (result.isSuccess) {
                    onAuthSuccess()
                } else {
                    codeError = mapCodeBindErrorMessage(result.exceptionOrNull()?.message.orEmpty())
                }
            }
        }
    }

    // Resets all error and loading state before rechecking. It runs on first composition and from
    // the Retry button.
    val checkUser: () -> Unit = {
        uiState = AuthUiState.CHECKING
        checkError = null
        codeError = null
        isLoading = false
        scope.launch {
            // Uses the default checkUpdates = true, so this call may also show the update dialog.
            val result = checkRegistration(context)
            if (result.isSuccess) {
                onAuthSuccess()
            } else {
                val message = result.exceptionOrNull()?.message.orEmpty()
                // Depends on the exact, case-sensitive text of checkRegistration's 404 failure.
                if (message.contains("Device not registered")) {
                    // Unregistered device: try to get access without a code first
                    val bootstrap = bootstrapAccess(context)
                    if (bootstrap.isSuccess) {
                        onAuthSuccess()
                    } else {
                        // A failed bootstrap moves to code entry, with the bootstrap error shown
                        // under the field.
                        codeError = mapCodeBindErrorMessage(bootstrap.exceptionOrNull()?.message.orEmpty())
                        uiState = AuthUiState.NEED_CODE
                    }
                } else {
                    // Any other failure, including network errors, goes to the ERROR screen with
                    // retry rather than to code entry.
                    checkError = mapCodeBindErrorMessage(message)
                    uiState = AuthUiState.ERROR
                }
            }
        }
    }

    // CHECK AUTO-LOGIN
    LaunchedEffect(Unit) {
        // The Unit key runs the check once when the screen enters composition, not on each
        // recomposition.
        checkUser()
    }

    // Each state change crossfades over 400 ms.
    Crossfade(targetState = uiState, animationSpec = tween(400), label = "authState") { state ->
        when (state) {
            AuthUiState.CHECKING -> AuthWaitingScreen("Подождите", false, checkUser)
            // The fallback text applies only if ERROR is reached with checkError still null.
            AuthUiState.ERROR -> AuthWaitingScreen(checkError ?: "Ошибка проверки сервера", true, checkUser)
            AuthUiState.NEED_CODE -> Column(
                modifier = Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("SETI VPN Бета", style = MaterialTheme.typography.headlineLarge, color = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.height(8.dp))
                Text("Введите 24-значный код приглашения.", style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(32.dp))
                // Input is not filtered. KeyboardType.Number only chooses the keyboard, so pasted
                // non-digit characters are kept and count toward CODE_LEN.
                OutlinedTextField(
                    value = code, onValueChange = { code = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Код приглашения") },
                    isError = codeError != null,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
                // The !! follows the null check, which reads the same state value within this
                // composition.
                if (codeError != null) Text(codeError!!, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 4.dp).align(Alignment.Start))
                Spacer(Modifier.height(24.dp))
                // Enabled only when the input length is exactly CODE_LEN and no request is
                // running.
                Button(onClick = onVerifyClick, modifier = Modifier.fillMaxWidth(), enabled = !isLoading && code.length == CODE_LEN) {
                    if (isLoading) CircularProgressIndicator(modifier = Modifier.size(24.dp))
                    else Text("Подтвердить")
                }
                Spacer(Modifier.height(16.dp))
                OutlinedButton(
                    onClick = { OpenBotAction(context)() },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Зарегистрироваться")
                }
            }
        }
    }
}

/**
 * Centered logo and status line used for both the checking and error states. Retry appears only
 * when showRetry is true.
 */
@Composable
private fun AuthWaitingScreen(message: String, showRetry: Boolean, onRetry: () -> Unit) {
    // Стилизованный "SETI" через AnnotatedString с разным размером символов
    val setiText = buildAnnotatedString {
        // Only "SET" is set to 14sp; "I" inherits the 60sp given on the Text below.
        withStyle(style = SpanStyle(fontSize = 14.sp)) {
            append("SET")
        }
        append("I")
    }
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Together with the matching weighted spacer at the end, this centers the block
        // vertically.
        Spacer(Modifier.weight(1f))
        // Логотип в рамке 256x256 с центрированным текстом
        Box(
            modifier = Modifier.size(256.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = setiText,
                fontSize = 60.sp,
                fontWeight = FontWeight.Light,
                color = Color.White.copy(alpha = 0.9f),
                style = LocalTextStyle.current.merge(
                    TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
                )
            )
        }
        Spacer(Modifier.height(32.dp))
        // Фиксированная высота под строку состояния
        Box(
            modifier = Modifier.height(30.dp).fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            // The 30dp box around this line keeps the layout from shifting when the message
            // changes.
            Text(
                text = message,
                fontSize = 18.sp,
                fontWeight = FontWeight.Light,
                color = Color(0xFF9CA3AF)
            )
        }
        // True only for the ERROR state, where onRetry is checkUser.
        if (showRetry) {
            Spacer(Modifier.height(24.dp))
            Button(onClick = onRetry) { Text("Повторить") }
        }
        Spacer(Modifier.weight(1f))
    }
}

/**
 * Asks the backend whether this Android ID is registered. Timeouts are 5 s to connect and 10 s to
 * read. With checkUpdates true it first checks for an app update. The Result's message reports the
 * outcome: 404 means "Device not registered" and 403 means "Subscription expired".
 */
suspend fun checkRegistration(
    context: Context,
    checkUpdates: Boolean = true,
): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val hwid = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val client = OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()

        if (checkUpdates) {
            val updateInfo = UpdateManager.checkForUpdates(client)
            if (updateInfo != null) {
                // The update dialog is shown on the main thread because this block runs on the IO
                // dispatcher.
                withContext(Dispatchers.Main) {
                    UpdateDialogTask(context, updateInfo).run()
                }
            }
        }

        val (response, err) = BackendApi.makeApiRequest(client, "/check/$hwid")
        // A null response with no error is reported as "All servers unreachable", which
        // mapCodeBindErrorMessage maps to "Нет связи с сервером".
        if (response == null) return@withContext Result.failure(err ?: Exception("All servers unreachable"))

        // use closes the response once the body has been read.
        response.use { resp ->
            val body = resp.body?.string()
            // Recorded for every HTTP response, before its status code is examined.
            SubscriptionPrefs.markChecked(context)
            when {
                resp.code == 404 -> Result.failure(Exception("Device not registered"))
                resp.code == 403 -> {
                    SubscriptionPrefs.setExpired(context)
                    Result.failure(Exception("Subscription expired"))
                }
                !resp.isSuccessful -> Result.failure(Exception("Server Check Failed"))
                else -> {
                    // A null body makes JSONObject("") throw; the outer catch turns that into a
                    // failure.
                    val json = JSONObject(body ?: "")
                    // Only status "registered" is accepted; any other 2xx payload is a failure.
                    if (json.optString("status") == "registered") {
                        applyAccessResponse(context, json)
                        Result.success(Unit)
                    } else Result.failure(Exception("Invalid server response"))
                }
            }
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}

/**
 * Requests access without a code for this Android ID. On success it returns the server status,
 * "issued" or "existing", after applying the response.
 */
suspend fun bootstrapAccess(context: Context): Result<String> = withContext(Dispatchers.IO) {
    try {
        val hwid = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()

        val json = JSONObject().put("hwid", hwid)
        val body = json.toString().toRequestBody("application/json".toMediaType())
        val (response, err) = BackendApi.makeApiRequest(client, "/register/bootstrap", "POST", body)
        if (response == null) return@withContext Result.failure(err ?: Exception("Connection failed"))

        response.use { resp ->
            val responseBody = resp.body?.string()

            if (!resp.isSuccessful) {
                // Uses the JSON "detail" field, which is "" if absent. A body that is not JSON
                // yields "Server Error: <code>".
                val detail = try {
                    JSONObject(responseBody ?: "").optString("detail")
                } catch (e: Exception) {
                    "Server Error: ${resp.code}"
                }
                Result.failure(Exception(detail))
            } else {
                val respJson = JSONObject(responseBody ?: "")
                val status = respJson.optString("status")
                if (status == "issued" || status == "existing") {
                    // No fallbackCode is passed, so user_code can only come from the response.
                    applyAccessResponse(
                        context,
                        respJson,
                        markReferralInvitePending = true,
                    )
                    Result.success(status)
                } else {
                    Result.failure(Exception("Bootstrap failed: ${respJson.optString("detail")}"))
                }
            }
        }
    } catch (e: Exception) {
        Log.e("BetaAuth", "Bootstrap error", e)
        Result.failure(e)
    }
}

/**
 * Registers this Android ID with the typed code. On success it returns "success" or
 * "already_registered". A 403 whose detail mentions "Subscription expired" also marks the
 * subscription expired locally.
 */
suspend fun authenticateUser(context: Context, code: String): Result<String> = withContext(Dispatchers.IO) {
    try {
        val hwid = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()

        val json = JSONObject().put("hwid", hwid).put("code", code)
        val body = json.toString().toRequestBody("application/json".toMediaType())
        val (response, err) = BackendApi.makeApiRequest(client, "/register", "POST", body)
        if (response == null) return@withContext Result.failure(err ?: Exception("Connection failed"))

        response.use { resp ->
            val responseBody = resp.body?.string()

            if (!resp.isSuccessful) {
                val detail = try {
                    JSONObject(responseBody ?: "").optString("detail")
                } catch (e: Exception) {
                    "Server Error: ${resp.code}"
                }
                // Other 403 details, such as a blocked subscription, leave the expired flag
                // untouched.
                if (resp.code == 403) {
                    if (detail.contains("Subscription expired")) {
                        SubscriptionPrefs.setExpired(context)
                    }
                }
                Result.failure(Exception(detail))
            } else {
                val respJson = JSONObject(responseBody ?: "")
                val status = respJson.optString("status")

                if (status == "success" || status == "already_registered") {
                    applyAccessResponse(
                        context,
                        respJson,
                        fallbackCode = code,
                        markReferralInvitePending = true,
                    )
                    Result.success(status)
                } else {
                    Result.failure(Exception("Registration failed: ${respJson.optString("detail")}"))
                }
            }
        }
    } catch (e: Exception) {
        Log.e("BetaAuth", "Error", e)
        Result.failure(e)
    }
}
