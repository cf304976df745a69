/*
 * Operations on the audio cache keyed by track URI. Setters record a download's progress, state,
 * path and downloaded flag, and getters read them back. getLocalName and generateFilePath derive
 * where a URI's file goes under getCachePath.
 */
package com.mivorio.dev295341.app289476;

import com.mivorio.dev295341.app289476.CacheItem.CacheState;

/**
 * The audio cache, keyed by track URI.
 */
public interface CacheLoader {
	CacheItem getItem(String uri);
	String getCachePath();
	void setListener(StatusListener listener);
	void setProgress(String uri, int progress);
	void setItemState(String uri, int progress, CacheState status);
	void setStatus(String uri, CacheState status);
	void setPath(String uri, String path);
	void setDownloaded(String uri, boolean downloaded);
	boolean containsItem(String uri);
	boolean hasFile(String uri);
	CacheState getStatus(String uri);
	String getFilePath(String uri);
	String getLocalName(String uri);
	String generateFilePath(String uri);
}
