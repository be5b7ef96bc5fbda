-- The save database that ships as assets/ragnarok.db: the accounts and characters that the app
-- and the servers share.
CREATE TABLE login (
    account_id INTEGER PRIMARY KEY AUTOINCREMENT,
    userid TEXT NOT NULL UNIQUE,
    user_pass TEXT NOT NULL,
    sex TEXT NOT NULL DEFAULT 'M',
    email TEXT NOT NULL DEFAULT '',
    group_id INTEGER NOT NULL DEFAULT 0
);

-- The char server's own account.
INSERT INTO login (account_id, userid, user_pass, sex, email) VALUES (1, 's1', 'p1', 'S', 'athena@athena.com');

CREATE TABLE `char` (
    char_id INTEGER PRIMARY KEY AUTOINCREMENT,
    account_id INTEGER NOT NULL,
    char_num INTEGER NOT NULL,
    name TEXT NOT NULL UNIQUE,
    class INTEGER NOT NULL DEFAULT 0,
    base_level INTEGER NOT NULL DEFAULT 1,
    job_level INTEGER NOT NULL DEFAULT 1,
    zeny INTEGER NOT NULL DEFAULT 0,
    str INTEGER NOT NULL DEFAULT 1,
    agi INTEGER NOT NULL DEFAULT 1,
    vit INTEGER NOT NULL DEFAULT 1,
    `int` INTEGER NOT NULL DEFAULT 1,
    dex INTEGER NOT NULL DEFAULT 1,
    luk INTEGER NOT NULL DEFAULT 1,
    pow INTEGER NOT NULL DEFAULT 0,
    sta INTEGER NOT NULL DEFAULT 0,
    wis INTEGER NOT NULL DEFAULT 0,
    spl INTEGER NOT NULL DEFAULT 0,
    con INTEGER NOT NULL DEFAULT 0,
    crt INTEGER NOT NULL DEFAULT 0,
    hp INTEGER NOT NULL DEFAULT 40,
    max_hp INTEGER NOT NULL DEFAULT 40,
    sp INTEGER NOT NULL DEFAULT 11,
    max_sp INTEGER NOT NULL DEFAULT 11,
    ap INTEGER NOT NULL DEFAULT 0,
    max_ap INTEGER NOT NULL DEFAULT 0,
    sex TEXT NOT NULL DEFAULT 'M',
    hair INTEGER NOT NULL DEFAULT 1,
    hair_color INTEGER NOT NULL DEFAULT 0,
    last_map TEXT NOT NULL DEFAULT '',
    last_login TEXT,
    party_id INTEGER NOT NULL DEFAULT 0,
    guild_id INTEGER NOT NULL DEFAULT 0,
    delete_date INTEGER NOT NULL DEFAULT 0
);
