/*
 * Lists comparison operators, each paired with its operator text in label.
 */
package app.analytics

enum class ComparisonOperator(val label:String) {
    IN("IN"),
    NOT_IN("NOT IN"),
    LESS("<"),
    MORE(">"),
    EQUALS("=="),
    NOT_EQUALS("!="),
    MORE_OR_EQUAL(">="),
    LESS_OR_EQUAL("<="),
    BOOLEAN("boolean")
}
