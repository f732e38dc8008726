/*
 * Shows a modal form for editing one module's HTTP, image and MQTT endpoints and credentials, then
 * hands a normalised CoreHttpEnvConfig to the caller. The public entry point wraps the private
 * content in a CoreDialogContentScope. The content copies the initial config into local Compose
 * state and edits it through five single-line fields. On confirm, it checks that the base URL is
 * present and applies the private String formatters. It then closes the dialog only if the
 * caller's onSubmit reports success.
 */
package com.selvero.xyxpos.core.network.env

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.button.CoreButtonDefaults
import com.selvero.xyxpos.core.ui.dialog.CoreDialogContentScope
import com.selvero.xyxpos.core.ui.dialog.CoreDialogFieldStyle
import com.selvero.xyxpos.core.ui.dialog.CoreDialogTitleRow
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreManagedOutlinedTextField
import com.selvero.xyxpos.corebase.R

/**
 * The dialog never saves anything itself. onSubmit must return true for the dialog to call
 * onDismiss; false or a thrown exception keeps the dialog open with an error.
 */
@Composable
fun CoreHttpEnvConfigDialog(
    moduleTitle: String,
    initialConfig: CoreHttpEnvConfig,
    onDismiss: () -> Unit,
    onSubmit: (CoreHttpEnvConfig) -> Boolean
) {
    CoreDialogContentScope(
        widthDp = 620f
    ) {
        CoreHttpEnvConfigDialogContent(
            moduleTitle = moduleTitle,
            config = initialConfig,
            onDismiss = onDismiss,
            onSubmit = onSubmit
        )
    }
}

@Composable
private fun CoreHttpEnvConfigDialogContent(
    moduleTitle: String,
    config: CoreHttpEnvConfig,
    onDismiss: () -> Unit,
    onSubmit: (CoreHttpEnvConfig) -> Boolean
) {
    // Keying remember on config resets every field whenever a config that is not equal to the last
    // one is passed in. Only the three URL fields are trimmed on load; username and password are
    // shown exactly as stored.
    var baseUrl by remember(config) { mutableStateOf(config.baseUrl.trim()) }
    var imageUrl by remember(config) { mutableStateOf(config.imageUrl.trim()) }
    var mqttUrl by remember(config) { mutableStateOf(config.mqttUrl.trim()) }
    var mqttUsername by remember(config) { mutableStateOf(config.mqttUsername) }
    var mqttPassword by remember(config) { mutableStateOf(config.mqttPassword) }
    // Unlike the fields, the error text has no key, so it survives a change of config. It is set
    // only by the confirm handler.
    var errorMessage by remember { mutableStateOf("") }
    // stringResource is composable and cannot be called inside the onClick lambda, so both error
    // texts are resolved here during composition and captured by the handler.
    val baseUrlRequiredText = stringResource(R.string.core_http_env_config_base_url_required)
    val saveFailedText = stringResource(R.string.core_http_env_config_save_failed)

    // Fills the whole available area with a 42% black scrim and centres the card in it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.42f))
            .padding(32.sdp),
        contentAlignment = Alignment.Center
    ) {
        // The card takes the full width but is capped at 1000.sdp, so wide screens get a bounded
        // form.
        Surface(
            modifier = Modifier
                .widthIn(max = 1000.sdp)
                .fillMaxWidth(),
            shape = RoundedCornerShape(18.sdp),
            color = Color.White,
            shadowElevation = 12.dp
        ) {
            // Vertical scrolling keeps the lower fields and the buttons reachable when the height
            // is too small for the whole form.
            Column(
                modifier = Modifier
                    .padding(30.sdp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(18.sdp),
                horizontalAlignment = Alignment.Start
            ) {
                CoreDialogTitleRow(
                    onDismiss = onDismiss
                ) {
                    Text(stringResource(R.string.core_http_env_config_title))
                }

                Text(
                    text = stringResource(R.string.core_http_env_config_module, moduleTitle),
                    color = Color(0xFF6B7280),
                    fontSize = 17.ssp
                )
                Text(
                    text = stringResource(R.string.core_http_env_config_hint),
                    color = Color(0xFFE46A2B),
                    fontSize = 16.ssp
                )

                DialogTextField(
                    value = baseUrl,
                    onValueChange = { baseUrl = it },
                    label = stringResource(R.string.core_http_env_config_base_url),
                    keyboardType = KeyboardType.Uri
                )
                DialogTextField(
                    value = imageUrl,
                    onValueChange = { imageUrl = it },
                    label = stringResource(R.string.core_http_env_config_image_url),
                    keyboardType = KeyboardType.Uri
                )
                DialogTextField(
                    value = mqttUrl,
                    onValueChange = { mqttUrl = it },
                    label = stringResource(R.string.core_http_env_config_mqtt_url),
                    keyboardType = KeyboardType.Uri
                )
                DialogTextField(
                    value = mqttUsername,
                    onValueChange = { mqttUsername = it },
                    label = stringResource(R.string.core_http_env_config_mqtt_username)
                )
                // PasswordVisualTransformation only masks what is drawn; mqttPassword still holds
                // and submits the plain text.
                DialogTextField(
                    value = mqttPassword,
                    onValueChange = { mqttPassword = it },
                    label = stringResource(R.string.core_http_env_config_mqtt_password),
                    transformation = PasswordVisualTransformation()
                )

                // The error line appears only after a failed confirm, because errorMessage starts
                // empty.
                if (errorMessage.isNotBlank()) {
                    Text(
                        text = errorMessage,
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 16.ssp
                    )
                }

                Spacer(modifier = Modifier.height(4.sdp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    OutlinedButton(
                        onClick = onDismiss,
                        contentPadding = CoreButtonDefaults.contentPadding()
                    ) {
                        Text(stringResource(R.string.core_cancel), fontSize = 17.ssp)
                    }

                    Spacer(modifier = Modifier.width(18.sdp))

                    // The state variables hold raw user text; all normalisation happens here, on
                    // confirm.
                    Button(
                        onClick = {
                            if (baseUrl.trim().isBlank()) {
                                // A base URL of only spaces counts as missing. Nothing is
                                // submitted and the dialog stays open.
                                errorMessage = baseUrlRequiredText
                                return@Button
                            }
                            val newConfig = CoreHttpEnvConfig(
                                baseUrl = baseUrl.formatHttpUrl(),
                                imageUrl = imageUrl.formatOptionalHttpUrl(),
                                mqttUrl = mqttUrl.formatOptionalMqttUrl(),
                                mqttUsername = mqttUsername.trim(),
                                mqttPassword = mqttPassword.trim()
                            )
                            val submitted = runCatching {
                                onSubmit(newConfig)
                            }.getOrDefault(false)
                            if (submitted) {
                                // The dialog closes only through onDismiss after a successful
                                // submit; the caller decides whether that hides the dialog.
                                onDismiss()
                            } else {
                                errorMessage = saveFailedText
                            }
                        },
                        contentPadding = CoreButtonDefaults.contentPadding()
                    ) {
                        Text(stringResource(R.string.core_confirm), fontSize = 17.ssp)
                    }
                }
            }
        }
    }
}

/**
 * All five form fields share this single-line, full-width style; callers vary only the keyboard
 * type and the visual transformation.
 */
@Composable
private fun DialogTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    transformation: VisualTransformation = VisualTransformation.None
) {
    CoreManagedOutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        textStyle = TextStyle(
            color = Color(0xFF19191C),
            fontSize = 22.ssp
        ),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        visualTransformation = transformation,
        label = {
            Text(label)
        },
        shape = CoreDialogFieldStyle.shape(),
        colors = CoreDialogFieldStyle.colors()
    )
}

