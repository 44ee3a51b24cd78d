/*
 * Fills the inherited static identity fields (name, id, version and build time) once, when the
 * class loads.
 */
package com.dallelor.xchange;

import com.dallelor.janoslib.system.AssemblyBase;

public class AssemblyInfo extends AssemblyBase
{
	static
	{
		NAME = "XChange";
		UUID = "CD983A4";
		VERSION = "1./*++*/2./****/0./*//*/564";
		BUILD_TIME = "build-time:12/21/2015 12:26:48 PM";
	}
}
