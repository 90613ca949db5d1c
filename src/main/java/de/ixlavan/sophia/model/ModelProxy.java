/*
 * Lazily loaded model objects: a proxy starts with only an id, and its Mapper fills in attributes
 * and named relations when initAttributes, initRelations or initRelation is called. Once
 * attributes are loaded and no registered relation is left, the proxy counts as fully loaded and
 * drops its mapper and relation set. The static factories first look up proxies in the document's
 * proxyInstancePool by ProxyInfo and create the rest by reflection. Each created proxy gets its
 * document assigned and is added to the pool, so later lookups for the same info return that same
 * object.
 */
package de.ixlavan.sophia.model;

import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

public abstract class ModelProxy {
	public static final String		ATTR_ID						= "id";

	protected static final String	ATTR_TYPE					= "type";

	private DocumentBase			document;
	private boolean 				attributesInited			= false;
	private boolean 				fullyLoaded					= false;

	private Integer					modelId						= null;
	/**
	 * Relation names registered by the subclass that are not loaded yet. It is set to null once
	 * the proxy is fully loaded, and isRelationInited treats null as meaning every relation is
	 * loaded.
	 */
	private TreeSet<String>			relationsToLoad				= new TreeSet<String>();

	/**
	 * Becomes null after the full load, which is why every init method checks fullyLoaded before
	 * using it.
	 */
	private Mapper					modelMapper					= null;

	/**
	 * The document is not passed in here; createInstances sets it after construction, so
	 * getDocument returns null until then.
	 */
	protected ModelProxy(Mapper modelMapper, Integer id) {
		if(id == null) {
			throw new NullPointerException("The ModelProxy id cannot be null");
		}

		this.modelMapper = modelMapper;
		this.modelId = id;
	}

	public DocumentBase getDocument() {
		return document;
	}

	public Integer getId() {
		return modelId;
	}

	public boolean isFullyLoaded() {
		return fullyLoaded;
	}

	public final boolean areAttributesInited() {
		return attributesInited;
	}

	public final void initAttributes() {
		// The fullyLoaded check must come first, because modelMapper is already null at that
		// point.
		if(fullyLoaded || attributesInited) {
			return;
		}
		modelMapper.initAttributes(this);
		attributesInited = true;
		checkLoadStatus();
	}

	public final boolean areRelationsInited() {
		return fullyLoaded;
	}

	/**
	 * Must be called before the proxy becomes fully loaded, because relationsToLoad is nulled at
	 * that point. Registering the same name twice has no extra effect, since the set ignores
	 * duplicates.
	 */
	protected void registerRelations(String... relations) {
		for(String r : relations) {
			relationsToLoad.add(r);
		}
	}

	public final boolean isRelationInited(String relation) {
		// A name that was never registered also counts as inited, so isRelationInited("x") is true
		// for an unknown "x".
		return relationsToLoad == null || !relationsToLoad.contains(relation);
	}

	public final void initRelations() {
		if(fullyLoaded) {
			return;
		}
		// Loads every relation in one mapper call and then clears the whole set. The proxy is only
		// fully loaded afterwards if initAttributes has also run.
		modelMapper.initRelations(document, this);
		relationsToLoad.clear();
		checkLoadStatus();
	}

	protected final void initRelation(String relation) {
		// Unregistered or already loaded names return without calling the mapper.
		if(fullyLoaded || isRelationInited(relation)) {
			return;
		}
		modelMapper.initRelation(document, relation, this);
		relationsToLoad.remove(relation);
		checkLoadStatus();
	}

	/**
	 * Example: attributes are inited and the relations are {"a","b"}. After initRelation("a") only
	 * {"b"} is left, so the proxy is not fully loaded yet. After "b" the set is empty, so
	 * fullyLoaded becomes true and the mapper is released.
	 */
	private void checkLoadStatus() {
		fullyLoaded = attributesInited && relationsToLoad.isEmpty();

		if(fullyLoaded) {
			// Instance fully loaded, free the memory
			modelMapper = null;
			relationsToLoad = null;
		}
	}

	public static ModelProxy getInstance(DocumentBase document, ProxyInfo info, Mapper mapper) {
		return getInstance(document, info, mapper.getDatabase());
	}

	/**
	 * Synchronized on the class, so a pool lookup and the creation that may follow run as one
	 * step. The result is null if reflective creation fails.
	 */
	private static synchronized ModelProxy getInstance(DocumentBase document, ProxyInfo info, SQLiteDatabase database) {
		return document.proxyInstancePool.contains(info) ?
				document.proxyInstancePool.get(info) :
				createInstance(document, info, database);
	}

