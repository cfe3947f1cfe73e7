package com.zoho.dbanalyzer.utils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class CollectionUtil {

	/**
	 * @return true when container holds every element of elements
	 */
	public static <T> boolean checkIfCollectionContainsAll(Collection<T> elements, Collection<T> container) {
		return container.containsAll(elements);
	}

	/**
	 * Membership in second is decided by second's own contains, so a case-insensitive set matches
	 * names ignoring case.
	 */
	public static <T> Set<T> getIntersectionBetweenSets(Set<T> first, Set<T> second) {
		Set<T> intersection = new HashSet<>(first);
		intersection.retainAll(second);
		return intersection;
	}
}
