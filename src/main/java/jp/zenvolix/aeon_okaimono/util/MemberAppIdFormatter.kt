/*
 * Attaches itself to the EditText when constructed and regroups what is typed as groups of 4, 3
 * and 3 characters separated by spaces, with any rest as a final group. It compares each change
 * with the last text it wrote, leaves deletions at the end untouched, and writes the formatted
 * text back while detached so that its own setText does not trigger it again.
 */
package jp.zenvolix.aeon_okaimono.util

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import kotlin.math.min

class MemberAppIdFormatter(val editText: EditText) : TextWatcher {

    companion object {
        private const val APP_ID_LENGTH = 16
    }

    /**
     * The last text that this watcher wrote. It starts empty.
     */
    var prev = ""

    init {
        editText.addTextChangedListener(this)
    }

    override fun afterTextChanged(editable: Editable?) {
        val current = editable.toString()
        if (prev == current) {
            return
        }

        // 末尾の削除では整形しない
        if (prev.startsWith(current)) {
            return
        }

        val newSpaceAdded = prev.length < current.length

        // フォーマットする
        val newText = format(current, newSpaceAdded)
        prev = newText

        // フォーマット後の文字列を格納して、カーソルの位置を調整
        editText.removeTextChangedListener(this)
        val cursorPosition = editText.selectionStart

        editText.setText(newText)
        // Moves the cursor by the length that formatting added. Typing a fifth digit gives "12345"
        // with the cursor at 5, and the result "1234 5" puts it at 5 + 6 - 5 = 6.
        val position = cursorPosition + newText.length - current.length
        editText.setSelection(if (position >= 0) min(position, newText.length) else 0)
        editText.addTextChangedListener(this)
    }

    private fun format(str: String, lastSpace: Boolean): String {
        var idString = str.replace(" ", "")
        var formattedId = ""
        // For example, 13 digits "1234567890123" become "1234 567 890 123".
        for (count in listOf(4, 3, 3)) {
            if (idString.length < count) {
                break
            }
            if (formattedId.isNotEmpty()) {
                formattedId += " "
            }
            formattedId += idString.substring(0, count)
            idString = idString.substring(count)
        }
        // When text grew and no rest remains, a trailing space is added, so typing "1234" gives
        // "1234 ".
        if (idString.isNotEmpty() || lastSpace) {
            if (formattedId.isNotEmpty()) {
                formattedId += " "
            }
            formattedId += idString
        }
        return formattedId
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
