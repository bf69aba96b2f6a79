package j

/**
 * Kind of a level resource. value is the code stored in levelResource.type.
 */
enum class LevelResourceType(val value: Long) {
    Source(0L),
    Spent(1L)
}
