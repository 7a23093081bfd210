/*
 * Pairs a form question with its submitted answer; the answer may be null.
 */
package completedform

import com.lanvinor.virtualbadge.data.CompletedFormSubmission
import com.lanvinor.virtualbadge.data.Question

data class QuestionAnswer(
        val question: Question,
        val answer: CompletedFormSubmission.CompletedAnswer?
)
