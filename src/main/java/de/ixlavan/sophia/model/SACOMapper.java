/*
 * Maps every SACO model class onto the one shared table, loading on demand. initAttributes copies
 * an entity's row plus its translation rows; a static relation table gives each relation's owner,
 * name, kind and columns. getRelationNames tells a new entity which relation names apply, and
 * initRelation looks a name up, loads its target rows and stores the result in the entity's
 * relation map.
 */
package de.ixlavan.sophia.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Maps every SACO class onto the single table sacoentity. Relations are foreign key columns named
 * owner__target_relation_id, or the exhibit link table.
 */
public class SACOMapper extends Mapper {
	/**
	 * A row's type column holds the simple name of its model class.
	 */
	public static final String TABLE = "sacoentity";
	private static final String LINK_TABLE = "sacoexhibit__sacostandardpresentation";
	private static final String TRANSLATION_TABLE = "sacotranslation";

	/** The classes a row's type may name. */
	static final List<Class<? extends SACOEntity>> MODEL_CLASSES = Arrays.asList(
			SACOContainer.class, SACOExhibitContainer.class, SACOExhibit.class, SACOStandardPresentation.class,
			SACOGuidingPresentation.class, SACOAdditionalPresentation.class, SACOPVideo.class, SACOPSingleImage.class,
			SACOPTranscription.class, SACOAsset.class, SACOAStandardImage.class, SACOAccess.class,
			SACOKeypadAccess.class, SACOAttachAccess.class);

	/** ONE reads the owner's column, MANY the rows whose column names the owner, LINK the link table. */
	private enum Kind {
		ONE, MANY, LINK
	}

	/**
	 * For ONE and MANY, column is a foreign key column of sacoentity; for LINK, column holds the
	 * owner's id and targetColumn the target's id in the link table.
	 */
	private static class Relation {
		final Class<?> owner;
		final String name;
		final Kind kind;
		final String column;
		final String targetColumn;

		Relation(Class<?> owner, String name, Kind kind, String column, String targetColumn) {
			this.owner = owner;
			this.name = name;
			this.kind = kind;
			this.column = column;
			this.targetColumn = targetColumn;
		}
	}

	/**
	 * Owners match subclasses too, so the SACOEntity relations apply to every model; children and
	 * parentContainer read the same column from opposite ends.
	 */
	private static final List<Relation> RELATIONS = Arrays.asList(
			new Relation(SACOEntity.class, "parentContainer", Kind.ONE, "sacoentity__sacocontainer_parent_id", null),
			new Relation(SACOEntity.class, "image", Kind.ONE, "sacoentity__sacoastandardimage_image_id", null),
			new Relation(SACOContainer.class, "children", Kind.MANY, "sacoentity__sacocontainer_parent_id", null),
			new Relation(SACOContainer.class, "introPresentation", Kind.ONE, "sacocontainer__sacoguidingpresentation_intro_id", null),
			new Relation(SACOContainer.class, "primaryAccess", Kind.ONE, "sacocontainer__sacoaccess_primaryaccess_id", null),
			new Relation(SACOExhibit.class, "presentations", Kind.LINK, "sacoexhibit_id", "sacostandardpresentation_id"),
			new Relation(SACOPresentation.class, "presentable", Kind.ONE, "sacopresentation__sacopresentable_presentable_id", null),
			new Relation(SACOStandardPresentation.class, "intro", Kind.ONE, "sacostandardpresentation__sacoguidingpresentation_intro_id", null),
			new Relation(SACOStandardPresentation.class, "outro", Kind.ONE, "sacostandardpresentation__sacoguidingpresentation_outro_id", null),
			new Relation(SACOStandardPresentation.class, "exhibits", Kind.LINK, "sacostandardpresentation_id", "sacoexhibit_id"),
			new Relation(SACOGuidingPresentation.class, "introContainers", Kind.MANY, "sacocontainer__sacoguidingpresentation_intro_id", null),
			new Relation(SACOGuidingPresentation.class, "outroContainers", Kind.MANY, "sacocontainer__sacoguidingpresentation_outro_id", null),
			new Relation(SACOPresentable.class, "presentation", Kind.MANY, "sacopresentation__sacopresentable_presentable_id", null),
			new Relation(SACOPVideo.class, "videoTrack", Kind.ONE, "sacopvideo__sacoasset_videotrack_id", null),
			new Relation(SACOPSingleImage.class, "audioTrack", Kind.ONE, "sacopsingleimage__sacoasset_audiotrack_id", null),
			new Relation(SACOPSingleImage.class, "images", Kind.MANY, "sacoastandardimage__sacopsingleimage_images_id", null));

