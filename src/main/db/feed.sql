-- Sample event aps18: the news feed (feed.jet, bundled, and served as feeds/aps18/feed.zip; its
-- feed_version is the version feeds/api.php reports). Layout: formats.md, Data layer (FeedTable).
CREATE TABLE feeds (confid TEXT, feedid INTEGER, ts INTEGER, feedtype TEXT, type TEXT, typeid TEXT, rank INTEGER,
    val TEXT);
CREATE TABLE feed_version (version INTEGER);
INSERT INTO feed_version VALUES (1);

INSERT INTO feeds VALUES ('aps18', 1, 1810800000, 'news', 'text', 'n1', 1, 'Registration opens at 08:00 on Level 1.');
INSERT INTO feeds VALUES ('aps18', 2, 1810805400, 'news', 'text', 'n2', 2, 'Coffee is served in the Expo Hall.');
