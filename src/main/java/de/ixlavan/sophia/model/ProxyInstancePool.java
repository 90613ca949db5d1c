package de.ixlavan.sophia.model;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds the one instance of each model row of a document.
 */
public class ProxyInstancePool {
	private final HashMap<ProxyInfo, ModelProxy> instances = new HashMap<>();

	public synchronized boolean contains(ProxyInfo info) {
		return instances.containsKey(info);
	}

	public synchronized ModelProxy get(ProxyInfo info) {
		return instances.get(info);
	}

	/** The pooled instances of the given infos. */
	public synchronized List<ModelProxy> get(List<ProxyInfo> infos) {
		List<ModelProxy> pooled = new LinkedList<>();
		for(ProxyInfo info : infos) {
			if(instances.containsKey(info)) {
				pooled.add(instances.get(info));
			}
		}
		return pooled;
	}

	/** The infos that have no pooled instance yet. */
	public synchronized List<ProxyInfo> filterExisting(List<ProxyInfo> infos) {
		List<ProxyInfo> missing = new LinkedList<>();
		for(ProxyInfo info : infos) {
			if(!instances.containsKey(info)) {
				missing.add(info);
			}
		}
		return missing;
	}

	public synchronized void add(ProxyInfo info, ModelProxy proxy) {
		instances.put(info, proxy);
	}
}
