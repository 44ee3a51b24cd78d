/*
 * Sorts an array in place with quicksort, taking the middle element of each range as pivot;
 * partition returns the pivot's final index, and sort then shrinks low or high past it until the
 * range is empty.
 */
package com.lanlarex.sorting;

/**
 * Sorts an array in place, ascending by the given comparator.
 */
public class QuickSort<T>
{
   public void sort(T[] a, Comparator<T> c)
   {
      // An empty array gives high = -1, so the loop in the range sort never runs.
      sort(a, c, 0, a.length - 1);
   }

   private void sort(T[] a, Comparator<T> c, int low, int high)
   {
      while (low < high)
      {
         int p = partition(a, c, low, high);
         // recurse into the smaller side, loop over the larger one
         if (p - low < high - p)
         {
            sort(a, c, low, p - 1);
            low = p + 1;
         }
         else
         {
            sort(a, c, p + 1, high);
            high = p - 1;
         }
      }
   }

   private int partition(T[] a, Comparator<T> c, int low, int high)
   {
      // Moving the middle element to high as pivot avoids quadratic time on input that is already
      // sorted.
      swap(a, (low + high) >>> 1, high);
      T pivot = a[high];
      int store = low;
      for (int i = low; i < high; i++)
      {
         // Elements equal to the pivot stay on its right, so equal keys may be reordered.
         if (c.compare(a[i], pivot) < 0)
         {
            swap(a, i, store++);
         }
      }
      swap(a, store, high);
      return store;
   }

   private void swap(T[] a, int i, int j)
   {
      T t = a[i];
      a[i] = a[j];
      a[j] = t;
   }
}
