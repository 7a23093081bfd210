/*
 * Shows one badge and its status, and reacts to the presenter through the BadgeView calls.
 * setPresenter must run before the view exists, because onViewCreated asks the presenter to start
 * observing badges and later steps call it with !!. When the presenter delivers a badge, showBadge
 * either hands off to biometric authentication or calls bindBadge. bindBadge fills the text,
 * images, QR dialog and status overlay at once, and looks up the current self check-in on a
 * background thread, reporting it back on the main thread. Pending lookups live in one
 * CompositeDisposable, which is cleared on rebind, when a lookup ends and when the view is
 * destroyed.
 */
package com.lanvinor.virtualbadge.ui.badge

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import badge.ui.BadgeContract
import badge.ui.BadgeView
import base.BaseFragment
import butterknife.BindView
import butterknife.BindViews
import butterknife.ButterKnife
import com.lanvinor.virtualbadge.R
import com.lanvinor.virtualbadge.data.Badge
import com.lanvinor.virtualbadge.data.SelfCheckin
import com.lanvinor.virtualbadge.data.SessionManager
import com.lanvinor.virtualbadge.data.SharedPrefsSessionManager
import com.lanvinor.virtualbadge.data.repositories.SelfCheckinRepository
import com.lanvinor.virtualbadge.ui.authentication.BiometricsActivity
import com.lanvinor.virtualbadge.ui.usercredentials.UserCredentialActivity
import com.lanvinor.virtualbadge.ui.views.SquareImageView
import com.squareup.picasso.Callback
import com.squareup.picasso.NetworkPolicy
import app.network.CachedClientFactory
import com.squareup.picasso.Picasso
import app.badge.support.ViewUtils

class BadgeFragment : BaseFragment(), BadgeView {
    @BindView(R.id.text_badge_type_name)
    lateinit var mBadgeTypeNameText: TextView
    @BindView(R.id.image_badge_type_logo)
    lateinit var mBadgeTypeLogoImage: ImageView
    @BindView(R.id.text_user_first_name)
    lateinit var mUserFirstNameText: TextView
    @BindView(R.id.text_user_last_name)
    lateinit var mUserLastNameText: TextView
    @BindView(R.id.text_number)
    lateinit var mBadgeNumber: TextView
    @BindView(R.id.text_organization_name)
    lateinit var mOrganizationNameText: TextView
    @BindView(R.id.text_expires_at)
    lateinit var mExpiresAtText: TextView
    @BindView(R.id.text_expires_at_top_right)
    lateinit var mExpiresAtTopRightText: TextView
    @BindView(R.id.image_badge_photo)
    lateinit var mBadgePhotoImage: ImageView
    @BindView(R.id.image_organization_logo)
    lateinit var mOrganizationLogoImage: ImageView
    @BindView(R.id.image_qr_code_photo)
    lateinit var mQrCodePhotoImage: ImageView
    @BindView(R.id.text_label_credentials)
    lateinit var mCredentialsTextView: TextView
    /**
     * Built in onCreateView with the inflated qrcode_dialog view. It is shown only when an
     * approved badge's QR image is tapped, and tapping its content dismisses it.
     */
    private var qrCodeDialog: Dialog? = null
    private var qrCodeImage: SquareImageView? = null
    private var qrCodeView: View? = null

    @BindView(R.id.image_app_icon)
    lateinit var mAppIcon: ImageView

    /**
     * clearBadge resets these text views to DEFAULT_TEXT; bindBadge fills them one by one instead.
     */
    @BindViews(
        R.id.text_badge_type_name,
        R.id.text_expires_at_top_right,
        R.id.text_user_first_name,
        R.id.text_user_last_name,
        R.id.text_number,
        R.id.text_organization_name,
        R.id.text_expires_at)
    lateinit var mTextViews: List<@JvmSuppressWildcards TextView>

    @BindView(R.id.badge_status_overlay_title)
    lateinit var mStatusOverlayTitle: TextView
    @BindView(R.id.badge_status_overlay_body)
    lateinit var mStatusOverlayBody: TextView
    @BindView(R.id.layout_status_overlay)
    lateinit var mStatusOverlayScrollView: ScrollView
    @BindView(R.id.badge_status_overlay_text_reject_reason)
    lateinit var mStatusOverlayRejectReason: TextView
    /**
     * The label and the reason text are hidden together on every bind. They are shown together
     * only for a rejected badge with a non-empty reason.
     */
    @BindViews(
        R.id.badge_status_overlay_text_label_reject_reason,
        R.id.badge_status_overlay_text_reject_reason
    )
    lateinit var mRejectReasonViews: List< @JvmSuppressWildcards TextView>

