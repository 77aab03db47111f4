-- Sample event aps18: the course database (bundled as assets data/course_1.jet).
-- Schema: shared/gaps/data-layer.md 1.4 as the Table/Data classes read it (see formats.md, Data layer).
-- Every row's confid is aps18. Dates YYYY-MM-DD, times HH:MM:SS.

CREATE TABLE defines (confid TEXT, name TEXT PRIMARY KEY, value TEXT);

CREATE TABLE agenda (confid TEXT, sessionid TEXT PRIMARY KEY, title TEXT, description TEXT, sessnum TEXT,
    location TEXT, date TEXT, start TEXT, stop TEXT, parent TEXT NOT NULL DEFAULT '');
CREATE TABLE agenda_category_index  (confid TEXT, sessionid TEXT, categoryid TEXT, position INTEGER);
CREATE TABLE agenda_speaker_index   (confid TEXT, sessionid TEXT, personid TEXT, position INTEGER);
CREATE TABLE agenda_exhibitor_index (confid TEXT, sessionid TEXT, orgid TEXT, position INTEGER);
CREATE TABLE agenda_media_index     (confid TEXT, sessionid TEXT, mediaid TEXT, position INTEGER);
CREATE TABLE agenda_metadata1_index (confid TEXT, sessionid TEXT, metaid1 TEXT);
CREATE TABLE agenda_metadata2_index (confid TEXT, sessionid TEXT, metaid2 TEXT);
CREATE TABLE agenda_metadata3_index (confid TEXT, sessionid TEXT, metaid3 TEXT);

CREATE TABLE categories (confid TEXT, name TEXT PRIMARY KEY, categoryid TEXT, position INTEGER, color TEXT, image TEXT);

CREATE TABLE speakers (confid TEXT, personid TEXT PRIMARY KEY, firstname TEXT, lastname TEXT, title TEXT, org TEXT,
    description TEXT, url TEXT, email TEXT, image TEXT);
CREATE TABLE members  (confid TEXT, personid TEXT PRIMARY KEY, firstname TEXT, lastname TEXT, title TEXT, org TEXT,
    description TEXT, url TEXT, email TEXT, image TEXT);

CREATE TABLE exhibitors (confid TEXT, orgid TEXT PRIMARY KEY, title TEXT, type TEXT, description TEXT,
    location TEXT, url TEXT, email TEXT, img TEXT);

CREATE TABLE media (confid TEXT, mediaid TEXT PRIMARY KEY, name TEXT, starttime TEXT, endtime TEXT, description TEXT,
    mediatype TEXT, mediaurl TEXT, mediaimg TEXT, mediaicon TEXT, position INTEGER, active TEXT,
    color TEXT, height TEXT, width TEXT, edited TEXT, added TEXT);
CREATE TABLE media_metadata1_index (confid TEXT, mediaid TEXT, metaid1 TEXT);
CREATE TABLE media_metadata2_index (confid TEXT, mediaid TEXT, metaid2 TEXT);
CREATE TABLE media_metadata3_index (confid TEXT, mediaid TEXT, metaid3 TEXT);
CREATE TABLE templates AS SELECT * FROM media WHERE 0;
CREATE TABLE templates_metadata1_index AS SELECT * FROM media_metadata1_index WHERE 0;
CREATE TABLE templates_metadata2_index AS SELECT * FROM media_metadata2_index WHERE 0;
CREATE TABLE templates_metadata3_index AS SELECT * FROM media_metadata3_index WHERE 0;
CREATE TABLE widgets AS SELECT * FROM media WHERE 0;
CREATE TABLE widgets_metadata1_index AS SELECT * FROM media_metadata1_index WHERE 0;
CREATE TABLE widgets_metadata2_index AS SELECT * FROM media_metadata2_index WHERE 0;
CREATE TABLE widgets_metadata3_index AS SELECT * FROM media_metadata3_index WHERE 0;
CREATE TABLE custom AS SELECT * FROM media WHERE 0;
CREATE TABLE custom_metadata1_index AS SELECT * FROM media_metadata1_index WHERE 0;
CREATE TABLE custom_metadata2_index AS SELECT * FROM media_metadata2_index WHERE 0;
CREATE TABLE custom_metadata3_index AS SELECT * FROM media_metadata3_index WHERE 0;
CREATE TABLE mediaext AS SELECT * FROM media WHERE 0;
CREATE TABLE mediaext_metadata1_index AS SELECT * FROM media_metadata1_index WHERE 0;
CREATE TABLE mediaext_metadata2_index AS SELECT * FROM media_metadata2_index WHERE 0;
CREATE TABLE mediaext_metadata3_index AS SELECT * FROM media_metadata3_index WHERE 0;

-- rooms: mapid is the room's own id (location filters), mapx/mapy its pin on the map image
CREATE TABLE maps (confid TEXT, roomname TEXT PRIMARY KEY, mapname TEXT, mapid TEXT, mapx INTEGER, mapy INTEGER,
    position INTEGER, title TEXT);
-- read by position (MapFilesData): 0 confid, 1 mapid, 2..8, then seven columns skipped, 16 scale, 17 thumbnail
CREATE TABLE mapfiles (confid TEXT, mapid INTEGER, mapname TEXT, mappath TEXT, width TEXT, height TEXT, version TEXT,
    position INTEGER, proof_version TEXT,
    eptable TEXT, title TEXT, description TEXT, building TEXT, floor TEXT, edited TEXT, added TEXT,
    scale TEXT, thumbnail TEXT);
