/*
 * Checks that QuickSort orders an array in place by the comparator it is given. It is compared
 * with Arrays.sort on random Integers and is also used to order Files by their modified time.
 */
package com.lanlarex.sorting;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** QuickSort orders in place by the comparator, as LogProfile's retention uses it. */
class QuickSortTest
{
   @Test
   void sortsAscendingByTheComparator()
   {
      // A fixed seed repeats the same arrays on every run, values below 20 give many duplicates,
      // and sizes 0 to 3 cover the empty and tiny cases.
      Random random = new Random(7);
      for (int n : new int[] { 0, 1, 2, 3, 50, 1000 })
      {
         Integer[] a = new Integer[n];
         for (int i = 0; i < n; i++)
         {
            a[i] = random.nextInt(20);
         }
         Integer[] expected = a.clone();
         Arrays.sort(expected);
         new QuickSort<Integer>().sort(a, (x, y) -> Integer.compare(x, y));
         assertArrayEquals(expected, a);
      }
      Integer[] sorted = { 1, 2, 3, 4, 5, 6, 7, 8 };
      // A reversed comparator on input that is already ascending must give descending order.
      new QuickSort<Integer>().sort(sorted, (x, y) -> Integer.compare(y, x));
      assertArrayEquals(new Integer[] { 8, 7, 6, 5, 4, 3, 2, 1 }, sorted);
   }

   @Test
   void filesComeNewestFirstWithFileDateComparer(@TempDir Path dir) throws Exception
   {
      File[] files = new File[4];
      long[] ages = { 3, 1, 4, 2 };
      for (int i = 0; i < files.length; i++)
      {
         files[i] = dir.resolve("log" + i + ".csv").toFile();
         assertTrue(files[i].createNewFile());
         // Ages in days make log1 1 day old, log3 2, log0 3 and log2 4, so newest first is log1,
         // log3, log0, log2.
         assertTrue(files[i].setLastModified(1_700_000_000_000L - ages[i] * 86_400_000L));
      }
      new QuickSort<File>().sort(files, new FileDateComparer(FileDateComparer.NEWEST_TO_OLDEST));
      assertEquals(Arrays.asList("log1.csv", "log3.csv", "log0.csv", "log2.csv"),
            Arrays.stream(files).map(File::getName).toList());
   }
}
