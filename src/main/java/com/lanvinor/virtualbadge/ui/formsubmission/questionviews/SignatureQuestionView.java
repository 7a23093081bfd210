/*
 * Shows a signature question as a stored signature image plus a button that opens a fullscreen
 * dialog holding a signature pad. The dialog's clear button wipes the pad. Its save button hands
 * the drawn bitmap, tagged with this question's id, to the registered OnSaveSignatureListener and
 * then closes the dialog. The view never keeps that bitmap itself: it counts as answered only
 * after setImageFromId records an image id. The constructor calls it for a previous answer, and
 * otherwise the caller must call it after handling the saved signature.
 */
package com.lanvinor.virtualbadge.ui.formsubmission.questionviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.lanvinor.virtualbadge.R;
import com.lanvinor.virtualbadge.data.FormSubmission;
import com.lanvinor.virtualbadge.data.Question;
import com.github.gcacace.signaturepad.views.SignaturePad;

import java.io.File;

import com.squareup.picasso.Picasso;

import app.badge.support.ImageUtils;

@SuppressLint("ViewConstructor")
public class SignatureQuestionView extends QuestionView {

    private final ImageView imageView;
    private final SignaturePad signaturePad;
    private final AlertDialog signatureDialog;
    private OnSaveSignatureListener saveListener;
    private String imageId;

    public SignatureQuestionView(Context context, Question question, FormSubmission.Answer answer) {
        super(context, question);

        // Only SIGNATURE questions are accepted; any other type fails fast before any layout is
        // inflated.
        if(question.getType() != Question.Type.SIGNATURE) {
            throw new IllegalArgumentException("question must be SIGNATURE type");
        }

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
        );
        // The row layout is attached to the base class's content container, so the image and
        // button below can be found from this view.
        inflater.inflate(R.layout.question_view_signature, getContentView(), true);

        imageView = findViewById(R.id.question_view_signature_image);

        // Inflated with this view as parent for layout parameters but not attached, so the pad
        // lives only inside the dialog and not in the form row.
        final View dialogView = inflater.inflate(
                R.layout.question_view_signature_dialog,
                this,
                false
        );
        signaturePad = dialogView.findViewById(R.id.question_view_signature_pad);
        // A fullscreen theme without a title bar gives the pad the whole screen to draw on.
        final AlertDialog.Builder builder = new AlertDialog.Builder(
                getContext(),
                android.R.style.Theme_NoTitleBar_Fullscreen
        );
        builder.setView(dialogView);

        signatureDialog = builder.create();

        final Button newSignatureButton = findViewById(R.id.question_view_new_signature_button);
        newSignatureButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                signatureDialog.show();
            }
        });

        dialogView.findViewById(R.id.clear_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                signaturePad.clear();
            }
        });

        // If no listener is registered the bitmap is dropped, yet the dialog still closes. Saving
        // does not change imageId, so isAnswered stays false until setImageFromId is called.
        dialogView.findViewById(R.id.save_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                final Bitmap signatureBitmap = signaturePad.getSignatureBitmap();

                if(saveListener != null) {
                    saveListener.onSignatureSaved(getQuestionId(), signatureBitmap);
                }
                signatureDialog.dismiss();
            }
        });

        // Only the first stored image id is shown; a previous answer with an empty id list leaves
        // the image blank and the question unanswered.
        if(answer != null && !answer.getImageIds().isEmpty()) {
            setImageFromId(answer.getImageIds().get(0));
        }
    }

    /**
     * Records the id first, which is what isAnswered checks, then has Picasso load the matching
     * local file into the image view asynchronously.
     */
    public void setImageFromId(String imageId) {
        this.imageId = imageId;
        final File imageFile = ImageUtils.formSubmissionImageFile(getContext(), imageId);
        Picasso.with(getContext())
                .load(imageFile)
                .into(imageView);
    }

    @Override
    public boolean isAnswered() {
        // Depends only on whether an image id was recorded, not on what is drawn on the pad.
        return imageId != null;
    }

    public void setOnSaveSignatureClickListener(OnSaveSignatureListener listener) {
        this.saveListener = listener;
    }

    /**
     * Receives the question id so one listener can serve several signature questions on the same
     * form.
     */
    public interface OnSaveSignatureListener {
        void onSignatureSaved(String questionId, Bitmap signature);
    }
}
