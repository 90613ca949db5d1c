package de.ixlavan.sophia.model;

import android.database.sqlite.SQLiteDatabase;

import java.util.Collections;
import java.util.List;

/**
 * A document database with its pool of model instances, one per row.
 */
public class DocumentBase {
	protected final SQLiteDatabase database;
	final ProxyInstancePool proxyInstancePool = new ProxyInstancePool();
	private String languageCode;

	protected DocumentBase(SQLiteDatabase database) {
		this.database = database;
	}

	public String getLanguageCode() {
		return languageCode;
	}

	protected void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}

	/**
	 * The models of the class and of its subclasses that match the filter; null matches all.
	 */
	public <T extends ModelProxy> List<T> findAll(Class<T> modelClass, Filter filter) {
		Filter types = new Filter(Filter.Type.OR);
		for(Class<? extends SACOEntity> type : SACOMapper.MODEL_CLASSES) {
			if(modelClass.isAssignableFrom(type)) {
				types.add(ModelProxy.ATTR_TYPE, type.getSimpleName());
			}
		}
		return ModelProxy.getAllSubtypes(this, modelClass, SACOMapper.TABLE, database,
				new Filter(Filter.Type.AND).add(types).add(filter));
	}

	/** The match with the lowest id, or null. */
	public <T extends ModelProxy> T findFirst(Class<T> modelClass, Filter filter) {
		List<T> models = findAll(modelClass, filter);
		return models.isEmpty() ? null : Collections.min(models, (a, b) -> a.getId().compareTo(b.getId()));
	}

	public <T extends ModelProxy> T findFirst(Class<T> modelClass, String attribute, Object value) {
		return findFirst(modelClass, new Filter(Filter.Type.AND).add(attribute, value));
	}
}
