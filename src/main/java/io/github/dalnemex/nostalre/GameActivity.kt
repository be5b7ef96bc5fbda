/*
 * Gives a native game activity a chat overlay and hands results back to the caller through a
 * string queue. openChatDraft builds a bottom dialog on the UI thread with a message field, a send
 * button and a quick-phrase menu whose phrases are kept as a JSON array in private preferences.
 * Events go into chatEvents and are read one at a time with takeChatDraftResult: "+" plus text for
 * each sent message, "=" plus the draft when the dialog closes with a valid draft, or "-" for a
 * cancel. The panel, history and scroll fields hold values only while a dialog is open, so
 * updateChatHistory does nothing between openings.
 */
package io.github.dalnemex.nostalre

import android.app.Dialog
import android.app.NativeActivity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import org.json.JSONArray
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.max
import kotlin.math.min

class GameActivity : NativeActivity() {

    /**
     * Filled on the UI thread and drained by takeChatDraftResult from any thread. The concurrent
     * queue lets both sides work without a lock, and each event is taken once.
     */
    private val chatEvents = ConcurrentLinkedQueue<String>()
    /**
     * Set while a dialog is shown and cleared by its dismiss listener. openChatDraft checks it so
     * a second panel is never stacked.
     */
    private var chatPanel: Dialog? = null
    /**
     * This and historyScroll are read by updateChatHistory. When they are null, incoming history
     * is dropped.
     */
    private var chatHistory: TextView? = null
    private var historyScroll: ScrollView? = null

    // Lido uma vez e removido do intent em seguida.
    fun takeLogin(): String? {
        // Returns null when the extra is absent, and also on any call after the first.
        val extra = intent.getStringExtra(LOGIN_EXTRA)
        intent.removeExtra(LOGIN_EXTRA)
        return extra
    }

    /**
     * Returns null when the queue is empty, otherwise the oldest event.
     */
    fun takeChatDraftResult(): String? = chatEvents.poll()

    /**
     * Safe to call from any thread because the work is posted to the UI thread. The whole text is
     * replaced each time, not appended.
     */
    fun updateChatHistory(history: String) {
        runOnUiThread {
            val text = chatHistory ?: return@runOnUiThread
            val scroll = historyScroll ?: return@runOnUiThread
            // Só recolar no fim quando o usuário já viu as últimas mensagens;
            // leitura do histórico antigo fica parada enquanto chegam recentes.
            val followNewest = !scroll.canScrollVertically(1)
            text.text = history
            // The scroll is posted so it runs after layout has measured the new text and height
            // covers it.
            if (followNewest) scroll.post { scroll.scrollTo(0, text.height) }
        }
    }

