/*
 * Literal node holding a fixed value. The constructor turns the words true and false, in any
 * letter case, into Booleans and the word null into a Java null. execute returns the stored value
 * unchanged.
 */
package com.lanlarex.scripting.nodes;

import com.lanlarex.tasker.tasks.Scope;
import com.dallelor.janoslib.utils.HexUtils;

public class ValueNode
    extends AbstractNode
{

    //****************************************************************
    //** MEMBER VARIABLES
    //****************************************************************
    public Object Value;

    //****************************************************************
    //** CONSTRUCTOR
    //****************************************************************
    public ValueNode(Object value)
    {
        // The test uses the text form, so both String "TRUE" and Boolean true become Boolean.TRUE.
        if("true".equalsIgnoreCase(value.toString()) || "false".equalsIgnoreCase(value.toString()))
            this.Value = Boolean.valueOf(value.toString());


        else if("null".equalsIgnoreCase(value.toString()) )
            this.Value = null;


        else
            this.Value = value;
    }

    public Object getValue()
    {
        return Value;
    }

    public String toString()
    {
        // Byte arrays print as hex text, since an array's default toString shows no contents.
        if (this.Value instanceof byte[])
        {
            return HexUtils.bytesToHex((byte[]) this.Value);
        }
        else
        {
            return String.valueOf(this.Value);
        }
    }

    public Object execute(Scope scope)
    {
        return this.Value;
    }

}
