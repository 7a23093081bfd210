/*
 * Covers the screen's flow from start through case file lookup and choice to submit, and
 * clearDisposables ends any work still running.
 */
package forms

import base.BasePresenter
import com.lanvinor.virtualbadge.data.CaseFile

/** The form submission presenter, as its view calls it. */
interface FormSubmissionPresenter : BasePresenter {
    var caseFileId: String?
    fun start()
    fun closeCaseFileLookup()
    fun submit()
    fun clearCaseFile()
    fun clearDisposables()
    fun loadCaseFiles()
    fun onCaseFileSelected(caseFile: CaseFile)
    fun onCaseFileNameChanged(caseFileId: String?, caseFileName: String?)
    fun getCaseFileName(): String?
}
