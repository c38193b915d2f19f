package com.gardafen.members.sdk.data

import com.activeandroid.annotation.Column
import com.activeandroid.annotation.Table
import com.activeandroid.Model

/**
 * Represents a single rule.
 */
@Table(name = "rules")
data class Rule(

    @Column(name = "type")
    var type: String? = null,

    @Column(name = "score")
    var score: Int? = null,

    @Column(name = "comparator")
    var comparator: String? = null,

    var questions: MutableList<String> = mutableListOf(),

    @Column(name = "field")
    var field: Field2? = null,
) : Model() {
    /**
     * Questions are stored as one string column, since a list cannot map to a single column.
     */
    @Column(name = "questions")
    lateinit var dbQuestions: String

    /**
     * Provides a deep copy of a rule
     * @param field parent of the copy
     * @return the deep copy with the field specified
     */
    fun deepCopy(field: Field2): Rule {
        // The copy gets its own questions list, so edits to one rule's list never reach the other;
        // the given field replaces the original parent.
        return Rule(
            type,
            score,
            comparator,
            questions.toMutableList(),
            field
        )
    }
}
