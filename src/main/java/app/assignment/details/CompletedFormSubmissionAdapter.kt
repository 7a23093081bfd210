/*
 * Lists completed form submissions in a RecyclerView and turns row taps into an Observable.
 * setSubmissions replaces the whole list and redraws every row, and onBindViewHolder fills three
 * text views and sets a click listener that pushes that row's submission into a PublishSubject.
 * Subscribers see only taps made after they subscribe.
 */
package app.assignment.details

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvinor.virtualbadge.R
import com.lanvinor.virtualbadge.data.CompletedFormSubmission
import org.joda.time.format.DateTimeFormat
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import extensions.inflate

class CompletedFormSubmissionAdapter : RecyclerView.Adapter<CompletedFormSubmissionAdapter.SubmissionViewHolder>() {

    private var submissions: List<CompletedFormSubmission> = emptyList()
    /**
     * A PublishSubject replays nothing, so taps made while no one is subscribed are lost.
     */
    private val submissionClickSubject: PublishSubject<CompletedFormSubmission> = PublishSubject.create()
    /**
     * Exposed as a plain Observable so callers can listen but not emit.
     */
    val submissionClicks: Observable<CompletedFormSubmission>
        get() = submissionClickSubject

    fun setSubmissions(value: List<CompletedFormSubmission>) {
        submissions = value
        // No diffing is done, so every visible row is rebound after each update.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = submissions.size

    override fun onBindViewHolder(holder: SubmissionViewHolder, position: Int) {
        val submission = submissions[position]

        holder.itemView.apply {
            findViewById<TextView>(R.id.completed_form_submission_form_name).text = submission.formName
            findViewById<TextView>(R.id.completed_form_submission_submitted_at).text = context.getString(
                    R.string.row_completed_form_submission_submitted_at,
                    timeFormatter.print(submission.submittedAt)
            )
            findViewById<TextView>(R.id.completed_form_submission_submitted_by).text = context.getString(
                    R.string.row_completed_form_submission_submitted_by,
                    submission.submittedBy
            )
            // The listener is replaced on every bind and captures the submission for the current
            // position, so a recycled row emits the item it now shows.
            setOnClickListener {
                emitSubmissionClick(submission)
            }
        }
    }

    private fun emitSubmissionClick(submission: CompletedFormSubmission) {
        submissionClickSubject.onNext(submission)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubmissionViewHolder =
            SubmissionViewHolder(parent.inflate(R.layout.row_completed_form_submission))

    class SubmissionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    companion object {
        // Time comes first, then month name, day and year; YYYY is Joda's year-of-era field.
        private val timeFormatter = DateTimeFormat.forPattern("h:mma 'on' MMMM d, YYYY")
    }
}
