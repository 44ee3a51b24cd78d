/*
 * Manual harness for the expression engine. One shared engine and Scope are switched into debug
 * mode, and two boolean-literal scripts are run through assertEquals, which parses, executes,
 * times and checks each script. main then compares a Boolean with a String by their text forms. It
 * then times 5000 string-form comparisons for each pairing of bool and string. setOutputs maps two
 * bitmasks onto relay channel calls.
 */
package com.lanlarex.scripting;

import com.lanlarex.tasker.tasks.Scope;
import com.dallelor.system.JANOS;

import java.io.IOException;

public class ScriptTest {

    /**
     * The same engine and Scope are reused by every assertEquals call, so each script is parsed
     * into the same engine and run against the same scope.
     */
    private static final ExpressionEngine EXPRESSION_ENGINE = new ExpressionEngine();
    private static final Scope SCOPE = new Scope();

    /**
     * Switches tracing for the engine, which also covers its token stream, and for the scope
     * together.
     */
    private static void setDebug( boolean debug ) {
        EXPRESSION_ENGINE.setDebug(debug);
        SCOPE.setDebug( debug );
    }

    public static void main( String[] args ) throws Exception {
    	setDebug(true);   // <-- true for debug
        assertEquals("true",true);
        assertEquals("false",false);

        Object leftResultObject = true;
        Object rightResultObject = "true";

        int iterations = 5000;
        boolean result;

        // Mixed comparison. For Boolean true against "true", neither type branch matches. The else
        // branch turns the left side into "true", and the string equals holds, so nothing is
        // printed.
        if ( leftResultObject instanceof Boolean && rightResultObject instanceof Boolean ) {
            result = ((Boolean)leftResultObject).equals( ((Boolean)rightResultObject).booleanValue()  );
        }
        else if ( leftResultObject instanceof Number && rightResultObject instanceof Number ) {
            result = ((Number)leftResultObject).doubleValue() == ((Number)rightResultObject).doubleValue();
        }
        else {
            if ( false == ( leftResultObject instanceof String ) ) {
                leftResultObject = String.valueOf( leftResultObject );
            }
            else if ( false == ( rightResultObject instanceof String ) ) {
                rightResultObject = String.valueOf( rightResultObject );
            }
            result = ((String)leftResultObject).equals( (String)rightResultObject );
        }
        if ( false == result ) {
            System.out.println("ERROR");
        }

        System.out.println( "bool, bool");
        long start = System.currentTimeMillis();
        leftResultObject = true;
        rightResultObject = true;
        // Each pass compares the String.valueOf forms. Boolean true turns into "true", so this
        // pairing and the two below all compare equal.
        for ( int i = 0; i < iterations; i++ ) {  
            result = String.valueOf( leftResultObject ).equals(  String.valueOf( rightResultObject )  );
            if ( false == result ) {
                System.out.println("ERROR");
            }
        }
        long elapsed = System.currentTimeMillis() - start;
        System.out.println( "elapsed = " + elapsed );

        System.out.println( "bool, string");
        start = System.currentTimeMillis();
        leftResultObject = true;
        rightResultObject = "true";
        for ( int i = 0; i < iterations; i++ ) {  
            result = String.valueOf( leftResultObject ).equals(  String.valueOf( rightResultObject )  );
            if ( false == result ) {
                System.out.println("ERROR");
            }
        }
        elapsed = System.currentTimeMillis() - start;
        System.out.println( "elapsed = " + elapsed );

        System.out.println( "string, string");
        start = System.currentTimeMillis();
        leftResultObject = "true";
        rightResultObject = "true";
        for ( int i = 0; i < iterations; i++ ) {  
            result = String.valueOf( leftResultObject ).equals(  String.valueOf( rightResultObject )  );
            if ( false == result ) {
                System.out.println("ERROR");
            }
        }
        elapsed = System.currentTimeMillis() - start;
        System.out.println( "elapsed = " + elapsed );
    }
    /**
     * Walks both masks from the lowest bit, up to 16 channels, and stops early once bitsMask has
     * no set bits left. For example, statesMask 0b01 with bitsMask 0b11 turns channel 1 ON and
     * channel 2 OFF. The printed number is i+1, while JANOS receives the zero-based i.
     */
    private static void setOutputs(int statesMask, int bitsMask) throws IOException {
        for (int i = 0; i < 16 && 0 != bitsMask; i++) {
            if (1 == (bitsMask & 0x0001)) {
                boolean channelState = (1 == (statesMask & 0x0001) );
                System.out.println( String.format("set output %d %s", (i+1), channelState ? "ON" : "OFF" ) );
                JANOS.setOutputRelay( i, channelState );
            }
            statesMask = statesMask >> 1;
            bitsMask = bitsMask >> 1;
        }
    }


    /**
     * A mismatch throws inside the try and is caught just below, so a failing script is printed
     * with its stack trace and main carries on.
     */
    private static void assertEquals( String script, Object expectedResult ) {

        try {
            System.out.println( "\r\n\r\nscript:\r\n" + script );
            long startParse = System.currentTimeMillis();
            EXPRESSION_ENGINE.parse( script );
            long elapsedParse = System.currentTimeMillis() - startParse;
            long startExecute = System.currentTimeMillis();
            Object result = EXPRESSION_ENGINE.execute(SCOPE);
            long elapsedExecute = System.currentTimeMillis() - startExecute;
            long elapsedTotal = elapsedParse + elapsedExecute;
            System.out.println( "result = " + result );
            System.out.println( String.format("  elapsed parse %d", elapsedParse) );
            System.out.println( String.format("  elapsed execute %d", elapsedExecute) );
            System.out.println( String.format("  total elapsed %d", elapsedTotal) );
            // A null result makes getClass throw here, and the catch below reports it like a
            // failed check.
            System.out.println( "result = " + result + " " + result.getClass() );
            System.out.println( "expectedResult = " + expectedResult + " " + expectedResult.getClass() );
            // A Double result checked against an Integer expectation is compared as doubles. For
            // example, expecting 3 against a result of 3.0 passes.
            if ( (result instanceof Double) && (expectedResult instanceof Integer) ) {
                expectedResult = ((Integer)expectedResult).doubleValue();
            }
            if ( ! expectedResult.equals( result ) ) {
                throw new RuntimeException( String.format( "The script %s does not result to %s", script, String.valueOf(expectedResult) ) );
            }
            System.out.println( "" );
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
