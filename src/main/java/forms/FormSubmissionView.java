package forms;

import android.location.Location;

import com.lanvinor.virtualbadge.data.CaseFile;
import com.lanvinor.virtualbadge.data.Form;
import com.lanvinor.virtualbadge.data.FormSubmission;

import java.util.List;

import base.BaseView;

/** The form submission screen, as its presenter calls it. */
public interface FormSubmissionView extends BaseView<FormSubmissionPresenter> {
    void setLoading(boolean loading);

    void showForm(Form form);

    void showFormError();

    /** Shows a case file that is fixed for this submission (from its assignment). */
    void showCaseFileName(String caseFileName);

    void setCaseFileNameText(String caseFileName);

    void showSelectedCaseFile();

    void clearCaseFileSelection();

    void setCaseFileSelectionEnabled(boolean enabled);

    void showCaseFilesLoading();

    void setCaseFileListLoading(boolean loading);

    void showCaseFiles(List<CaseFile> caseFiles);

    void hideCaseFileList();

    /** True when every required question is answered; tells the user otherwise. */
    boolean isFormValid();

    /** The submission with the answers on screen. */
    FormSubmission getFormSubmission();

    void onFormSubmitted();

    String getCaseFileName();

    Location getLastLocation();
}