CREATE TABLE venues (confid TEXT, venueid TEXT, name TEXT, position INTEGER);
CREATE TABLE venues_maps_index (confid TEXT, venueid TEXT, mapid TEXT);

-- word index: eptable 0 agenda, 1 speakers, 2 exhibitors, 3 media, 4 members; field = index into the
-- table's indexed fields (DataIndexTable.SetupTableFieldsMaps); tid2 = the session a speaker,
-- exhibitor or media word belongs to
CREATE TABLE dataindex (confid TEXT, word TEXT, freq INTEGER, eptable INTEGER, field INTEGER, tid TEXT,
    tid2 TEXT NOT NULL DEFAULT '');
CREATE TABLE dataindex_stopwords (confid TEXT, word TEXT);

-- read by position (BlocksData): 0 confid, 1 id (= sessionid), categoryid, start, end, date, subsession,
-- overlap (sessions of the day running at the same time), count (sessions in the block)
CREATE TABLE blocks (confid TEXT, id TEXT, categoryid TEXT, start TEXT, "end" TEXT, date TEXT,
    subsession TEXT, overlap TEXT, count TEXT);
CREATE TABLE timeblock (confid TEXT, id TEXT PRIMARY KEY, name TEXT, subtitle TEXT, blocktype TEXT, date TEXT,
    start TEXT, "end" TEXT, color TEXT, categories TEXT, numcol INTEGER, colpos INTEGER);

CREATE TABLE user (confid TEXT, userid TEXT, first TEXT, last TEXT, image TEXT, name TEXT, state TEXT);
CREATE TABLE messaging (confid TEXT, userid TEXT, eptable TEXT, tid TEXT, ts TEXT, val TEXT);

-------------------------------------------------------------------------------------------------
-- defines

INSERT INTO defines VALUES ('aps18', 'DISCOVERABLE_DATA_LAST_UPDATED', '1779188400');
INSERT INTO defines VALUES ('aps18', 'EP_WIDGET_UPCOMING', 'true');
INSERT INTO defines VALUES ('aps18', 'EP_WIDGET_SCHEDULE', 'true');
INSERT INTO defines VALUES ('aps18', 'EP_WIDGET_MESSAGES', 'true');

-------------------------------------------------------------------------------------------------
-- categories (as assets data/categories_0.xml)

INSERT INTO categories VALUES ('aps18', 'Keynote',   '1', 1, '#C0392B', '');
INSERT INTO categories VALUES ('aps18', 'Symposium', '2', 2, '#2471A3', '');
INSERT INTO categories VALUES ('aps18', 'Workshop',  '3', 3, '#1E8449', '');
INSERT INTO categories VALUES ('aps18', 'Posters',   '4', 4, '#B9770E', '');

-------------------------------------------------------------------------------------------------
-- sessions: two days; S101, S201 have sub-sessions (parent = their id)

INSERT INTO agenda VALUES ('aps18', 'S100', 'Opening Keynote: Hearts in Motion',
    '<p>The congress opens with a look at how cardiology practice changed over the last decade.</p>', 'K1',
    'Hall A', '2027-05-20', '09:00:00', '10:00:00', '');
INSERT INTO agenda VALUES ('aps18', 'S101', 'Heart Failure Symposium',
    '<p>New therapies and imaging for heart failure, with two short talks and a discussion.</p>', 'S1',
    'Room 201', '2027-05-20', '10:30:00', '12:00:00', '');
INSERT INTO agenda VALUES ('aps18', 'S101-1', 'Novel Therapies in Heart Failure',
    '<p>What the latest trials mean for daily care.</p>', 'S1.1',
    'Room 201', '2027-05-20', '10:30:00', '11:00:00', 'S101');
INSERT INTO agenda VALUES ('aps18', 'S101-2', 'Imaging the Failing Heart',
    '<p>Echo and MRI in the work-up of heart failure.</p>', 'S1.2',
    'Room 201', '2027-05-20', '11:00:00', '11:30:00', 'S101');
INSERT INTO agenda VALUES ('aps18', 'S102', 'Point-of-Care Ultrasound Workshop',
    '<p>Hands-on ultrasound training in small groups.</p>', 'W1',
    'Room 202', '2027-05-20', '10:30:00', '12:00:00', '');
INSERT INTO agenda VALUES ('aps18', 'S103', 'Poster Session A',
    '<p>Posters on clinical cardiology, presenters at their boards.</p>', 'P1',
    'Poster Area', '2027-05-20', '13:00:00', '14:30:00', '');
INSERT INTO agenda VALUES ('aps18', 'S104', 'Arrhythmia Symposium',
    '<p>Atrial fibrillation, ablation and the wearable ECG.</p>', 'S2',
    'Room 201', '2027-05-20', '14:00:00', '15:30:00', '');
INSERT INTO agenda VALUES ('aps18', 'S105', 'Welcome Reception',
    '<p>Meet colleagues and exhibitors in the expo hall.</p>', 'R1',
    'Hall A', '2027-05-20', '18:00:00', '20:00:00', '');
INSERT INTO agenda VALUES ('aps18', 'S200', 'Keynote: The Future of Cardiology',
    '<p>Data, devices and the clinic of tomorrow.</p>', 'K2',
    'Hall A', '2027-05-21', '09:00:00', '10:00:00', '');
INSERT INTO agenda VALUES ('aps18', 'S201', 'Prevention Symposium',
    '<p>Lipids, blood pressure and lifestyle: three short talks.</p>', 'S3',
    'Room 201', '2027-05-21', '10:30:00', '12:00:00', '');
