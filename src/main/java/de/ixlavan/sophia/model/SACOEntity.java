package de.ixlavan.sophia.model;

import android.content.ContentValues;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of all SACO models: one row of sacoentity. Attributes and relations load on first use.
 */
@DataMapper(SACOMapper.class)
public abstract class SACOEntity extends ModelProxy {
	final ContentValues attributes = new ContentValues();
	/** Translated texts by language code. */
	final Map<String, ContentValues> translations = new HashMap<>();
	final Map<String, Object> relations = new HashMap<>();

	public SACOEntity(SACOMapper mapper, Integer id) {
		super(mapper, id);
		registerRelations(SACOMapper.getRelationNames(getClass()));
	}

	protected ContentValues getAttributes() {
		initAttributes();
		return attributes;
	}

	/** The text in the document's active language, else the base column. */
	protected String getText(String column) {
		initAttributes();
		ContentValues translation = translations.get(getDocument().getLanguageCode());
		String text = translation == null ? null : translation.getAsString(column);
		return text != null ? text : attributes.getAsString(column);
	}

	protected boolean getFlag(String column) {
		Boolean flag = getAttributes().getAsBoolean(column);
		return flag != null && flag;
	}

	@SuppressWarnings("unchecked")
	protected <T> T getRelation(String relation) {
		initRelation(relation);
		return (T) relations.get(relation);
	}

	public String getIdentifier() {
		return getAttributes().getAsString("identifier");
	}

	public String getDisplayName() {
		return getText("name");
	}

	public String getDescription() {
		return getText("description");
	}

	public int getPosition() {
		Integer position = getAttributes().getAsInteger("position");
		return position == null ? 0 : position;
	}

	/** The JSON object of the properties column, empty without one. */
	public JSONObject getProperties() {
		String properties = getAttributes().getAsString("properties");
		try {
			return properties == null ? new JSONObject() : new JSONObject(properties);
		} catch(JSONException e) {
			return new JSONObject();
		}
	}

	public SACOAStandardImage getImage() {
		return getRelation("image");
	}

	public SACOContainer getParentContainer() {
		return getRelation("parentContainer");
	}
}
