/*
 * Decides whether a form field should pass its rules. It combines recursive checks on the fields a
 * rule depends on with a score summed from answers. Fields to check and rules come from allFields,
 * while scores are read from the views of existingFields. A name missing from either list counts
 * as failing in passesRules, or as score 0 in the sum.
 */
package com.gardafen.members.sdk.utils

import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.Rule
import com.gardafen.members.sdk.views.FormFieldView2
import com.gardafen.members.sdk.views.SliderFieldView

class RuleEvaluator(val allFields: List<Field2>, private val existingFields: List<Field2>) {

    private enum class AggregationType(val value: String) {
        SUM("SUM")
    }

    private enum class ComparatorType(val value: String) {
        EQUAL("EQ"),
        GREATER("GT"),
        GREATER_OR_EQUAL("GTEQ")
    }

    /**
     * Only type "SUM" produces a total; any other type gives 0. Each question adds the selected
     * dropdown option's score or the slider's fieldScore. Missing or other field types add 0.
     * Example: a dropdown whose selected option scores 2 plus a slider at 3 gives 5.
     */
    private fun calculateSum(rule: Rule): Int {
        return if (rule.type == AggregationType.SUM.value) {
            rule.questions.fold(0) { sum, fieldName ->
                val field = Field2.getFieldByName(existingFields, fieldName)
                val score = field?.let {
                    when (it.type) {
                        FormFieldView2.FIELD_TYPE -> {
                            val formFieldView = it.view as FormFieldView2
                            it.options[formFieldView.dropdownView.selectedItemPosition].score
                        }
                        SliderFieldView.SLIDER_TYPE -> (it.view as SliderFieldView).fieldScore
                        else -> 0
                    }
                } ?: 0
                sum + score
            }
        } else {
            0
        }
    }

    /**
     * A null score or an unrecognized comparator fails the rule. For example, a sum of 5 with "GT"
     * and score 5 fails, and with "GTEQ" it passes.
     */
    private fun meetsScoreRule(scoreSum: Int, rule: Rule): Boolean {
        return if (rule.score != null) {
            when (rule.comparator) {
                ComparatorType.EQUAL.value -> scoreSum == rule.score
                ComparatorType.GREATER.value -> scoreSum > rule.score!!
                ComparatorType.GREATER_OR_EQUAL.value -> scoreSum >= rule.score!!
                else -> false
            }
        } else {
            false
        }
    }

    // A field without rules always passes; otherwise only its first rule is checked,
    // and that rule's questions must pass before the score is evaluated.
    fun passesRules(fieldName: String): Boolean {
        // An unknown field name fails outright, unlike a known field with no rules.
        val field = Field2.getFieldByName(allFields, fieldName) ?: return false
        val rules = field.rules
        if (rules.isEmpty()) {
            return true
        }
        val rule = rules.first()
        val questionsPass = rule.questions.all { passesRules(it) }
        if (!questionsPass) {
            return false
        }
        val scoreSum = calculateSum(rule)
        val scorePass = meetsScoreRule(scoreSum, rule)
        return scorePass
    }
}