    /**
     * maxBytes limits the UTF-8 size of a message. A call made while a panel is already open adds
     * no event.
     */
    fun openChatDraft(draft: String, maxBytes: Int) {
        runOnUiThread {
            if (isFinishing || isDestroyed) {
                // A cancel is queued at once so the caller still gets an answer when no dialog can
                // be shown.
                chatEvents.add("-")
                return@runOnUiThread
            }
            if (chatPanel != null) return@runOnUiThread

            val preferences = getSharedPreferences("chat", MODE_PRIVATE)
            val input = EditText(this).apply {
                hint = "Mensagem"
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                isSingleLine = true
                imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or
                    EditorInfo.IME_ACTION_SEND
                setTextColor(Ui.PARCHMENT)
                setHintTextColor(Ui.MUTED)
                textSize = 15f
                setText(draft)
                setSelection(text.length)
            }
            // The list is parsed again on every opening. Blank entries are skipped, and malformed
            // JSON or any other error gives an empty list.
            val savedPhrases = try {
                preferences.getString("quick_phrases", null)?.let { encoded ->
                    JSONArray(encoded).let { array ->
                        MutableList(array.length()) { index ->
                            array.optString(index).takeIf(String::isNotBlank)
                        }.filterNotNull().toMutableList()
                    }
                } ?: mutableListOf()
            } catch (_: Throwable) {
                mutableListOf()
            }
            // Migra a frase única antiga quando ainda não há lista salva.
            if (!preferences.contains("quick_phrases")) {
                // The legacy phrase is only added in memory here. Its key is removed the next time
                // savePhrases writes the list.
                preferences.getString("quick_phrase", null)?.let { oldPhrase ->
                    if (oldPhrase.isNotBlank()) savedPhrases.add(oldPhrase)
                }
            }
            val quickPhrases = Button(this).apply {
                text = "Frases"
                contentDescription = "Frases rápidas"
                setOnClickListener {
                    // The menu is rebuilt on each click, so it always reflects the latest
                    // additions and deletions.
                    PopupMenu(this@GameActivity, this).apply {
                        savedPhrases.forEach { phrase ->
                            val label = if (phrase.length > 48) phrase.take(47) + "…" else phrase
                            menu.add(label).setOnMenuItemClickListener {
                                // Sends the full phrase directly and leaves whatever the user
                                // typed in the field.
                                send(maxBytes, input, phrase, clearDraft = false)
                                true
                            }
                        }
                        menu.add("Salvar texto como frase").setOnMenuItemClickListener {
                            // readMessage marks the field with an error and returns null when the
                            // text is too long. The click is still consumed.
                            val message = readMessage(input, maxBytes) ?: return@setOnMenuItemClickListener true
                            if (message.isBlank()) {
                                Toast.makeText(this@GameActivity, "Digite a frase que deseja salvar.", Toast.LENGTH_SHORT).show()
                            } else if (message !in savedPhrases) {
                                savedPhrases.add(message)
                                savePhrases(preferences, savedPhrases)
                                Toast.makeText(this@GameActivity, "Frase salva.", Toast.LENGTH_SHORT).show()
                            }
                            true
                        }
                        if (savedPhrases.isNotEmpty()) {
                            val insert = menu.addSubMenu("Inserir no campo")
                            val delete = menu.addSubMenu("Excluir frase")
                            savedPhrases.forEach { phrase ->
                                val label = if (phrase.length > 48) phrase.take(47) + "…" else phrase
                                insert.add(label).setOnMenuItemClickListener {
                                    insertPhrase(input, phrase)
                                    true
                                }
                                delete.add(label).setOnMenuItemClickListener {
                                    // Removes the first matching entry and saves the list right
                                    // away.
                                    savedPhrases.remove(phrase)
                                    savePhrases(preferences, savedPhrases)
                                    true
                                }
                            }
                        }
                        show()
                    }
                }
            }
            // The dialog is created before the header so the close button can dismiss it.
            val dialog = Dialog(this)
            val history = Ui.text(this, 13f).apply {
                setPadding(0, 0, 0, Ui.dp(this@GameActivity, 4f))
            }
            val scrollView = ScrollView(this).apply {
                // Não rouba o foco do campo de texto.
                isFocusable = false
                addView(history)
            }
            val header = LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
            }
            val title = Ui.text(this, 13f, Ui.ACCENT, Ui.bold(this)).apply {
                text = "Chat"
            }
            header.addView(
                title,
                LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f,
                ),
            )
            header.addView(Button(this).apply {
                text = "Fechar"
                setOnClickListener { dialog.dismiss() }
            })
            val panel = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                background = Ui.rounded(this@GameActivity, Ui.NIGHT, 12f)
                val padding = Ui.dp(this@GameActivity, 10f)
                setPadding(padding, 0, padding, padding)
                addView(header)
                addView(scrollView, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Ui.dp(this@GameActivity, 76f),
                ))
                val inputLine = LinearLayout(this@GameActivity).apply {
                    gravity = Gravity.CENTER_VERTICAL
                }
                inputLine.addView(
                    input,
                    LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1f,
                    ),
                )
                inputLine.addView(quickPhrases)
                inputLine.addView(Button(this@GameActivity).apply {
                    text = "Enviar"
                    setOnClickListener { sendDraft(input, maxBytes) }
                })
                addView(inputLine)
            }
            // Reacts both to the keyboard's send action and to a hardware Enter key. Enter is only
            // counted on key-up, so one press sends once.
            input.setOnEditorActionListener { _, actionId, event ->
                val enter = event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP
                if (actionId == EditorInfo.IME_ACTION_SEND || enter) {
                    sendDraft(input, maxBytes)
                    true
                } else false
            }

            // The fields are stored before the dialog is shown. The history stays empty until
            // updateChatHistory supplies text.
            chatPanel = dialog
            chatHistory = history
            historyScroll = scrollView
            dialog.setContentView(panel)
            dialog.setOnDismissListener { _ ->
                chatPanel = null
                chatHistory = null
                historyScroll = null
                // Ao fechar, rascunhos válidos são devolvidos; vazios ou longos
                // demais contam como cancelamento.
                val draft = input.text.toString()
                // Example with maxBytes 10: "olá mundo" encodes to 10 bytes (á takes 2), so "=olá
                // mundo" is queued. Text of 11 bytes, or an empty field, queues "-".
                chatEvents.add(
                    if (draft.isEmpty() || draft.encodeToByteArray().size > maxBytes) {
                        "-"
                    } else {
                        "=$draft"
                    }
                )
            }
            // A transparent background lets the rounded panel show its corners. The flags also
            // remove the dimming behind it, anchor it at the bottom, and keep the keyboard visible
            // while the window resizes.
            dialog.window?.let { window ->
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                window.clearFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN or
                        WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                )
                window.setGravity(Gravity.BOTTOM)
                window.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE or
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
                )
            }
            // Abre o teclado imediatamente, pronto para digitar.
            input.requestFocus()
            dialog.show()
            // Width is set after show so the panel spans the screen width.
            dialog.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        }
    }

    /**
     * LF, CR and NUL become spaces before the size check, so "a\nb" is sent as "a b" and measured
     * as 3 bytes.
     */
    private fun readMessage(input: EditText, maxBytes: Int): String? {
        val message = input.text.toString()
            .replace('\n', ' ')
            .replace('\r', ' ')
            .replace('\u0000', ' ')
        if (message.encodeToByteArray().size > maxBytes) {
            input.error = "Mensagem longa demais."
            return null
        }
        return message
    }

    private fun send(maxBytes: Int, input: EditText, message: String, clearDraft: Boolean) {
        // Checked again because quick phrases skip readMessage. Blank or oversized text is dropped
        // without any error shown.
        if (message.isBlank() || message.encodeToByteArray().size > maxBytes) return
        chatEvents.add("+$message")
        // Only typed drafts are cleared. Focus goes back to the field for the next message.
        if (clearDraft) input.text.clear()
        input.requestFocus()
    }

    private fun sendDraft(input: EditText, maxBytes: Int) {
        val message = readMessage(input, maxBytes) ?: return
        send(maxBytes, input, message, clearDraft = true)
    }

    /**
     * Writes the whole list as a JSON array and removes the legacy key in the same edit. apply
     * writes the change in the background.
     */
    private fun savePhrases(preferences: android.content.SharedPreferences, phrases: List<String>) {
        preferences.edit()
            .putString("quick_phrases", JSONArray(phrases).toString())
            .remove("quick_phrase")
            .apply()
    }

    private fun insertPhrase(input: EditText, phrase: String) {
        // coerceIn turns a -1 selection into a valid index. min and max handle a backwards
        // selection, so a selection from 5 to 2 replaces range 2..5.
        val start = input.selectionStart.coerceIn(0, input.length())
        val end = input.selectionEnd.coerceIn(0, input.length())
        input.text.replace(min(start, end), max(start, end), phrase)
        input.requestFocus()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Torna a view de conteúdo focável e pede o foco para ela.
        findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0)?.apply {
            isFocusable = true
            isFocusableInTouchMode = true
            requestFocus()
        }
    }

    /**
     * System bars are hidden again each time the window regains focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) Ui.hideSystemBars(window)
    }

    companion object {
        /**
         * Intent extra key that takeLogin reads and removes.
         */
        const val LOGIN_EXTRA = "io.github.dalnemex.nostalre.BETA_LOGIN"
    }
}
