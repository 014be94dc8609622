/*
 * pairs a label with its original array index, which then survives sorting by label.
 */
package org.obvobex.hook;

public final class IndexedValue
{
        public int label;
        public int index;

        public IndexedValue(SpectrumSimulator simulator, int ms, int i)
        {
          this.index = i;
          this.label = ms;
        }
}
