/*
 * Shows an image question as a row of square thumbnails, one per image id, next to an add button.
 * The add button only hides the keyboard and reports the question id through
 * OnAddImageClickListener; a thumbnail appears only when a caller invokes addImage with an id.
 * imageIds and the children of questionViewImageLayout are kept in step, and each thumbnail is
 * tagged with its id so deleteImage can find it again. Tapping a thumbnail asks for confirmation
 * before the id, the view and the file on disk are removed.
 */
package com.lanvinor.virtualbadge.ui.formsubmission.questionviews

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog

import com.lanvinor.virtualbadge.R
import com.lanvinor.virtualbadge.data.FormSubmission
import com.lanvinor.virtualbadge.data.Question
import com.lanvinor.virtualbadge.ui.views.SquareImageView

import java.io.File

import com.squareup.picasso.Picasso
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import app.badge.support.ImageUtils

@SuppressLint("ViewConstructor")
class ImageQuestionView : QuestionView {
    /**
     * Receives the id of the question whose add button was tapped.
     */
    fun interface OnAddImageClickListener {
        fun onAddImageClick(questionId: String)
    }

    private val imageIds = mutableListOf<String>()
    private var onAddImageClickListener: OnAddImageClickListener? = null

    constructor(context: Context, question: Question, answer: FormSubmission.Answer?) : super(context, question) {
        // Only IMAGE questions are accepted; any other type throws IllegalArgumentException before
        // any layout is inflated.
        require(question.type == Question.Type.IMAGE) { "question must be IMAGE type" }
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        layoutInflater.inflate(R.layout.question_view_image, contentView, true)
        findViewById<ImageButton>(R.id.questionViewImageAddButton).setOnClickListener(this::handleAddImageClick)

        // A null answer leaves the view empty; otherwise each stored id is loaded as a thumbnail.
        answer?.let { setImageIds(it.imageIds) }
    }

    fun setOnAddImageClickListener(onAddImageClickListener: OnAddImageClickListener?) {
        this.onAddImageClickListener = onAddImageClickListener
    }

    fun getOnAddImageClickListener(): OnAddImageClickListener? {
        return onAddImageClickListener
    }

    private fun handleAddImageClick(view: View) {
        hideKeyboard()

        onAddImageClickListener?.onAddImageClick(questionId)
    }

    private fun showDeleteImageDialog(uuid: String, image: File, view: View) {
        AlertDialog.Builder(context)
            .setMessage(R.string.delete_photo_dialog_message)
            .setNegativeButton(android.R.string.cancel, this::onDeleteCancelled)
            .setPositiveButton(R.string.delete_photo_dialog_positive_text) { dialog, which -> deleteImage(uuid, image, dialog, which) }
            .show()
    }

    /**
     * The id is removed first, then the thumbnail found by its tag. The file is deleted last, on
     * an io thread, so the main thread does not wait on disk.
     */
    private fun deleteImage(uuid: String, image: File, dialog: DialogInterface, which: Int) {
        imageIds.remove(uuid)
        val view = findViewById<LinearLayout>(R.id.questionViewImageLayout).findViewWithTag<SquareImageView>(uuid)
        findViewById<LinearLayout>(R.id.questionViewImageLayout).removeView(view)
        Completable.fromCallable { deleteFile(image) }
            .subscribeOn(Schedulers.io())
            .subscribe()
    }

    /**
     * The thumbnail's tag is the uuid, which is how deleteImage locates it. Picasso loads the file
     * asynchronously and center-crops it to the preview dimension on both sides.
     */
    fun addImage(uuid: String) {
        imageIds.add(uuid)
        val view = ImageUtils.createSquareImageView(context)
        view.tag = uuid
        findViewById<LinearLayout>(R.id.questionViewImageLayout).addView(view)
        val file = ImageUtils.formSubmissionImageFile(context, uuid)
        Picasso.with(context)
            .load(file)
            .centerCrop()
            .resizeDimen(R.dimen.question_view_image_preview_size, R.dimen.question_view_image_preview_size)
            .into(view)
        view.setOnClickListener { v -> showDeleteImageDialog(uuid, file, v) }
    }

    fun setImageIds(imageIds: List<String>) {
        this.imageIds.clear()
        for (uuid in imageIds) {
            addImage(uuid)
        }
    }

    fun getImageIds(): List<String> {
        return imageIds
    }

    private fun onDeleteCancelled(dialog: DialogInterface?, which: Int) {
        // nothing to handle in this case; the dialog itself closes the dialog window
    }

    private fun deleteFile(image: File): Boolean {
        return image.delete()
    }

    /**
     * The question counts as answered once at least one image id is held.
     */
    override fun isAnswered(): Boolean {
        return !imageIds.isEmpty()
    }
}