	public static synchronized <T extends ModelProxy> List<T> getInstances(DocumentBase document, List<ProxyInfo> infos,
																		  Mapper mapper, Class<T> modelClass) {
		return getInstances(document, infos, mapper.getDatabase(), modelClass);
	}

	/**
	 * The result lists pooled proxies first and then proxies created for the infos that
	 * filterExisting returns, so it does not keep the order of the infos. The casts to T are
	 * unchecked.
	 */
	private static synchronized <T extends ModelProxy> List<T> getInstances(DocumentBase document, List<ProxyInfo> infos,
																		   SQLiteDatabase database, Class<T> modelClass) {
		LinkedList<T> proxies = new LinkedList<>();

		for(ModelProxy proxy : document.proxyInstancePool.get(infos)) {
			proxies.add((T) proxy);
		}

		proxies.addAll((List<T>) createInstances(document, database, document.proxyInstancePool.filterExisting(infos)));

		return proxies;
	}

	/**
	 * Wraps the single info in a list and returns null when no proxy could be built.
	 */
	private static ModelProxy createInstance(DocumentBase document, ProxyInfo info, SQLiteDatabase database) {
		ModelProxy proxy = null;
		LinkedList<ProxyInfo> infos = new LinkedList<>();
		infos.add(info);

		List<ModelProxy> proxies = createInstances(document, database, infos);

		if(!proxies.isEmpty()) {
			proxy = proxies.get(0);
		}

		return proxy;
	}

	private static List<ModelProxy> createInstances(DocumentBase document, SQLiteDatabase database,
													List<ProxyInfo> infos) {
		LinkedList<ModelProxy> proxies = new LinkedList<>();
		// Infos are grouped by class name so the class lookup, the constructor lookup and the
		// mapper creation happen once per class rather than once per info.
		HashMap<String, LinkedList<ProxyInfo>> infoMap = new HashMap<>();

		for(ProxyInfo currentInfo : infos) {
			String className = currentInfo.getProxyClassName();
			LinkedList<ProxyInfo> currentInfos = infoMap.get(className);
			if(currentInfos == null) {
				currentInfos = new LinkedList<>();
				infoMap.put(className, currentInfos);
			}
			currentInfos.add(currentInfo);
		}

		for(String className : infoMap.keySet()) {
			LinkedList<ProxyInfo> currentInfos = infoMap.get(className);

			// Any exception is printed and skips the whole group for that class while the other
			// classes still go ahead. Examples are a class that cannot be found, a missing
			// DataMapper annotation (getAnnotation returns null, so calling value() throws) or no
			// constructor taking (mapper class, Integer).
			try {
				@SuppressWarnings("unchecked")
				Class<ModelProxy> proxyClass = (Class<ModelProxy>) Class.forName(className);

				Class<? extends Mapper> mapperClass = proxyClass.getAnnotation(DataMapper.class).value();
				Constructor<?> constructor = proxyClass.getConstructor(mapperClass, Integer.class);
				// One mapper instance is shared by every proxy of this class created in this
				// batch.
				Mapper mapper = Mapper.createMapper(mapperClass, database);

				for(ProxyInfo currentInfo : currentInfos) {
					ModelProxy proxy = proxyClass.cast(constructor.newInstance(mapper, currentInfo.id));
					proxy.document = document;
					proxies.add(proxy);
					// Adding the proxy to the pool is what makes later getInstance calls return
					// this object instead of building a new one.
					document.proxyInstancePool.add(currentInfo, proxy);
				}

			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return proxies;
	}

	protected static <T extends ModelProxy> List<T> getAll(DocumentBase document, Class<T> modelClass, String modelName,
			SQLiteDatabase database, Filter filter) {
		// Adds an ATTR_TYPE condition with the class's simple name, ANDed with the caller's
		// filter, so only rows stored under exactly this class name match.
		return getInstances(document, Mapper.getAll(modelName, database, new Filter(Filter.Type.AND).add(ATTR_TYPE,
				modelClass.getSimpleName()).add(filter)), database, modelClass);
	}

	protected static <T extends ModelProxy> List<T> getAllSubtypes(DocumentBase document, Class<T> modelClass,
			String modelName, SQLiteDatabase database, Filter filter) {
		// Has no type condition, so rows of any type that match the filter are returned, and each
		// proxy's class comes from its own ProxyInfo.
		return getInstances(document, Mapper.getAll(modelName, database, filter), database, modelClass);
	}
}
