package org.obvobex.hook;

import java.util.Comparator;

/**
 * orders IndexedValue by label, ascending; equal labels compare as 0, so a stable sort keeps their
 * input order
 */
public final class EntryComparator
  implements Comparator
{
  public EntryComparator(SpectrumSimulator simulator)
  {
  }

  @Override
  public final int compare(Object paramObject1, Object paramObject2) {
    IndexedValue localIndexedValue1 = (IndexedValue)paramObject2;
    IndexedValue localIndexedValue2 = (IndexedValue)paramObject1;
    IndexedValue localIndexedValue3 = localIndexedValue2;
    if (localIndexedValue2.label > localIndexedValue1.label) {
      return 1;
    }if (localIndexedValue3.label == localIndexedValue1.label) {
      return 0;
    }
    return -1;
  }
}
