/*
 * Renders AI advisor chat messages in a RecyclerView, with user text shown plainly and finished
 * assistant replies rendered as Markdown. The adapter keeps its own message list. submitList
 * replaces that list wholesale, and updateMessage replaces one entry at a time. Each ViewHolder
 * binds a message by resetting the text style, setting the content, and then choosing side, bubble
 * and colour from fromUser. Before Markwon parses assistant content, normalizeMarkdown unescapes
 * characters, strips a fence wrapper and common indentation, and moves headings and list markers
 * onto their own lines. Regenerate taps report the holder's current adapter position to the
 * constructor callback.
 */
package com.lanrania.module_custom.ui.adapter

import android.graphics.Color
import android.graphics.Typeface
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ClipboardUtils
import com.blankj.utilcode.util.ToastUtils
import com.lanrania.module_custom.R
import com.lanrania.module_custom.databinding.ItemAiAdvisorChatMessageBinding
import io.noties.markwon.Markwon
import io.noties.markwon.ext.strikethrough.StrikethroughPlugin
import io.noties.markwon.ext.tables.TablePlugin
import io.noties.markwon.html.HtmlPlugin
import io.noties.markwon.linkify.LinkifyPlugin

/**
 * The callback receives the adapter position of the tapped message, and the default callback does
 * nothing.
 */