INSERT INTO agenda VALUES ('aps18', 'S201-1', 'Lipid Lowering Today',
    '<p>Targets and therapies.</p>', 'S3.1',
    'Room 201', '2027-05-21', '10:30:00', '11:00:00', 'S201');
INSERT INTO agenda VALUES ('aps18', 'S201-2', 'Blood Pressure Control',
    '<p>Home measurement and treatment goals.</p>', 'S3.2',
    'Room 201', '2027-05-21', '11:00:00', '11:30:00', 'S201');
INSERT INTO agenda VALUES ('aps18', 'S201-3', 'Lifestyle and the Heart',
    '<p>Exercise, diet and sleep.</p>', 'S3.3',
    'Room 201', '2027-05-21', '11:30:00', '12:00:00', 'S201');
INSERT INTO agenda VALUES ('aps18', 'S202', 'ECG Reading Workshop',
    '<p>Systematic ECG reading with cases.</p>', 'W2',
    'Room 202', '2027-05-21', '10:30:00', '12:00:00', '');
INSERT INTO agenda VALUES ('aps18', 'S203', 'Echocardiography Hands-on',
    '<p>Standard views on simulators.</p>', 'W3',
    'Room 203', '2027-05-21', '10:30:00', '12:00:00', '');
INSERT INTO agenda VALUES ('aps18', 'S204', 'Poster Session B',
    '<p>Posters on prevention and imaging.</p>', 'P2',
    'Poster Area', '2027-05-21', '13:00:00', '14:30:00', '');
INSERT INTO agenda VALUES ('aps18', 'S205', 'Closing Remarks',
    '<p>Awards and farewell.</p>', 'K3',
    'Hall A', '2027-05-21', '15:00:00', '15:30:00', '');

INSERT INTO agenda_category_index VALUES ('aps18', 'S100', 'Keynote', 1);
INSERT INTO agenda_category_index VALUES ('aps18', 'S101', 'Symposium', 2);
INSERT INTO agenda_category_index VALUES ('aps18', 'S101-1', 'Symposium', 2);
INSERT INTO agenda_category_index VALUES ('aps18', 'S101-2', 'Symposium', 2);
INSERT INTO agenda_category_index VALUES ('aps18', 'S102', 'Workshop', 3);
INSERT INTO agenda_category_index VALUES ('aps18', 'S103', 'Posters', 4);
INSERT INTO agenda_category_index VALUES ('aps18', 'S104', 'Symposium', 2);
INSERT INTO agenda_category_index VALUES ('aps18', 'S105', 'Keynote', 1);
INSERT INTO agenda_category_index VALUES ('aps18', 'S200', 'Keynote', 1);
INSERT INTO agenda_category_index VALUES ('aps18', 'S201', 'Symposium', 2);
INSERT INTO agenda_category_index VALUES ('aps18', 'S201-1', 'Symposium', 2);
INSERT INTO agenda_category_index VALUES ('aps18', 'S201-2', 'Symposium', 2);
INSERT INTO agenda_category_index VALUES ('aps18', 'S201-3', 'Symposium', 2);
INSERT INTO agenda_category_index VALUES ('aps18', 'S202', 'Workshop', 3);
INSERT INTO agenda_category_index VALUES ('aps18', 'S203', 'Workshop', 3);
INSERT INTO agenda_category_index VALUES ('aps18', 'S204', 'Posters', 4);
INSERT INTO agenda_category_index VALUES ('aps18', 'S205', 'Keynote', 1);

INSERT INTO agenda_speaker_index VALUES ('aps18', 'S100', 'P1', 1);
INSERT INTO agenda_speaker_index VALUES ('aps18', 'S101', 'P2', 1);
INSERT INTO agenda_speaker_index VALUES ('aps18', 'S101', 'P3', 2);
INSERT INTO agenda_speaker_index VALUES ('aps18', 'S101-1', 'P2', 1);
INSERT INTO agenda_speaker_index VALUES ('aps18', 'S101-2', 'P3', 1);
INSERT INTO agenda_speaker_index VALUES ('aps18', 'S102', 'P4', 1);
INSERT INTO agenda_speaker_index VALUES ('aps18', 'S104', 'P5', 1);
INSERT INTO agenda_speaker_index VALUES ('aps18', 'S200', 'P6', 1);
INSERT INTO agenda_speaker_index VALUES ('aps18', 'S201', 'P2', 1);
INSERT INTO agenda_speaker_index VALUES ('aps18', 'S201', 'P5', 2);
INSERT INTO agenda_speaker_index VALUES ('aps18', 'S202', 'P4', 1);
INSERT INTO agenda_speaker_index VALUES ('aps18', 'S205', 'P1', 1);

INSERT INTO agenda_exhibitor_index VALUES ('aps18', 'S102', 'E1', 1);
INSERT INTO agenda_exhibitor_index VALUES ('aps18', 'S203', 'E2', 1);

INSERT INTO agenda_media_index VALUES ('aps18', 'S100', 'M1', 1);
INSERT INTO agenda_media_index VALUES ('aps18', 'S101', 'M3', 1);

