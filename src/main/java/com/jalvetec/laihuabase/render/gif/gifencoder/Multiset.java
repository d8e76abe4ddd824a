/*
 * Declares a collection that counts repeats of each element, with bulk add and remove by
 * occurrence count.
 */
package com.jalvetec.laihuabase.render.gif.gifencoder;

import java.util.Collection;
import java.util.Set;

public interface Multiset<E> extends Collection<E> {

  void add(E element, int occurrences);

  int count(Object element);

  Set<E> getDistinctElements();

  int remove(Object element, int occurrences);
}
