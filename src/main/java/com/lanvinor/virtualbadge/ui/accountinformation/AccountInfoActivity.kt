/*
 * Shows the signed-in user's account details in editable fields and sends edits to the server.
 * onCreate fills the four inputs from the session's stored user and wires the save button to
 * submitUpdate. submitUpdate builds a CurrentUserUpdateRequest from the current field text and
 * sends it through UserApi with the session token. On success the returned user is saved to the
 * session, and the activity reports RESULT_OK and closes.
 */
package com.lanvinor.virtualbadge.ui.accountinformation

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import base.BaseActivity
import com.lanvinor.virtualbadge.R
import com.lanvinor.virtualbadge.data.SharedPrefsSessionManager
import com.google.android.material.textfield.TextInputEditText
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import app.network.ApiClient
import app.network.ErrorBody
import retrofit2.HttpException
import userapi.CurrentUserUpdateRequest
import userapi.UserApi

class AccountInfoActivity : BaseActivity() {

    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_account_info)
        setNavigationChoice(R.id.nav_account_information)

        val toolbar = findViewById<Toolbar>(R.id.accountToolbar)
        setSupportActionBar(toolbar)

        val sessionManager = SharedPrefsSessionManager(this)
        // If no user is stored, this is null, so each field is set to null and is left empty.
        with(sessionManager.currentUser) {
            findViewById<TextInputEditText>(R.id.firstNameInput).setText(this?.firstName)
            findViewById<TextInputEditText>(R.id.lastNameInput).setText(this?.lastName)
            findViewById<TextInputEditText>(R.id.emailInput).setText(this?.email)
            findViewById<TextInputEditText>(R.id.phoneInput).setText(this?.phoneNumber)
        }

        findViewById<Button>(R.id.saveButton).setOnClickListener {
            submitUpdate()
        }
    }

    override fun onPause() {
        super.onPause()
        // clear disposes the pending request but, unlike dispose, leaves the container usable, so
        // a later submitUpdate can still add to it after the activity resumes.
        disposables.clear()
    }

    @SuppressLint("CheckResult")
    fun submitUpdate() {
        val sessionManager = SharedPrefsSessionManager(this)
        // The token is force-unwrapped before the request exists, so a missing token throws from
        // the click handler itself instead of reaching onError.
        val userApi = ApiClient.getClient(sessionManager.authenticationToken!!)
            .create(UserApi::class.java)

        // The subscription is added to disposables so that onPause can cancel a request still in
        // flight. The stored user is replaced only by the server's response. An error shows the
        // server's message, and the screen stays open.
        userApi.updateCurrentUser(
            CurrentUserUpdateRequest(
                findViewById<TextInputEditText>(R.id.firstNameInput).text.toString(),
                findViewById<TextInputEditText>(R.id.lastNameInput).text.toString(),
                findViewById<TextInputEditText>(R.id.emailInput).text.toString(),
                findViewById<TextInputEditText>(R.id.phoneInput).text.toString()
            )
        )
            .doOnSubscribe { disposables += it }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { throwable ->
                    throwable.printStackTrace()
                    val message = (throwable as? HttpException)?.response()?.errorBody()?.let {
                        // Parses the HTTP error body as ErrorBody with a converter from a client
                        // built without a token; if there is no body or no message, the generic
                        // server-error string is shown instead.
                        ApiClient.getClient().responseBodyConverter<ErrorBody>(ErrorBody::class.java, arrayOf()).convert(it)?.message
                    }
                    Toast.makeText(this, message ?: getString(R.string.error_server_error), Toast.LENGTH_LONG).show()
                },
                onSuccess = { response ->
                    sessionManager.currentUser = response.user

                    setResult(Activity.RESULT_OK)
                    finish()

                    Toast.makeText(
                        this,
                        "Successfully updated account",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            )
    }

    companion object {
        var requestCode = 123

        /**
         * Builds a plain explicit Intent with no extras, because the screen reads everything it
         * shows from the session.
         */
        fun createIntent(context: Context) = Intent(context, AccountInfoActivity::class.java)
    }
}