-- metaid1 audience, metaid2 level, metaid3 credits
INSERT INTO agenda_metadata1_index VALUES ('aps18', 'S100', 'Physicians');
INSERT INTO agenda_metadata1_index VALUES ('aps18', 'S100', 'Nurses');
INSERT INTO agenda_metadata1_index VALUES ('aps18', 'S101', 'Physicians');
INSERT INTO agenda_metadata1_index VALUES ('aps18', 'S102', 'Nurses');
INSERT INTO agenda_metadata1_index VALUES ('aps18', 'S104', 'Physicians');
INSERT INTO agenda_metadata1_index VALUES ('aps18', 'S201', 'Physicians');
INSERT INTO agenda_metadata1_index VALUES ('aps18', 'S202', 'Nurses');
INSERT INTO agenda_metadata1_index VALUES ('aps18', 'S203', 'Physicians');
INSERT INTO agenda_metadata2_index VALUES ('aps18', 'S101', 'Advanced');
INSERT INTO agenda_metadata2_index VALUES ('aps18', 'S102', 'Basic');
INSERT INTO agenda_metadata2_index VALUES ('aps18', 'S104', 'Advanced');
INSERT INTO agenda_metadata2_index VALUES ('aps18', 'S202', 'Basic');
INSERT INTO agenda_metadata2_index VALUES ('aps18', 'S203', 'Basic');
INSERT INTO agenda_metadata3_index VALUES ('aps18', 'S101', '1.5 CME');
INSERT INTO agenda_metadata3_index VALUES ('aps18', 'S102', '1.5 CME');
INSERT INTO agenda_metadata3_index VALUES ('aps18', 'S104', '1.5 CME');
INSERT INTO agenda_metadata3_index VALUES ('aps18', 'S201', '1.5 CME');

-------------------------------------------------------------------------------------------------
-- people: speakers, and members (the attendees; personid = their network user id)

INSERT INTO speakers VALUES ('aps18', 'P1', 'Alice', 'Morgan', 'Professor of Cardiology', 'Northfield Heart Institute',
    '<p>Alice Morgan leads the heart failure programme at Northfield.</p>', 'https://www.example.org/morgan',
    'alice.morgan@example.org', '');
INSERT INTO speakers VALUES ('aps18', 'P2', 'Ben', 'Carter', 'Consultant Cardiologist', 'City General Hospital',
    '<p>Ben Carter works on drug therapy in heart failure and prevention.</p>', '', 'ben.carter@example.org', '');
INSERT INTO speakers VALUES ('aps18', 'P3', 'Chen', 'Li', 'Imaging Specialist', 'University Medical Centre',
    '<p>Chen Li studies cardiac MRI.</p>', '', 'chen.li@example.org', '');
INSERT INTO speakers VALUES ('aps18', 'P4', 'Dana', 'Ruiz', 'Sonographer', 'Harbour Clinic',
    '<p>Dana Ruiz teaches ultrasound and ECG courses.</p>', '', 'dana.ruiz@example.org', '');
INSERT INTO speakers VALUES ('aps18', 'P5', 'Erik', 'Olsen', 'Electrophysiologist', 'Fjord University Hospital',
    '<p>Erik Olsen works on ablation of atrial fibrillation.</p>', '', 'erik.olsen@example.org', '');
INSERT INTO speakers VALUES ('aps18', 'P6', 'Fatima', 'Khan-Webb', 'Chief Medical Officer', 'Heart Data Lab',
    '<p>Fatima Khan-Webb builds digital tools for cardiology.</p>', 'https://www.example.org/khan-webb',
    'fatima.khan@example.org', '');

INSERT INTO members VALUES ('aps18', 'u1001', 'Anna', 'Berg', 'Cardiology Nurse', 'City General Hospital', '', '', 'anna.berg@example.com', '');
INSERT INTO members VALUES ('aps18', 'u1002', 'Ben', 'Okafor', 'Resident', 'University Medical Centre', '', '', 'ben.okafor@example.com', '');
INSERT INTO members VALUES ('aps18', 'u1003', 'Carla', 'Diaz', 'Cardiologist', 'Harbour Clinic', '', '', 'carla.diaz@example.com', '');
INSERT INTO members VALUES ('aps18', 'u1004', 'Dev', 'Patel', 'Researcher', 'Heart Data Lab', '', '', 'dev.patel@example.com', '');

-------------------------------------------------------------------------------------------------
-- exhibitors: type = category of assets data/exhcategories_0.xml, location = booths (maps.roomname)

INSERT INTO exhibitors VALUES ('aps18', 'E1', 'Acme Medical', 'Sponsors',
    '<p>Ultrasound systems and probes. Visit our two booths for live demos.</p>', 'Booth 101,Booth 102',
    'https://www.example.com/acme', 'info@acme.example.com', 'sponsor.png');
INSERT INTO exhibitors VALUES ('aps18', 'E2', 'CardioTech', 'Sponsors',
    '<p>Echocardiography simulators.</p>', 'Booth 103', 'https://www.example.com/cardiotech', 'hello@cardiotech.example.com',
    'sponsor.png');
INSERT INTO exhibitors VALUES ('aps18', 'E3', 'Heart Journal Press', 'Exhibitors',
    '<p>Journals and books for cardiology.</p>', 'Booth 201', 'https://www.example.com/hjp', 'books@hjp.example.com', '');
INSERT INTO exhibitors VALUES ('aps18', 'E4', 'Vital Devices', 'Exhibitors',
    '<p>Wearable ECG monitors.</p>', 'Booth 202', 'https://www.example.com/vital', 'sales@vital.example.com', '');

-------------------------------------------------------------------------------------------------
-- media: PDFs (M1 available from the keynote on; M5 for attendees), a web link, an HTML page, slides

