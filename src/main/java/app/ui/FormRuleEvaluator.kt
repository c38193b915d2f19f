package app.ui

import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.Rule
import com.gardafen.members.sdk.views.FormFieldView
import com.gardafen.members.sdk.views.Slider

/**
 * Evaluates form visibility rules based on field values and scoring.
 */
class FormRuleEvaluator(
    private val allFields: List<Field2>,
    private val existingFields: List<Field2>
) {
    
    // Values of a rule's scoring type and comparator
    private enum class ScoringType(val value: String) {
        /**
         * Only SUM is scored; any other type gives a total of 0.
         */
        SUM("SUM")
    }
    
    private enum class ComparatorType(val value: String) {
        EQUAL("EQ"),
        GREATER("GT"),
        GREATER_OR_EQUAL("GTEQ")
    }
    
    /**
     * Computes the total score from all rule parameters based on scoring type.
     * 
     * @param rule The Rule object containing scoring type and question list.
     * @return The computed total score as an integer.
     */
    private fun computeRuleScore(rule: Rule): Int {
        var total = 0
        
        when (rule.type) {
            ScoringType.SUM.value -> {
                for (questionFieldName in rule.questions) {
                    var score = 0
                    
                    Field2.getFieldByName(existingFields, questionFieldName)?.let { field ->
                        when (field.type) {
                            "formTextField" -> {
                                // A text-field question scores only through its drop-down; without
                                // one it adds 0.
                                val textField = field.view as FormFieldView
                                textField.dropDown?.let { dropDown ->
                                    val position = dropDown.selectedItemPosition
                                    // An invalid position, such as -1 when nothing is selected,
                                    // adds 0.
                                    score = field.options.getOrNull(position)?.score ?: 0
                                }
                            }
                            // Unknown field types and fields missing from existingFields add 0.
                            Slider.sliderTag -> {
                                val sliderView = field.view as Slider
                                score = sliderView.fieldScore
                            }
                        }
                    }
                    
                    total += score
                }
            }
        }
        
        return total
    }
    
    /**
     * Checks whether the given total score satisfies the rule score comparison.
     */
    private fun isScoreMatched(score: Int, rule: Rule): Boolean {
        var myScore = false
        
        // A rule with no score, or an unknown comparator, never matches.
        rule.score?.let { ruleScore ->
            val scoreInt = ruleScore.toInt()
            
            when (rule.comparator) {
                ComparatorType.EQUAL.value -> myScore = score == scoreInt
                ComparatorType.GREATER.value -> myScore = score > scoreInt
                ComparatorType.GREATER_OR_EQUAL.value -> myScore = score >= scoreInt
            }
        }
        
        return myScore
    }
    
    /**
     * Checks if a field satisfies its visibility rules recursively.
     * An unknown field is not satisfied; a field without rules is.
     */
    fun isFieldSatisfied(fieldName: String): Boolean {
        // Questions are checked recursively, so a cycle among rule questions would not terminate.
        Field2.getFieldByName(allFields, fieldName)?.let { field ->
            // Only the first rule decides
            field.rules.forEach { rule ->
                val hasValidQuestions = rule.questions.all { isFieldSatisfied(it) }
                
                if (hasValidQuestions) {
                    val score = computeRuleScore(rule)
                    return isScoreMatched(score, rule)
                }
                // If any question field is itself unsatisfied, the field is hidden no matter its
                // score.
                return false
            }
            // Reached only when the field has no rules.
            return true
        }
        
        return false
    }
    
    fun getAllFields(): List<Field2> = allFields
}
