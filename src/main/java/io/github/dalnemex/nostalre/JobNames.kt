/*
 * Holds a fixed lookup from numeric job ids to display names, plus the DORAM set of ids; both are
 * read-only and built once, when the object is first accessed. Callers look up a name with the
 * map's get, which yields null for any id not listed. Every id in DORAM (4218, 4220, 4308) is also
 * a key of NAMES, so those ids resolve to names the same way.
 */
package io.github.dalnemex.nostalre

/**
 * Job id to display name.
 */
object JobNames {
    /**
     * Ids are sparse: 31 to 4000, 4053, 4088 to 4095, 4113 to 4189 and other ranges have no entry,
     * so a lookup there returns null and callers need a fallback. Names are not unique: 7 and 13
     * both map to Knight, and 4080 and 4081 both map to Rune Knight, so the map cannot be inverted
     * to find a single id from a name. mapOf iterates in the listed order. Each key appears once
     * here; adding a repeated key would silently keep only its last value.
     */
    val NAMES = mapOf(
        0 to "Novice", 1 to "Swordsman", 2 to "Magician", 3 to "Archer", 4 to "Acolyte",
        5 to "Merchant", 6 to "Thief", 7 to "Knight", 8 to "Priest", 9 to "Wizard",
        10 to "Blacksmith", 11 to "Hunter", 12 to "Assassin", 13 to "Knight", 14 to "Crusader",
        15 to "Monk", 16 to "Sage", 17 to "Rogue", 18 to "Alchemist", 19 to "Bard",
        20 to "Dancer", 21 to "Crusader", 22 to "Wedding", 23 to "Super Novice",
        24 to "Gunslinger", 25 to "Ninja", 26 to "Christmas", 27 to "Summer", 28 to "Hanbok",
        29 to "Oktoberfest", 30 to "Summer",
        4001 to "High Novice", 4002 to "High Swordsman", 4003 to "High Magician",
        4004 to "High Archer", 4005 to "High Acolyte", 4006 to "High Merchant",
        4007 to "High Thief", 4008 to "Lord Knight", 4009 to "High Priest",
        4010 to "High Wizard", 4011 to "Whitesmith", 4012 to "Sniper", 4013 to "Assassin Cross",
        4014 to "Lord Knight", 4015 to "Paladin", 4016 to "Champion", 4017 to "Professor",
        4018 to "Stalker", 4019 to "Creator", 4020 to "Clown", 4021 to "Gypsy", 4022 to "Paladin",
        4023 to "Baby Novice", 4024 to "Baby Swordsman", 4025 to "Baby Magician",
        4026 to "Baby Archer", 4027 to "Baby Acolyte", 4028 to "Baby Merchant",
        4029 to "Baby Thief", 4030 to "Baby Knight", 4031 to "Baby Priest",
        4032 to "Baby Wizard", 4033 to "Baby Blacksmith", 4034 to "Baby Hunter",
        4035 to "Baby Assassin", 4036 to "Baby Knight", 4037 to "Baby Crusader",
        4038 to "Baby Monk", 4039 to "Baby Sage", 4040 to "Baby Rogue", 4041 to "Baby Alchemist",
        4042 to "Baby Bard", 4043 to "Baby Dancer", 4044 to "Baby Crusader",
        4045 to "Super Baby", 4046 to "Taekwon", 4047 to "Star Gladiator",
        4048 to "Star Gladiator", 4049 to "Soul Linker", 4050 to "Gangsi",
        4051 to "Death Knight", 4052 to "Dark Collector",
        4054 to "Rune Knight", 4055 to "Warlock", 4056 to "Ranger", 4057 to "Arch Bishop",
        4058 to "Mechanic", 4059 to "Guillotine Cross",
        4060 to "Rune Knight T", 4061 to "Warlock T", 4062 to "Ranger T",
        4063 to "Arch Bishop T", 4064 to "Mechanic T", 4065 to "Guillotine Cross T",
        4066 to "Royal Guard", 4067 to "Sorcerer", 4068 to "Minstrel", 4069 to "Wanderer",
        4070 to "Sura", 4071 to "Genetic", 4072 to "Shadow Chaser",
        4073 to "Royal Guard T", 4074 to "Sorcerer T", 4075 to "Minstrel T",
        4076 to "Wanderer T", 4077 to "Sura T", 4078 to "Genetic T",
        4079 to "Shadow Chaser T",
        4080 to "Rune Knight", 4081 to "Rune Knight", 4082 to "Royal Guard",
        4083 to "Royal Guard", 4084 to "Ranger", 4085 to "Ranger", 4086 to "Mechanic",
        4087 to "Mechanic",
        4096 to "Baby Rune Knight", 4097 to "Baby Warlock", 4098 to "Baby Ranger",
        4099 to "Baby Arch Bishop", 4100 to "Baby Mechanic", 4101 to "Baby Guillotine Cross",
        4102 to "Baby Royal Guard", 4103 to "Baby Sorcerer", 4104 to "Baby Minstrel",
        4105 to "Baby Wanderer", 4106 to "Baby Sura", 4107 to "Baby Genetic",
        4108 to "Baby Shadow Chaser",
        4109 to "Baby Rune Knight", 4110 to "Baby Royal Guard", 4111 to "Baby Ranger",
        4112 to "Baby Mechanic",
        4190 to "Expanded Super Novice", 4191 to "Expanded Super Baby",
        4211 to "Kagerou", 4212 to "Oboro", 4215 to "Rebellion",
        4218 to "Summoner",
        4220 to "Baby Summoner",
        4222 to "Baby Ninja", 4223 to "Baby Kagerou", 4224 to "Baby Oboro",
        4225 to "Baby Taekwon",
        4226 to "Baby Star Gladiator",
        4227 to "Baby Soul Linker", 4228 to "Baby Gunslinger", 4229 to "Baby Rebellion",
        4238 to "Baby Star Gladiator", 4239 to "Star Emperor",
        4240 to "Soul Reaper", 4241 to "Baby Star Emperor", 4242 to "Baby Soul Reaper",
        4243 to "Star Emperor", 4244 to "Baby Star Emperor",
        4252 to "Dragon Knight", 4253 to "Meister", 4254 to "Shadow Cross",
        4255 to "Arch Mage", 4256 to "Cardinal", 4257 to "Windhawk",
        4258 to "Imperial Guard", 4259 to "Biolo", 4260 to "Abyss Chaser",
        4261 to "Elemental Master", 4262 to "Inquisitor", 4263 to "Troubadour",
        4264 to "Trouvere",
        4278 to "Windhawk", 4279 to "Meister",
        4280 to "Dragon Knight", 4281 to "Imperial Guard",
        4302 to "Sky Emperor", 4303 to "Soul Ascetic", 4304 to "Shinkiro",
        4305 to "Shiranui", 4306 to "Night Watch", 4307 to "Hyper Novice",
        4308 to "Spirit Handler",
        4316 to "Sky Emperor",
    )

    /** Job ids of the Doram classes. */
    val DORAM = setOf(4218, 4220, 4308)
}
