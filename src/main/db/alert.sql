-- Sample event aps18: alerts and banners (alert.jet, bundled, and served as feeds/aps18/alert.zip).
-- Layout: formats.md, Data layer (AlertTable / AlertData); start and stop in conference time.
CREATE TABLE alert (id TEXT PRIMARY KEY, name TEXT, description TEXT, color TEXT, url TEXT, icon TEXT, img TEXT,
    type TEXT, start TEXT, stop TEXT, device TEXT, usertype TEXT, position INTEGER);
CREATE TABLE alert_version (version INTEGER);
INSERT INTO alert_version VALUES (1);

INSERT INTO alert VALUES ('A1', 'Welcome to APS 2027', 'Badges are ready at the registration desk on Level 1.',
    'FFF3CD', '', '', '', 'alert', '2018-01-01 00:00:00', '2099-12-31 23:59:59', '', '', 1);
INSERT INTO alert VALUES ('A2', 'Room change', 'The ECG Reading Workshop moves to Room 203.',
    'FFF3CD', 'urn:norbera:all:mapview:location:Room 203', '', '', 'alert', '2018-01-01 00:00:00', '2099-12-31 23:59:59', '', '', 2);
-- shown only while the device is within 500 m of the venue (icon: a location URN, see EPBoundary)
INSERT INTO alert VALUES ('A3', 'Welcome to the Convention Centre', 'The cloakroom is next to the main entrance.',
    'FFF3CD', '', 'urn:norbera:all:location:gps:52.3700,4.8900|500|inside', '', 'alert', '2018-01-01 00:00:00',
    '2099-12-31 23:59:59', '', '', 3);
INSERT INTO alert VALUES ('B1', 'Acme Medical', '', 'FFFFFF', 'https://www.example.com/acme', '',
    'http://127.0.0.1:8888/doc/clients/demo/aps18/event_images/ad_banner.png', 'ad',
    '2018-01-01 00:00:00', '2099-12-31 23:59:59', '', '', 3);