	public SACOMapper(SQLiteDatabase database) {
		super(database);
	}

	/**
	 * Keeps each relation whose owner is the class or a supertype, e.g. SACOExhibitContainer gets
	 * parentContainer, image, children, introPresentation and primaryAccess.
	 */
	static String[] getRelationNames(Class<?> modelClass) {
		List<String> names = new LinkedList<>();
		for(Relation relation : RELATIONS) {
			if(relation.owner.isAssignableFrom(modelClass)) {
				names.add(relation.name);
			}
		}
		return names.toArray(new String[0]);
	}

	@Override
	public void initAttributes(ModelProxy proxy) {
		SACOEntity entity = (SACOEntity) proxy;
		String[] id = {String.valueOf(proxy.getId())};
		// A missing row leaves the attributes empty, so every getter then sees null.
		Cursor cursor = getDatabase().query(TABLE, null, "id = ?", id, null, null, null);
		try {
			if(cursor.moveToFirst()) {
				DatabaseUtils.cursorRowToContentValues(cursor, entity.attributes);
			}
		} finally {
			cursor.close();
		}
		// Translations are keyed by their language column; a second row for the same language
		// replaces the first.
		cursor = getDatabase().query(TRANSLATION_TABLE, null, "sacoentity_id = ?", id, null, null, null);
		try {
			while(cursor.moveToNext()) {
				ContentValues translation = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(cursor, translation);
				entity.translations.put(translation.getAsString("language"), translation);
			}
		} finally {
			cursor.close();
		}
	}

	@Override
	public void initRelations(DocumentBase document, ModelProxy proxy) {
		for(Relation relation : RELATIONS) {
			if(relation.owner.isInstance(proxy)) {
				initRelation(document, relation.name, proxy);
			}
		}
	}

	@Override
	public void initRelation(DocumentBase document, String name, ModelProxy proxy) {
		for(Relation relation : RELATIONS) {
			// The lookup ignores the owner, which works because names are unique in the table; an
			// unknown name stores nothing, so getRelation then returns null.
			if(relation.name.equals(name)) {
				((SACOEntity) proxy).relations.put(name, loadRelation(document, relation, proxy.getId()));
				return;
			}
		}
	}

	private Object loadRelation(DocumentBase document, Relation relation, Integer id) {
		switch(relation.kind) {
			// ONE reads the owner's own column, e.g. row 7 holding 3 in the parent column yields
			// entity 3; a null column gives no filter, an empty list and so null.
			case ONE:
				List<ModelProxy> targets = loadAll(document, idFilter(TABLE, relation.column, "id", id));
				return targets.isEmpty() ? null : targets.get(0);
			// MANY takes every row whose column holds the owner's id, e.g. the children of
			// container 3 are the rows with 3 in the parent column.
			case MANY:
				return loadAll(document, new Filter(Filter.Type.AND).add(relation.column, id));
			// Only LINK reaches here; target ids come from link table rows whose owner column
			// holds this id.
			default:
				return loadAll(document, idFilter(LINK_TABLE, relation.targetColumn, relation.column, id));
		}
	}

	/** An OR filter on the ids found in the column of the matching rows, null if there are none. */
	private Filter idFilter(String table, String column, String keyColumn, Integer key) {
		// Staying null when nothing matched lets loadAll return an empty list, where a filter
		// without terms would select every row.
		Filter filter = null;
		Cursor cursor = getDatabase().query(table, new String[] {column}, keyColumn + " = ?",
				new String[] {String.valueOf(key)}, null, null, null);
		try {
			while(cursor.moveToNext()) {
				if(!cursor.isNull(0)) {
					filter = (filter == null ? new Filter(Filter.Type.OR) : filter).add(ModelProxy.ATTR_ID, cursor.getInt(0));
				}
			}
		} finally {
			cursor.close();
		}
		return filter;
	}

	private List<ModelProxy> loadAll(DocumentBase document, Filter filter) {
		if(filter == null) {
			return new LinkedList<>();
		}
		return ModelProxy.getInstances(document, getAll(TABLE, getDatabase(), filter), this, ModelProxy.class);
	}
}
