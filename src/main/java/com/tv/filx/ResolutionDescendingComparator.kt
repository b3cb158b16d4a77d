package com.tv.filx

// Orders quality labels such as "1080p" from highest to lowest; unparsable labels count as 0
class ResolutionDescendingComparator : Comparator<Triple<String,String,String>> {
    override fun compare(
        a: Triple<String,String,String>,
        b: Triple<String,String,String>
    ): Int {
        // b comes before a, so the order is descending: "1080p" sorts before "720p", and "auto"
        // counts as 0.
        return compareValues(
            b.first.substringBefore("p").toIntOrNull() ?: 0,
            a.first.substringBefore("p").toIntOrNull() ?: 0
        )
    }
}
