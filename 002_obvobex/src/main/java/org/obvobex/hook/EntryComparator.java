/*
 * orders IndexedValue objects by ascending label; equal labels give 0, and since Collections.sort
 * is stable they then keep their list order.
 */
package org.obvobex.hook;

import java.util.Comparator;

public final class EntryComparator
  implements Comparator
{
  public EntryComparator(SpectrumSimulator simulator)
  {
  }

  @Override
  public final int compare(Object first, Object second) {
    IndexedValue right = (IndexedValue)second;
    IndexedValue left = (IndexedValue)first;
    if (left.label > right.label) {
      return 1;
    }if (left.label == right.label) {
      return 0;
    }
    return -1;
  }
}
