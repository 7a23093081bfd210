/*
 * Read-only screen for a completed form submission, backed by a single RecyclerView. onCreate
 * builds CompletedFormPresenterImpl from the submission id, the session manager and two
 * repositories. The CompletedFormView methods are how a presenter sets the toolbar title, the
 * header details and the question list. The presenter reference arrives through setPresenter; it
 * is attached in onResume and detached in onPause.
 */
package com.lanvinor.virtualbadge.ui.formsubmission.viewonly

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanvinor.virtualbadge.R
import com.lanvinor.virtualbadge.data.SharedPrefsSessionManager
import com.lanvinor.virtualbadge.data.repositories.AssignmentRepository
import com.lanvinor.virtualbadge.data.repositories.FormRepository

import completedform.CompletedFormHeaderAdapter
import completedform.CompletedFormPresenter
import completedform.CompletedFormPresenterImpl
import completedform.CompletedFormView
import completedform.QuestionAnswer
import completedform.QuestionAnswerAdapter

import base.BaseActivity

class CompletedFormSubmissionActivity : BaseActivity(), CompletedFormView {
    private val questionAnswerAdapter = QuestionAnswerAdapter()
    /**
     * The question adapter is passed into the header adapter, and only headerAdapter is set on the
     * RecyclerView.
     */
    private val headerAdapter = CompletedFormHeaderAdapter(questionAnswerAdapter)
    private var presenter: CompletedFormPresenter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_completed_form_submission)
        findViewById<Toolbar>(R.id.completedFormSubmissionToolbar).setNavigationOnClickListener { view: View -> onNavigationClick(view) }

        findViewById<RecyclerView>(R.id.completedFormSubmissionRecyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.completedFormSubmissionRecyclerView).adapter = headerAdapter

        // If the key is missing, the default is an empty string. If the intent has no extras at
        // all, the result is null and the next line throws.
        val id =
            intent.extras?.getString("com.lanvinor.virtualbadge.extras.completed_form_submission_id", "")
        id!!
        val sessionManager = SharedPrefsSessionManager(this)

        // The created presenter is not stored here; this activity holds a presenter only after
        // setPresenter is called.
        CompletedFormPresenterImpl(
            this, id,
            sessionManager, AssignmentRepository.getInstance(this),
            FormRepository.getInstance(this)
        )
    }

    override fun setFormName(formName: String) {
        findViewById<Toolbar>(R.id.completedFormSubmissionToolbar).title = formName
    }

    override fun setPresenter(presenter: CompletedFormPresenter) {
        this.presenter = presenter
    }

    override fun showSubmissionDetails(
        submittedBy: String,
        submittedAt: String,
        caseFileName: String?,
        latitude: Double?,
        longitude: Double?
    ) {
        headerAdapter.submittedBy = submittedBy
        headerAdapter.submittedAt = submittedAt
        headerAdapter.caseFileName = caseFileName
        headerAdapter.latitude = latitude
        headerAdapter.longitude = longitude
        // Only item 0, the header row, is rebound with the new values.
        headerAdapter.notifyItemChanged(0)
    }

    override fun showQuestions(questionAnswers: List<QuestionAnswer>) {
        questionAnswerAdapter.setQuestions(questionAnswers)
    }

    override fun onPause() {
        super.onPause()
        // The null check covers the case where no presenter has been set yet.
        if (presenter != null) presenter!!.onDetach()
    }

    override fun onResume() {
        super.onResume()
        if (presenter != null) presenter!!.onAttach()
    }

    private fun onNavigationClick(view: View) {
        onBackPressed()
    }

    companion object IntentBuilder {
        /**
         * Stores the id under the same extra key that onCreate reads, so the two strings must stay
         * identical.
         */
        fun createIntent(context: Context, completedFormSubmissionId: String): Intent {
            val intent = Intent(context, CompletedFormSubmissionActivity::class.java)
            intent.putExtra(
                "com.lanvinor.virtualbadge.extras.completed_form_submission_id",
                completedFormSubmissionId
            )
            return intent
        }
    }
}
