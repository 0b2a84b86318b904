/*
 * Pairs a base object with a property as a map key, comparing both with equals and treating two
 * nulls as equal, so lookups for the same base and property land on one entry.
 */
package com.bradafen.wicket.el.juel;

/**
 * Identifies a particular resolution
 */
final class CacheKey{

	private final Object base;
	private final Object property;


	/**
	 * Creates a new instance of CacheKey
	 * 
	 * @param base
	 * @param property
	 */
	public CacheKey( Object base, Object property) {
		this.base = base;
		this.property = property;
	}


	@Override
	public int hashCode() {
		// Null parts count as 0; for example a null base with a property whose hash is 2 gives 0 +
		// 33*2 = 66.
		return (base == null ? 0 : base.hashCode()) + 33*(property == null ? 0 : property.hashCode());
	}


	@Override
	public boolean equals( Object obj) {
		if (obj instanceof CacheKey) {
			CacheKey other = (CacheKey) obj;
			// The identity test covers the same objects and the both-null pair before any equals
			// call is made.
			if (base == other.base && property == other.property) {
				return true;
			} else if (base == null) {
				if (other.base != null) {
					return false;
				} else if (property == null) {
					if (other.property == null) {
						return true;
					} else {
						return false;
					}
				} else {
					return property.equals(other.property);
				}
			} else if (!base.equals(other.base)) {
				return false;
			} else if (property == null) {
				if (other.property == null) {
					return true;
				} else {
					return false;
				}
			} else {
				return property.equals(other.property);
			}
		} else {
			return false;
		}
	}
}
