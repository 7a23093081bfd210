/*
 * Supplies a single header row that shows a completed submission's case file name, submitter,
 * submission time and coordinates. It extends PlaceholderAdapter and passes the question-answer
 * adapter to setAdapter at construction. Callers set the five public fields, and
 * onBindHeaderViewHolder copies them into the header layout's text views each time the header is
 * bound.
 */
package completedform

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvinor.virtualbadge.R
import extensions.inflate
import app.badge.support.PlaceholderAdapter

class CompletedFormHeaderAdapter constructor(questionAnswerAdapter: QuestionAnswerAdapter)
    : PlaceholderAdapter<CompletedFormHeaderAdapter.HeaderViewHolder>() {

    /**
     * These fields are read only when the header binds, so a change shows after the next bind.
     */
    var caseFileName: String? = null
    var submittedAt: String? = null
    var submittedBy: String? = null
    var latitude: Double? = null
    var longitude: Double? = null

    init {
        setAdapter(questionAnswerAdapter)
    }


    override fun onBindHeaderViewHolder(holder: HeaderViewHolder, position: Int) {
        with(holder.itemView) {
            findViewById<TextView>(R.id.completedFormCaseFileName).text = caseFileName
            findViewById<TextView>(R.id.completedFormSubmittedBy).text = submittedBy
            findViewById<TextView>(R.id.completedFormSubmittedAt).text = submittedAt
            findViewById<TextView>(R.id.completedFormLatitude).text = latitude.toString()
            findViewById<TextView>(R.id.completedFormLongitude).text = longitude.toString()
        }
    }

    /**
     * The count is fixed at one header row.
     */
    override fun getHeaderCount() = 1

    override fun onCreateHeaderViewHolder(parent: ViewGroup, viewType: Int): HeaderViewHolder {
        return HeaderViewHolder(parent.inflate(R.layout.row_completed_form_submission_header))
    }

    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
