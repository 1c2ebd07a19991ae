/*
 * Serializable holder for portlet cache settings; each setter stores its value as given, and the
 * defaults are no ETag, expiration 0, private scope and cached content not used.
 */
package org.rentario.portlet.container;

import java.io.Serializable;

import javax.portlet.CacheControl;

public class VivCacheControl implements CacheControl, Serializable {
	private static final long serialVersionUID = -1834071563451481640L;

	private String eTag = null;

	public String getETag() {
		return eTag;
	}

	public void setETag(String tag) {
		this.eTag = tag;
	}

	private int expirationTime = 0;

	public int getExpirationTime() {
		return expirationTime;
	}

	public void setExpirationTime(int time) {
		this.expirationTime = time;
	}

	private boolean isPublicScope = false;

	public boolean isPublicScope() {
		return isPublicScope;
	}

	public void setPublicScope(boolean publicScope) {
		this.isPublicScope = publicScope;
	}

	private boolean useCachedContent = false;

	public void setUseCachedContent(boolean cached) {
		useCachedContent = cached;
	}

	public boolean useCachedContent() {
		return useCachedContent;
	}

}
