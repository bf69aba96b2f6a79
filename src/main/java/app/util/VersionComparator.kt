/*
 * Compares dotted version strings segment by segment and returns a negative, zero or positive
 * result. It returns null when a differing segment has no digits. Missing trailing segments count
 * as zero.
 */
package app.util

import java.util.Locale

class VersionComparator {
    companion object comparator {
        fun compareVersions(first: String, second: String): Int? {
            if (first == second) return 0

            // The shorter list is padded with "0" segments, so "1.2" and "1.2.0" compare as 0.
            return with(first.split('.').toMutableList()) {
                val other = second.split('.').toMutableList()
                val delta = size - other.size
                if(delta == 0) compareParts(this, other)
                else {
                    val default = mutableListOf<String>()
                    for(i in 0 until kotlin.math.abs(delta)) default.add("0")
                    if(delta > 0) other.addAll(default)
                    else this.addAll(default)
                    compareParts(this, other)
                }
            }
        }

        fun compareParts(list1: MutableList<String>, list2: MutableList<String>): Int? {
            // Only the first differing segment decides the result.
            for((segment1, segment2) in list1.zip(list2)) {
                if (segment1 == segment2) continue
                // Digits anywhere in a segment are joined, so "1a2" splits into "12" and "a".
                val part1 = splitVersionPart(segment1) ?: return null
                val part2 = splitVersionPart(segment2) ?: return null
                if (part1.first != part2.first) {
                    // Numbers compare as integers: "1.10" against "1.9" returns 1.
                    return part1.first.toInt().compareTo(part2.first.toInt())
                }
                if (part1.second != part2.second) {
                    // A plain number sorts before the same number with a suffix, so "2" is below
                    // "2b".
                    if (part1.second.isEmpty()) return -1
                    if (part2.second.isEmpty()) return 1
                    var suffix1 = part1.second.lowercase(Locale.ROOT)
                    var suffix2 = part2.second.lowercase(Locale.ROOT)
                    val delta = suffix1.length - suffix2.length
                    var padding = ""
                    // The shorter suffix is padded with '0' characters, then the lowercased
                    // suffixes compare by character code: "2a" against "2b" returns -1.
                    if(delta != 0) for (i in 0 until kotlin.math.abs(delta)) padding += "0"
                    suffix1 += if(delta<0) padding else ""
                    suffix2 += if(delta>0) padding else ""

                    for ((first, second) in suffix1.zip(suffix2)) {
                        // Suffixes that differ only in case fall through to the next segment.
                        if (first == second) continue
                        if (first > second) return 1 else return -1
                    }
                }
            }
            return 0
        }

        // Splits a version part into its digits and its remaining characters
        fun splitVersionPart(part: String): Pair<String, String>? {
            var digits = ""
            var rest= ""
            part.forEach {
                if(it.isDigit()) digits+=it
                else rest+=it
            }
            if(digits.isEmpty()) return null
            return Pair(digits, rest)
        }
    }
}
