package database

/**
 * JEST_ONE matches rows equal to the params; EXCEPT_ONE matches the rows that differ.
 */
enum class DeleteMode {
    JEST_ONE,
    EXCEPT_ONE
}