    @BindView(R.id.badge_status_overlay_text_reapply_text)
    lateinit var mReapplyTextView: TextView
    @BindView(R.id.text_checked_in)
    lateinit var mCheckedInTextView: TextView

    @BindView(R.id.pay_now_button)
    lateinit var mPayNowButton: Button

    /**
     * Holds the self check-in lookup. Clearing it at the start of bindBadge cancels a lookup still
     * running for a previous badge, so its callback can't overwrite the newer bind.
     */
    private val disposables = io.reactivex.disposables.CompositeDisposable()
    /**
     * Many calls below use presenter!!, so showBadge and bindBadge throw if setPresenter was never
     * called.
     */
    private var presenter: BadgeContract? = null
    /**
     * The last badge bound or handed to biometrics. showBadge compares against it to skip
     * redelivery of an equal badge, and clearBadge nulls it so the next delivery binds again.
     */
    private var badge: Badge? = null
    private var sessionManager: SessionManager? = null
    private val dialogs: MutableList<Dialog> = mutableListOf()
    /**
     * Written on the io scheduler by the lookup and read on the main thread in its callback and in
     * showCheckoutDialog. It is null when the repository reports no current check-in.
     */
    private var currentSelfCheckin: SelfCheckin? = null
    private var selfCheckinRepository: SelfCheckinRepository? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Built from the application context in onAttach, so it exists before showBadge and
        // onDestroyView dereference it with !!.
        sessionManager = SharedPrefsSessionManager(context.applicationContext)
    }

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View? {
        val layout = inflater.inflate(R.layout.fragment_badge, group, false)
        ButterKnife.bind(this, layout)
        val rotation = AnimationUtils.loadAnimation(context, R.anim.badge_security)
        mAppIcon.animation = rotation
        // Inflated once per view creation. qrCodeImage is the view bindBadge later loads the
        // full-size QR code into.
        qrCodeView = inflater.inflate(R.layout.qrcode_dialog, group, false)
        qrCodeView!!.setOnClickListener { qrCodeDialog!!.dismiss() }
        qrCodeImage = qrCodeView!!.findViewById(R.id.image_qr_code_dialog_photo)

        val builder = AlertDialog.Builder(requireContext(), R.style.QRCodeDialogTheme)
        builder.setView(qrCodeView)
        // FLAG_SECURE on the dialog window keeps the enlarged QR code out of screenshots and out
        // of the display on non-secure screens.
        qrCodeDialog = builder.create()
        (qrCodeDialog as AlertDialog).window?.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        return layout
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        // Called after ButterKnife has bound the views in onCreateView, so badge callbacks can
        // touch them. If no presenter is set yet, nothing is observed.
        presenter?.observeBadges()
    }

    /**
     * The result goes to the host activity's onActivityResult with request code
     * BADGE_BIOMETRIC_AUTH_ACTIVITY_FOR_RESULT, not to this fragment. Nothing starts when no badge
     * has been delivered or the fragment is detached.
     */
    override fun startBiometricAuth() {
        if (badge == null) return
        val context = context ?: return
        val intent = BiometricsActivity.createIntent(context)
        activity?.startActivityForResult(intent, BADGE_BIOMETRIC_AUTH_ACTIVITY_FOR_RESULT)
    }

    override fun showBadge(badge: Badge) {
        if (context == null) return
        // Uses ==, so equality is whatever Badge defines, and an equal badge is neither rebound
        // nor sent through biometrics again.
        if (this.badge == badge) return
        this.badge = badge
        showProgress()

        // isBiometricAuthenticated is reset in onDestroyView, so a recreated view asks for
        // authentication again before binding a biometrics badge.
        if (badge.biometrics) {
            // if biometric authentication is required for this badge and was not already done...
            if (!sessionManager!!.isBiometricAuthenticated) {
                // handle biometric authentication
                presenter!!.onBiometricAuthRequired(badge)
            } else {
                // bind data sets the views on this fragment to the data in the badge
                bindBadge()
            }
        } else {
            // onBadgeShown is only called from here for badges without biometrics. The biometric
            // branch hands off to onBiometricAuthRequired instead.
            presenter!!.onBadgeShown(badge)

            // bind badge method sets the views on this fragment to the data in the associated badge
            bindBadge()
        }
    }

    /**
     * Fills the views synchronously from this.badge, except the checked-in text, which waits for
     * the check-in lookup. It returns early without touching views if the fragment is detached or
     * no badge is held. Every visibility it may turn on is first reset, so rebinding a different
     * badge leaves no stale overlay, button or reason.
     */
    fun bindBadge() {
        disposeRequests()

        val context = context ?: return
        val badge = this.badge ?: return

        selfCheckinRepository = SelfCheckinRepository.getInstance(context)

        // The action stores its result in the field rather than emitting it, so the completion
        // handler reads currentSelfCheckin afterwards. The repository call runs on the io
        // scheduler and the handler runs on the main thread.
        val selfCheckinLookup = io.reactivex.Completable.fromAction { currentSelfCheckin = selfCheckinRepository?.getCurrentSelfCheckin(badge.id) }
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())

        // The error handler is empty. If the lookup fails, hideProgress, setCurrentSelfCheckin and
        // onBadgeBound are not called, and the checked-in text keeps its previous visibility.
        disposables.add(selfCheckinLookup.subscribe({
            hideProgress()
            presenter!!.setCurrentSelfCheckin(currentSelfCheckin)
            presenter!!.onBadgeBound(badge)

            // If user is checked in.
            if (currentSelfCheckin != null && badge.selfCheckinPermission) {
                val checkin = currentSelfCheckin!!
                mCheckedInTextView.text = String.format("You are checked into\n %s", checkin.siteName)
                mCheckedInTextView.visibility = View.VISIBLE
            } else {
                mCheckedInTextView.visibility = View.INVISIBLE
            }

            disposeRequests()
        }, { }))

        ViewUtils.setTextOrDefault(mBadgeTypeNameText, badge.badgeTypeName)
        ViewUtils.setTextOrDefault(mBadgeNumber, badge.number)
        ViewUtils.setTextOrDefault(mOrganizationNameText, badge.organizationName)

        // Throws if the session has no authentication token.
        val authenticationToken = sessionManager!!.authenticationToken!!
        // A new client and Picasso instance are built on every bind, tied to this token and badge
        // id. Each image below loads through it.
        val client = CachedClientFactory.createClient(context, authenticationToken, badge.id)
        val imageLoader = Picasso.Builder(context)
                .downloader(com.jakewharton.picasso.OkHttp3Downloader(client))
                .build()

        val photoUrl = badge.photoUrl
        loadImage(imageLoader, mBadgePhotoImage, photoUrl, R.drawable.badge_photo_placeholder)

        val organizationLogoUrl = badge.organizationLogoUrl
        loadImage(imageLoader, mOrganizationLogoImage, organizationLogoUrl, R.color.colorAccentLight)

        val badgeTypeLogoUrl = badge.badgeTypeLogoUrl
        loadImage(imageLoader, mBadgeTypeLogoImage, badgeTypeLogoUrl, R.color.colorAccent)

        val qrcodeUrl = badge.qrcodeUrl
        // The same QR URL loads twice: once into the inline image and once into the dialog image.
        loadImage(imageLoader, mQrCodePhotoImage, qrcodeUrl, R.color.colorAccentLight)
        // The dialog copy passes fit = false, so it skips the extra .fit() step used for the inline
        // images.
        loadImage(imageLoader, qrCodeImage, qrcodeUrl, R.color.colorAccentLight, false)
        // The listener captures the local badge, so a tap acts on the badge as it was at this
        // bind.
        mQrCodePhotoImage.setOnClickListener {
            if (badge.isApproved) {
                qrCodeDialog!!.show()
            }
        }

        if (badge.hasCredentials()) {
            mCredentialsTextView.setText(R.string.badge_text_show_credentials)
        } else {
            mCredentialsTextView.setText(R.string.badge_text_no_credentials)
        }
        mCredentialsTextView.setOnClickListener {
            // The text is set on both branches above, but the tap only opens credentials for an
            // approved badge that has them.
            if (badge.isApproved && badge.hasCredentials()) {
                startActivity(UserCredentialActivity.createIntent(context, badge.id))
            }
        }

        val expiresAt = badge.expiresAt
        // expiresAt is nullable. A null gives null text, which setTextOrDefault receives in both
        // views.
        val expiresAtText = expiresAt?.toString(org.joda.time.format.DateTimeFormat.forPattern(BADGE_EXPIRES_AT_PATTERN))
        val expiresAtTopRightText = expiresAt?.toString(org.joda.time.format.DateTimeFormat.forPattern(BADGE_EXPIRES_AT_TOP_RIGHT_PATTERN))
        ViewUtils.setTextOrDefault(mExpiresAtText, expiresAtText)
        ViewUtils.setTextOrDefault(mExpiresAtTopRightText, expiresAtTopRightText)

        for (rejectReasonView in mRejectReasonViews) {
            ViewUtils.setVisible(rejectReasonView, false)
        }

        // Hidden by default and shown only in the payment-required branch. The click handler
        // checks isPaymentRequired again before asking the presenter to pay.
        ViewUtils.setVisible(mPayNowButton, false)
        mPayNowButton.setOnClickListener {
            // Make sure badge requires payment.
            if (badge.isPaymentRequired) {
                presenter!!.payForBadge(badge)
            }
        }

        ViewUtils.setVisible(mReapplyTextView, false)

        // The order sets priority. A badge that is both expired and payment-required shows only
        // the expired overlay, and the pay button stays hidden.
        if (badge.isExpired) {
            var statusOverlayBodyResId = R.string.badge_status_overlay_body_expired
            // Only an expired badge with both the credentials feature and credentials gets the
            // alternate body text.
            if (badge.credentialsFeature && badge.hasCredentials()) {
                statusOverlayBodyResId = R.string.badge_status_overlay_body_expired_with_credentials_feature

            }
            showStatusOverlay(
                R.string.badge_status_overlay_title_expired,
                statusOverlayBodyResId)
            ViewUtils.setVisible(mStatusOverlayScrollView, true)
        } else if (badge.isPending) {
            showStatusOverlay(
                R.string.badge_status_overlay_title_pending,
                R.string.badge_status_overlay_body_pending)
            ViewUtils.setVisible(mStatusOverlayScrollView, true)
        } else if (badge.isRejected) {
            showStatusOverlay(
                R.string.badge_status_overlay_title_rejected,
                R.string.badge_status_overlay_body_rejected)
            val rejectReason = badge.rejectReason
            // With a null or empty reason, the rejected overlay still shows but the reason label
            // and text stay hidden.
            if (!rejectReason.isNullOrEmpty()) {
                mStatusOverlayRejectReason.text = rejectReason
                for (textView in mRejectReasonViews) {
                    ViewUtils.setVisible(textView, true)
                }
            }
            ViewUtils.setVisible(mStatusOverlayScrollView, true)
            ViewUtils.setVisible(mReapplyTextView, true)
        } else if (badge.isDeactivated) {
            showStatusOverlay(
                R.string.badge_status_overlay_title_deactivated,
                R.string.badge_status_overlay_body_deactivated)
            ViewUtils.setVisible(mStatusOverlayScrollView, true)
        } else if (badge.isPaymentRequired) {
            showStatusOverlay(
                    R.string.badge_status_overlay_title_payment_required,
                    R.string.badge_status_overlay_body_payment_required)
            ViewUtils.setVisible(mStatusOverlayScrollView, true)
            ViewUtils.setVisible(mPayNowButton, true)
        } else {
            ViewUtils.setVisible(mStatusOverlayScrollView, false)
        }

        // Names are assigned directly, with no default substitution, unlike the fields above.
        mUserLastNameText.text = badge.userLastName
        mUserFirstNameText.text = badge.userFirstName
    }

    override fun showCheckoutDialog() {
        // No dialog appears when no check-in was found by the last lookup.
        val checkin = currentSelfCheckin ?: return
        // Confirming calls onSelfCheckout with the captured check-in and hides the checked-in text
        // at once, without waiting for the presenter's result.
        com.afollestad.materialdialogs.MaterialDialog.Builder(requireContext())
                .content(getString(R.string.checkout_dialog_body, checkin.siteName))
                .title(R.string.checkout_dialog_title)
                .positiveText(R.string.payment_required_dialog_positive)
                .negativeText(R.string.payment_required_dialog_negative)
                .onPositive { _, _ -> presenter!!.onSelfCheckout(checkin); ViewUtils.setVisible(mCheckedInTextView, false) }
                .show()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Forces a fresh biometric check the next time a biometrics badge is shown in a new view.
        sessionManager!!.isBiometricAuthenticated = false
        presenter?.dispose()
        disposeRequests()
        // Dismisses every dialog in the list so none stays attached to a window after the view is
        // gone, then empties the list for a later view.
        for (dialog in dialogs) {
            dialog.dismiss()
        }
        dialogs.clear()
    }

    override fun setPresenter(presenter: BadgeContract) {
        this.presenter = presenter
    }

    /**
     * Both are empty here, so showBadge's showProgress and the lookup's hideProgress change
     * nothing on screen.
     */
    override fun showProgress() {}
    override fun hideProgress() {}

    /**
     * Nulling badge makes the next showBadge of an equal badge bind again, and bindBadge returns
     * early until then.
     */
    override fun clearBadge() {
        badge = null
        // Only the seven views in mTextViews get DEFAULT_TEXT. The QR image and overlays keep
        // their last content.
        for (textView in mTextViews) {
            ViewUtils.setNotAvailableText(textView, DEFAULT_TEXT)
        }
        // The organization logo and QR images are not reset here.
        mBadgeTypeLogoImage.setImageResource(android.R.color.transparent)
        mBadgePhotoImage.setImageResource(R.drawable.badge_photo_placeholder)
    }

    override fun showLoadError() {
        showToast("Error loading badge")
    }

    /**
     * Sets only the texts. Each caller in bindBadge makes the overlay visible itself.
     */
    private fun showStatusOverlay(titleResId: Int, bodyResId: Int) {
        mStatusOverlayTitle.text = getString(titleResId)
        mStatusOverlayBody.text = getString(bodyResId)
    }

    fun showToast(message: String) {
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * clear() disposes the held subscriptions, and the same container can take new ones
     * afterwards.
     */
    private fun disposeRequests() {
        disposables.clear()
    }

    companion object {
        /**
         * Returns a new instance of this Fragment.
         */
        fun newInstance() = BadgeFragment()

        /**
         * A non-empty URL loads through the network with NO_CACHE, which skips the disk cache
         * lookup, and createImageCallback adds an offline retry. A null or empty URL loads the
         * placeholder resource instead. The URL branch throws if view is null.
         */
        private fun loadImage(imageLoader: Picasso, view: ImageView?, url: String?, placeholderResId: Int, fit: Boolean = true) {
            if (!TextUtils.isEmpty(url)) {
                if (fit) {
                    imageLoader.load(url)
                            .networkPolicy(NetworkPolicy.NO_CACHE)
                            .fit()
                            .into(view!!, createImageCallback(imageLoader, view, url))
                }
                else {
                    imageLoader.load(url)
                            .networkPolicy(NetworkPolicy.NO_CACHE)
                            .into(view!!, createImageCallback(imageLoader, view, url))
                }
            } else {
                imageLoader.load(placeholderResId)
                        .fit()
                        .into(view)
            }
        }

        /**
         * The callback keeps the loader, view and URL so a failed network load can be retried
         * against the same target.
         */
        private fun createImageCallback(imageLoader: Picasso, view: ImageView, url: String?): Callback {
            return object : Callback {
                /**
                 * OFFLINE serves only what is already in the disk cache. If nothing is cached, the
                 * retry fails with no callback and the view keeps its current drawable.
                 */
                override fun onError() {
                    // retry the load with the offline network policy
                    imageLoader.load(url)
                            .networkPolicy(NetworkPolicy.OFFLINE)
                            .into(view)
                }

                override fun onSuccess() {}
            }
        }

        /**
         * Joda-Time patterns: year, short month name, two-digit day, then 12-hour time with an
         * AM/PM marker. The top-right form shows only the short month and year.
         */
        private const val BADGE_EXPIRES_AT_PATTERN = "YMMMdd hh:mma"
        private const val BADGE_EXPIRES_AT_TOP_RIGHT_PATTERN = "MMMY"
        /**
         * Used as the request code in startBiometricAuth. The host activity's result handling must
         * use the same value.
         */
        const val BADGE_BIOMETRIC_AUTH_ACTIVITY_FOR_RESULT = 235
        /**
         * The text clearBadge passes to setNotAvailableText for each view in mTextViews.
         */
        private const val DEFAULT_TEXT = "N/A"
    }
}
