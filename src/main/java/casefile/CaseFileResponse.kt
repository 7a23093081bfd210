package casefile

import com.google.gson.annotations.SerializedName
import com.lanvinor.virtualbadge.data.CaseFile

/** The body of the case file list: {"case_files": [...]}. */
data class CaseFileResponse(@SerializedName("case_files") val caseFiles: List<CaseFile>)
