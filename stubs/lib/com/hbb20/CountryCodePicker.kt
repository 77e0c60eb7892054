/*
 * Stand-in for CountryCodePicker (com.hbb20:ccp), served here only for AndroidX: only the members the
 * app calls. It shows the chosen country's code, Russia's (+7), and joins it with the digits typed in
 * the registered number field.
 */
package com.hbb20

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet
import android.widget.EditText

class CountryCodePicker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    private val countryCode = "7"
    private var carrierNumberEditText: EditText? = null

    init {
        text = "+$countryCode"
    }

    fun registerCarrierNumberEditText(editText: EditText) {
        carrierNumberEditText = editText
    }

    /** The country code's digits followed by the digits typed in the registered field. */
    fun getFullNumber(): String =
        countryCode + (carrierNumberEditText?.text ?: "").filter { it.isDigit() }
}
