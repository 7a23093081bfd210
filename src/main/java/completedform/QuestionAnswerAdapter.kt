/*
 * Lists a completed form's questions and answers in a RecyclerView and picks a row kind from each
 * question's type. getItemViewType maps the type to a number from 0 to 7, onCreateViewHolder turns
 * that number into a holder subclass and layout, and onBindViewHolder picks a branch by holder
 * class to fill the title and answer. Text-like rows show the answer value and select rows show
 * its options. Image rows show a nested three-column grid, and signature rows show one image
 * loaded with Picasso. setQuestions swaps the whole list.
 */
package completedform

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvinor.virtualbadge.R
import com.lanvinor.virtualbadge.data.Question
import extensions.inflate
import com.squareup.picasso.Picasso

class QuestionAnswerAdapter : RecyclerView.Adapter<QuestionAnswerAdapter.QuestionViewHolder>() {

    /**
     * setQuestions replaces this list as a whole, and each position indexes straight into it.
     */
    private var questions: List<QuestionAnswer> = listOf()

    override fun onBindViewHolder(holder: QuestionViewHolder, position: Int) {
        val questionAnswer = questions[position]
        // The branch depends on the holder class, not the question type; onCreateViewHolder picked
        // that holder from getItemViewType's number.
        when (holder) {
            is QuestionViewHolder.TextViewHolder,
            is QuestionViewHolder.BarcodeViewHolder,
            is QuestionViewHolder.YesNoViewHolder,
            is QuestionViewHolder.DefaultViewHolder -> {
                with(holder.itemView) {
                    findViewById<TextView>(R.id.questionTextTitle).text = questionAnswer.question.text
                    // With no answer the text is set to null, which empties the field that a
                    // recycled row left behind.
                    findViewById<TextView>(R.id.questionTextAnswer).text = questionAnswer.answer?.value
                }
            }

            is QuestionViewHolder.SelectViewHolder,
            is QuestionViewHolder.MultiSelectViewHolder -> {
                with(holder.itemView) {
                    findViewById<TextView>(R.id.questionTextTitle).text = questionAnswer.question.text
                    // Select and multi-select rows show the answer's options instead of its value.
                    findViewById<TextView>(R.id.questionTextAnswer).text = questionAnswer.answer?.options
                }
            }

            is QuestionViewHolder.ImagesViewHolder -> {
                with(holder.itemView) {
                    findViewById<TextView>(R.id.questionImageTitle).text = questionAnswer.question.text
                    // With no answer the nested grid gets an empty list, so images left by a
                    // recycled row go away.
                    holder.imagesAdapter.setImages((questionAnswer.answer?.imageUrls ?: listOf()))
                }
            }

            is QuestionViewHolder.SignatureViewHolder -> {
                with (holder.itemView) {
                    findViewById<TextView>(R.id.questionSignatureTitle).text = questionAnswer.question.text
                    // Only the first image URL is used; with no answer or an empty list the load
                    // is skipped, and the image a recycled row showed is cleared.
                    questionAnswer.answer?.
                            imageUrls?.
                            takeIf {  it.isNotEmpty() }?.
                            first()?.let { signatureUrl ->
                        // Loads the signature image into the view
                        Picasso.with(context)
                                .load(signatureUrl)
                                .into(findViewById<ImageView>(R.id.questionSignatureImage))
                    } ?: findViewById<ImageView>(R.id.questionSignatureImage).let {
                        // Cancelling first stops a still-pending load for the previous row from
                        // filling the view after it is cleared.
                        Picasso.with(context).cancelRequest(it)
                        it.setImageDrawable(null)
                    }
                }

            }
        }
    }

    /**
     * These numbers must match getItemViewType. For example, an IMAGE question gives 5, which gets
     * the image layout and a fresh ImagesAdapter of its own. Any other number falls back to the
     * default text row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuestionViewHolder {
        return when (viewType) {
            0 -> QuestionViewHolder.DefaultViewHolder(parent.inflate(R.layout.row_question_text))
            1 -> QuestionViewHolder.TextViewHolder(parent.inflate(R.layout.row_question_text))
            2 -> QuestionViewHolder.YesNoViewHolder(parent.inflate(R.layout.row_question_text))
            3 -> QuestionViewHolder.SelectViewHolder(parent.inflate(R.layout.row_question_text))
            4 -> QuestionViewHolder.MultiSelectViewHolder(parent.inflate(R.layout.row_question_text))
            5 -> QuestionViewHolder.ImagesViewHolder(parent.inflate(R.layout.row_question_image),
                    ImagesAdapter())
            6 -> QuestionViewHolder.BarcodeViewHolder(parent.inflate(R.layout.row_question_text))
            7 -> QuestionViewHolder.SignatureViewHolder(parent.inflate(R.layout.row_question_signature))
            else -> QuestionViewHolder.DefaultViewHolder(parent.inflate(R.layout.row_question_text))
        }
    }

    /**
     * The list is replaced and every row rebinds; nothing is diffed.
     */
    fun setQuestions(value: List<QuestionAnswer>) {
        questions = value
        notifyDataSetChanged()
    }

    /**
     * The when is an expression over the type, so a new type without a branch here fails to
     * compile.
     */
    override fun getItemViewType(position: Int): Int {
        return when (questions[position].question.type) {
            Question.Type.UNKNOWN -> 0
            Question.Type.TEXT -> 1
            Question.Type.YES_NO -> 2
            Question.Type.SELECT -> 3
            Question.Type.MULTI_SELECT -> 4
            Question.Type.IMAGE -> 5
            Question.Type.BARCODE -> 6
            Question.Type.SIGNATURE -> 7
        }
    }

    override fun getItemCount() = questions.size

    /**
     * Only ImagesViewHolder carries data, its adapter. The class alone selects the bind branch,
     * and six of the subclasses share the plain text layout.
     */
    sealed class QuestionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        class DefaultViewHolder(itemView: View) : QuestionViewHolder(itemView)
        class TextViewHolder(itemView: View) : QuestionViewHolder(itemView)
        class YesNoViewHolder(itemView: View) : QuestionViewHolder(itemView)
        class SelectViewHolder(itemView: View) : QuestionViewHolder(itemView)
        class MultiSelectViewHolder(itemView: View) : QuestionViewHolder(itemView)
        class BarcodeViewHolder(itemView: View) : QuestionViewHolder(itemView)
        class SignatureViewHolder(itemView: View) : QuestionViewHolder(itemView)

        class ImagesViewHolder(itemView: View, val imagesAdapter: ImagesAdapter)
            : QuestionViewHolder(itemView) {

            /**
             * The grid gets three columns and its adapter once per holder; later binds only swap
             * the images.
             */
            init {
                with(itemView) {
                    findViewById<RecyclerView>(R.id.questionImageList).run {
                        layoutManager = GridLayoutManager(context, 3)
                        adapter = imagesAdapter
                    }
                }
            }
        }
    }

    companion object
}
