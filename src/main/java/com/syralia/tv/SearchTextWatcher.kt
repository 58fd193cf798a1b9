/*
 * Runs the search callback with the full current text on every edit; the other two hooks do
 * nothing.
 */
package com.syralia.tv

import android.text.Editable
import android.text.TextWatcher

class SearchTextWatcher(
    private val performSearch: (String) -> Unit
) : TextWatcher {
    
    override fun afterTextChanged(s: Editable?) {}
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Null text becomes an empty query.
        val query = s?.toString() ?: ""
        performSearch(query)
    }
}