INSERT INTO media VALUES ('aps18', 'M1', 'Opening Keynote Slides', '2027-05-20 09:00:00', '2027-05-27 23:59:59',
    'Slides of the opening keynote.', 'pdf', 'http://127.0.0.1:8888/docs/keynote.pdf', '', '', 1, '1', 'FFFFFF', '80', '320', '0', '0');
INSERT INTO media VALUES ('aps18', 'M2', 'Society Website', '', '',
    'The society''s website.', 'html', 'https://www.example.org/', '', '', 2, '1', 'FFFFFF', '80', '320', '0', '0');
INSERT INTO media VALUES ('aps18', 'M3', 'Heart Failure Guide', '', '',
    '<h2>Heart Failure Guide</h2><p>A one-page summary of the symposium''s recommendations.</p>', 'int/html', '', '', '', 3, '1', 'FFFFFF', '80', '320', '0', '0');
INSERT INTO media VALUES ('aps18', 'M4', 'Exhibitor Guide', '', '',
    'Where to find the exhibitors.', 'pdf', 'http://127.0.0.1:8888/docs/Exhibitor_Guide.pdf', '', '', 4, '1', 'FFFFFF', '80', '320', '0', '0');
INSERT INTO media VALUES ('aps18', 'M5', 'Speaker Handbook', '', '',
    'For speakers and chairs (attendees only).', 'pdf', 'http://127.0.0.1:8888/docs/secure/Speaker_Handbook.pdf', '', '', 5, '1', 'FFFFFF', '80', '320', '0', '0');
INSERT INTO media VALUES ('aps18', 'M6', 'Imaging the Failing Heart', '', '',
    'Slides of the symposium talk.', 'xpub', 'http://127.0.0.1:8888/slides/Imaging_the_Failing_Heart', '', '', 6, '1', 'FFFFFF', '80', '320', '0', '0');
INSERT INTO media_metadata1_index VALUES ('aps18', 'M1', 'Slides');
INSERT INTO media_metadata1_index VALUES ('aps18', 'M3', 'Guides');

