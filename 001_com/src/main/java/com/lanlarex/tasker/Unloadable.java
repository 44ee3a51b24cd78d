/*
 * Declares one unload() hook, called for each member by UnloadableCollection.process().
 */
package com.lanlarex.tasker;

public interface Unloadable
{
   void unload();
}
