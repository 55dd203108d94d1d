/*
 * Compares dotted version strings part by part as integers.
 */
package app.update

object VersionComparator {

    /**
     * @return true if versionToCheck > currentVersion
     */
    fun isNewerVersion(versionToCheck: String, currentVersion: String): Boolean {
        val theirParts = versionToCheck.split(".")
        val myParts = currentVersion.split(".")

        val maxLength = maxOf(theirParts.size, myParts.size)

        for (i in 0 until maxLength) {
            // Missing or non-numeric parts count as 0, so "1.2" equals "1.2.0"; "1.10" is newer
            // than "1.9" because 10 > 9.
            val theirNum = theirParts.getOrNull(i)?.toIntOrNull() ?: 0
            val myNum = myParts.getOrNull(i)?.toIntOrNull() ?: 0

            if (theirNum > myNum) return true
            if (theirNum < myNum) return false
        }
        return false // they're equal
    }
}
