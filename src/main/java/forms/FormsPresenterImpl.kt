/*
 * Shows the spinner, reads one badge's forms from the FormRepository and hands the list, or an
 * error, to the view on the main thread. Every load and unsubscribe clears the CompositeDisposable
 * first, so at most one forms stream from this presenter is live. openForm only forwards the
 * picked form together with the badge id.
 */
package forms

import com.lanvinor.virtualbadge.data.Form
import com.lanvinor.virtualbadge.data.repositories.FormRepository
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

/** Shows the stored forms of one badge while subscribed, and opens the one picked. */
class FormsPresenterImpl(
    private val view: FormsView,
    private val badgeId: String,
    private val formRepository: FormRepository
) : FormsPresenter {

    private val disposables = CompositeDisposable()

    init {
        view.setPresenter(this)
    }

    override fun subscribe() {
        loadForms()
    }

    override fun unsubscribe() {
        disposables.clear()
    }

    override fun loadForms() {
        // Dropping a load still in flight keeps two subscriptions from pushing lists into the view
        // after a reload.
        disposables.clear()
        view.setLoading(true)
        disposables.add(formRepository.getForms(badgeId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ forms ->
                view.setLoading(false)
                view.showForms(forms)
            }, { error ->
                error.printStackTrace()
                view.setLoading(false)
                view.showError()
            }))
    }

    override fun openForm(form: Form) {
        view.openFormSubmission(form, badgeId)
    }
}
