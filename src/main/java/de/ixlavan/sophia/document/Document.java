package de.ixlavan.sophia.document;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.ixlavan.sophia.model.DocumentBase;
import de.ixlavan.sophia.model.SACOAsset;
import de.ixlavan.sophia.model.SACOContainer;
import de.ixlavan.sophia.model.SACOEntity;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * The models of one installed content version, read from document.sqlite in its directory, whose
 * other files are the assets.
 */
public class Document extends DocumentBase {

    public static final String DATABASE_FILE = "document.sqlite";

    private final DocumentIdentifier identifier;
    private final File directory;

    public Document(DocumentIdentifier identifier, File directory) {
        super(SQLiteDatabase.openDatabase(new File(directory, DATABASE_FILE).getPath(), null, SQLiteDatabase.OPEN_READONLY));
        this.identifier = identifier;
        this.directory = directory;
    }

    public DocumentIdentifier getIdentifier() {
        return identifier;
    }

    public SACOEntity findByIdentifier(String identifier) {
        return findFirst(SACOEntity.class, "identifier", identifier);
    }

    /** The asset's file, null for a null asset. */
    public File getPath(SACOAsset asset) {
        return asset == null ? null : getPath(asset.getFile());
    }

    public File getPath(String path) {
        return new File(directory, path);
    }

    /** Texts come in this language where a translation has them. */
    public void activateLanguageByCode(String languageCode) {
        setLanguageCode(languageCode);
    }

    /** The languages the document has translations for. */
    public List<String> getLanguages() {
        List<String> languages = new LinkedList<>();
        Cursor cursor = database.rawQuery("SELECT DISTINCT language FROM sacotranslation ORDER BY language", null);
        try {
            while (cursor.moveToNext()) {
                languages.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return languages;
    }

    /** The first container without a parent. */
    public SACOContainer getRootContainer() {
        for (SACOContainer container : findAll(SACOContainer.class, null)) {
            if (container.getParentContainer() == null) {
                return container;
            }
        }
        return null;
    }

    public void close() {
        database.close();
    }
}
