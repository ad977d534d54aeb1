/*
 * Three states with no attached data: CHECKING, NEED_CODE and ERROR.
 */
package com.jallalix.vpn

internal enum class AuthUiState {
    CHECKING,
    NEED_CODE,
    ERROR
}