class AiAdvisorChatAdapter(
    private val onRegenerateClick: (position: Int) -> Unit = {}
) : RecyclerView.Adapter<AiAdvisorChatAdapter.ViewHolder>() {

    // This list is owned by the adapter, and submitList copies entries into it, so later changes
    // to the caller's list do not show until it is submitted again.
    private val items = mutableListOf<AiAdvisorChatMessage>()

    // Replaces every item and redraws the whole list, so no per-item animations run.
    fun submitList(data: List<AiAdvisorChatMessage>) {
        items.clear()
        items.addAll(data)
        notifyDataSetChanged()
    }

    // Out-of-range indexes are ignored, so an index that went stale after submitList cannot throw.
    fun updateMessage(index: Int, message: AiAdvisorChatMessage) {
        if (index !in items.indices) return
        items[index] = message
        notifyItemChanged(index)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemAiAdvisorChatMessageBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    // Payloads are ignored, so a partial update still rebinds the whole message, which includes
    // parsing its Markdown again.
    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class ViewHolder(
        private val binding: ItemAiAdvisorChatMessageBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Built once per holder on its first Markdown bind, so holders that only ever show user or
         * loading messages never create it.
         */
        private val markwon: Markwon by lazy {
            Markwon.builder(binding.root.context)
                .usePlugin(StrikethroughPlugin.create())
                .usePlugin(TablePlugin.create(binding.root.context))
                .usePlugin(HtmlPlugin.create())
                .usePlugin(LinkifyPlugin.create())
                .build()
        }

        fun bind(message: AiAdvisorChatMessage) {
            // Holders are recycled, so the text style is reset first to keep settings from an
            // earlier bind from carrying over.
            resetMessageTextStyle()
            bindContent(message)
            binding.tvAiChatRole.text = if (message.fromUser) "我" else message.assistantRole
            binding.layoutAiChatMessage.gravity = if (message.fromUser) Gravity.END else Gravity.START
            binding.tvAiChatRole.gravity = if (message.fromUser) Gravity.END else Gravity.START

            binding.layoutAiAssistantBubble.setBackgroundResource(
                if (message.fromUser) R.drawable.bg_ai_advisor_user_bubble else R.drawable.bg_ai_advisor_assistant_bubble
            )
            binding.tvAiChatMessage.setTextColor(
                if (message.fromUser) Color.WHITE else Color.parseColor("#111827")
            )
            binding.tvAiChatMessage.alpha = if (message.loading) 0.75f else 1f

            // Copy and regenerate actions appear only on finished assistant messages whose
            // showActions flag is set.
            val canShowActions = !message.fromUser && !message.loading && message.showActions
            binding.layoutAiChatActions.visibility =
                if (canShowActions) View.VISIBLE else View.GONE

            binding.ivAiChatRefresh.setOnClickListener {
                // The position is read at click time rather than captured at bind, so it stays
                // correct after inserts or removals, and a holder being removed reports
                // NO_POSITION and is skipped.
                val position = bindingAdapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    onRegenerateClick(position)
                }
            }
            binding.ivAiChatCopy.setOnClickListener {
                copyMessage(message)
            }
            // Returns the result of copyMessage, so a long press on a loading or blank message is
            // not consumed.
            binding.tvAiChatMessage.setOnLongClickListener {
                copyMessage(message)
            }
        }

        /**
         * User and loading text is set as plain text with link handling turned off. Finished
         * assistant text is normalized, rendered by Markwon, and given LinkMovementMethod so its
         * links respond to taps.
         */
        fun bindContent(message: AiAdvisorChatMessage) {
            if (message.fromUser || message.loading) {
                binding.tvAiChatMessage.text = message.content
                binding.tvAiChatMessage.movementMethod = null
            } else {
                markwon.setMarkdown(
                    binding.tvAiChatMessage,
                    normalizeMarkdown(message.content)
                )
                binding.tvAiChatMessage.movementMethod = LinkMovementMethod.getInstance()
            }
            binding.tvAiChatMessage.alpha = if (message.loading) 0.75f else 1f
        }

        private fun resetMessageTextStyle() {
            binding.tvAiChatMessage.typeface = Typeface.DEFAULT
            binding.tvAiChatMessage.textSize = 14f
            binding.tvAiChatMessage.includeFontPadding = true
            // The extra line spacing is 3dp converted to pixels, for example 9px at density 3.
            binding.tvAiChatMessage.setLineSpacing(3f * binding.root.resources.displayMetrics.density, 1f)
        }

        private fun copyMessage(message: AiAdvisorChatMessage): Boolean {
            // Copies nothing and returns false for loading or blank content.
            if (message.loading || message.content.isBlank()) return false
            ClipboardUtils.copyText(message.content)
            ToastUtils.showShort("已复制")
            return true
        }
    }

    // Order matters: literal escapes are undone and the fence and indentation removed before the
    // marker rules run. For example, "Intro 1. one 2. two" becomes "Intro\n1. one\n2. two",
    // because any run of spaces before a numbered marker, other than at the start of the text,
    // turns into a newline.
    private fun normalizeMarkdown(content: String): String {
        var text = content
            .replace("\r\n", "\n")
            .replace("\\r\\n", "\n")
            .replace("\\n", "\n")
            .replace("\\#", "#")
            .replace("\\*", "*")
            .replace("\\-", "-")
            .replace("\\_", "_")
            .replace("\\`", "`")
            .replace("\\>", ">")
            .replace(Regex("\\n{3,}"), "\n\n")
            .trim()
            .removePrefix("```markdown")
            .removePrefix("```md")
            .removePrefix("```")
            .removeSuffix("```")
            .trim()
            .let(::removeCommonIndent)

        // CommonMark treats indented lines as code blocks, so keep headings and list markers left aligned.
        text = text
            .replace(Regex("(?<!^)\\s+(#{2,6}\\s+)"), "\n\n$1")
            .replace(Regex("(?m)^\\s+(#{1,6}\\s+)"), "$1")
            .replace(Regex("(?m)^(\\s{0,8}#{1,6})(?=[^\\s#])"), "$1 ")
            .replace(Regex("(?m)^\\s+([-*+]\\s+)"), "$1")
            .replace(Regex("(?m)^\\s+(\\d+[.)]\\s+)"), "$1")
            // Split compact replies only when they already use Markdown item markers. A minus
            // before a digit is a sign, so "低于 -5℃" stays as it is.
            .replace(Regex("(?<!^)\\s+([*-]\\s+)(?=\\S)"), "\n$1")
            .replace(Regex("(?<!^)\\s+-([^\\s\\-\\d])"), "\n- $1")
            .replace(Regex("(?<!^)\\s+(\\d+[.)]\\s+)(?=\\S)"), "\n$1")
            .replace(Regex("\\s+(✅\\s*必须停止的情况：)"), "\n$1")
            .replace(Regex("\\s+(⚠\uFE0F\\s*风险：)"), "\n$1")
            .replace(Regex("\\s+(✓\\s*建议：|✔\\s*建议：)"), "\n$1")

        // Drops bold markers that wrap heading text or sit just before the emoji labels, so "##
        // **Title**" becomes "## Title".
        text = text
            .replace(Regex("(?m)^(#{1,6}\\s+.*?)\\s+\\*\\*(?=\\s*[✅⚠\uFE0F✔])"), "$1")
            .replace(Regex("(?m)^(#{1,6}\\s+)\\*\\*(.*?)\\*\\*"), "$1$2")
            .replace(Regex("\\*\\*(\\s*[✅⚠\uFE0F✔])"), "$1")
            .trim()

        return text
    }

    private fun removeCommonIndent(content: String): String {
        val lines = content.lines()
        // Blank lines are skipped so that they do not force the minimum indent to zero.
        val minIndent = lines
            .filter { it.isNotBlank() }
            .map { line -> line.indexOfFirst { !it.isWhitespace() }.takeIf { it >= 0 } ?: 0 }
            .minOrNull()
            ?: 0
        // For example, "  a\n    b" gives a minIndent of 2 and becomes "a\n  b", while lines
        // shorter than the indent are kept unchanged.
        if (minIndent <= 0) return content
        return lines.joinToString("\n") { line ->
            if (line.length >= minIndent) line.drop(minIndent) else line
        }
    }
}
