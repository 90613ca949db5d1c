-- Schema of document.sqlite, the database of a content package.
-- Every model is a row of sacoentity; type is the simple name of its model class.
CREATE TABLE sacoentity (
    id INTEGER PRIMARY KEY,
    type TEXT NOT NULL,
    identifier TEXT,
    position INTEGER NOT NULL DEFAULT 0,
    name TEXT,
    description TEXT,
    text TEXT,
    file TEXT,
    properties TEXT,
    enableui INTEGER NOT NULL DEFAULT 1,
    autostart INTEGER NOT NULL DEFAULT 1,
    autodismiss INTEGER NOT NULL DEFAULT 0,
    showprogress INTEGER NOT NULL DEFAULT 1,
    animated INTEGER NOT NULL DEFAULT 0,
    animationduration REAL NOT NULL DEFAULT 0,
    animationrepeatcount INTEGER NOT NULL DEFAULT 0,
    sacoentity__sacocontainer_parent_id INTEGER,
    sacoentity__sacoastandardimage_image_id INTEGER,
    sacocontainer__sacoguidingpresentation_intro_id INTEGER,
    sacocontainer__sacoguidingpresentation_outro_id INTEGER,
    sacocontainer__sacoaccess_primaryaccess_id INTEGER,
    sacostandardpresentation__sacoguidingpresentation_intro_id INTEGER,
    sacostandardpresentation__sacoguidingpresentation_outro_id INTEGER,
    sacopresentation__sacopresentable_presentable_id INTEGER,
    sacopvideo__sacoasset_videotrack_id INTEGER,
    sacopsingleimage__sacoasset_audiotrack_id INTEGER,
    sacoastandardimage__sacopsingleimage_images_id INTEGER
);

-- The standard presentations of each exhibit.
CREATE TABLE sacoexhibit__sacostandardpresentation (
    sacoexhibit_id INTEGER NOT NULL,
    sacostandardpresentation_id INTEGER NOT NULL
);

-- Texts of an entity in another language; a missing column keeps the base text.
CREATE TABLE sacotranslation (
    sacoentity_id INTEGER NOT NULL,
    language TEXT NOT NULL,
    name TEXT,
    description TEXT,
    text TEXT
);
