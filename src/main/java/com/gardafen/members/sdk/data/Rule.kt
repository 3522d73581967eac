/*
 * Persists a scoring rule in the "rules" table, which is read from a form field's answers;
 * deepCopy clones it for another field.
 */
package com.gardafen.members.sdk.data

import com.activeandroid.Model
import com.activeandroid.annotation.Column
import com.activeandroid.annotation.Table

@Table(name = "rules")
data class Rule(
        @Column(name = "type")
        var type: String? = null,
        @Column(name = "score")
        var score: Int? = null,
        @Column(name = "comparator")
        var comparator: String? = null,
        var questions: MutableList<String> = ArrayList(),
        @Column(name = "field")
        var field: Field2? = null
) : Model() {
    /**
     * Only this string is a column; the questions list has no column annotation, so it is not
     * stored directly.
     */
    @Column(name = "questions")
    lateinit var dbQuestions: String


    /**
     * The copy gets its own questions list, so edits to one rule's list leave the other unchanged,
     * and it is bound to the given field; dbQuestions is not copied and stays uninitialized.
     */
    fun deepCopy(field: Field2): Rule {
        return Rule(type, score, comparator, ArrayList(questions), field)
   }
}
