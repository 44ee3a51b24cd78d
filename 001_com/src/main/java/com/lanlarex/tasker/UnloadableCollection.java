/*
 * A list of Unloadable items whose process() calls unload() on each in list order.
 */
package com.lanlarex.tasker;

import java.util.ArrayList;

public class UnloadableCollection extends ArrayList<Unloadable>
{
   public void process()
   {
      for(Unloadable unloadable : this)
      {
         unloadable.unload();
      }
   }
}
