-- The sample content (id 1): a tour with an intro, a room with an exhibit, and an extra.
--
-- 1 Rundgang (container, list access, keypad as secondary module, intro 10)
--   2 Raum 1 (exhibit container, keypad access, the plugin as secondary module)
--     11 Film (standard presentation, video)
--     12 Bilder (standard presentation, 3 images with audio)
--   3 Vase (exhibit: presentations 11 and 12)
--   13 Zusatz (additional presentation, transcription)
-- 10 Einführung (guiding presentation, transcription)

-- accesses
INSERT INTO sacoentity (id, type, identifier) VALUES (30, 'SACOAccess', 'list');
INSERT INTO sacoentity (id, type, identifier) VALUES (31, 'SACOKeypadAccess', 'keypad');
INSERT INTO sacoentity (id, type, identifier, file) VALUES (32, 'SACOAttachAccess', 'plugin', 'plugin/index.html');

-- assets
INSERT INTO sacoentity (id, type, identifier, file) VALUES (60, 'SACOAsset', 'video-track', 'media/video.mp4');
INSERT INTO sacoentity (id, type, identifier, file) VALUES (61, 'SACOAsset', 'audio-track', 'media/audio.wav');
INSERT INTO sacoentity (id, type, identifier, name, file, sacoastandardimage__sacopsingleimage_images_id) VALUES
    (70, 'SACOAStandardImage', 'image-3', 'Bild 3', 'images/image3.png', 52),
    (71, 'SACOAStandardImage', 'image-1', 'Bild 1', 'images/image1.png', 52),
    (72, 'SACOAStandardImage', 'image-2', 'Bild 2', 'images/image2.png', 52);

-- presentables
INSERT INTO sacoentity (id, type, text) VALUES
    (50, 'SACOPTranscription', 'Willkommen zum Rundgang. Folgen Sie den Nummern an den Exponaten.'),
    (53, 'SACOPTranscription', 'Die Vase wurde 1890 gefunden.');
INSERT INTO sacoentity (id, type, sacopvideo__sacoasset_videotrack_id) VALUES (51, 'SACOPVideo', 60);
INSERT INTO sacoentity (id, type, animated, animationduration, animationrepeatcount, properties, sacopsingleimage__sacoasset_audiotrack_id)
    VALUES (52, 'SACOPSingleImage', 1, 6, 1, '{"swipe": true, "decoration": true}', 61);

-- containers
INSERT INTO sacoentity (id, type, identifier, position, name, description, properties,
        sacocontainer__sacoguidingpresentation_intro_id, sacocontainer__sacoaccess_primaryaccess_id, sacoentity__sacoastandardimage_image_id)
    VALUES (1, 'SACOContainer', '100', 0, 'Rundgang', 'Ein Rundgang durch die Sammlung.', '{"secondaryAccessModule": "keypad"}', 10, 30, 71);
INSERT INTO sacoentity (id, type, identifier, position, name, properties, sacoentity__sacocontainer_parent_id, sacocontainer__sacoaccess_primaryaccess_id)
    VALUES (2, 'SACOExhibitContainer', '200', 3, 'Raum 1', '{"secondaryAccessModule": "plugin"}', 1, 31);

-- exhibit
INSERT INTO sacoentity (id, type, identifier, position, name, sacoentity__sacocontainer_parent_id, sacoentity__sacoastandardimage_image_id)
    VALUES (3, 'SACOExhibit', '300', 1, 'Vase', 1, 72);

-- presentations
INSERT INTO sacoentity (id, type, identifier, name, description, enableui, autostart, autodismiss, sacopresentation__sacopresentable_presentable_id)
    VALUES (10, 'SACOGuidingPresentation', '110', 'Einführung', 'Der Weg durch die Ausstellung', 1, 1, 1, 50);
INSERT INTO sacoentity (id, type, identifier, position, name, description, properties, sacoentity__sacocontainer_parent_id, sacoentity__sacoastandardimage_image_id, sacopresentation__sacopresentable_presentable_id)
    VALUES (11, 'SACOStandardPresentation', '301', 0, 'Film', 'Die Vase im Film', '{"location": "Raum 1"}', 2, 70, 51),
           (12, 'SACOStandardPresentation', '302', 1, 'Bilder', 'Die Vase in Bildern', NULL, 2, 71, 52);
-- Its overlay is the one its flags give (explicit, to exercise the parsing).
INSERT INTO sacoentity (id, type, identifier, position, name, description, showprogress, properties, sacoentity__sacocontainer_parent_id, sacopresentation__sacopresentable_presentable_id)
    VALUES (13, 'SACOAdditionalPresentation', '400', 2, 'Zusatz', 'Mehr zur Vase', 0,
        '{"overlay": {"navigation": {}, "volume": {}, "controls": {"seekbar": "HIDDEN"}, "followUp": {"type": "SIMPLE"}}}', 1, 53);

INSERT INTO sacoexhibit__sacostandardpresentation (sacoexhibit_id, sacostandardpresentation_id) VALUES (3, 12), (3, 11);

INSERT INTO sacotranslation (sacoentity_id, language, name, description) VALUES (1, 'en', 'Tour', 'A tour through the collection.');
