package io.github.dalnemex.nostalre

/** One character of the account, as stored in the save database. */
class Character(
    val id: Int,
    val slot: Int,
    val name: String,
    val job: Int,
    val baseLevel: Int,
    val jobLevel: Int,
    val zeny: Int,
    val hp: Int,
    val maxHp: Int,
    val sp: Int,
    val maxSp: Int,
    val ap: Int,
    val maxAp: Int,
    /** STR, AGI, VIT, INT, DEX, LUK. */
    val stats: List<Pair<String, Int>>,
    val traits: List<Pair<String, Int>>,
    val map: String,
    // 1 male, 0 female.
    val sex: Int,
    val hair: Int,
    val hairColor: Int,
    val lastLogin: String?,
) {
    /**
     * Jobs missing from the name table show as "Job" followed by their number.
     */
    val jobName: String get() = Characters.jobName(job)

    val isDoram: Boolean get() = job in JobNames.DORAM
}
