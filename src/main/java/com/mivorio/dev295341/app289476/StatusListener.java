/*
 * Callback taking a URI and its new cache state.
 */
package com.mivorio.dev295341.app289476;

import com.mivorio.dev295341.app289476.CacheItem.CacheState;

public interface StatusListener {
	void onStatusChange(String uri, CacheState status);
}