// Adds "http://" when no http(s) scheme is given and ensures a trailing slash.
private fun String.formatHttpUrl(): String {
    // Trimming first means surrounding spaces never reach the scheme check or the final URL.
    val text = trim()
    val withScheme = when {
        text.startsWith("http://", ignoreCase = true) ||
            text.startsWith("https://", ignoreCase = true) -> text

        else -> "http://$text"
    }
    return if (withScheme.endsWith("/")) withScheme else "$withScheme/"
}

private fun String.formatOptionalHttpUrl(): String {
    return if (trim().isBlank()) "" else formatHttpUrl()
}

// Falls back to "tcp://" when no supported MQTT scheme is given.
private fun String.formatOptionalMqttUrl(): String {
    val text = trim()
    // A blank MQTT URL is saved as an empty string, so the MQTT address stays optional.
    if (text.isBlank()) return ""
    return when {
        text.startsWith("tcp://", ignoreCase = true) ||
            text.startsWith("ssl://", ignoreCase = true) ||
            text.startsWith("mqtts://", ignoreCase = true) -> text
        else -> "tcp://$text"
    }
}

/**
 * Renders the dialog on a 1280 by 800 canvas inside the app theme. onSubmit always returns true,
 * so pressing confirm with a base URL filled in goes straight to the empty onDismiss.
 */
@Preview(widthDp = 1280, heightDp = 800)
@Composable
private fun CoreHttpEnvConfigDialogPreview() {
    OrderSystemTheme {
        CoreHttpEnvConfigDialog(
            moduleTitle = "测试后台",
            initialConfig = CoreHttpEnvConfig(
                baseUrl = "http://192.168.71.2:4003/",
                imageUrl = "http://192.168.71.2:4003/",
                mqttUrl = "tcp://192.168.71.2:1883",
                mqttUsername = "",
                mqttPassword = ""
            ),
            onDismiss = {},
            onSubmit = { true }
        )
    }
}