-- templates: the map index page (replaces assets html/ep_map_index.html)
INSERT INTO templates VALUES ('aps18', 'map_index', 'Map index', '', '',
'<!DOCTYPE html><html><head><meta charset="UTF-8"><meta name="viewport" content="width=device-width, initial-scale=1">
<title>##TITLE##</title><link rel="stylesheet" href="##WWW_PATH##ep_pages.css"><script src="##WWW_PATH##ep_pages.js"></script>
<style>.map_index { display: flex; flex-wrap: wrap; padding: 8px; ##TRANSFORM_CSS## }
.map_container { width: 46%; margin: 2%; background: #fff; border-radius: 4px; box-shadow: 0 1px 3px rgba(0,0,0,.3); }
.map { height: 120px; background-size: contain; background-repeat: no-repeat; background-position: center; }
.map_container > .desc { padding: 6px; margin: 0; text-align: center; }
##MAP_INDEX_CSS##</style>
<script>var mapImage = '''', venueId = '''';
function setmapimage(id) { mapImage = id; venueId = ''''; }
function setvenueid(id) { venueId = id; mapImage = ''''; }
function retrieve(flag) {
    if (mapImage.length > 0) return EPSubmit({ urn: ''urn:norbera:all:webview:link:ep_map_view.html'', map_image: mapImage });
    if (venueId.length > 0) window.location.href = ''urn:norbera:all:mapview:venue:'' + venueId;
    return false;
}</script></head>
<body><div class="map_index">##MAP_INDEX_BODY##</div><div class="footer">##EP_USERPROFILE_POWERED_BY##</div></body></html>',
    'html', '', '', '', 1, '1', 'FFFFFF', '0', '0', '0', '0');

-- widgets of the home page: mediaid <define name>-<lowest event app version, 1_0_0 = 1.0.0>
INSERT INTO widgets VALUES ('aps18', 'EP_WIDGET_UPCOMING-1_0_0', 'Upcoming sessions', '', '',
    '<div class="widget upcoming"><h3>Coming up</h3>##UPCOMING_SESSIONS##</div>', 'html', '', '', '', 1, '1', 'FFFFFF', '0', '0', '0', '0');
INSERT INTO widgets VALUES ('aps18', 'EP_WIDGET_SCHEDULE-1_0_0', 'My schedule', '', '',
    '<div class="widget schedule"><h3>My schedule</h3>##SCHEDULED_SESSIONS##</div>', 'html', '', '', '', 2, '1', 'FFFFFF', '0', '0', '0', '0');
INSERT INTO widgets VALUES ('aps18', 'EP_WIDGET_MESSAGES-1_0_0', 'Messages', '', '',
    '<div class="widget messages"><h3>Messages</h3>##MESSAGES##</div>', 'html', '', '', '', 3, '1', 'FFFFFF', '0', '0', '0', '0');

-- custom views: the home page (custom uid "home")
INSERT INTO custom VALUES ('aps18', 'home', 'Home', '', '',
'<!DOCTYPE html><html><head><meta charset="UTF-8"><meta name="viewport" content="width=device-width, initial-scale=1">
<link rel="stylesheet" href="##WWW_PATH##ep_pages.css"><link rel="stylesheet" href="##WWW_PATH##custom_styles.css">
<script src="##JQUERY_PATH##jquery-1.11.1.min.js"></script><script src="##WWW_PATH##ep_pages.js"></script>
<script>function Initialize() { }</script></head>
<body style="background-color:##PRIMARY_COLOR##">
<div class="header" style="background-color:##BANNER_COLOR##"><h1>APS 2027</h1><p>20-21 May 2027, Convention Centre</p></div>
##ALERT_BANNERS##
##ALERTS##
##EP_WIDGET_UPCOMING##
##EP_WIDGET_SCHEDULE##
##EP_WIDGET_MESSAGES##
##EMAIL_NOTES##
<div class="links">
<a href="urn:norbera:all:custom:data-id:view=news|room=Expo Hall">News</a>
<a href="urn:norbera:all:agenda:filter:categoryid=Keynote">Keynotes</a>
<a href="urn:norbera:all:agenda:filter:categoryid=Workshop">Workshops</a>
<a href="urn:norbera:all:favorites::">Notes and stars</a>
</div>
<div class="footer">##EP_USERPROFILE_POWERED_BY##</div></body></html>',
    'html', '', '', '', 1, '1', 'FFFFFF', '0', '0', '0', '0');
INSERT INTO custom VALUES ('aps18', 'news', 'News', '', '',
'<!DOCTYPE html><html><head><meta charset="UTF-8"><meta name="viewport" content="width=device-width, initial-scale=1">
<link rel="stylesheet" href="##WWW_PATH##custom_styles.css"><script src="##JQUERY_PATH##jquery-1.11.1.min.js"></script>
##CREATEEPFEED##
<script>
function showNews(items) {
    $(''#feed'').empty();
    $.each(items || [], function (i, item) { $(''#feed'').append($(''<div class="message"></div>'').text(item.val)); });
}
function getNews() { epFeed.Get(''##CONFID##'', ''news'', Math.floor(Date.now() / 1000), 10, showNews); }
$(function () {
    var visits = Number(window.Android.getItem(''visits'') || ''0'') + 1;
    window.Android.setItem(''visits'', String(visits));
    $(''#visits'').text(visits);
    epFeed.onupdate = getNews;
    getNews();
});
</script></head>
<body><h2>News</h2><div id="feed"></div>
<p>Meet the exhibitors in the ##ROOM##: <a href="urn:norbera:all:mapview:location:Booth 101">Booth 101</a></p>
<p class="footer">Visit <span id="visits"></span></p></body></html>',
    'html', '', '', '', 2, '1', 'FFFFFF', '0', '0', '0', '0');

-- custom view "qrdecoder": a code that the contacts' scanner read and that is no contact card
-- (##QRDATA## = the code's text in Base64)
INSERT INTO custom VALUES ('aps18', 'qrdecoder', 'Scanned code', '', '',
'<!DOCTYPE html><html><head><meta charset="UTF-8"><meta name="viewport" content="width=device-width, initial-scale=1">
<link rel="stylesheet" href="##WWW_PATH##ep_pages.css"></head>
<body><h3>Scanned code</h3><p>This code is no contact card:</p><p id="qrdata"></p>
<script>document.getElementById("qrdata").textContent = atob("##QRDATA##");</script></body></html>',
    'html', '', '', '', 2, '1', 'FFFFFF', '0', '0', '0', '0');

-- journal articles (metaid3 = authors)
INSERT INTO mediaext VALUES ('aps18', 'art101', 'Early Heart Failure Care: A Review', '', '',
    '<p>How early treatment changes outcomes.</p>', 'pdf', 'http://127.0.0.1:8888/docs/art101.pdf', '', '', 1, '1', 'FFFFFF', '80', '320', '0', '0');
INSERT INTO mediaext VALUES ('aps18', 'art102', 'Wearable ECG in Practice', '', '',
    '<p>A year of wearable monitoring in a clinic.</p>', 'pdf', 'http://127.0.0.1:8888/docs/art102.pdf', '', '', 2, '1', 'FFFFFF', '80', '320', '0', '0');
INSERT INTO mediaext_metadata3_index VALUES ('aps18', 'art101', 'Morgan A, Carter B');
INSERT INTO mediaext_metadata3_index VALUES ('aps18', 'art102', 'Olsen E');

-------------------------------------------------------------------------------------------------
-- maps: two floors of the Convention Centre (venue V1) for sessions, the expo hall for exhibitors

INSERT INTO mapfiles VALUES ('aps18', 1, 'Level 1', 'map_level1.png', '1024', '768', '1', 1, '1',
    'agenda', 'Level 1', 'Plenary hall and poster area', 'Convention Centre', '1', '0', '0', '1.0', '');
INSERT INTO mapfiles VALUES ('aps18', 2, 'Level 2', 'map_level2.png', '1024', '768', '1', 2, '1',
    'agenda', 'Level 2', 'Meeting rooms', 'Convention Centre', '2', '0', '0', '1.0', '');
INSERT INTO mapfiles VALUES ('aps18', 3, 'Expo Hall', 'map_expo.png', '1024', '768', '1', 3, '1',
    'exhibitors', 'Expo Hall', 'Exhibition', 'Expo Hall', '1', '0', '0', '1.0', '');

INSERT INTO maps VALUES ('aps18', 'Hall A',      'Level 1', 'R1A', 300, 250, 1, 'Hall A');
INSERT INTO maps VALUES ('aps18', 'Poster Area', 'Level 1', 'R1P', 700, 500, 2, 'Poster Area');
INSERT INTO maps VALUES ('aps18', 'Room 201',    'Level 2', 'R201', 200, 200, 3, 'Room 201');
INSERT INTO maps VALUES ('aps18', 'Room 202',    'Level 2', 'R202', 450, 200, 4, 'Room 202');
INSERT INTO maps VALUES ('aps18', 'Room 203',    'Level 2', 'R203', 700, 200, 5, 'Room 203');
INSERT INTO maps VALUES ('aps18', 'Booth 101',   'Expo Hall', 'B101', 150, 150, 6, 'Booth 101');
INSERT INTO maps VALUES ('aps18', 'Booth 102',   'Expo Hall', 'B102', 250, 150, 7, 'Booth 102');
INSERT INTO maps VALUES ('aps18', 'Booth 103',   'Expo Hall', 'B103', 350, 150, 8, 'Booth 103');
INSERT INTO maps VALUES ('aps18', 'Booth 201',   'Expo Hall', 'B201', 150, 400, 9, 'Booth 201');
INSERT INTO maps VALUES ('aps18', 'Booth 202',   'Expo Hall', 'B202', 250, 400, 10, 'Booth 202');

INSERT INTO venues VALUES ('aps18', 'V1', 'Convention Centre', 1);
INSERT INTO venues_maps_index VALUES ('aps18', 'V1', '1');
INSERT INTO venues_maps_index VALUES ('aps18', 'V1', '2');

-------------------------------------------------------------------------------------------------
-- day schedule: one block row per session; time blocks (a vertical one names a room)

INSERT INTO blocks SELECT a.confid, a.sessionid, IFNULL(c.categoryid, ''), a.start, a.stop, a.date,
    CASE WHEN a.parent = '' THEN '0' ELSE '1' END,
    (SELECT COUNT(*) FROM agenda b WHERE b.date = a.date AND b.sessionid <> a.sessionid AND b.parent = ''
        AND b.start < a.stop AND b.stop > a.start),
    '1'
    FROM agenda a LEFT OUTER JOIN agenda_category_index c ON c.sessionid = a.sessionid;

INSERT INTO timeblock VALUES ('aps18', 'T1', 'Coffee Break', 'Foyer', 'button', '2027-05-20', '10:00:00', '10:30:00', '#7F8C8D', '', 1, 0);
INSERT INTO timeblock VALUES ('aps18', 'T2', 'Lunch', 'Foyer', 'button', '2027-05-20', '12:00:00', '13:00:00', '#7F8C8D', '', 1, 0);
INSERT INTO timeblock VALUES ('aps18', 'T3', 'Parallel Sessions', '', 'button', '2027-05-21', '10:30:00', '12:00:00', '#2471A3', 'Symposium;Workshop', 1, 0);
INSERT INTO timeblock VALUES ('aps18', 'T4', 'Exhibition Open', 'Booth 101', 'vertical', '2027-05-20', '08:30:00', '17:00:00', '#7D3C98', '', 1, 0);
INSERT INTO timeblock VALUES ('aps18', 'T5', 'Lunch', 'Foyer', 'button', '2027-05-21', '12:00:00', '13:00:00', '#7F8C8D', '', 1, 0);

-------------------------------------------------------------------------------------------------
-- attendee network (copied into userprofile.db): state "hide" = not shown to others

INSERT INTO user VALUES ('aps18', 'u1001', 'Anna', 'Berg', '', 'Anna Berg', 'show');
INSERT INTO user VALUES ('aps18', 'u1002', 'Ben', 'Okafor', '', 'Ben Okafor', 'show');
INSERT INTO user VALUES ('aps18', 'u1003', 'Carla', 'Diaz', '', 'Carla Diaz', 'show');
INSERT INTO user VALUES ('aps18', 'u1004', 'Dev', 'Patel', '', 'Dev Patel', 'hide');

-- messages: userid = sender, tid = receiver, ts = UTC seconds
INSERT INTO messaging VALUES ('aps18', 'u1002', 'message', 'u1001', '1779264000', 'Hi Anna, shall we meet after the keynote?');
INSERT INTO messaging VALUES ('aps18', 'u1003', 'message', 'u1001', '1779271200', 'The ultrasound workshop has free places.');
INSERT INTO messaging VALUES ('aps18', 'u1001', 'message', 'u1002', '1779267600', 'Yes, at the coffee break.');

-------------------------------------------------------------------------------------------------
-- word index (lower case) and stop words

INSERT INTO dataindex_stopwords VALUES ('aps18', 'the');
INSERT INTO dataindex_stopwords VALUES ('aps18', 'and');
INSERT INTO dataindex_stopwords VALUES ('aps18', 'of');
INSERT INTO dataindex_stopwords VALUES ('aps18', 'in');
INSERT INTO dataindex_stopwords VALUES ('aps18', 'a');
INSERT INTO dataindex_stopwords VALUES ('aps18', 'for');

-- agenda (eptable 0) fields: 0 title, 1 description, 2 sessnum, 3 location
INSERT INTO dataindex VALUES ('aps18', 'opening', 1, 0, 0, 'S100', '');
INSERT INTO dataindex VALUES ('aps18', 'keynote', 1, 0, 0, 'S100', '');
INSERT INTO dataindex VALUES ('aps18', 'keynote', 1, 0, 0, 'S200', '');
INSERT INTO dataindex VALUES ('aps18', 'hearts', 1, 0, 0, 'S100', '');
INSERT INTO dataindex VALUES ('aps18', 'cardiology', 1, 0, 1, 'S100', '');
INSERT INTO dataindex VALUES ('aps18', 'cardiology', 1, 0, 0, 'S200', '');
INSERT INTO dataindex VALUES ('aps18', 'heart', 1, 0, 0, 'S101', '');
INSERT INTO dataindex VALUES ('aps18', 'heart', 1, 0, 0, 'S101-1', '');
INSERT INTO dataindex VALUES ('aps18', 'heart', 1, 0, 0, 'S201-3', '');
INSERT INTO dataindex VALUES ('aps18', 'failure', 2, 0, 0, 'S101', '');
INSERT INTO dataindex VALUES ('aps18', 'failure', 1, 0, 0, 'S101-1', '');
INSERT INTO dataindex VALUES ('aps18', 'symposium', 1, 0, 0, 'S101', '');
INSERT INTO dataindex VALUES ('aps18', 'symposium', 1, 0, 0, 'S104', '');
INSERT INTO dataindex VALUES ('aps18', 'symposium', 1, 0, 0, 'S201', '');
INSERT INTO dataindex VALUES ('aps18', 'therapies', 1, 0, 0, 'S101-1', '');
INSERT INTO dataindex VALUES ('aps18', 'imaging', 1, 0, 0, 'S101-2', '');
INSERT INTO dataindex VALUES ('aps18', 'ultrasound', 2, 0, 0, 'S102', '');
INSERT INTO dataindex VALUES ('aps18', 'workshop', 1, 0, 0, 'S102', '');
INSERT INTO dataindex VALUES ('aps18', 'workshop', 1, 0, 0, 'S202', '');
INSERT INTO dataindex VALUES ('aps18', 'poster', 1, 0, 0, 'S103', '');
INSERT INTO dataindex VALUES ('aps18', 'poster', 1, 0, 0, 'S204', '');
INSERT INTO dataindex VALUES ('aps18', 'arrhythmia', 1, 0, 0, 'S104', '');
INSERT INTO dataindex VALUES ('aps18', 'ecg', 1, 0, 0, 'S202', '');
INSERT INTO dataindex VALUES ('aps18', 'ecg', 1, 0, 1, 'S104', '');
INSERT INTO dataindex VALUES ('aps18', 'echocardiography', 1, 0, 0, 'S203', '');
INSERT INTO dataindex VALUES ('aps18', 'prevention', 1, 0, 0, 'S201', '');
INSERT INTO dataindex VALUES ('aps18', 'reception', 1, 0, 0, 'S105', '');
INSERT INTO dataindex VALUES ('aps18', 'hall', 1, 0, 3, 'S100', '');
-- speakers (eptable 1) fields: 0 lastname, 1 firstname, 2 title, 3 org, 4 description; tid2 = their sessions
INSERT INTO dataindex VALUES ('aps18', 'morgan', 1, 1, 0, 'P1', '');
INSERT INTO dataindex VALUES ('aps18', 'morgan', 1, 1, 0, 'P1', 'S100');
INSERT INTO dataindex VALUES ('aps18', 'morgan', 1, 1, 0, 'P1', 'S205');
INSERT INTO dataindex VALUES ('aps18', 'alice', 1, 1, 1, 'P1', '');
INSERT INTO dataindex VALUES ('aps18', 'carter', 1, 1, 0, 'P2', '');
INSERT INTO dataindex VALUES ('aps18', 'carter', 1, 1, 0, 'P2', 'S101');
INSERT INTO dataindex VALUES ('aps18', 'carter', 1, 1, 0, 'P2', 'S201');
INSERT INTO dataindex VALUES ('aps18', 'li', 1, 1, 0, 'P3', '');
INSERT INTO dataindex VALUES ('aps18', 'ruiz', 1, 1, 0, 'P4', '');
INSERT INTO dataindex VALUES ('aps18', 'ruiz', 1, 1, 0, 'P4', 'S102');
INSERT INTO dataindex VALUES ('aps18', 'olsen', 1, 1, 0, 'P5', '');
INSERT INTO dataindex VALUES ('aps18', 'olsen', 1, 1, 0, 'P5', 'S104');
INSERT INTO dataindex VALUES ('aps18', 'cardiology', 1, 1, 2, 'P1', '');
-- exhibitors (eptable 2) fields: 0 title, 1 type, 2 description, 3 location
INSERT INTO dataindex VALUES ('aps18', 'acme', 1, 2, 0, 'E1', '');
INSERT INTO dataindex VALUES ('aps18', 'acme', 1, 2, 0, 'E1', 'S102');
INSERT INTO dataindex VALUES ('aps18', 'ultrasound', 1, 2, 2, 'E1', '');
INSERT INTO dataindex VALUES ('aps18', 'cardiotech', 1, 2, 0, 'E2', '');
INSERT INTO dataindex VALUES ('aps18', 'journal', 1, 2, 0, 'E3', '');
INSERT INTO dataindex VALUES ('aps18', 'ecg', 1, 2, 2, 'E4', '');
-- media (eptable 3) fields: 0 name, 1 description
INSERT INTO dataindex VALUES ('aps18', 'keynote', 1, 3, 0, 'M1', '');
INSERT INTO dataindex VALUES ('aps18', 'slides', 1, 3, 0, 'M1', '');
INSERT INTO dataindex VALUES ('aps18', 'heart', 1, 3, 0, 'M3', '');
INSERT INTO dataindex VALUES ('aps18', 'failure', 1, 3, 0, 'M3', '');
-- members (eptable 4)
INSERT INTO dataindex VALUES ('aps18', 'berg', 1, 4, 0, 'u1001', '');
INSERT INTO dataindex VALUES ('aps18', 'okafor', 1, 4, 0, 'u1002', '');
