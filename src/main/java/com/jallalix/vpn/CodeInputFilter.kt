package com.jallalix.vpn

import androidx.compose.runtime.MutableState

// Ignores input longer than 24 characters and keeps only the digits of the rest.
internal class CodeInputFilter(
    private val code: MutableState<String>
) : (String) -> Unit {
    /**
     * Length is checked before filtering, so non-digit characters count toward the 24 and
     * over-long input leaves the code unchanged.
     */
    override fun invoke(input: String) {
        if (input.length <= CODE_LEN) code.value = input.filter { it.isDigit() }
    }
}
