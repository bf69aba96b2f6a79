package people

interface People {
    // The JSON object that "pl" conditions walk
    fun getJson(): String
}
