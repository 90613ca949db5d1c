package de.ixlavan.sophia.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedList;
import java.util.List;

/**
 * Loads the attributes and relations of model proxies from a document database.
 */
public abstract class Mapper {
	private final SQLiteDatabase database;

	protected Mapper(SQLiteDatabase database) {
		this.database = database;
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}

	public abstract void initAttributes(ModelProxy proxy);

	public abstract void initRelations(DocumentBase document, ModelProxy proxy);

	public abstract void initRelation(DocumentBase document, String relation, ModelProxy proxy);

	/**
	 * Mappers have a public constructor taking the database.
	 */
	public static Mapper createMapper(Class<? extends Mapper> mapperClass, SQLiteDatabase database) throws ReflectiveOperationException {
		return mapperClass.getConstructor(SQLiteDatabase.class).newInstance(database);
	}

	/**
	 * Id and type of every row of the table that matches the filter (all rows for a null filter),
	 * in id order.
	 */
	public static List<ProxyInfo> getAll(String table, SQLiteDatabase database, Filter filter) {
		List<ProxyInfo> infos = new LinkedList<>();
		Cursor cursor = database.query(table, new String[] {ModelProxy.ATTR_ID, ModelProxy.ATTR_TYPE},
				filter == null ? null : filter.getSelection(), filter == null ? null : filter.getSelectionArgs(),
				null, null, ModelProxy.ATTR_ID);
		try {
			while(cursor.moveToNext()) {
				infos.add(new ProxyInfo(cursor.getInt(0), cursor.getString(1)));
			}
		} finally {
			cursor.close();
		}
		return infos;
	}
}
